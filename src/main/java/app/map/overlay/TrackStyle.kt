/*
 * Fixed text sizes and ARGB colors for a track marker's hint1, hint2 and title labels. TRACK_STAY
 * enlarges hint2, while TRACK_TRACK enlarges the title.
 */
package app.map.overlay

import android.graphics.Color

enum class TrackStyle(val hint1Size: Int, val hint1Color: Int, val hint2Size: Int, val hint2Color: Int, val titleSize: Int, val titleColor: Int){
    TRACK_STAY(11, Color.parseColor("#FF666666"), 15, Color.parseColor("#FF333333"), 13, Color.parseColor("#FF666666")),
    TRACK_TRACK(13, Color.parseColor("#FF666666"), 11, Color.parseColor("#FF666666"), 15, Color.parseColor("#FF333333")),
}
