package app.model

/**
 * 自定义消息
 */
data class CustomMessageModel(
    var type: Int,
    var content: String
)
