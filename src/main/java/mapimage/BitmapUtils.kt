/*
 * Holds bitmap geometry helpers: a centered crop rectangle matching a target width-to-height
 * ratio, a Drawable-to-Bitmap conversion, and dp-to-pixel conversions that read the display
 * metrics of the application returned by App.getApp(). The functions share no state and can be
 * called in any order.
 */
package mapimage

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.widget.ImageView
import app.App

/**
 * With CENTER_CROP the rectangle keeps the full side that is already short enough and trims the
 * other evenly from both ends. For example, a 1000x500 bitmap with ratio 1.0 has aspect 2.0, so
 * width = 500, leftPadding = 250 and the result is Rect(250, 0, 750, 500). Any other scale type
 * gets the whole bitmap.
 */
fun Bitmap.cropRect(
    scaleType: ImageView.ScaleType = ImageView.ScaleType.CENTER_CROP,
    ratio: Double
): Rect {
    val aspectRatio = this.width.toDouble() / this.height
    return when (scaleType) {
        ImageView.ScaleType.CENTER_CROP -> {
            if (aspectRatio >= ratio) {
                val width = (ratio * height).toInt()
                val leftPadding = (this.width - width) / 2
                Rect(leftPadding, 0, width + leftPadding, this.height)
            } else {
                // No local width exists in this branch, so width is the bitmap's own; a 500x1000
                // bitmap with ratio 1.0 gives height 500 and topPadding 250.
                val height = (width / ratio).toInt()
                val topPadding = (this.height - height) / 2

                Rect(0, topPadding, width, topPadding + height)
            }
        }
        else -> {
            Rect(0, 0, width, height)
        }
    }
}

fun Drawable.toBitmap(): Bitmap? {
    if (this is BitmapDrawable) {
        // A bitmap-backed drawable is copied, keeping its mutability and falling back to ARGB_8888
        // when its config is null.
        return bitmap.copy(bitmap.config ?: Bitmap.Config.ARGB_8888, bitmap.isMutable)
    }
    // Drawables without a positive intrinsic size cannot size a canvas, so null is returned.
    if (intrinsicWidth <= 0 || intrinsicHeight <= 0) {
        return null
    }
    return Bitmap.createBitmap(
        intrinsicWidth,
        intrinsicHeight,
        Bitmap.Config.ARGB_8888
    ).apply {
        val canvas = Canvas(this)
        canvas.drawARGB(0, 0, 0, 0)
        // This changes the drawable's own bounds as a side effect of rendering it.
        setBounds(0, 0, canvas.width, canvas.height)
        draw(canvas)
    }
}

object BitmapUtils {
/**
 * 像素密度转换
 */
fun dpToPxInt(f: Float) = TypedValue.applyDimension(
    TypedValue.COMPLEX_UNIT_DIP,
    f, App.getApp().resources.displayMetrics
).toInt()

/**
 * The Int variants truncate rather than round: 1.5 dp at density 2.625 gives 3.9375 and returns 3.
 */
fun dpIntToPxInt(i: Int): Int = TypedValue.applyDimension(
    TypedValue.COMPLEX_UNIT_DIP,
    i.toFloat(),
    App.getApp().resources.displayMetrics
).toInt()

fun dpToPx(f: Float): Float = TypedValue.applyDimension(
    TypedValue.COMPLEX_UNIT_DIP,
    f,
    App.getApp().resources.displayMetrics
)

fun dpIntToPx(i: Int): Float = TypedValue.applyDimension(
    TypedValue.COMPLEX_UNIT_DIP,
    i.toFloat(),
    App.getApp().resources.displayMetrics
)
}
