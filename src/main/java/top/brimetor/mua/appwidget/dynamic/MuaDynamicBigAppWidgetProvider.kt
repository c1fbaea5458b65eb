/*
 * Provides the larger variant of the dynamic-record widget. It reuses all loading and binding from
 * the parent, overriding only the two layouts and the default and update images. Because the
 * parent reads these through open members, the whole render path switches to the big resources.
 */
package top.brimetor.mua.appwidget.dynamic

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import top.brimetor.mua.R
import top.brimetor.mua.gateway.models.MuaRecordResponse

class MuaDynamicBigAppWidgetProvider : MuaDynamicAppWidgetProvider() {
    /**
     * Getters are used instead of initializers, so the value is ready whenever the parent reads it
     * during binding.
     */
    override val defaultImageRes: Int
        get() = R.drawable.mua
    override val updateImageRes: Int
        get() = R.drawable.app_logo

    override fun inflateRecordView(context: Context, data: MuaRecordResponse): View {
        return LayoutInflater.from(context)
            .inflate(R.layout.mua_record_big_layout, FrameLayout(context), false)
    }

    override fun inflatePlaceholderView(context: Context): View {
        return LayoutInflater.from(context)
            .inflate(R.layout.mua_placeholder_big_layout, FrameLayout(context), false)
    }
}
