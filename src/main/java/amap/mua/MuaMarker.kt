package amap.mua

import com.amap.api.maps.model.LatLng
import map.MapLocation
import map.toLatLng
import java.util.UUID
import model.ClusterItem

/**
 * One marker on the map, parsed from a channel map by fromMap; equality depends only on tag and
 * support.
 */
data class MuaMarker(
    val image: String?,
    val extra: Map<*, *>,
    val tagValue: String,
    val location: MapLocation,
    val date: Long,
    val state: Int,
    val title: String,
    val support: Boolean
) : ClusterItem {


    override fun getPosition(): LatLng {
        return location.toLatLng()
    }

    override fun getTag(): String {
        return tagValue
    }

    // Two markers are the same when tag and support flag match
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (javaClass != other?.javaClass) {
            return false
        }
        other as MuaMarker
        if (tagValue != other.tagValue) {
            return false
        }
        return support == other.support
    }

    override fun hashCode(): Int {
        // Only the fields that equals compares, so equal markers hash alike.
        var result = tagValue.hashCode()
        result = 31 * result + support.hashCode()
        return result
    }


    companion object {
        /**
         * Returns null only when location is missing or MapLocation.fromArguments rejects it; every
         * other field falls back to a default.
         */
        fun fromMap(map: Map<*, *>): MuaMarker? {
            val locationMap = map["location"] as? Map<*, *> ?: return null
            val location = MapLocation.fromArguments(locationMap) ?: return null
            val image = map["image"] as? String
            val extra = map["extra"] as? Map<*, *> ?: emptyMap<Any, Any>()
            // A missing tag gets a random UUID, so such markers never equal each other and cannot
            // be found by tag later.
            val tag = map["tag"] as? String ?: UUID.randomUUID().toString()
            // A date that arrives as an Int rather than a Long fails the cast and becomes 0.
            val date = map["date"] as? Long ?: 0L
            val state = map["state"] as? Int ?: -1
            val title = map["title"] as? String ?: ""
            val support = map["support"] as? Boolean ?: true
            return MuaMarker(image, extra, tag, location, date, state, title, support)
        }
    }
}
