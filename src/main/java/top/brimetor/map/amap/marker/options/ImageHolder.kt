/*
 * Groups an inflated marker view with its border frame and inner image, as built by
 * ImageOption.toView.
 */
package top.brimetor.map.amap.marker.options

import android.view.View

import androidx.annotation.Keep

import com.minminaya_amp.widget.GeneralRoundFrameLayout
import com.minminaya_amp.widget.GeneralRoundImageView

@Keep
data class ImageHolder(
    val rootView: View,
    val borderView: GeneralRoundFrameLayout,
    val imageView: GeneralRoundImageView
)
