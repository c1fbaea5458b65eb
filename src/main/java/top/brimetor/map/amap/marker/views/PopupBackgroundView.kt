/*
 * Draws the translucent, shadowed bubble behind the popup's children, with a downward arrow at the
 * bottom centre. The outline is rebuilt in updateBackgroundPath from the current width and height
 * on each resize and painted in dispatchDraw before the children.
 */
package top.brimetor.map.amap.marker.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import mapimage.BitmapUtils

class PopupBackgroundView(context: Context, attrs: AttributeSet?) :
    FrameLayout(context, attrs) {
    private val backgroundPath: Path by lazy { Path() }
    /**
     * Margin kept clear on every side, equal to the shadow radius, so the shadow is not cut off at
     * the view bounds.
     */
    private val spread: Float by lazy { BitmapUtils.dpIntToPx(3) }
    private val arrowHeight: Float = BitmapUtils.dpIntToPx(8)
    private val arrowWidth: Float = BitmapUtils.dpIntToPx(16)
    private val paint: Paint by lazy {
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xc7333333.toInt()
            style = Paint.Style.FILL
            setShadowLayer(BitmapUtils.dpIntToPx(3), 0f, 0f, 0x0f262f4f)
            // shadow layers need software rendering on the view
            setLayerType(View.LAYER_TYPE_SOFTWARE, this)
        }
    }

    /** Rounded bubble with a downward arrow centred at the bottom edge. */
    fun updateBackgroundPath() {
        // For example, with spread 6px, arrowHeight 16px and a 100px-tall view, the bubble body is
        // 100 - 12 - 16 = 72px tall.
        val height = height.toFloat() - spread * 2 - arrowHeight
        val width = width.toFloat() - spread * 2
        backgroundPath.reset()
        // The body's height is used as both corner radii, so the ends round off as far as the
        // height allows.
        backgroundPath.addRoundRect(spread, spread, spread + width, spread + height, height, height, Path.Direction.CCW)
        // The arrow tip sits spread above the view's bottom, and its base lies on the body's
        // bottom edge.
        backgroundPath.moveTo(this.width / 2f, this.height - spread)
        backgroundPath.lineTo(this.width / 2 - arrowWidth / 2f, spread + height)
        backgroundPath.lineTo(this.width / 2 + arrowWidth / 2f, spread + height)
        backgroundPath.lineTo(this.width / 2f, this.height - spread)
    }

    override fun getSuggestedMinimumHeight(): Int {
        return BitmapUtils.dpIntToPxInt(60)
    }

    override fun getSuggestedMinimumWidth(): Int {
        return BitmapUtils.dpIntToPxInt(82)
    }

    override fun dispatchDraw(canvas: Canvas) {
        // Covers a draw that happens before onSizeChanged has built the path.
        if (backgroundPath.isEmpty && width > 0) {
            updateBackgroundPath()
        }
        // The path is painted before super.dispatchDraw, so the children appear on top of the
        // bubble.
        canvas.drawPath(backgroundPath, paint)
        super.dispatchDraw(canvas)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        updateBackgroundPath()
    }
}
