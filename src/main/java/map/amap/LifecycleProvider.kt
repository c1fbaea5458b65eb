/*
 * Declares a read-only, nullable Android Lifecycle for implementers to expose.
 */
package map.amap

import androidx.lifecycle.Lifecycle

interface LifecycleProvider {
    val lifecycle: Lifecycle?
}
