/*
 * Contract mapping a value and Coil request options to a cache-key string.
 */
package app.cachekey

import coil.request.Options

interface CacheKeyer<T: Any> {

    fun cacheKey(value: T, options: Options): String

}
