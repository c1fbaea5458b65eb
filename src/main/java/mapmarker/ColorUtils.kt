/*
 * Replaces a packed ARGB color's alpha byte with colorAlpha, scaled from 0–1 to 0–255.
 */
package mapmarker

object ColorUtils {
    fun withAlpha(color: Int, colorAlpha: Double): Int {
        return color and 0x00FFFFFF or
                ((colorAlpha * 255).toInt() shl 24)
    }
}
