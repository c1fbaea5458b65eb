/*
 * Adapts a Runnable to ScheduledTask with its submission time and context; toString shows class,
 * address, time and context.
 */
package app.dispatch

import kotlinx.coroutines.classSimpleName
import kotlinx.coroutines.hexAddress

/**
 * Runs [task] and notifies its task context when it is done.
 */
internal class DispatchTask(
    val task: Runnable,
    submissionTime: Long,
    taskContext: TaskContext
) : ScheduledTask(submissionTime, taskContext) {
    override fun run() {
        try {
            task.run()
        } finally {
            // In finally, so afterTask runs even when the task throws.
            taskContext.afterTask()
        }
    }

    override fun toString(): String = "Task[" + task.classSimpleName + '@' + task.hexAddress + ", " +
        submissionTime + ", " + taskContext + ']'
}
