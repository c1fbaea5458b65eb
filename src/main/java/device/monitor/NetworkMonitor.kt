/*
 * Tracks the device's connection as a short code and saves a NETWORK record whenever the code
 * changes. The codes are "n" for none, "c" for cellular or any other validated non-Wi-Fi
 * transport, and "w[SSID]" for Wi-Fi. start registers a default-network callback on Android N and
 * later, or a CONNECTIVITY_ACTION receiver before that. Both paths, and refreshNetworkType, feed
 * publishNetworkType, which caches the code and drops repeats. The Wi-Fi paths resolve the SSID
 * into the shared ssid field, which normalizeSsid then cleans up. getNetworkType serves the cached
 * code and computes it on first use.
 */
package device.monitor

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.util.Log
import androidx.annotation.RequiresApi
import app.db.DeviceRecordManager
import app.event.EventType
import app.log.LogManager

/**
 * 网络监测
 *
 * 对外统一输出：`networkType`，包含 n/c/w[SSID] 等编码。
 */
object NetworkMonitor {

    // 网络连接方式
    const val NETWORK_NONE = "n"
    const val NETWORK_MOBILE = "c"
    const val NETWORK_WIFI = "w"

    val TAG = "NetworkMonitor"
    /**
     * The placeholder WifiManager reports when the SSID can't be read; it is treated the same as
     * null.
     */
    private const val UNKNOWN_SSID = "<unknown ssid>"

    /** 最新一次的网络标识（对外输出这个） */
    private var networkType: String? = null

    /** 运行期间的回调引用（用于注销） */
    private var connectivityReceiver: ConnectivityChangeReceiver? = null
    private var networkCallback: NetworkCallbackImpl? = null

    /**
     * 获取当前网络状态（字符串编码）
     *
     * - 无网/不可用：n
     * - 蜂窝：c
     * - Wi‑Fi：w
     */
    fun getActiveNetworkType(): String {
        // Works from the deprecated NetworkInfo API, independently of the callbacks; an available
        // network that is neither Wi-Fi nor mobile connected or connecting still ends as "n".
        val connectivity = DeviceRecordManager.getInstance()
            .context
            .applicationContext
            .getSystemService(
                Context.CONNECTIVITY_SERVICE,
            ) as ConnectivityManager

        val activeNetworkInfo = connectivity.activeNetworkInfo
        if ((activeNetworkInfo == null) || (!activeNetworkInfo.isAvailable)) {
            return NETWORK_NONE
        }

        // Wi‑Fi
        val wifiNetworkInfo = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
        // Wi-Fi is checked before mobile, so when both are connected the result is a bare "w" with
        // no SSID.
        wifiNetworkInfo?.state?.let { state ->
            when (state) {
                NetworkInfo.State.CONNECTED,
                NetworkInfo.State.CONNECTING,
                -> return NETWORK_WIFI

                NetworkInfo.State.DISCONNECTED -> {
                    // 继续向下判断其他网络
                }

                else -> Unit
            }
        }

        // Mobile
        val mobileNetworkInfo = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)
        mobileNetworkInfo?.state?.let { state ->
            when (state) {
                NetworkInfo.State.CONNECTED,
                NetworkInfo.State.CONNECTING,
                -> return NETWORK_MOBILE

                else -> Unit
            }
        }

