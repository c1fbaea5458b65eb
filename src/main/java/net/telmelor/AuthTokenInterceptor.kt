package net.telmelor

import app.device.DeviceInfoCache
import com.tencent.mmkv.MMKV
import okhttp3.Interceptor
import okhttp3.Response

/**
 * 附加公共查询参数与授权令牌
 */
class AuthTokenInterceptor : Interceptor {

    private val tokenStoreLazy = lazy {
        MMKV.mmkvWithID(
            "auth.store", MMKV.MULTI_PROCESS_MODE
        )
    }
    private val tokenStore: MMKV by tokenStoreLazy

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val builder = request.newBuilder()
        val urlBuilder = request.url.newBuilder()

        val info = DeviceInfoCache.deviceInfo

        for ((names, metric) in info) {
            urlBuilder.addQueryParameter(
                names, metric.toString()
            )
        }
        builder.url(urlBuilder.build())
        builder.header(
            "Authorization", "Bearer ${tokenStore.getString("token", "") ?: ""}"
        )
        val newRequest = builder.build()
        return chain.proceed(newRequest)
    }
}
