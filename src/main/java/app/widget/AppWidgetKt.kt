/*
 * Turns an ordinary View into a home-screen RemoteViews image and lets a BroadcastReceiver run
 * suspend work off the main thread. viewToRemoteViews lays the view out in a fresh FrameLayout,
 * draws it to a bitmap and passes it through roundCorners before attaching the click intent.
 * goAsync keeps the broadcast pending until its coroutine ends.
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import top.brimetor.mua.R

internal fun createRemoteViews(view: View, intent: PendingIntent): RemoteViews {
    return view.viewToRemoteViews(intent)
}

internal fun BroadcastReceiver.goAsync(
    coroutineContext: CoroutineContext = Dispatchers.Default,
    block: suspend CoroutineScope.() -> Unit
) {
    // Member goAsync wins over this extension, so this is the platform call, not recursion.
    val pendingResult = goAsync()
    val scope = CoroutineScope(SupervisorJob() + coroutineContext)

    scope.launch {
        try {
            try {
                block()
            } catch (e: CancellationException) {
                // 必须重新抛出，表示协程取消，确保协程停止执行
                throw e
            } catch (e: Throwable) {
                // 捕获异常，避免未处理的异常导致应用崩溃
                Log.e("AppWidget", "BroadcastReceiver execution failed", e)
            } finally {
                // Ends this one-shot scope once the block finishes or fails.
                scope.cancel()
            }
        } finally {
            // Outer finally releases the broadcast even when cancellation is rethrown.
            pendingResult.finish()
        }
    }
}

internal fun View.viewToRemoteViews(intent: PendingIntent): RemoteViews {
    (parent as ViewGroup?)?.removeView(this) // 确保移除之前的视图
    val root = FrameLayout(context)
    root.addView(this)
    // UNSPECIFIED lets the view take its natural size, which becomes the bitmap size; drawToBitmap
    // requires it to be laid out.
    root.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
    root.layout(0, 0, root.measuredWidth, root.measuredHeight)
    return RemoteViews(context.packageName, R.layout.template_rv).apply {
        setImageViewBitmap(
            R.id.image,
            root.drawToBitmap().roundCorners()
        )
        setOnClickPendingIntent(R.id.image, intent)
    }
}

internal fun Bitmap.roundCorners(autorecycle: Boolean = true): Bitmap {
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    paint.style = Paint.Style.FILL
    paint.color = Color.BLACK
    val bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bmp)
    // 18dp scales with density, e.g. 36px at density 2.0.
    val radius = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, 18f,
        Resources.getSystem().displayMetrics
    )
    canvas.drawRoundRect(0f, 0f, width.toFloat(), height.toFloat(), radius, radius, paint)
    // SRC_IN keeps source pixels only inside the black rounded rectangle, so the corners end up
    // transparent.
    paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
    canvas.drawBitmap(this, 0f, 0f, paint)
    paint.xfermode = null
    if (autorecycle) {
        // The receiver bitmap is unusable afterwards; only the returned copy stays valid.
        recycle()
    }
    return bmp
}
