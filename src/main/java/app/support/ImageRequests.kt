/*
 * Decides whether an image request may crossfade and picks its placeholder drawable.
 */
package app.support

import android.graphics.drawable.Drawable
import android.widget.ImageView
import androidx.annotation.DrawableRes
import d0.d
import d0.l_2

object ImageRequests {
    val defaults = c0.b_2()
    fun shouldCrossfade(request: c0.f_2): Boolean {
        val target = request.L()
        val size = request.J()
        val precision = request.G();
        // EXACT precision never crossfades and INEXACT always does. AUTOMATIC crossfades only when
        // the size and target checks below pass. Any other precision returns false.
        if (precision == d0.e.EXACT) {
            return false
        } else if (precision == d0.e.INEXACT) {
            return true
        } else if (precision == d0.e.AUTOMATIC) {
            return request.p().m() == null && size is d ||  target is e0.b_2 && size is l_2 &&
                    target.view is ImageView && target.view == size.view;
        }
        return false
    }

    fun resolvePlaceholder(
        request: c0.f_2,
        placeholder: Drawable?,
        @DrawableRes placeholderResId: Int?,
        default: Drawable?
    ): Drawable? {
        // An explicit drawable wins. A resource id of 0 means no placeholder, not the default, and
        // only a null id falls back to default.
        return placeholder ?: if (placeholderResId != null) {
            if (placeholderResId == 0) null else h0.d.a(request.context, placeholderResId)
        } else {
            default
        }
    }
}
