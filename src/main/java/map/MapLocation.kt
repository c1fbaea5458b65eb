/*
 * Holds a geographic fix and builds one from an untyped argument map, returning null unless both
 * latitude and longitude are present as Double.
 */
package map

data class MapLocation(
    val latitude: Double,
    val longitude: Double,
    val speed: Float = 0f,
    val direction: Float = 0f,
    val accuracy: Float = 0f,
    val satellitesNum: Int = 0
) {
    companion object {
        fun fromArguments(arguments: Map<*, *>): MapLocation? {
            val latitude = arguments["latitude"] as? Double
            val longitude = arguments["longitude"] as? Double
            // Numeric extras arrive as Double and are narrowed to Float; a missing or non-Double
            // value becomes 0f, and accuracy comes from the radius key.
            val speed = arguments["speed"].let { it as? Double }?.toFloat() ?: 0f
            val direction = arguments["direction"].let { it as? Double }?.toFloat() ?: 0f
            val accuracy = arguments["radius"].let { it as? Double }?.toFloat() ?: 0f
            // satellitesNum must already be an Int; any other type falls back to 0.
            val satellitesNum = arguments["satellitesNum"] as? Int ?: 0
            return if (latitude != null && longitude != null) MapLocation(
                latitude = latitude,
                longitude = longitude,
                speed = speed,
                direction = direction,
                accuracy = accuracy,
                satellitesNum = satellitesNum
            ) else null
        }
    }
}
