package marker

import android.graphics.drawable.Drawable
import android.widget.ImageView
import app.AppLog
import app.imageloader.f_2
import io.flutter.FlutterInjector
import top.brimetor.map.amap.R

fun ViewMarker.loadImageAsync(
    url: String,
    view: ImageView,
    configBlock: f_2.a_2.() -> Unit = {}
) {
    // 已加载同一地址时不再重复加载
    if (view.getTag(R.id.h) == url) return

    val data: Any = when {
        // Flutter asset paths are mapped to their lookup key and read as bytes. On failure the raw
        // url is passed on.
        url.startsWith("assets/", true) -> {
            val key =
                FlutterInjector.instance().flutterLoader()
                    .getLookupKeyForAsset(url)
            runCatching { view.context.assets.open(key).readBytes() }.getOrElse { url }
        }

        url.startsWith("http://", true) ||
                url.startsWith("https://", true) ||
                url.startsWith("file://", true) -> url

        else -> {
            // Any other string is tried as a plain asset name.
            runCatching { view.context.assets.open(url).readBytes() }.getOrElse { url }
        }
    }


    val imageLoader = u.a_2.a(view.context)
    val builder = f_2.a_2(view.context)
        .e(data)
        .b(false)
        .g(c0.a_2.ENABLED)
        .i(c0.a_2.ENABLED)
        .q(90)
        .a(true)
    // configBlock runs after the defaults, so it can override them.
    configBlock.invoke(builder)

    imageLoader.b(builder.u(object : e0.a_2 {
        override fun c(drawable: Drawable?) {
            AppLog.logInfo("ImageLoader", "加载失败 ${this@loadImageAsync.javaClass.name}")
            view.setImageDrawable(drawable)

            refresh()
            // The tag is cleared so a later call with the same url retries.
            view.setTag(R.id.h, null)
        }

        override fun a(drawable: Drawable) {
            AppLog.logInfo("ImageLoader", "加载成功 ${this@loadImageAsync.javaClass.name}")

            view.setImageDrawable(drawable)
            view.setTag(R.id.h, url)
            // refresh rebuilds the marker icon from the updated view.
            refresh()
        }

        override fun b(drawable: Drawable?) {

        }

    }).d())
}
