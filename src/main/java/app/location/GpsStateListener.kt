package app.location

/** Told by GpsStateReceiver when the system location switch changes. */
interface GpsStateListener {
    fun onGpsSwitchChanged(isOpen: Boolean)
}
