package app.util

import com.tencent.mmkv.MMKV

object AuthStore {

    private val authStore: MMKV = MMKV.z("auth.store", 2)

    val locationSet: Int
        get() = authStore.g("locationSet", 0)

    val isMatched: Boolean
        get() = authStore.f("isMatch") == 1
}
