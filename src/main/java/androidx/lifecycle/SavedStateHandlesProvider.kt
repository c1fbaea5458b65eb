/*
 * Gathers each handle's saved Bundle from the holder into one Bundle for the registry, and hands
 * restored bundles back key by key. performRestore() reads the registry only while the restored
 * flag is false; saveState() clears the flag, so the next restore reads the registry again.
 */
package androidx.lifecycle

import android.os.Bundle
import androidx.savedstate.SavedStateRegistry

internal class SavedStateHandlesProvider(
    private val savedStateRegistry: SavedStateRegistry,
    viewModelStoreOwner: ViewModelStoreOwner
) : SavedStateRegistry.SavedStateProvider {

    private var restored = false
    private var restoredState: Bundle? = null

    private val holder by lazy { viewModelStoreOwner.savedStateHandlesVM }

    override fun saveState(): Bundle {
        val res = Bundle()
        // Restored entries that no handle has consumed yet are copied in, so they survive another
        // save.
        restoredState?.let {
            res.putAll(it)
        }

        for ((key, value) in holder.handles.entries) {
            val savedState = value.savedStateProvider().saveState()
            // Bundle does not override equals, so this skips only the shared Bundle.EMPTY instance
            // itself.
            if (savedState != Bundle.EMPTY) {
                res.putBundle(key, savedState)
            }
        }

        // Clearing the flag lets performRestore() read from the registry again.
        restored = false
        return res
    }

    fun consumeRestoredStateForKey(key: String): Bundle? {
        performRestore()
        return restoredState?.getBundle(key).also {
            restoredState?.remove(key)

            // isEmpty != false is true when the bundle is empty or already null, so the map is
            // dropped once its last key is taken.
            if (restoredState?.isEmpty != false) {
                restoredState = null
            }
        }
    }

    fun performRestore() {
        if (restored) {
            return
        }

        restoredState = savedStateRegistry.consumeRestoredStateForKey("androidx.lifecycle.internal.SavedStateHandlesProvider")
        restored = true

        // Touch the lazy holder so the view model is created right away
        holder
    }
}
