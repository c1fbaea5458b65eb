/*
 * A step total plus the epoch-millisecond time it was read.
 */
package app.stepcounter

data class StepCountData(
    val step: Int,
    val timeStamp: Long
)
