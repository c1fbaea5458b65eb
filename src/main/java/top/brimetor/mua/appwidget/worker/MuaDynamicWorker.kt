/*
 * Runs the same fetch, cache and refresh cycle as MatchInfoWorker, but for the discovery
 * recommendation feed. The result is cached under "DynamicInfo", and the two dynamic widgets are
 * refreshed afterwards.
 */
package top.brimetor.mua.appwidget.worker

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import api.ApiClient
import app.App
import app.AppLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import mmkv.store.StoreHolder
import top.brimetor.mua.appwidget.dynamic.MuaDynamicAppWidgetProvider
import top.brimetor.mua.appwidget.dynamic.MuaDynamicBigAppWidgetProvider
import app.widget.AppWidgetBase

class MuaDynamicWorker(appContext: Context, params: WorkerParameters) :
    CoroutineWorker(appContext, params) {

    companion object

    fun onDataChanged() {
        AppWidgetBase.sendRefresh(App.getApp(), MuaDynamicAppWidgetProvider::class.java, true)
        AppWidgetBase.sendRefresh(App.getApp(), MuaDynamicBigAppWidgetProvider::class.java, true)
    }

    override suspend fun doWork(): Result {
        AppLog.logInfo("AppWidget", "MuaDynamicWorker is Running")
        try {
            val response = withContext(Dispatchers.IO) { ApiClient.service.getDiscoveryRecommend() }
            // These two codes remove the cache and succeed, so the widgets redraw with no data.
            if (response.code == 30008 || response.code == 90001) {
                StoreHolder.mmkv.removeValueForKey("DynamicInfo")
                onDataChanged()
                return Result.success()
            } else if (response.code == 200) {
                // Stores the whole response, code included, not just its data. Readers of
                // "DynamicInfo" must parse it as the response type, and a null payload is stored
                // as well.
                StoreHolder.mmkv.encode("DynamicInfo", StoreHolder.gson.toJson(response))
                onDataChanged()
                return Result.success()
            }
        } catch (_: Throwable) {
        }
        // Other codes and exceptions are retried while runAttemptCount is below 10. After that,
        // the widgets are refreshed with the old cache and the job fails.
        return if (runAttemptCount < 10) {
            Result.retry()
        } else {
            onDataChanged()
            Result.failure()
        }
    }
}
