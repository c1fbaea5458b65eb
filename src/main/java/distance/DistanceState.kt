package distance

import top.brimetor.mua.gateway.models.MatchInfo

/**
 * type 0 is the default state without data; 1 is state read from the stored MatchInfo.
 */
data class DistanceState(val type: Int, val data: MatchInfo?)
