package state

import top.brimetor.mua.gateway.models.MatchInfo

/**
 * status 0 is the default state without info; 1 is state read from the stored MatchInfo.
 */
data class LoveTimeState(val status: Int = 0, val info: MatchInfo? = null)
