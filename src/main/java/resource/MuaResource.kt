package resource

import io.flutter.FlutterInjector
import map.Gender

/**
 * The art of one map view, from its creation parameters: avatar border images, the pair line's
 * textures, the default avatar and the distance label's colours (male, female, middle). A missing
 * parameter falls back to the app's bundled asset or colour.
 */
class MuaResource(private val options: Map<String, Any>?) {

    private fun option(key: String): String? = options?.get(key) as? String

    private fun suffix(sex: Gender) = if (sex == Gender.Female) "female" else "male"

    /** A Flutter asset path (or url) for the avatar's border. */
    fun borderImage(sex: Gender): String? =
        option("borderImage_${suffix(sex)}") ?: "assets/map/avatar_border_${suffix(sex)}.png"

    fun defaultAvatar(): String? = option("defaultAvatar") ?: "assets/map/default_avatar.png"

    /** Three colours indexed by Gender.flag, the third being the middle stop. */
    fun gradientColors(): IntArray? =
        (options?.get("gradientColors") as? List<*>)?.filterIsInstance<Number>()
            ?.takeIf { it.size >= 3 }?.map { it.toInt() }?.toIntArray()
            ?: intArrayOf(0xFF42A5F5.toInt(), 0xFFEC407A.toInt(), 0xFFAB47BC.toInt())

    /** An APK asset path of the line texture, as BitmapDescriptorFactory.fromAsset reads it. */
    fun lineTexture(sex: Gender): String? = FlutterInjector.instance().flutterLoader()
        .getLookupKeyForAsset(option("lineTexture_${suffix(sex)}") ?: "assets/map/line_${suffix(sex)}.png")
}
