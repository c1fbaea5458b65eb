/*
 * Holds an integer state with an optional record response that defaults to null.
 */
package mua.state

import top.brimetor.mua.gateway.models.MuaRecordResponse

data class MuaState(val state:Int, val data:MuaRecordResponse? = null)
