package app.widget

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

object WorkScheduler {

    /**
     * Cancels whatever was queued under this unique name by schedulePeriodicWork.
     */
    fun cancelWork(context: Context, uniqueWorkName: String) {
        val instance = WorkManager.getInstance(context)
        instance.cancelUniqueWork(uniqueWorkName)
    }

    /**
     * Queues one periodic job per unique name, either keeping or replacing a job already queued
     * under that name.
     */
    fun schedulePeriodicWork(
        context: Context,
        workerClass: Class<out ListenableWorker>,
        uniqueWorkName: String,
        replace: Boolean,
        repeatInterval: Long
    ) {
        val workManager = WorkManager.getInstance(context)

        // repeatInterval is in minutes; WorkManager raises any period below its 15-minute minimum.
        val requestBuilder = PeriodicWorkRequest.Builder(workerClass, repeatInterval, TimeUnit.MINUTES)

        workManager.enqueueUniquePeriodicWork(
            uniqueWorkName,
            if (replace) ExistingPeriodicWorkPolicy.REPLACE else ExistingPeriodicWorkPolicy.KEEP,
            requestBuilder.build()
        )
    }

}
