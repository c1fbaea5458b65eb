/*
 * Turns the match record cached as JSON under "MatchInfo" into widget state and a view. loadData
 * parses the cache, createView chooses between a placeholder layout and a filled one, and
 * fillIntent adds a deep link to the launch intent. MatchInfoWorker, named as this widget's
 * worker, writes the same key, so both sides must agree on the key and on the JSON shape of
 * MatchInfo.
 */
package top.brimetor.mua.appwidget.time

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.work.ListenableWorker
import app.AppLog
import state.LoveTimeState
import mmkv.store.StoreHolder
import top.brimetor.mua.R
import top.brimetor.mua.appwidget.worker.MatchInfoWorker
import top.brimetor.mua.gateway.models.MatchInfo
import app.widget.AppWidgetBase

class LoveTimeAppWidgetProvider : AppWidgetBase<LoveTimeState>() {

    /**
     * An absent or empty value gives null without parsing, and a parse failure is logged and also
     * gives null. Only a parsed record produces a state, always with status 1.
     */
    override suspend fun loadData(): LoveTimeState? {
        val json = StoreHolder.mmkv.getString("MatchInfo", null)
        val info: MatchInfo? = if (json.isNullOrEmpty()) {
            null
        } else {
            runCatching { StoreHolder.gson.fromJson(json, MatchInfo::class.java) }
                .onFailure { AppLog.logError("AppWidget", "readObject with " + "MatchInfo", it) }
                .getOrNull()
        }
        return info?.let {
            LoveTimeState(1, it)
        }
    }

    override suspend fun createView(context: Context, state: LoveTimeState): View {
        // Status 0 or a missing record gets the placeholder layout, so info is non-null for the
        // rest of the method.
        if (state.status == 0 || state.info == null) {
            return LayoutInflater.from(context).inflate(
                R.layout.appwidget_love_time_default, FrameLayout(context), false
            )
        }
        val view = LayoutInflater.from(context).inflate(
            R.layout.appwidget_love_time, FrameLayout(context), false
        )
        // Shows the record's time value as a number, with 天 (days) as its unit label.
        view.findViewById<TextView>(R.id.tv_love_time_days).text = state.info.time.toString()
        view.findViewById<TextView>(R.id.tv_love_time_unit).text = "天"
        // The filled layout must contain a view tagged "sy"; it is made visible here.
        val sy = view.findViewWithTag<View>("sy")
        sy.visibility = View.VISIBLE
        return view
    }

    override fun fillIntent(intent: Intent, state: LoveTimeState) {
        // Every state gets the same URI, and its query marks the launch as coming from this
        // widget.
        intent.data = Uri.parse("mua://appwidget?from=lovetime")
    }

    override fun createDefault(): LoveTimeState {
        return LoveTimeState()
    }

    override fun getWorkerClass(): Class<out ListenableWorker> {
        return MatchInfoWorker::class.java
    }
}
