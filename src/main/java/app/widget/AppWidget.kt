/*
 * Turns an ordinary View into widget content by measuring and drawing it off screen, clipping the
 * bitmap to rounded corners, and placing it in a RemoteViews image with a click intent. The
 * goAsync extension lets a BroadcastReceiver run a suspend block off the main thread. It holds the
 * broadcast open until that block ends, whether it succeeds, fails or is cancelled.
 */
package app.widget

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RemoteViews
import androidx.core.view.drawToBitmap
import top.brimetor.mua.R
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

internal fun View.toRemoteViews(intent: PendingIntent): RemoteViews {
    return createRemoteViews(this, intent)
}

/**
 * Inside, this.goAsync() with no arguments resolves to the platform member, not to this extension,
 * and returns the PendingResult that must be finished.
 */
fun BroadcastReceiver.goAsync(
    coroutineContext: CoroutineContext = Dispatchers.Default,
    block: suspend CoroutineScope.() -> Unit
) {
    // A fresh scope with a SupervisorJob per call; it is cancelled on every exit path so nothing
    // launched inside it outlives the broadcast.
    val coroutineScope = CoroutineScope(SupervisorJob() + coroutineContext)
    val finisher = this.goAsync()
    coroutineScope.launch {
        try {
            block()
            coroutineScope.cancel()
        } catch (e: CancellationException) {
            coroutineScope.cancel()
            // Cancellation is rethrown so the coroutine ends as cancelled, while any other
            // Throwable is only logged.
            throw e
        } catch (e: Throwable) {
            Log.e("AppWidget", "BroadcastReceiver execution failed", e)
            coroutineScope.cancel()
        } finally {
            try {
                // Finishing in finally releases the broadcast in every case; a second finish
                // raises IllegalStateException, which is logged.
                finisher.finish()
            } catch (e: IllegalStateException) {
                Log.e("AppWidget", "Error thrown when trying to finish broadcast", e)
            }
        }
    }
}

internal fun createRemoteViews(view: View, intent: PendingIntent): RemoteViews {
    // A view can have only one parent, so it is detached before being added to the new container;
    // the cast assumes the parent is a ViewGroup.
    view.parent?.let {
        (it as ViewGroup).removeView(view)
    }
    val container = FrameLayout(view.context)
    container.addView(view)
    // UNSPECIFIED lets the view pick its own size, and laying out at that size gives drawToBitmap
    // non-zero bounds.
    container.measure(
        View.MeasureSpec.UNSPECIFIED,
        View.MeasureSpec.UNSPECIFIED
    )
    container.layout(
        0,
        0,
        container.measuredWidth,
        container.measuredHeight
    )
    val remoteViews = RemoteViews(view.context.packageName, R.layout.widget_layout)
    val bitmap = container.drawToBitmap()
    // roundCorners recycles the drawn bitmap by default, so only the rounded copy is kept.
    remoteViews.setImageViewBitmap(R.id.image, bitmap.roundCorners())
    remoteViews.setOnClickPendingIntent(R.id.image, intent)
    return remoteViews
}

/**
 * When autoRecycle is true the receiver is recycled and must not be used after this call.
 */
fun Bitmap.roundCorners(autoRecycle: Boolean = true): Bitmap {
    // A black rounded rectangle acts as a mask, and SRC_IN then keeps source pixels only where the
    // mask is opaque.
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    paint.style = Paint.Style.FILL
    paint.color = Color.BLACK
    val output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(output)
    val roundPx =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18f, Resources.getSystem().displayMetrics)
    canvas.drawRoundRect(0f, 0f, width.toFloat(), height.toFloat(), roundPx, roundPx, paint)
    paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
    canvas.drawBitmap(this, 0f, 0f, paint)
    paint.xfermode = null
    if (autoRecycle) {
        recycle()
    }
    return output
}
