/*
 * Reports whether recording is on; records are stored only while it returns true.
 */
package app.db

interface RecordSwitch {
    fun isEnabled(): Boolean
}
