/*
 * Queues analytics events as UTF-8 strings in an on-disk DataReporter and uploads them in batches
 * over HTTP when the reporter calls upload. applyPrivacy must run first, in the main process: it
 * builds the reporter, reads the brimetor config, starts the reporter and registers the backend.
 * Before that, reportEvent drops events because reporter is null. privacyAgreed gates uploads and
 * lifecycle wakeups, and grantPrivacy sets it and wakes the reporter. Each upload wraps the blocks
 * in a JSON array, encrypts it unless in debug mode, and tells the reporter whether the batch
 * succeeded or failed.
 */
package top.brimetor.base.analysis

import android.util.Base64
import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import app.App
import com.iget.datareporter.DataReporter
import com.iget.datareporter.IReport
import app.config.AppConfig
import app.device.DeviceInfoCache
import java.io.File
import java.nio.charset.Charset
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * 基于DataReporter的分析后端
 */
class BrimetorAnalysis : AnalysisProvider(), IReport, LifecycleEventObserver {

    private val tag = "BrimetorAnalysis"

    /**
     * Null until applyPrivacy creates it in the main process; every use goes through ?., so calls
     * before that do nothing.
     */
    private var reporter: DataReporter? = null
    /**
     * Empty until read from config; upload sends nothing while it is blank.
     */
    private var reportUrl = ""
    /**
     * When true, upload sends plain JSON instead of encrypted Base64.
     */
    private var debugMode = false

