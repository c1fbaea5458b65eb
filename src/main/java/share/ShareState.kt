package share

/**
 * 分享回调
 */
data class ShareState(
        val success: Boolean,
        val errorCode: Int = 0,
        val msg: String = "",
) {
    companion object {
        fun failure(): ShareState = ShareState(false, -3, "分享失败")

        fun unsupported(): ShareState {
            // Fixed failure result for platforms without share support; error code is always -1.
            return ShareState(false, -1, "不支持当前平台")
        }
    }

    fun toMap(): Map<String, Any> {
        return mapOf("success" to success, "errorCode" to errorCode, "msg" to msg)
    }

    override fun toString(): String {
        return "ShareState(success=$success, errorCode=$errorCode, msg='$msg')"
    }
}
