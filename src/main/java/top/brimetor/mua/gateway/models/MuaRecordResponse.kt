/*
 * Binds the generic ApiResponse wrapper to a single MuaRecord payload.
 */
package top.brimetor.mua.gateway.models

import androidx.annotation.Keep

@Keep
class MuaRecordResponse : ApiResponse<MuaRecord>()
