/*
 * Base home-screen widget provider, generic over the data type T it displays. Subclasses supply
 * the loading, the fallback value, the view and the launch-intent extras. onUpdate gets the data
 * through getData, renders a View, turns it into RemoteViews with a tap PendingIntent and pushes
 * it to every instance. A periodic worker named by workerName is scheduled in onEnabled and
 * cancelled in onDisabled. Broadcasts from sendRefresh either reschedule that worker or redraw at
 * once.
 */
package app.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.view.View
import androidx.work.ListenableWorker
import app.AppLog
import appicon.AppIconManager
import kotlinx.coroutines.CancellationException

abstract class AppWidgetBase<T> : AppWidgetProvider() {
    abstract fun getWorkerClass(): Class<out ListenableWorker>

    open fun createPendingIntent(context: Context, data: T): PendingIntent {
        // The target is the activity name AppIconManager currently returns, not a fixed class.
        val launchIntent = Intent(Intent.ACTION_MAIN).also { i ->
            i.setPackage(context.packageName)
            i.component =
                ComponentName(context, AppIconManager.getActiveActivityName())
            // NEW_TASK is required to start an activity from a non-activity context; the other two
            // flags bring an existing task forward.
            i.flags =
                (Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
                        or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            fillIntent(i, data)
        }
        // FLAG_IMMUTABLE only exists from API 23, so older versions use FLAG_UPDATE_CURRENT
        // instead.
        return PendingIntent.getActivity(
            context, 1, launchIntent,
            (if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                PendingIntent.FLAG_UPDATE_CURRENT
            } else {
                PendingIntent.FLAG_IMMUTABLE
            }), null
        )
    }

    /**
     * Subclasses add the T-specific extras that the launched activity reads.
     */
    abstract fun fillIntent(launchIntent: Intent, data: T)

    /**
     * Passes workerName, replace and an interval value of 15 through to WorkScheduler.
     */
    open fun enqueueUpdate(context: Context, replace: Boolean) {
        WorkScheduler.schedulePeriodicWork(
            context,
            getWorkerClass(),
            workerName,
            replace,
            15L
        )
    }

    /**
     * This is initialised during base construction, so a subclass's getWorkerClass must not depend
     * on its own fields, which are not set yet.
     */
    open val workerName: String = getWorkerClass().name

    abstract fun createDefault(): T

    open fun cancelWorker(context: Context) {
        WorkScheduler.cancelWork(context, workerName)
    }

    abstract suspend fun loadData(): T?

    open suspend fun getData(): T {
        // A null from loadData still produces a drawable widget, built from createDefault.
        return loadData() ?: createDefault()
    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        cancelWorker(context)
    }

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        // The first placed instance starts the worker, replacing any earlier one, and onDisabled
        // cancels it when the last one is removed.
        enqueueUpdate(context, true)
    }

    override fun onReceive(context: Context, intent: Intent) {
        val isLocaleChanged = intent.action == Intent.ACTION_LOCALE_CHANGED
        val isRefresh = intent.action == "brimetor.appwidget.refresh"
        try {
            val appWidgetManager = AppWidgetManager.getInstance(context)
            // Counts only this provider's placed instances; checkNotNull throws for a class with
            // no canonical name, and the catch below logs that.
            val ids = appWidgetManager
                .getAppWidgetIds(ComponentName(context.packageName, checkNotNull(this::class.java.canonicalName)))
            val idsSize = ids.size
            // For example, a refresh with ui=false reschedules the worker and returns without
            // drawing. A refresh with ui=true, or a locale change, redraws at once. Both of those
            // return early when no instances exist.
            val action = if (isRefresh) {
                if (idsSize == 0) return
                val doUiAction = intent.getBooleanExtra("ui", false)
                if (doUiAction) {
                    true
                } else {
                    enqueueUpdate(context, true)
                    return
                }
            } else if (isLocaleChanged) {
                if (idsSize == 0) return
                true
            } else {
                false
            }
            if (action) {
                onUpdate(context, appWidgetManager, ids)
            } else {
                // Standard widget broadcasts go to the framework's dispatch, which calls onUpdate,
                // onEnabled and onDisabled.
                super.onReceive(context, intent)
            }
        } catch (_: CancellationException) {
        } catch (t: Throwable) {
            AppLog.logError(
                "AppWidget", """
                log
            """.trimIndent(), t
            )
        }
    }

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        // getData and createView suspend, so the update runs inside goAsync instead of directly on
        // the receiver call.
        goAsync {
            val data = getData()
            val view = createView(context, data).toRemoteViews(createPendingIntent(context, data))
            // One RemoteViews is built and applied to every id, so all instances show the same
            // data.
            appWidgetManager.updateAppWidget(appWidgetIds, view)
        }
    }

    abstract suspend fun createView(context: Context, data: T): View

    companion object {
        /**
         * The explicit component and package mean only the given provider class receives the
         * broadcast; ui picks immediate redraw (true) or worker rescheduling (false).
         */
        fun sendRefresh(context: Context, clz: Class<out AppWidgetBase<*>>, ui: Boolean) {
            val refresh = Intent("brimetor.appwidget.refresh")
            refresh.component = ComponentName(context, clz)
            refresh.setPackage(context.packageName)
            refresh.putExtra("ui", ui)
            context.sendBroadcast(refresh)
        }
    }
}
