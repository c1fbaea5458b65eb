/*
 * Reads UI preferences from the multi-process "prefs.store" MMKV; isOnChatMagShow defaults to true
 * when unset.
 */
package app.core

import com.tencent.mmkv.MMKV

object PrefsStore {
    const val ON_CHAT_MAG_SHOW = "on_chat_mag_show"

    private val store: MMKV =
        MMKV.mmkvWithID("prefs.store", MMKV.MULTI_PROCESS_MODE)

    val isOnChatMagShow: Boolean
        get() = store.decodeBool(ON_CHAT_MAG_SHOW, true)
}
