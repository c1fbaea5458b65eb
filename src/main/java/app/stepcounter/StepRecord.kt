/*
 * One provider row: its id, begin and end times, mode, and the steps counted in that row.
 */
package app.stepcounter

class StepRecord {
    val id: Int
    val beginTime: Long
    val endTime: Long
    val mode: Int
    val steps: Int

    constructor(id: Int, beginTime: Long, endTime: Long, mode: Int, steps: Int) {
        this.id = id
        this.beginTime = beginTime
        this.endTime = endTime
        this.mode = mode
        this.steps = steps
    }
}
