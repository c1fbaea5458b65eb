package top.brimetor.mua.gateway.models

import androidx.annotation.Keep

/**
 * The backend's answer: a code (200 when it holds data), a message and the data.
 */
@Keep
open class ApiResponse<T> {
    var code: Int = 0
    var msg: String? = null
    var data: T? = null
}
