/*
 * Callback interface for image loading whose three @MainThread methods default to no-ops, so
 * implementers override only what they need.
 */
package image.load

import android.graphics.drawable.Drawable
import androidx.annotation.MainThread

interface ImageLoadCallback {
    @MainThread
    fun onStart(placeholder: Drawable?) {

    }

    @MainThread
    fun onError(error: Drawable?) {
    }

    @MainThread
    fun onSuccess(result: Drawable?) {
    }
}
