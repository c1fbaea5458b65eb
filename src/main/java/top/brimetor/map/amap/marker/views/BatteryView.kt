package top.brimetor.map.amap.marker.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/**
 * A battery outline filled to the level in percent; -1 (charging) draws it full.
 */
class BatteryView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private var level = 0
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    fun setLevel(level: Int) {
        this.level = level
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        paint.style = Paint.Style.STROKE
        paint.color = Color.DKGRAY
        canvas.drawRect(1f, 1f, w * 0.9f, h - 1f, paint)
        paint.style = Paint.Style.FILL
        canvas.drawRect(w * 0.9f, h * 0.3f, w, h * 0.7f, paint)
        val fill = if (level == -1) 100 else level.coerceIn(0, 100)
        paint.color = if (fill <= 20) Color.RED else Color.rgb(0x4C, 0xAF, 0x50)
        canvas.drawRect(2f, 2f, 2f + (w * 0.9f - 4f) * fill / 100f, h - 2f, paint)
    }
}
