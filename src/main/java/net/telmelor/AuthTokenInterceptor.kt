/*
 * OkHttp interceptor that adds each entry of DeviceInfoCache.deviceInfo as a query parameter. It
 * also sets a Bearer Authorization header from the "token" key of a multi-process MMKV store.
 */
package net.telmelor

import app.device.DeviceInfoCache
import com.tencent.mmkv.MMKV
import okhttp3.Interceptor
import okhttp3.Response

/**
 * 附加公共查询参数与授权令牌
 */
class AuthTokenInterceptor : Interceptor {

    /**
     * Opened on the first request; MULTI_PROCESS_MODE lets other processes share the same token.
     */
    private val tokenStore: MMKV by lazy {
        MMKV.mmkvWithID(
            "auth.store", MMKV.MULTI_PROCESS_MODE
        )
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val builder = request.newBuilder()
        val urlBuilder = request.url.newBuilder()

        val info = DeviceInfoCache.deviceInfo

        for ((name, value) in info) {
            // addQueryParameter appends, so a name already in the URL ends up there twice.
            urlBuilder.addQueryParameter(
                name, value.toString()
            )
        }
        builder.url(urlBuilder.build())
        builder.header(
            "Authorization", "Bearer ${tokenStore.getString("token", "") ?: ""}"
        )
        return chain.proceed(builder.build())
    }
}
