/*
 * Groups a root view with a round frame layout and a round image view.
 */
package mapoverlay

import android.view.View
import com.minminaya_amp.widget.GeneralRoundFrameLayout
import com.minminaya_amp.widget.GeneralRoundImageView

data class ImageHolder (val rootView: View, val borderView: GeneralRoundFrameLayout, val imageView: GeneralRoundImageView)
