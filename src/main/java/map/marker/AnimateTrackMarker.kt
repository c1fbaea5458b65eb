/*
 * Draws a map marker for a moving user: an avatar with a sex-specific border, an optional text
 * label and a 40-frame walking animation, inflated from the marker_animate_track layout. bindView
 * loads the images and does the first label and frame update. After that, each non-zero assignment
 * to phase advances the animation by one frame, refreshes the label and calls the base refresh, so
 * the rate of phase assignments sets the animation speed. Two stacked ImageViews take turns
 * showing the frame, chosen by phase, while mGifIndex cycles through the frame list and wraps to
 * the start after the last frame.
 */
package map.marker

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import coil.request.ImageRequest
import com.amap.api.maps.AMap
import coil.size.Scale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import map.Gender
import map.MapLocation
import marker.ViewMarker
import marker.loadImage
import marker.loadImageAsync
import resource.MuaResource
import top.brimetor.map.amap.R

class AnimateTrackMarker(
    map: AMap,
    muaResource: MuaResource,
    location: MapLocation,
    private val sex: Gender,
    var label: String,
    private val avatarUrl: String?,
) : ViewMarker(map, muaResource, location) {
    private val tag = "AnimateTrackMarker"
    /**
     * Holds 40 drawable ids: the female set when sex is Female, the male set for any other value;
     * it is fixed after init.
     */
    private val mMovingGifList: ArrayList<Int>
    /**
     * Assigned only on the first bindView call.
     */
    private var firstFrame: ImageView? = null
    private var secondFrame: ImageView? = null
    /**
     * Index of the next frame to draw; after each completed update it lies in 0 until the list
     * size.
     */
    private var mGifIndex = 0
    // 0 hides both frame views, 1 animates the second view, 2 animates the first one
    var phase = 1
        set(value) {
            // Zero is ignored: phase keeps its previous value, and neither the frame nor the label
            // is redrawn.
            if (value == 0) return
            field = value
            // The frame and label change before super.refresh, so the base refresh runs after both
            // views are updated.
            updateMovingGif()
            refreshLabel()
            super.refresh()
        }

    init {
        mMovingGifList = if (sex == Gender.Female) arrayListOf(
            R.drawable.moving_female_1,
            R.drawable.moving_female_2,
            R.drawable.moving_female_3,
            R.drawable.moving_female_4,
            R.drawable.moving_female_5,
            R.drawable.moving_female_6,
            R.drawable.moving_female_7,
            R.drawable.moving_female_8,
            R.drawable.moving_female_9,
            R.drawable.moving_female_10,
            R.drawable.moving_female_11,
            R.drawable.moving_female_12,
            R.drawable.moving_female_13,
            R.drawable.moving_female_14,
            R.drawable.moving_female_15,
            R.drawable.moving_female_16,
            R.drawable.moving_female_17,
            R.drawable.moving_female_18,
            R.drawable.moving_female_19,
            R.drawable.moving_female_20,
            R.drawable.moving_female_21,
            R.drawable.moving_female_22,
            R.drawable.moving_female_23,
            R.drawable.moving_female_24,
            R.drawable.moving_female_25,
            R.drawable.moving_female_26,
            R.drawable.moving_female_27,
            R.drawable.moving_female_28,
            R.drawable.moving_female_29,
            R.drawable.moving_female_30,
            R.drawable.moving_female_31,
            R.drawable.moving_female_32,
            R.drawable.moving_female_33,
            R.drawable.moving_female_34,
            R.drawable.moving_female_35,
            R.drawable.moving_female_36,
            R.drawable.moving_female_37,
            R.drawable.moving_female_38,
            R.drawable.moving_female_39,
            R.drawable.moving_female_40
        ) else arrayListOf(
            R.drawable.moving_male_1,
            R.drawable.moving_male_2,
            R.drawable.moving_male_3,
            R.drawable.moving_male_4,
            R.drawable.moving_male_5,
            R.drawable.moving_male_6,
            R.drawable.moving_male_7,
            R.drawable.moving_male_8,
            R.drawable.moving_male_9,
            R.drawable.moving_male_10,
            R.drawable.moving_male_11,
            R.drawable.moving_male_12,
            R.drawable.moving_male_13,
            R.drawable.moving_male_14,
            R.drawable.moving_male_15,
            R.drawable.moving_male_16,
            R.drawable.moving_male_17,
            R.drawable.moving_male_18,
            R.drawable.moving_male_19,
            R.drawable.moving_male_20,
            R.drawable.moving_male_21,
            R.drawable.moving_male_22,
            R.drawable.moving_male_23,
            R.drawable.moving_male_24,
            R.drawable.moving_male_25,
            R.drawable.moving_male_26,
            R.drawable.moving_male_27,
            R.drawable.moving_male_28,
            R.drawable.moving_male_29,
            R.drawable.moving_male_30,
            R.drawable.moving_male_31,
            R.drawable.moving_male_32,
            R.drawable.moving_male_33,
            R.drawable.moving_male_34,
            R.drawable.moving_male_35,
            R.drawable.moving_male_36,
            R.drawable.moving_male_37,
            R.drawable.moving_male_38,
            R.drawable.moving_male_39,
            R.drawable.moving_male_40
        )
    }

    /**
     * Looks the views up on every call, so before a view is bound the lookups give null and only
     * the index moves. The view change is posted to the main thread and the index advances after
     * it, so the frame drawn is the one at mGifIndex when the coroutine runs, not necessarily when
     * this method was called.
     */
    fun updateMovingGif() {
        val firstFrame = this.view?.findViewById<ImageView>(R.id.iv_animate_track_first_frame)
        val secondFrame = this.view?.findViewById<ImageView>(R.id.iv_animate_track_second_frame)
        // An index at or past the end only resets to 0 here and draws nothing on this call; the
        // next call draws frame 0.
        if (this.mGifIndex >= this.mMovingGifList.size) {
            this.mGifIndex = 0
        } else {
            GlobalScope.launch(Dispatchers.Main) {
                // Phase 1 shows the second view and phase 2 the first, each with the current
                // frame; any other non-zero phase changes no view but still advances the index.
                if (this@AnimateTrackMarker.phase == 0) {
                    firstFrame?.visibility = View.INVISIBLE
                    secondFrame?.visibility = View.INVISIBLE
                    return@launch
                } else if (this@AnimateTrackMarker.phase == 1) {
                    firstFrame?.visibility = View.INVISIBLE
                    secondFrame?.visibility = View.VISIBLE
                    secondFrame?.setImageResource(this@AnimateTrackMarker.mMovingGifList[this@AnimateTrackMarker.mGifIndex])
                } else if (this@AnimateTrackMarker.phase == 2) {
                    firstFrame?.visibility = View.VISIBLE
                    secondFrame?.visibility = View.INVISIBLE
                    firstFrame?.setImageResource(this@AnimateTrackMarker.mMovingGifList[this@AnimateTrackMarker.mGifIndex])
                }

                // Advances after drawing and wraps at the end: with 40 frames, index 39 becomes 40
                // and is reset to 0, so frames repeat 0 through 39.
                withContext(Dispatchers.IO) {
                    this@AnimateTrackMarker.mGifIndex++
                    if (this@AnimateTrackMarker.mGifIndex >= this@AnimateTrackMarker.mMovingGifList.size) {
                        this@AnimateTrackMarker.mGifIndex = 0
                    }

                }

            }
        }
    }

    /**
     * A blank label, empty or whitespace, hides the whole label container; otherwise the container
     * is shown with the text. Assigning label alone does not redraw it, so the change appears on
     * the next phase assignment or bindView.
     */
    fun refreshLabel() {
        val labelText = this.view?.findViewById<TextView>(R.id.tv_animate_track_state)
        val labelLayout = this.view?.findViewById<LinearLayout>(R.id.ll_animate_track_state)
        if (this.label.isBlank()) {
            // INVISIBLE rather than GONE, so the container keeps its space in the layout.
            labelLayout?.visibility = View.INVISIBLE
        } else {
            labelLayout?.visibility = View.VISIBLE
            labelText?.text = this.label
        }

    }

    override fun bindView(view: View) {
        // The border asset follows the same rule as the frame list: only Female gets the female
        // border.
        val url = if (sex != Gender.Female) {
            "flutter_assets/assets/map/avatar_border_male.png"
        } else {
            "flutter_assets/assets/map/avatar_border_female.png"
        }
        // The !! requires the layout to contain this id; if the view is missing, this line throws.
        loadImage(url, view.findViewById<ImageView>(R.id.iv_animate_track_border)!!)

        // A null avatar URL is passed as an empty string; BorderConfigurer adds the placeholder
        // and error drawables for this load.
        val avatarUrl = this.avatarUrl ?: ""
        loadImageAsync(avatarUrl, view.findViewById<ImageView>(R.id.iv_animate_track_avatar)!!, BorderConfigurer)

        // Only the first bind stores the frame views; later binds keep the earlier references.
        if (this.firstFrame == null) {
            this.firstFrame = view.findViewById(R.id.iv_animate_track_first_frame)
            this.secondFrame = view.findViewById(R.id.iv_animate_track_second_frame)
        }

        // Brings a freshly bound view up to the current label and animation frame.
        this.refreshLabel()
        this.updateMovingGif()
    }

    override fun getLayoutId(): Int {
        return R.layout.marker_animate_track
    }

    /**
     * Configures the asynchronous avatar request with fill scaling, a placeholder while loading
     * and an error image if the load fails.
     */
    private object BorderConfigurer : (ImageRequest.Builder) -> Unit {
        override fun invoke(builder: ImageRequest.Builder) {
            builder.scale(Scale.FILL)
            builder.placeholder(R.drawable.avatar_placeholder)
            builder.error(R.drawable.avatar_error)
        }
    }

    companion object
}
