package share

/**
 * 支付回调: errCode 0 paid, -1 unsupported, -2 cancel, -3 failure; status and data are the
 * payment SDK's own answer when there is one.
 */
data class PayResult(
    val success: Boolean,
    val errCode: Int,
    val msg: String = "",
    val status: String? = null,
    val data: Map<String, Any?>? = null,
) {
    companion object {
        fun failure(): PayResult = PayResult(false, -3, "支付失败")

        fun unsupported(): PayResult = PayResult(false, -1, "不支持当前平台")
    }

    fun toMap(): Map<String, Any?> {
        return mapOf("success" to success, "errCode" to errCode, "msg" to msg, "status" to status, "data" to data)
    }
}
