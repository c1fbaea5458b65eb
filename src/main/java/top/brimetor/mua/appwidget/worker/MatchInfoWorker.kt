/*
 * Background job that fetches the match record, refreshes the location runtime and caches the
 * record as JSON under "MatchInfo", the key LoveTimeAppWidgetProvider reads. Each outcome that
 * changes the cache, and the final failure, asks both match-based widgets to redraw.
 */
package top.brimetor.mua.appwidget.worker

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import api.ApiClient
import app.App
import app.AppLog
import location.LocationRuntime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import mmkv.store.StoreHolder
import top.brimetor.mua.appwidget.distance.DistanceAppWidgetProvider
import top.brimetor.mua.appwidget.time.LoveTimeAppWidgetProvider
import app.widget.AppWidgetBase

class MatchInfoWorker(appContext: Context, params: WorkerParameters) :
    CoroutineWorker(appContext, params) {

    companion object

    fun onDataChanged() {
        AppWidgetBase.sendRefresh(App.getApp(), LoveTimeAppWidgetProvider::class.java, true)
        AppWidgetBase.sendRefresh(App.getApp(), DistanceAppWidgetProvider::class.java, true)
    }

    override suspend fun doWork(): Result {
        AppLog.logInfo("AppWidget", "MatchInfoWorker is Running")
        try {
            val response = withContext(Dispatchers.IO) { ApiClient.service.getMatchInfo() }
            // Runs only after the fetch returns, whatever the response code. An exception from
            // either call skips ahead to the retry logic.
            LocationRuntime.refresh(App.getApp())
            // Either of these two codes clears the cache, so loadData returns null, and the job
            // succeeds without a retry.
            if (response.code == 30008 || response.code == 90001) {
                StoreHolder.mmkv.removeValueForKey("MatchInfo")
                onDataChanged()
                return Result.success()
            } else if (response.code == 200) {
                val data = response.data
                // A 200 response with no data also clears the cache instead of storing a JSON
                // null.
                if (data == null) {
                    StoreHolder.mmkv.removeValueForKey("MatchInfo")
                } else {
                    StoreHolder.mmkv.encode("MatchInfo", StoreHolder.gson.toJson(data))
                }
                onDataChanged()
                return Result.success()
            }
        } catch (_: Throwable) {
        }
        // Any other code and any exception land here. Runs with runAttemptCount 0 through 9 are
        // retried. The run with count 10 refreshes the widgets with the cache as it stands and
        // fails.
        return if (runAttemptCount < 10) {
            Result.retry()
        } else {
            onDataChanged()
            Result.failure()
        }
    }
}
