/*
 * Names the step content provider: its authority and URI, its column names, the columns to fetch
 * and an ascending sort by _id, exposed through read-only properties.
 */
package app.stepcounter

import android.net.Uri

object StepProviderContract {
    const val AUTHORITY = "com.miui.providers.steps"
    private val CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/item")
    const val ID = "_id"
    const val BEGIN_TIME = "_begin_time"
    const val END_TIME = "_end_time"
    const val MODE = "_mode"
    const val STEPS = "_steps"
    /**
     * Callers read columns by position, so their indices depend on this order.
     */
    private val PROJECTION = arrayOf(ID, BEGIN_TIME, END_TIME, MODE, STEPS)
    private const val SORT_ORDER = "_id asc"

    val contentUri: Uri
        get() = CONTENT_URI
    val projection: Array<String>
        get() = PROJECTION
    val beginTimeColumn: String
        get() = BEGIN_TIME
    val sortOrder: String
        get() = SORT_ORDER
}
