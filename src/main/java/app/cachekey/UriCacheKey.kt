package app.cachekey

import android.content.ContentResolver
import android.net.Uri
import app.imageloader.ImageLoadOptions
import app.support.ResourceUtils

class UriCacheKey : CacheKeyer<Uri> {

    override fun cacheKey(value: Uri, options: ImageLoadOptions): String {
        // android.resource URIs can resolve differently per device configuration, so a
        // configuration key is appended.
        if (value.scheme == ContentResolver.SCHEME_ANDROID_RESOURCE) {
            val configKey = ResourceUtils.configKey(options.context.resources.configuration)
            return "$value-$configKey"
        } else {
            return value.toString()
        }
    }
}
