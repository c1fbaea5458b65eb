/*
 * Discovers privacy initiators declared in the application's manifest metadata, runs them at
 * startup in descending getOrder order, and defers grantPrivacy for those started before consent
 * until onPrivacyAgreed. init must run first because onPrivacyAgreed uses appInstance;
 * initiatorMap holds every initiator accepted for the current process, initiatorSet only those
 * still awaiting consent.
 */
package privacy

import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.util.Log
import app.App
import app.AppConfig
import top.brimetor.base.privacy.PrivacyInitiator

object PrivacyManager {
    @SuppressLint("StaticFieldLeak")
    lateinit var appInstance: App

    val initiatorMap by lazy {
        mutableMapOf<String, PrivacyInitiator>()
    }

    val initiatorSet by lazy {
        mutableSetOf<PrivacyInitiator>()
    }

    fun isPrivacyAgreed(): Boolean = AppConfig.isPrivacyAgreed()

    fun init(app: App) {
        appInstance = app
        val pkm = appInstance.packageManager
        val appInfo = pkm.getApplicationInfo(appInstance.packageName, PackageManager.GET_META_DATA)
        // Each metadata entry whose value equals PrivacyInitiator, ignoring case, names by its key
        // a class created reflectively through its no-arg constructor; any failure is logged and
        // that entry skipped.
        for (key in appInfo.metaData.keySet()) {
            val value = appInfo.metaData[key]
            if (value !is String) continue
            if (value.equals("PrivacyInitiator", ignoreCase = true)) {//发现隐私Initiator
                try {
                    val cls = Class.forName(key).asSubclass(PrivacyInitiator::class.java)
                    val initiator = cls.newInstance()
                    if (initiator.checkProcess(App.getCurrentProcessName(), App.isMainProcess())) {//验证当前进程是由隐私初始化器
                        Log.d("PrivacyManager", "found initiator $key")
                        initiatorMap[key] = initiator
                    }
                } catch (throwable: Throwable) {
                    Log.e("PrivacyManager", "init initiator failed with ", throwable)
                }
            }
        }
        initiatorMap.values.sortedByDescending {
            it.getOrder()
        }.forEach {
            it.applyPrivacy(app, isPrivacyAgreed())
            // isPrivacyAgreed is read again for each initiator, so the pending set fills only
            // while consent is absent.
            if (!isPrivacyAgreed()) {
                initiatorSet += it
            }
        }
    }

    fun onPrivacyAgreed() {
        AppConfig.setPrivacyAgreed(true)
        App.getApp().initAnalytics()
        initiatorSet.sortedByDescending {
            it.getOrder()
        }.forEach {
            try {
                it.grantPrivacy(appInstance)
            } catch (throwable: Throwable) {
                Log.e("PrivacyManager", "init onPrivacyAgree failed with ", throwable)
            }
        }
        // Clearing means a repeated call grants nothing a second time.
        initiatorSet.clear()
    }
}
