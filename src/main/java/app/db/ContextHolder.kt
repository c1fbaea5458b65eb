/*
 * Wraps the Android Context kept by the record manager's first init.
 */
package app.db

import android.content.Context

class ContextHolder(context: Context) {
    val context: Context = context
}
