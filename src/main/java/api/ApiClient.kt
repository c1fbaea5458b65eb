package api

import app.config.AppConfig
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import net.telmelor.AesInterceptor
import net.telmelor.AuthTokenInterceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import top.brimetor.mua.gateway.models.ApiResponse
import top.brimetor.mua.gateway.models.MatchInfo
import top.brimetor.mua.gateway.models.MuaRecordResponse
import java.lang.reflect.Type

/**
 * The app's backend API over OkHttp, at the base URL of the manifest setting "backend". Each call
 * blocks and throws when the request fails or the answer is not the expected JSON.
 */
object ApiClient {
    private val gson = Gson()

    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .addInterceptor(AuthTokenInterceptor())
            .addInterceptor(AesInterceptor())
            .build()
    }

    val service = Service()

    class Service {
        /** The partner's match info (love time, location). */
        fun getMatchInfo(): ApiResponse<MatchInfo> =
            get("/match/info", object : TypeToken<ApiResponse<MatchInfo>>() {}.type)

        /** The latest record for the dynamic widgets. */
        fun getDiscoveryRecommend(): MuaRecordResponse =
            get("/discovery/recommend", MuaRecordResponse::class.java)
    }

    private fun <T> get(path: String, type: Type): T {
        val request = Request.Builder().url(AppConfig.get("backend").toString() + path).build()
        client.newCall(request).execute().use { response ->
            return gson.fromJson(response.body!!.string(), type)
        }
    }
}
