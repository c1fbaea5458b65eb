/*
 * Builds a file's cache key from its path, optionally suffixed with its last-modified time so that
 * editing the file changes the key.
 */
package app.cachekey

import coil.request.Options
import java.io.File

class FileCacheKey(private val includeModified: Boolean) : CacheKeyer<File> {

    override fun cacheKey(value: File, options: Options): String {
        if (includeModified) {
            return "${value.path}:${value.lastModified()}"
        } else {
            return value.path
        }
    }
}
