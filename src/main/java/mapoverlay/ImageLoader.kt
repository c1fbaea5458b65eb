/*
 * Loads an image string into an ImageView through Coil, and packs fractional color channels into
 * ARGB ints.
 */
package mapoverlay

import android.graphics.drawable.Drawable
import android.widget.ImageView
import coil.Coil
import coil.request.CachePolicy
import coil.request.ImageRequest
import coil.target.Target
import io.flutter.FlutterInjector

fun String.loadImage(
    view: ImageView,
    configure: ImageRequest.Builder.() -> Unit = {},
    afterLoad: (Drawable) -> Unit,
) {
    // URLs with an http, https or file scheme, matched case-insensitively, go to Coil as they are;
    // any other string is read as a Flutter asset.
    val data =
        if (startsWith("http://", true) ||
            startsWith("https://", true) ||
            startsWith("file://", true)
        ) {
            this
        } else {
            // If the asset lookup or read throws, the raw string is passed on instead.
            runCatching {
                val fileName = FlutterInjector.instance().flutterLoader().getLookupKeyForAsset(this)
                view.context.assets.open(fileName).readBytes()
            }.getOrNull() ?: this
        }

    val imageLoader = Coil.imageLoader(view.context)
    // Hardware bitmaps are turned off so views showing the result can be drawn to a software
    // canvas.
    val builder = ImageRequest.Builder(view.context)
        .data(data)
        .allowHardware(false)
        .memoryCachePolicy(CachePolicy.ENABLED)
        .diskCachePolicy(CachePolicy.ENABLED)
        .allowConversionToBitmap(true)
    // Caller settings run after the defaults, so they can override them.
    builder.configure()
    imageLoader.enqueue(
        builder.target(
            object : Target {
                // On error the view gets the error drawable, which may be null, and afterLoad is
                // not called.
                override fun onError(drawable: Drawable?) {
                    view.setImageDrawable(drawable)
                }

                override fun onSuccess(drawable: Drawable) {
                    view.setImageDrawable(drawable)
                    afterLoad(drawable)
                }

                override fun onStart(drawable: Drawable?) {}
            },
        ).build(),
    )
}

fun argbColor(
    red: Float,
    green: Float,
    blue: Float,
    alpha: Float,
): Int {
    // Channels are fractions in 0..1, and adding 0.5 before truncating rounds them, so 0.5 becomes
    // 128.
    val r = (red * 0xff + 0.5F).toInt()
    val g = (green * 0xff + 0.5F).toInt()
    val b = (blue * 0xff + 0.5F).toInt()
    val a = (alpha * 0xff + 0.5F).toInt()
    return (a shl 24) or (r shl 16) or (g shl 8) or b
}
