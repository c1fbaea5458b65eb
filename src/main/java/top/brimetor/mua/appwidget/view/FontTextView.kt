/*
 * A TextView that draws its text with a font bundled among the Flutter assets.
 */
package top.brimetor.mua.appwidget.view

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.widget.TextView
import io.flutter.FlutterInjector

class FontTextView(context: Context, attrs: AttributeSet?) :
    TextView(context, attrs) {

    init {
        // In the layout editor preview the font is not loaded, and the default typeface is kept.
        if (!isInEditMode) {
            // Maps the Flutter asset path to its key inside the APK assets, the form that
            // createFromAsset takes.
            val assetKey =
                FlutterInjector.instance().flutterLoader()
                    .getLookupKeyForAsset("assets/fonts/Alibaba-PuHuiTi.ttf")
            typeface = Typeface.createFromAsset(context.assets, assetKey)
        }
    }
}
