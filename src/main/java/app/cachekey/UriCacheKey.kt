/*
 * Builds cache keys for URIs; android.resource URIs get a suffix from the current resource
 * configuration, so the same URI under another configuration gives a separate key, while other
 * schemes use the plain URI text.
 */
package app.cachekey

import android.content.ContentResolver
import android.net.Uri
import app.support.ResourceUtils
import coil.request.Options

class UriCacheKey : CacheKeyer<Uri> {

    override fun cacheKey(value: Uri, options: Options): String {
        if (value.scheme == ContentResolver.SCHEME_ANDROID_RESOURCE) {
            val configKey = ResourceUtils.configKey(options.context.resources.configuration)
            return "$value-$configKey"
        } else {
            return value.toString()
        }
    }
}
