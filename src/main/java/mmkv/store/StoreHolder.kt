/*
 * Lazily creates one shared Gson and the widget.store MMKV instance.
 */
package mmkv.store

import com.google.gson.Gson
import com.tencent.mmkv.MMKV

object StoreHolder {
    val gson: Gson by lazy { Gson() }
    val mmkv: MMKV by lazy { MMKV.mmkvWithID("widget.store") }
}
