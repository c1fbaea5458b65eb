package share

/**
 * 登录回调: errCode 0 success, -1 unsupported, -2 cancel, -3 failure.
 */
data class LoginResult(
    val success: Boolean,
    val errCode: Int,
    val code: String = "",
    val accessToken: String = "",
    val openId: String = "",
    val unionId: String = "",
    val msg: String = "",
) {
    companion object {
        fun failure(): LoginResult = LoginResult(false, -3, msg = "授权失败")

        fun unsupported(): LoginResult = LoginResult(false, -1, msg = "不支持当前平台")
    }

    fun toMap(): Map<String, Any> {
        return mapOf(
            "success" to success, "errCode" to errCode, "code" to code, "accessToken" to accessToken,
            "openId" to openId, "unionId" to unionId, "msg" to msg
        )
    }
}
