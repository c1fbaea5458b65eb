/*
 * OkHttp interceptor that acts only when the "api" config object has "aes" set to true. It then
 * adds an AESEnable header, replaces a POST body with its encrypted UTF-8 text, and tries to
 * decrypt every response body. If decryption throws, the original text is returned instead, so
 * plain responses still pass through. Both bodies are read fully into memory.
 */
package net.telmelor

import app.config.AppConfig
import app.core.decrypt
import app.core.encrypt
import okhttp3.Interceptor
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import okio.Buffer
import org.json.JSONObject

/**
 * AES拦截器
 */
class AesInterceptor : Interceptor {

    /**
     * Read once, on the first intercept, per interceptor instance; later config changes are not
     * seen. A missing "api" object gives false.
     */
    private val aesEnabledLazy = lazy {
        val apiConfig = AppConfig.getObject("api") ?: JSONObject()
        apiConfig.optBoolean("aes")
    }

    private fun isAesEnabled(): Boolean {
        return aesEnabledLazy.value
    }

    override fun intercept(chain: Interceptor.Chain): Response {

        if (!isAesEnabled()) {
            return chain.proceed(chain.request())
        }

        val request = chain.request()
        val builder = request.newBuilder()
        builder.header(
            "AESEnable", "YES"
        )
        // Only POST bodies are encrypted; other methods keep their bodies but still get the header
        // and response decryption.
        if (request.method == "POST") {
            if (request.body != null) {
                val requestbody = request.body
                if (requestbody != null) {
                    val buffer = Buffer()
                    requestbody.writeTo(buffer)
                    val newRequestbody =
                        buffer.readUtf8().encrypt().toRequestBody(requestbody.contentType())
                    builder.post(newRequestbody)
                }
            }
        }
        val newResponse = chain.proceed(builder.build())
        val responseBody = newResponse.body
        if (responseBody != null) {
            // string() consumes and closes the body, so both branches must attach a new body built
            // from the text.
            val responseString = responseBody.string()
            return try {
                val decryption = responseString.decrypt()
                newResponse.newBuilder().body(
                    decryption.toResponseBody(responseBody.contentType())
                ).build()
            } catch (ignore: Throwable) {
                newResponse.newBuilder().body(responseString.toResponseBody(responseBody.contentType())).build()
            }
        } else {
            return newResponse
        }
    }
}
