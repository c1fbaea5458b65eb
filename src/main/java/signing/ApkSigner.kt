package signing

import app.App

/**
 * The key under which downloaded APKs are shared with the installer: the FileProvider authority
 * that the manifest declares.
 */
interface ApkSigner {
    fun getKey(): String?

    object Default : ApkSigner {
        override fun getKey(): String? = App.getApp().packageName + ".fileprovider"
    }
}
