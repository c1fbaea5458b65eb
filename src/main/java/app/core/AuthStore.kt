/*
 * Reads login-related values from the multi-process MMKV store "auth.store", decoding on every
 * access and falling back to empty or zero defaults.
 */
package app.core

import com.tencent.mmkv.MMKV

object AuthStore {
    private val store =
        MMKV.mmkvWithID("auth.store", MMKV.MULTI_PROCESS_MODE)

    fun clearStore() {
        store.clearAll()
    }

    val imId: String
        get() {
            return store.decodeString("imId", "") ?: ""
        }
    val locationSet: Int
        get() {
            return store.decodeInt("locationSet", 0)
        }


    val isMatch: Boolean
        get() {
            // Only a stored 1 counts as true; a missing key decodes to 0, so false.
            return store.decodeInt("isMatch") == 1
        }
}
