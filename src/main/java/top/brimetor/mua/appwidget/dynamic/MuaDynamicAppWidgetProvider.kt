/*
 * Renders a widget showing the latest cached dynamic record, with an image and, for some record
 * types, a question and a button. loadData turns cached JSON into a state with 1 meaning loaded,
 * while createDefault's 0 leads to the placeholder. bindViewWithData chooses the image first and
 * may then overwrite it, based on the record's type. Layouts and image resources are open, so a
 * subclass can change the look without changing the binding logic.
 */
package top.brimetor.mua.appwidget.dynamic

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.work.ListenableWorker
import app.AppLog
import coil.Coil
import coil.request.CachePolicy
import coil.request.ImageRequest
import com.tencent.mmkv.MMKV
import app.config.AppConfig
import mua.state.MuaState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import mmkv.store.StoreHolder
import top.brimetor.mua.R
import top.brimetor.mua.appwidget.worker.MuaDynamicWorker
import top.brimetor.mua.gateway.models.MuaRecord
import top.brimetor.mua.gateway.models.MuaRecordResponse
import app.widget.AppWidgetBase

open class MuaDynamicAppWidgetProvider : AppWidgetBase<MuaState>() {
    private val authStore = lazy {
        MMKV.mmkvWithID("auth.store", MMKV.MULTI_PROCESS_MODE)
    }
    /**
     * These are open so larger variants can swap in other drawables; bindViewWithData always reads
     * them through the property.
     */
    open val defaultImageRes: Int = R.drawable.mua_default
    open val updateImageRes: Int = R.drawable.app_logo_gray

    /**
     * The same pattern as elsewhere: a missing, empty or corrupt "DynamicInfo" entry yields null,
     * and parse errors are only logged.
     */
    override suspend fun loadData(): MuaState? {
        val json = StoreHolder.mmkv.getString("DynamicInfo", null)
        val response = if (json.isNullOrEmpty()) {
            null
        } else {
            runCatching {
                StoreHolder.gson.fromJson(json, MuaRecordResponse::class.java)
            }.onFailure {
                AppLog.logError("AppWidget", "readObject with DynamicInfo", it)
            }.getOrNull()
        }
        return response?.let {
            MuaState(1, it)
        }
    }

    override suspend fun createView(context: Context, data: MuaState): View {
        if (data.state == 0 || data.data == null) {
            return inflatePlaceholderView(context)
        }

        val view = inflateRecordView(context, data.data)
        bindViewWithData(view, data.data)
        return view
    }

    /**
     * Button and text start hidden, so only muaType 3 makes them visible again.
     */
    private suspend fun bindViewWithData(view: View, response: MuaRecordResponse) {
        view.findViewById<View>(R.id.button).visibility = View.INVISIBLE
        view.findViewById<View>(R.id.text).visibility = View.INVISIBLE

        val record: MuaRecord? = response.data
        val muaVer = AppConfig.getInt("muaVer")
        // A record whose appV is above the configured muaVer shows the update image instead of
        // content. For example, appV 5 against muaVer 4 shows updateImageRes.
        if ((record?.appV ?: 0) > muaVer) {
            // The record needs a newer app version than this one
            view.findViewById<ImageView>(R.id.image).setImageResource(updateImageRes)
        } else if (!record?.img.isNullOrBlank()) {
            val request = ImageRequest.Builder(view.context)
                .data(response.data?.img ?: "")
                .allowHardware(false)
                .memoryCachePolicy(CachePolicy.ENABLED)
                .diskCachePolicy(CachePolicy.ENABLED)
                .build()
            // The fetch runs on the IO dispatcher, and the drawable is then set after returning to
            // the caller's context. A failed load can leave the drawable null.
            val drawable = withContext(Dispatchers.IO) {
                val imageLoader = Coil.imageLoader(view.context)
                imageLoader.execute(request).drawable
            }
            view.findViewById<ImageView>(R.id.image).setImageDrawable(drawable)
        } else {
            view.findViewById<ImageView>(R.id.image).setImageResource(R.drawable.beiguang)
        }

        view.findViewWithTag<View>("sy").visibility = View.VISIBLE
        // This runs after the image choice, so a null record or muaType 0 always ends with
        // defaultImageRes, even when the update image or a remote image was picked above.
        if (record == null || record.muaType == 0) {
            view.findViewById<ImageView>(R.id.image).setImageResource(defaultImageRes)
            return
        }

        if (record.muaType == 3) {
            val tv = view.findViewById<TextView>(R.id.text)
            tv.text = record.question
            tv.visibility = View.VISIBLE

            val button = view.findViewById<TextView>(R.id.button)
            button.text = record.button ?: ""
            // The button is shown only when it has non-empty text, and its label falls back to an
            // empty string.
            button.visibility = if (record.button.isNullOrEmpty()) View.INVISIBLE else View.VISIBLE
        }
    }

    open fun inflateRecordView(context: Context, data: MuaRecordResponse): View {
        return LayoutInflater.from(context).inflate(R.layout.mua_record_layout, FrameLayout(context), false)
    }

    open fun inflatePlaceholderView(context: Context): View {
        return LayoutInflater.from(context).inflate(R.layout.mua_placeholder_layout, FrameLayout(context), false)
    }

    override fun fillIntent(intent: Intent, state: MuaState) {
        val record = state.data?.data
        // A null record or field is rendered by Kotlin's string template as the literal text
        // "null" in the query.
        intent.data = Uri.parse("mua://appwidget?from=dynamic&muaId=${record?.iD}&muaType=${record?.muaType}")
    }

    override fun getWorkerClass(): Class<out ListenableWorker> {
        return MuaDynamicWorker::class.java
    }

    override fun createDefault(): MuaState {
        return MuaState(0, null)
    }
}
