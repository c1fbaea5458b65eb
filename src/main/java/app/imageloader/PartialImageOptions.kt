/*
 * Holds the same kind of image request settings as ImageRequestOptions, but every field is
 * nullable. It adds a Lifecycle and two resolver fields, and has no drawables. Equality and
 * hashing are by value over all fifteen fields, and null counts as an ordinary value.
 */
package app.imageloader

import android.graphics.Bitmap
import androidx.lifecycle.Lifecycle
import p9.i0_2

/**
 * Every parameter is nullable and has no default, so a caller passes all fifteen and uses null for
 * the ones it leaves out.
 */
class PartialImageOptions(
    val lifecycle: Lifecycle?,
    val sizeResolver: d0.j_2?,
    val scaleResolver: d0.h_2?,
    val fetchDispatcher: i0_2?,
    val decoderDispatcher: i0_2?,
    val transformationDispatcher: i0_2?,
    val interceptorDispatcher: i0_2?,
    val precision: g0.b_2.a_2?,
    val scale: d0.e?,
    val bitmapConfig: Bitmap.Config?,
    val allowHardware: Boolean?,
    val allowRgb565: Boolean?,
    val memoryCachePolicy: AccessMode?,
    val diskCachePolicy: AccessMode?,
    val networkCachePolicy: AccessMode?
) {
    /**
     * Uses nullable ==, so two nulls in the same field compare equal, while null and false are not
     * equal for allowHardware or allowRgb565.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PartialImageOptions) return false

        if (lifecycle != other.lifecycle) return false
        if (sizeResolver != other.sizeResolver) return false
        if (scaleResolver != other.scaleResolver) return false
        if (fetchDispatcher != other.fetchDispatcher) return false
        if (decoderDispatcher != other.decoderDispatcher) return false
        if (transformationDispatcher != other.transformationDispatcher) return false
        if (interceptorDispatcher != other.interceptorDispatcher) return false
        if (precision != other.precision) return false
        if (scale != other.scale) return false
        if (bitmapConfig != other.bitmapConfig) return false
        if (allowHardware != other.allowHardware) return false
        if (allowRgb565 != other.allowRgb565) return false
        if (memoryCachePolicy != other.memoryCachePolicy) return false
        if (diskCachePolicy != other.diskCachePolicy) return false
        if (networkCachePolicy != other.networkCachePolicy) return false

        return true
    }

    /**
     * Each null field contributes 0. A Boolean contributes 1231 for true or 1237 for false, so
     * null, true and false in allowHardware give three different results. Field order here must
     * stay matched with equals.
     */
    override fun hashCode(): Int {
        var result = lifecycle?.hashCode() ?: 0
        result = 31 * result + (sizeResolver?.hashCode() ?: 0)
        result = 31 * result + (scaleResolver?.hashCode() ?: 0)
        result = 31 * result + (fetchDispatcher?.hashCode() ?: 0)
        result = 31 * result + (decoderDispatcher?.hashCode() ?: 0)
        result = 31 * result + (transformationDispatcher?.hashCode() ?: 0)
        result = 31 * result + (interceptorDispatcher?.hashCode() ?: 0)
        result = 31 * result + (precision?.hashCode() ?: 0)
        result = 31 * result + (scale?.hashCode() ?: 0)
        result = 31 * result + (bitmapConfig?.hashCode() ?: 0)
        result = 31 * result + (allowHardware?.hashCode() ?: 0)
        result = 31 * result + (allowRgb565?.hashCode() ?: 0)
        result = 31 * result + (memoryCachePolicy?.hashCode() ?: 0)
        result = 31 * result + (diskCachePolicy?.hashCode() ?: 0)
        result = 31 * result + (networkCachePolicy?.hashCode() ?: 0)
        return result
    }


}
