package app.entity

/** One stored device record: its key "<type>_<millis>" and its JSON data. */
data class RecordEntry(val key: String, val data: String)
