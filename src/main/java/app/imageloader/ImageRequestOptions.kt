/*
 * Holds a complete set of image request settings: four i0_2 values, precision, scale, bitmap
 * config, the hardware and RGB565 flags, three optional drawables and three AccessMode cache
 * policies. Every field has a default, so a caller names only the settings it changes. Equality
 * and hashing are by value over all fifteen fields.
 */
package app.imageloader

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import p9.d1_2
import p9.i0_2

/**
 * All three cache policies default to ENABLED, so memory, disk and network caches are both read
 * and written unless a caller overrides them. allowRgb565 defaults to false.
 */
class ImageRequestOptions(
    val interceptorDispatcher: i0_2 = d1_2.c().a0(),
    val fetchDispatcher: i0_2 = d1_2.b(),
    val decoderDispatcher: i0_2 = d1_2.b(),
    val transformationDispatcher: i0_2 = d1_2.b(),
    val precision: g0.b_2.a_2 = g0.b_2.a_2.b,
    val scale: d0.e = d0.e.AUTOMATIC,
    val bitmapConfig: Bitmap.Config = h0.i_2.f(),
    val allowHardware: Boolean = true, //是否允许硬件图像，默认为true。注意设置为true后，返回的图像将无法获像素数据
    val allowRgb565: Boolean = false,
    val placeholder: Drawable? = null,
    val error: Drawable? = null,
    val fallback: Drawable? = null,
    val memoryCachePolicy: AccessMode = AccessMode.ENABLED,
    val diskCachePolicy: AccessMode = AccessMode.ENABLED,
    val networkCachePolicy: AccessMode = AccessMode.ENABLED
) {
    /**
     * Compares all fifteen fields in the same order that hashCode folds them. A field added to the
     * constructor must go into both methods, or two equal objects could hash differently.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ImageRequestOptions) return false

        if (interceptorDispatcher != other.interceptorDispatcher) return false
        if (fetchDispatcher != other.fetchDispatcher) return false
        if (decoderDispatcher != other.decoderDispatcher) return false
        if (transformationDispatcher != other.transformationDispatcher) return false
        if (precision != other.precision) return false
        if (scale != other.scale) return false
        if (bitmapConfig != other.bitmapConfig) return false
        if (allowHardware != other.allowHardware) return false
        if (allowRgb565 != other.allowRgb565) return false
        if (placeholder != other.placeholder) return false
        if (error != other.error) return false
        if (fallback != other.fallback) return false
        if (memoryCachePolicy != other.memoryCachePolicy) return false
        if (diskCachePolicy != other.diskCachePolicy) return false
        if (networkCachePolicy != other.networkCachePolicy) return false

        return true
    }

    /**
     * Uses the usual multiply-by-31 fold. The three nullable drawables add 0 when absent, so an
     * options object with no drawables still hashes without error.
     */
    override fun hashCode(): Int {
        var result = interceptorDispatcher.hashCode()
        result = 31 * result + fetchDispatcher.hashCode()
        result = 31 * result + decoderDispatcher.hashCode()
        result = 31 * result + transformationDispatcher.hashCode()
        result = 31 * result + precision.hashCode()
        result = 31 * result + scale.hashCode()
        result = 31 * result + bitmapConfig.hashCode()
        result = 31 * result + allowHardware.hashCode()
        result = 31 * result + allowRgb565.hashCode()
        result = 31 * result + (placeholder?.hashCode() ?: 0)
        result = 31 * result + (error?.hashCode() ?: 0)
        result = 31 * result + (fallback?.hashCode() ?: 0)
        result = 31 * result + memoryCachePolicy.hashCode()
        result = 31 * result + diskCachePolicy.hashCode()
        result = 31 * result + networkCachePolicy.hashCode()
        return result
    }
}
