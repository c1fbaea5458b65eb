package app.imageloader

import android.graphics.drawable.Drawable

/**
 * The result of a failed [ImageRequest].
 */
class ErrorResult(
    override val drawable: Drawable?,

    /** The request that failed. */
    override val request: ImageRequest,

    /**
     * The throwable that caused the image request to fail.
     */
    val throwable: Throwable,
) : ImageResult() {
    /**
     * Equal only when drawable, request and throwable all match. Throwable keeps identity
     * equality, so two separate failures with the same message differ.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ErrorResult) return false

        if (drawable != other.drawable) return false
        if (request != other.request) return false
        if (throwable != other.throwable) return false

        return true
    }

    override fun hashCode(): Int {
        // A null drawable contributes 0, in line with equals treating two nulls as equal.
        var result = drawable?.hashCode() ?: 0
        result = 31 * result + request.hashCode()
        result = 31 * result + throwable.hashCode()
        return result
    }
}