        return NETWORK_NONE
    }

    /**
     * 获取网络状态（带缓存）
     *
     * 如果还没被刷新过，会立即刷新一次再返回。
     */
    fun getNetworkType(): String {
        // After refreshNetworkType the cache can't be null: with a null old value,
        // publishNetworkType always stores the new code, so the !! holds.
        if (networkType == null) {
            refreshNetworkType(DeviceRecordManager.getInstance().context)
        }
        return networkType!!
    }

    /** 按当前网络刷新并触发入库 */
    fun refreshNetworkType(context: Context) {
        publishNetworkType(getActiveNetworkType())
    }

    /**
     * 启动监听
     *
     * - Android N+：使用 [ConnectivityManager.NetworkCallback]
     * - Android N 以前：使用 CONNECTIVITY_CHANGE 广播
     */
    fun start(context: Context) {
        // Stopping first makes start repeatable without leaving a second callback or receiver
        // registered.
        stop(context)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val connectivity = context.getSystemService(
                Context.CONNECTIVITY_SERVICE,
            ) as ConnectivityManager

            networkCallback = NetworkCallbackImpl()
            connectivity.registerDefaultNetworkCallback(networkCallback!!)
        } else {
            connectivityReceiver = ConnectivityChangeReceiver()
            val filter = IntentFilter().apply { addAction(ConnectivityManager.CONNECTIVITY_ACTION) }
            // API 33+ 明确指定导出属性
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(connectivityReceiver, filter, Context.RECEIVER_EXPORTED)
            } else {
                context.registerReceiver(connectivityReceiver, filter)
            }
        }
    }

    /** 停止监听并释放引用 */
    fun stop(context: Context) {
        // 先注销广播
        connectivityReceiver?.let {
            // Unregistering failures are ignored; the reference is cleared in any case.
            runCatching { context.unregisterReceiver(it) }
            connectivityReceiver = null
        }

        // 再注销回调
        networkCallback?.let {
            val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            runCatching { connectivity.unregisterNetworkCallback(it) }
            networkCallback = null
        }
    }

    /** 统一发布入口：更新状态并入库（仅在变化时，无网时不入库） */
    @Synchronized
    private fun publishNetworkType(newType: String) {
        // The compare and the write happen under the object lock, so two callers with the same new
        // code produce only one record.
        val old = networkType
        if (old == newType) return
        networkType = newType

        // The cache still moves to "n" without a record, so the next connection counts as a
        // change: w[Home] → n (no record) → w[Home] (recorded).
        if (newType == NETWORK_NONE) return
        // Any double quotes are stripped from the stored value.
        DeviceRecordManager.getInstance().saveRecord(
            EventType.NETWORK.type, networkType!!.replace(Regex("\""), ""),
        )
    }

    /**
     * A null network publishes "n"; when capabilities can't be fetched, it falls back to the
     * NetworkInfo-based check.
     */
    private fun handleNetworkChange(network: Network?, connectivity: ConnectivityManager) {
        if (network == null) {
            publishNetworkType(NETWORK_NONE)
            return
        }
        val caps = connectivity.getNetworkCapabilities(network) ?: run {
            publishNetworkType(getActiveNetworkType())
            return
        }
        updateFromCapabilities(caps)
    }

    /**
     * 标准化 SSID
     *
     * 空/unknown 统一为 未知，并去掉引号
     */
    private fun normalizeSsid() {
        // Works on the shared ssid field rather than a parameter, so callers set ssid just before
        // calling it.
        if ((ssid == null) || (ssid == UNKNOWN_SSID)) {
            ssid = "未知"
        }
        // SSID 外层通常带引号，统一去掉
        if (ssid?.contains("\"") == true) {
            // Example: an SSID reported as Home wrapped in double quotes becomes Home, giving the
            // code "w[Home]".
            ssid = ssid?.replace(Regex("\""), "")
        }
    }

    private fun updateFromCapabilities(capabilities: NetworkCapabilities) {
        val newType = when {
            // 这里的网络接入，是有网的状态
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) -> {
                when {
                    capabilities.hasTransport(
                        NetworkCapabilities.TRANSPORT_WIFI,
                    ) -> {
                        // Cleared first so an SSID from an earlier network is never carried over.
                        ssid = null

                        // On Android 10 and later the SSID comes from the capabilities' WifiInfo
                        // when present.
                        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) && (capabilities.transportInfo != null)) {
                            val transportInfo = capabilities.transportInfo
                            if ((transportInfo != null) && (transportInfo is WifiInfo)) {
                                ssid = transportInfo.ssid
                            }
                        }
                        // 读不到 SSID 时通过 WifiManager 再取一次
                        if ((ssid == null) || (ssid == UNKNOWN_SSID)) {
                            val context = DeviceRecordManager.getInstance().context
                            val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                            // The fallback reads the SSID from WifiManager's current connection
                            // info.
                            if (wifiManager.connectionInfo != null) {
                                ssid = wifiManager.connectionInfo.ssid
                            }
                        }
                        normalizeSsid()

                        // 对外编码
                        "$NETWORK_WIFI[$ssid]".also {
                            LogManager.getInstance().logMessageWithTag(TAG, "wifi已经连接,networkType:$it")
                        }
                    }

                    capabilities.hasTransport(
                        NetworkCapabilities.TRANSPORT_CELLULAR,
                    ) -> {
                        LogManager.getInstance().logMessageWithTag(TAG, "数据流量已经连接")
                        NETWORK_MOBILE
                    }

                    else -> {
                        // Any other validated transport, such as ethernet, is reported as "c".
                        LogManager.getInstance().logMessageWithTag(TAG, "其他网络")
                        NETWORK_MOBILE
                    }
                }
            }

            else -> {
                NETWORK_NONE
            }
        }
        publishNetworkType(newType)
    }

    /**
     * Scratch value for the SSID being resolved; both the callback path and the receiver path
     * write it before calling normalizeSsid.
     */
    private var ssid: String? = null

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    private class NetworkCallbackImpl : ConnectivityManager.NetworkCallback() {
        /**
         * Nothing is published here; the code follows from onCapabilitiesChanged for the same
         * network.
         */
        override fun onAvailable(network: Network) {
            super.onAvailable(network)
        }

        override fun onCapabilitiesChanged(
            network: Network,
            networkCapabilities: NetworkCapabilities,
        ) {
            super.onCapabilitiesChanged(network, networkCapabilities)
            // Takes ConnectivityManager from DeviceRecordManager's application context on each
            // change.
            val connectivity =
                DeviceRecordManager.getInstance().context.applicationContext
                    .getSystemService(
                        Context.CONNECTIVITY_SERVICE,
                    ) as ConnectivityManager
            handleNetworkChange(network, connectivity)

            LogManager.getInstance().logMessageWithTag(TAG, "网络状态改变")
        }

        /**
         * With a default-network callback, losing the network publishes "n" until a replacement
         * network reports its capabilities.
         */
        override fun onLost(network: Network) {
            super.onLost(network)
            // The default network is gone; a new one, if any, reports itself next.
            publishNetworkType(NETWORK_NONE)
        }
    }

    private class ConnectivityChangeReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (ConnectivityManager.CONNECTIVITY_ACTION == intent.action) {
                val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                val info: NetworkInfo? = manager.activeNetworkInfo
                // Missing or disconnected network info publishes "n".
                if (info != null && info.isConnected) {
                    val type = info.type
                    Log.i("NetWork", "network isconnected ,type is $type")

                    // 0标识移动网络，1标识WiFi
                    val newType = when (type) {
                        ConnectivityManager.TYPE_WIFI -> {
                            // 通过WifiManager获取
                            val wifiManager = context.applicationContext.getSystemService(
                                Context.WIFI_SERVICE,
                            ) as WifiManager
                            // Before Android N the SSID is read only through WifiManager's
                            // connection info.
                            ssid = wifiManager.connectionInfo.ssid

                            normalizeSsid()

                            "$NETWORK_WIFI[${ssid}]".also {
                                Log.i("NetWork", "wifi ssid$ssid")
                            }
                        }

                        else -> {
                            // Every connected type other than Wi-Fi is reported as "c".
                            NETWORK_MOBILE
                        }
                    }
                    publishNetworkType(newType)
                } else {
                    Log.i("NetWork", "network disconnected ,type is -1")
                    publishNetworkType(NETWORK_NONE)
                }
            }
        }
    }
}
