/*
 * Describes a marker image's styling and turns it into views: toView inflates a layout, finds the
 * frame and image by tag, applies each non-null option after converting dp to pixels, and returns
 * all three in an ImageHolder. A null option leaves the layout's default.
 */
package top.brimetor.map.amap.marker.options

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater

import androidx.annotation.Keep

import com.minminaya_amp.widget.GeneralRoundFrameLayout
import com.minminaya_amp.widget.GeneralRoundImageView

import mapimage.BitmapUtils.dpToPx
import mapimage.BitmapUtils.dpToPxInt

import top.brimetor.map.amap.R

@Keep
data class ImageOption(
    val image: String,
    val borderWidth: Float?,
    val borderColor: Long?,
    val width: Float?,
    val height: Float?,
    val cornerRadius: Float?,
    val radius: Float?
) {
    fun toView(context: Context): ImageHolder {
        @SuppressLint("InflateParams")
        val root = LayoutInflater.from(context).inflate(R.layout.g, null)
        root.minimumWidth = 1
        root.minimumHeight = 1
        val realImage = root.findViewWithTag<GeneralRoundImageView>("image")
        val realCorner = root.findViewWithTag<GeneralRoundFrameLayout>("corner")
        borderWidth?.run {
            // The border width becomes equal padding on all four sides, so the frame's background
            // shows around the image as the border.
            realCorner.setPadding(dpToPxInt(this), dpToPxInt(borderWidth), dpToPxInt(borderWidth), dpToPxInt(borderWidth))
        }
        borderColor?.run {
            // toInt keeps the low 32 bits, so an ARGB value such as 0xFFFF0000 becomes opaque red.
            realCorner.setBackgroundColor(this.toInt())
        }
        // The size is applied only when both width and height are given.
        if (width != null && height != null){
            val lp = realImage.layoutParams
            lp.width = dpToPxInt(width)
            lp.height = dpToPxInt(height)
        }
        // radius rounds the image itself, while cornerRadius below rounds the frame.
        radius?.run{
            realImage.cornerRadius = dpToPx(this)
        }
        cornerRadius?.run{
            realCorner.cornerRadius = dpToPx(this)
        }
        return ImageHolder(root, realCorner, realImage)
    }
}
