package app.listener

/** Hears the system location switch (device.monitor.GpsReceiver). */
interface GpsStateListener {
    fun onStateChanged(isOpen: Boolean)
}
