/*
 * Maps each point kind to the integer stored in GeoPoint.type.
 */
package overlay

enum class PointType(val type: Int) {
    Stay(0),
    Scatter(1),
    Track(2),
    Susb(3);
}
