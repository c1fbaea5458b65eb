/*
 * A clustered map point built from a map of values, carrying an image key, extra data, tag,
 * location, date, state, title and support flag. Equality and hashing use only the tag and the
 * support flag.
 */
package map.marker

import com.amap.api.maps.model.LatLng
import model.GeoPoint2
import model.ClusterItem
import model.GeoUtil
import java.util.UUID

class MuaMarker(
    val image: String?,
    val extra: Map<*, *>,
    val tagValue: String,
    val location: GeoPoint2,
    val date: Long,
    val state: Int,
    val title: String,
    val support: Boolean
) : ClusterItem {

    override fun getTag(): String {
        return tagValue
    }

    /**
     * Computed from location on each access.
     */
    override val position: LatLng
        get() = GeoUtil.toLatLng(location)

    /**
     * Markers with the same tag and support flag are equal whatever their position or image.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as MuaMarker

        if (tagValue != other.tagValue) return false
        if (support != other.support) return false

        return true
    }

    override fun hashCode(): Int {
        // Only the fields that equals compares, so equal markers hash alike.
        var result = tagValue.hashCode()
        result = 31 * result + support.hashCode()
        return result
    }


    companion object Parser {

        /**
         * Returns null when location yields no point; every other field falls back to a default.
         * The casts are strict: a date sent as an Int rather than a Long becomes 0. A missing tag
         * gets a random UUID, so such markers differ from each other.
         */
        fun parse(json: Map<*, *>): MuaMarker? {

            val location = (json["location"] as? Map<*, *>)?.let {
                GeoPoint2.fromMap(it)
            } ?: return null

            val image = json["image"] as? String

            val extra = json["extra"] as? Map<*, *> ?: mapOf<Any, Any>()

            val tag = json["tag"] as? String ?: UUID.randomUUID().toString()

            val date = json["date"] as? Long ?: 0L

            val state = json["state"] as? Int ?: -1

            val title = json["title"] as? String ?: ""

            val support = json["support"] as? Boolean ?: true

            return MuaMarker(image, extra, tag, location, date, state, title, support)
        }
    }

    override fun toString(): String {
        return "MuaMarker(image=$image, extra=$extra, tagValue=$tagValue, location=$location, date=$date, state=$state, title=$title, support=$support)"
    }
}
