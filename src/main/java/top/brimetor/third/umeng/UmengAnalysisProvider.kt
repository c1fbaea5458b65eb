package top.brimetor.third.umeng

import android.util.Log
import com.umeng.analytics.MobclickAgent
import com.umeng.commonsdk.UMConfigure
import app.config.AppConfig
import app.App
import app.AppLog
import app.device.getAppChannelId
import org.json.JSONObject
import top.brimetor.base.analysis.AnalysisProvider

class UmengAnalysisProvider : AnalysisProvider() {

    private var initialized: Boolean = false
    private lateinit var config: JSONObject

    override fun grantPrivacy(app: App) {
        AppLog.logInfo(getName(), "privacy agree init")
        // 主进程的初始化
        val appkey = config.optString("appKey")
        val channel = app.getAppChannelId()
        UMConfigure.init(app, appkey, channel, UMConfigure.DEVICE_TYPE_PHONE, config.optString("pushKey"))
        initialized = true
    }

    override fun applyPrivacy(app: App, agreed: Boolean) {
        super.applyPrivacy(app, agreed)
        // A missing "umeng" section falls back to an empty object, so the optString reads below do
        // not throw. This assignment must run before grantPrivacy, which reads the lateinit
        // config.
        config = AppConfig.getObject("umeng") ?: JSONObject()

        // On the "xiaomi" channel, preInit runs only once privacy is agreed. On every other channel
        // it runs at once.
        val isXiaoMi = app.applicationContext.getAppChannelId() == "xiaomi"

        if (!isXiaoMi) {
            AppLog.logInfo(getName(), "pre init with config ${config}")
            UMConfigure.preInit(app, config.optString("appKey"), app.getAppChannelId())
        }

        if (agreed) {
            if (isXiaoMi) {
                AppLog.logInfo(getName(), "pre init with config ${config}")
                UMConfigure.preInit(app, config.optString("appKey"), app.getAppChannelId())
            }
            // Once privacy is agreed, full init follows preInit at once.
            grantPrivacy(app)
        }
    }

    override fun reportEvent(app: App, name: String, map: Map<String, String>?) {
        // Events reported before init are dropped, not queued.
        if (!initialized) {
            Log.i(name, "ignore on event while UMConfigure not init yet")
            return
        }
        if (map == null)
            MobclickAgent.onEvent(app, name)
        else
            MobclickAgent.onEventObject(app, name, map)
    }

    override fun reportException(app: App, exception: String) {
        MobclickAgent.reportError(app, exception)
    }

    override fun checkProcess(process: String, isMainProcess: Boolean): Boolean =
        isMainProcess

    override fun getName(): String = "umeng"
}
