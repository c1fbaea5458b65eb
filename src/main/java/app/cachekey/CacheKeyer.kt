package app.cachekey

import app.imageloader.ImageLoadOptions

/**
 * Produces the image cache key string for a value of type T.
 */
interface CacheKeyer<T: Any> {

    fun cacheKey(value: T, options: ImageLoadOptions): String

}
