/*
 * Binds the generic ApiResponse wrapper to an untyped Any payload.
 */
package top.brimetor.mua.gateway.models

import androidx.annotation.Keep

@Keep
class AnyResponse : ApiResponse<Any>()
