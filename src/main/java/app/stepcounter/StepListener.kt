/*
 * Callback that receives each step reading StepCounterManager dispatches.
 */
package app.stepcounter

interface StepListener {
    fun onStepChanged(stepCountData: StepCountData)
}
