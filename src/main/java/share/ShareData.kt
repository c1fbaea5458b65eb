package share

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import app.App
import java.io.File
import java.net.URL

/**
 * 分享内容: type 0 text, 1 image, 2 link. picture is the shared image and imageUrl the link's
 * thumbnail (each an http URL or a local path); imageData is image bytes handed from Dart.
 */
class ShareData(
    val type: Int,
    var title: String? = null,
    val summary: String? = null,
    val description: String? = null,
    val text: String? = null,
    val url: String? = null,
    val targetUrl: String? = null,
    private val picture: String? = null,
    private val imageUrl: String? = null,
    private val imageData: ByteArray? = null,
) {
    companion object {
        private const val THUMB_SIZE = 150

        /** Null when the map has no numeric "type". */
        fun fromMap(map: Map<String, Any?>): ShareData? {
            val type = (map["type"] as? Number)?.toInt() ?: return null
            return ShareData(
                type, map["title"] as? String, map["summary"] as? String, map["description"] as? String,
                map["text"] as? String, map["url"] as? String, map["targetUrl"] as? String,
                map["picture"] as? String, map["imageUrl"] as? String, map["imageData"] as? ByteArray
            )
        }

        private fun loadBitmap(src: String?): Bitmap? = src?.let {
            runCatching {
                if (it.startsWith("http")) URL(it).openStream().use(BitmapFactory::decodeStream)
                else BitmapFactory.decodeFile(it)
            }.getOrNull()
        }

        private fun save(context: Context, name: String, bitmap: Bitmap?): String? = bitmap?.let {
            runCatching {
                val file = File(context.cacheDir, "$name.png")
                file.outputStream().use { out -> it.compress(Bitmap.CompressFormat.PNG, 100, out) }
                file.absolutePath
            }.getOrNull()
        }
    }

    fun getPicture(): String? = picture

    fun getImageUrl(): String? = imageUrl

    fun getFallbackTitle(): String {
        val app = App.getApp()
        return app.applicationInfo.loadLabel(app.packageManager).toString()
    }

    fun getImageBitmap(): Bitmap? =
        loadBitmap(picture) ?: imageData?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }

    fun getThumbImage(): Bitmap? {
        val bitmap = loadBitmap(imageUrl) ?: getImageBitmap() ?: return null
        val scale = THUMB_SIZE.toFloat() / maxOf(bitmap.width, bitmap.height, THUMB_SIZE)
        return Bitmap.createScaledBitmap(bitmap, maxOf(1, (bitmap.width * scale).toInt()), maxOf(1, (bitmap.height * scale).toInt()), true)
    }

    /** Writes the shared image to a local file for apps that take a path; null without one. */
    fun prepareSharePicture(context: Context): String? = save(context, "share_picture", getImageBitmap())

    /** Writes the link's thumbnail to a local file; null without one. */
    fun prepareShareImage(context: Context): String? = save(context, "share_image", getThumbImage())
}
