package app.event

/**
 * Kinds of device records (DeviceRecordManager.saveRecord); `type` is the "Type" stored with each
 * record. Also the RecordType of the cf_device_record plugin.
 */
enum class EventType(val type: Int) {
    NETWORK(1),
    BATTERY(2),
    GPS_ON(3),
    GPS_OFF(4),
    STEP_COUNT(5),
}
