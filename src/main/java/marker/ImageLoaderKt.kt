/*
 * Loads an image into an ImageView inside a ViewMarker with Coil, then calls refresh so the marker
 * icon is rebuilt from the view. The view's tag under R.id.h holds the last url that loaded
 * successfully, so a repeat call for that url is skipped, while a failure clears the tag so the
 * next call retries. Flutter asset paths and bare asset names are read as bytes first, and web and
 * file urls go to Coil as strings.
 */
package marker

import android.graphics.drawable.Drawable
import android.widget.ImageView
import app.AppLog
import coil.Coil
import coil.request.CachePolicy
import coil.request.ImageRequest
import coil.target.Target
import io.flutter.FlutterInjector
import top.brimetor.map.amap.R

fun ViewMarker.loadImageAsync(
    url: String,
    view: ImageView,
    configBlock: ImageRequest.Builder.() -> Unit = {}
) {
    // 已加载同一地址时不再重复加载
    if (view.getTag(R.id.h) == url) return

    val data: Any = when {
        url.startsWith("assets/", true) -> {
            val key =
                FlutterInjector.instance().flutterLoader()
                    .getLookupKeyForAsset(url)
            // Reads the bytes of the Flutter asset through its lookup key, and if opening fails,
            // the raw url string goes to Coil instead.
            runCatching { view.context.assets.open(key).use { it.readBytes() } }.getOrElse { url }
        }

        url.startsWith("http://", true) ||
                url.startsWith("https://", true) ||
                url.startsWith("file://", true) -> url

        else -> {
            runCatching { view.context.assets.open(url).use { it.readBytes() } }.getOrElse { url }
        }
    }


    val imageLoader = Coil.imageLoader(view.context)
    val builder = ImageRequest.Builder(view.context)
        .data(data)
        .allowHardware(false)
        .memoryCachePolicy(CachePolicy.ENABLED)
        .diskCachePolicy(CachePolicy.ENABLED)
        .size(90)
        .allowConversionToBitmap(true)
    // Runs after the defaults, so the caller can override any of them.
    configBlock.invoke(builder)

    imageLoader.enqueue(builder.target(object : Target {
        override fun onError(drawable: Drawable?) {
            AppLog.logInfo("ImageLoader", "加载失败 ${this@loadImageAsync.javaClass.name}")
            view.setImageDrawable(drawable)

            refresh()
            view.setTag(R.id.h, null)
        }

        override fun onSuccess(drawable: Drawable) {
            AppLog.logInfo("ImageLoader", "加载成功 ${this@loadImageAsync.javaClass.name}")

            view.setImageDrawable(drawable)
            view.setTag(R.id.h, url)
            refresh()
        }

        override fun onStart(drawable: Drawable?) {

        }

    }).build())
}

/** Loads url into view with the default request. */
fun ViewMarker.loadImage(url: String, view: ImageView) = loadImageAsync(url, view)

