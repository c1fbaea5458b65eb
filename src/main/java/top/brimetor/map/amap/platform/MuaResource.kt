/*
 * Keeps map bitmap descriptors for asset names in a 50-entry least-recently-used cache.
 */
package top.brimetor.map.amap.platform

import androidx.collection.LruCache
import com.amap.api.maps.model.BitmapDescriptor
import com.amap.api.maps.model.BitmapDescriptorFactory

val lruCache: LruCache<String, BitmapDescriptor> by lazy {
    object : LruCache<String, BitmapDescriptor>(50) {
        override fun entryRemoved(evicted: Boolean, key: String, oldValue: BitmapDescriptor, newValue: BitmapDescriptor?) {
            super.entryRemoved(evicted, key, oldValue, newValue)
            // Only descriptors evicted for space are recycled, not ones replaced or removed
            // explicitly.
            if (evicted) {
                oldValue.recycle()
            }
        }
    }
}

fun String.loadCachedDescriptor(): BitmapDescriptor {
    var cache = lruCache[this]
    // On a miss, the descriptor is loaded from the asset with this name and cached.
    if (cache == null) {
        cache = BitmapDescriptorFactory.fromAsset(this)
        lruCache.put(this, cache)
    }
    return cache!!
}
