package app.together.marker

/**
 * 保留颜色的 RGB，将 alpha 通道替换为给定透明度(0~1)换算出的 0~255 的值
 */
fun Int.withAlpha(alpha: Double): Int {
    // The alpha is truncated, not rounded. For example, 0.5 gives 127.5, which becomes 127, or
    // 0x7F.
    return (this and 0xffffff) or ((alpha * 255).toInt() shl 24)
}
