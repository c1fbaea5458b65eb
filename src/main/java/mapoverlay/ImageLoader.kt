package mapoverlay

import android.graphics.drawable.Drawable
import android.widget.ImageView
import io.flutter.FlutterInjector
import n2.h_2

fun String.loadImage(
    view: ImageView,
    configure: h_2.a_2.() -> Unit = {},
    afterLoad: (Drawable) -> Unit,
) {
    // http, https and file URIs pass through unchanged; any other string is tried as a Flutter
    // asset key and read as bytes.
    val data =
        if (startsWith("http://", true) ||
            startsWith("https://", true) ||
            startsWith("file://", true)
        ) {
            this
        } else {
            // If the asset cannot be opened, the raw string is used as data.
            runCatching {
                val fileName = FlutterInjector.instance().flutterLoader().getLookupKeyForAsset(this)
                view.context.assets.open(fileName).readBytes()
            }.getOrNull() ?: this
        }

    val imageLoader = d2.a_2.a(view.context)
    val builder = h_2.a_2(view.context)
        .e(data)
        .b(false)
        .g(n2.a_2.ENABLED)
        .i(n2.a_2.ENABLED)
        .a(true)
    // Runs after the defaults above, so a caller can override them.
    builder.configure()
    imageLoader.b(
        builder.t(
            object : p2.a_2 {
                override fun f(drawable: Drawable?) {
                    view.setImageDrawable(drawable)
                }

                // afterLoad runs only here, after the drawable is already on the view.
                override fun c(drawable: Drawable) {
                    view.setImageDrawable(drawable)
                    afterLoad(drawable)
                }

                override fun g(drawable: Drawable?) {}
            },
        ).d(),
    )
}

fun argbColor(
    red: Float,
    green: Float,
    blue: Float,
    alpha: Float,
): Int {
    // Channels are 0..1 rounded to 0..255 and nothing clamps them. Example: (1, 0.5, 0, 1) gives
    // 0xFFFF8000.
    val r = (red * 0xff + 0.5F).toInt()
    val g = (green * 0xff + 0.5F).toInt()
    val b = (blue * 0xff + 0.5F).toInt()
    val a = (alpha * 0xff + 0.5F).toInt()
    return (a shl 24) or (r shl 16) or (g shl 8) or b
}