    /**
     * Built on the first upload; only the connect timeout is set, so the other timeouts keep
     * OkHttp defaults.
     */
    private val httpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(3, TimeUnit.SECONDS)
            .build()
    }


    /**
     * Checked by upload and onStateChanged only; reportEvent ignores it, so events are still
     * queued on disk before consent once the reporter exists.
     */
    private var privacyAgreed = false
    override fun getName() = "brimetor"

    //不额外限制进程,直接沿用传入的结果
    override fun checkProcess(process: String, isMainProcess: Boolean) = isMainProcess

    /**
     * Consent given later: sets the flag and wakes the reporter so queued events can go out now.
     */
    override fun grantPrivacy(app: App) {
        privacyAgreed = true
        reporter?.reaWaken()
    }

    /**
     * 初始化SDK
     */
    override fun applyPrivacy(app: App, agreed: Boolean) {
        // Stored before the process check, so the flag reflects consent even in processes where
        // nothing else is set up.
        privacyAgreed = agreed
        //只在主进程中初始化
        if (!App.isMainProcess()) return
        // Any throw here is swallowed, and super.applyPrivacy is then skipped, so the backend
        // stays unregistered.
        runCatching {
            //监听进入前后台通知
            ProcessLifecycleOwner.get().lifecycle.addObserver(this)
            val packageName = app.packageName
            // The result of mkdirs is ignored, and an existing directory is reused.
            val fileDir = File(app.filesDir, "ce-analysis").apply { mkdirs() }
            reporter = DataReporter.makeDataReporter(
                packageName,
                fileDir.absolutePath,
                app.packageName,
                this
            )
            // A missing brimetor section falls back to an empty object, so every opt call below
            // returns its default.
            val brimetorConfig = AppConfig.getObject("brimetor") ?: JSONObject()
            debugMode = brimetorConfig.optBoolean("debug", AppConfig.isDebug)
            reportUrl = brimetorConfig.optString("report_url", "")
            reporter?.apply {
                // The default is 30*24*60*60 = 2,592,000.
                setExpiredTime(brimetorConfig.optLong("expired_time", 30 * 24 * 60 * 60))
                setReportCount(brimetorConfig.optInt("report_count", 50))
                setReportingInterval(brimetorConfig.optLong("report_interval", 1000))
                // The default is 1024*1024 = 1,048,576.
                setFileMaxSize(brimetorConfig.optInt("file_maxsize", 1024 * 1024))
                setRetryInterval(brimetorConfig.optLong("report_retry_interval", 3))
                start()
            }
            // Registration comes last, so it only happens after the reporter has started without
            // throwing.
            super.applyPrivacy(app, agreed)
        }
    }

    override fun reportEvent(app: App, name: String, params: Map<String, String>?) {
        // Example: name "click" with params {a=1, b=2} gives "a::1&&b::2" and content
        // "click__<millis>__a::1&&b::2". Null params leave the tail empty. Keys and values are
        // written as they are, without escaping.
        val param = params?.entries?.map { "${it.key}::${it.value}" }?.joinToString("&&") ?: ""
        val content = "${name}__${System.currentTimeMillis()}__${param}"
        reporter?.push(content.toByteArray(Charset.forName("utf-8")))
    }

    override fun reportException(app: App, exception: String) {
        // Base64.DEFAULT inserts line breaks every 76 characters, and those breaks end up inside
        // the reason value.
        val base64Error = Base64.encodeToString(exception.toByteArray(), Base64.DEFAULT)
        reportEvent(app, "exception", mapOf("reason" to base64Error))
    }

    private val keyBytes = "AES_KEY_16_BYTES".toByteArray()
    private val secretKey = SecretKeySpec(keyBytes, 0, 16, "AES")
    private val ivSpec = IvParameterSpec(keyBytes, 0, 16)

    /**
     * Encrypts with AES in CBC mode using secretKey and ivSpec, then Base64-encodes the ciphertext
     * with line breaks.
     */
    private fun encrypt(text: String): String {
        val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding")
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec)
        return Base64.encodeToString(cipher.doFinal(text.toByteArray()), Base64.DEFAULT)
    }

    /**
     * Going to the background and returning to the foreground both wake the reporter, so pending
     * data is pushed out on each transition once consent is given.
     */
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        if (!privacyAgreed) return
        if (event == Lifecycle.Event.ON_STOP) {
            Log.e(tag, "应用进入后台,开始上报数据")
            reporter?.reaWaken()
        } else if (event == Lifecycle.Event.ON_START) {
            Log.e(tag, "应用进入前台,开始上报数据")
            reporter?.reaWaken()
        }
    }

    /**
     * Called by DataReporter with a batch id. Once past the three checks, every path reports
     * uploadSucess or uploadFailed for that id, while the early returns report neither.
     */
    override fun upload(reportId: Long, blocks: Array<out ByteArray>?) {
        if (reportUrl.isBlank()) {
            Log.e(tag, "上报地址不可用")
            return
        }
        if (!privacyAgreed) {
            Log.e(tag, "用户未同意隐私，不上报事件")
            return
        }
        if (blocks == null) {
            Log.e(tag, "事件数据为空？")
            return
        }
        val data = JSONObject().apply {
            // Kotlin's String(ByteArray) decodes as UTF-8, the same charset reportEvent encoded
            // with.
            put("datas",JSONArray().apply { blocks.forEach { put(String(it)) } })
        }
        // toString(0) yields compact JSON. The body is posted with a JSON content type even when
        // it is encrypted Base64 text.
        val content = if (debugMode) data.toString(0) else encrypt(data.toString(0))
        Log.e(tag, "开始上报数据")
        runCatching {
            httpClient.newCall(
                Request.Builder().url(
                    reportUrl.toHttpUrl().newBuilder().apply {
                        // Each cached device field is added as a query parameter, with its value
                        // converted by toString().
                        DeviceInfoCache.deviceInfo.forEach { (k, v) ->
                            addQueryParameter(k, v.toString())
                        }
                    }.build()
                ).post(content.toRequestBody("application/json;charset=UTF-8".toMediaType())).build()
            ).execute().use {
                // Only a 2xx status counts as success, and use closes the response.
                if (it.isSuccessful) {
                    reporter?.uploadSucess(reportId)
                } else {
                    reporter?.uploadFailed(reportId)
                }
            }
        }.onFailure {
            // Errors such as an unparseable reportUrl or a network failure also mark the batch as
            // failed.
            reporter?.uploadFailed(reportId)
        }
    }

}
