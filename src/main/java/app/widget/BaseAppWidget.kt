/*
 * Base for home-screen widget providers with a state of type T. Subclasses supply the state
 * loader, a fallback state, the view for a state and the extras for the tap intent, and this class
 * combines them into the widget update. Adding the first instance schedules a periodic worker, and
 * removing the last one cancels it. onReceive sends the custom refresh broadcast either to
 * rescheduling that worker or to an immediate redraw, and onUpdate loads the state, then builds
 * the view and pending intent and pushes them to the given widget ids inside launchAsync.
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
import app.core.AppLog
import top.brimetor.mua.MainActivity
import java.util.concurrent.CancellationException

/**
 * 小组件的基类，用于子组件的统一抽象
 */
abstract class BaseAppWidget<T> : AppWidgetProvider() {
    protected abstract val workerClass: Class<out ListenableWorker>

    /**
     * Unique work name shared by scheduleWork and cancelRefresh, so overriding it changes which
     * work both of them address.
     */
    open val workerName: String = run { workerClass.name }

    abstract suspend fun fetchState(): T?

    protected abstract fun defaultState(): T

    /**
     * A null from fetchState falls back to defaultState, so the widget still has a value to
     * render.
     */
    open suspend fun loadCurrentState(): T = fetchState() ?: defaultState()

    abstract fun fillIntent(intent: Intent, state: T)

    abstract suspend fun buildView(context: Context, currentValue: T) : View

    open fun createPendingIntent(context: Context, state: T): PendingIntent {
        val intent = Intent(Intent.ACTION_MAIN).apply {
            setPackage(context.packageName)
            component = ComponentName(context, MainActivity::class.java)
            // NEW_TASK is required to start an activity from a non-activity context; the two front
            // flags bring an existing MainActivity forward.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT or
                    Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            // Subclass extras are applied last, so they can adjust anything set above.
            fillIntent(this, state)
        }

        // Request code 1 is shared by every call, so FLAG_UPDATE_CURRENT replaces the extras of an
        // existing matching PendingIntent; from M it is also immutable.
        return PendingIntent.getActivity(
            context,
            1,
            intent,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            } else PendingIntent.FLAG_UPDATE_CURRENT,
            null
        )
    }

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        // onEnabled fires when the first instance of this provider is placed.
        scheduleWork(context, true)
    }

    open fun cancelRefresh(context: Context) {
        WorkScheduler.cancelWork(context, workerName)
    }

    open fun scheduleWork(context: Context, update: Boolean) {
        // 利用workmanager的定时任务来刷新内容，间隔15分钟
        WorkScheduler.schedulePeriodicWork(context, workerClass, workerName, update, 15)
    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        // onDisabled fires when the last instance is removed, so the periodic worker stops with
        // it.
        cancelRefresh(context)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // A locale change forces an immediate redraw of every instance.
        var showUI = intent.action == Intent.ACTION_LOCALE_CHANGED
        val customRefresh = intent.action == refreshAction

        try {
            val appWidgetManager = AppWidgetManager.getInstance(context)
            // Collects every placed instance of the concrete subclass. canonicalName is null for
            // local or anonymous classes, and checkNotNull then throws, which the Throwable catch
            // below logs.
            val componentName = ComponentName(context.packageName, checkNotNull(javaClass.canonicalName))
            val ids = appWidgetManager.getAppWidgetIds(componentName)

            // For example, a refresh with ui=false and two widgets placed only calls
            // scheduleWork(context, true) and returns, while a refresh with no widgets placed does
            // nothing.
            if (customRefresh) {
                if (ids.isEmpty()) {
                    return
                }

                val ui = intent.getBooleanExtra("ui", false)
                if (!ui) {
                    scheduleWork(context, true)
                    return
                }

                // 给定ui选项，即希望立即更新ui
                showUI = true
            }

            if (showUI) {
                if (ids.isEmpty()) {
                    // 不会有任何的小组件，因此不需要刷新
                    return
                }

                onUpdate(context, appWidgetManager, ids)
            } else {
                // Other actions, including the system's own update, enable and disable broadcasts,
                // go to AppWidgetProvider's dispatch, which calls the overrides here.
                super.onReceive(context, intent)
            }
        } catch (_: CancellationException) {
            // 忽略cancel异常
        } catch (throwable: Throwable) {
            AppLog.logError("AppWidget", "log", throwable)
        }
    }

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        // The state is loaded once and used for both the view and the pending intent, so the tap
        // extras match what is shown.
        launchAsync {
            val value = loadCurrentState()

            val contentView = buildView(context, value)
            val views = createRemoteViews(contentView, createPendingIntent(context, value))
            appWidgetManager.updateAppWidget(appWidgetIds, views)
        }
    }

    companion object {
        const val refreshAction = "brimetor.appwidget.refresh"

        /**
         * The intent names clz and this package explicitly, so only that provider receives it.
         * With ui=true its onReceive redraws at once; with ui=false it only reschedules the
         * worker.
         */
        fun sendRefreshBroadcast(context: Context, clz: Class<out BaseAppWidget<*>>, ui: Boolean) {
            val intent = Intent(refreshAction)
            intent.component = ComponentName(context, clz)
            intent.setPackage(context.packageName)
            intent.putExtra("ui", ui)
            context.sendBroadcast(intent)
        }
    }
}
