package tiles

import kotlin.math.hypot
import kotlin.math.sqrt
import model.LatLng2

/**
 * Recursive Douglas-Peucker simplification. Distances use raw lng/lat values as plane coordinates,
 * so they are in degrees; the tolerance in metres is compared at about 111 320 m a degree.
 */
object LineSimplifier {

    // 点到直线距离（平面）
    fun perpendicularDistance(
        a: Double,
        b: Double,
        c: Double,
        p: LatLng2
    ): Double {
        // Ax + By + C = 0
        return kotlin.math.abs(a * p.lng + b * p.lat + c) /
                sqrt(a * a + b * b)
    }

    // 把两点转成直线方程
    fun lineThrough(
        p1: LatLng2,
        p2: LatLng2
    ): Triple<Double, Double, Double> {

        // x is lng and y is lat. Example: p1 (0,0), p2 (2,2) gives a=2, b=-2, c=0, and point (lng
        // 0, lat 2) is then 4/√8 ≈ 1.414 away.
        val a = p2.lat - p1.lat
        val b = p1.lng - p2.lng
        val c =
            (p1.lat - p2.lat) * p1.lng -
                    p1.lat * (p1.lng - p2.lng)

        return Triple(a, b, c)
    }

    fun simplify(
        points: List<LatLng2>,
        toleranceMeters: Double
    ): List<LatLng2> {

        // Fewer than three points cannot be reduced, so the same list is returned.
        if (points.size < 3) return points

        val (a, b, c) =
            lineThrough(points.first(), points.last())

        var maxDist = 0.0
        var index = 0

        for (i in 1 until points.size - 1) {

            // A closed line (first equals last) has no direction: the distance to that point counts.
            val dist = if (a == 0.0 && b == 0.0)
                hypot(points[i].lng - points.first().lng, points[i].lat - points.first().lat)
            else
                perpendicularDistance(a, b, c, points[i])

            if (dist > maxDist) {
                maxDist = dist
                index = i
            }
        }

        return if (maxDist * 111_320.0 > toleranceMeters) {

            val left =
                simplify(
                    points.subList(0, index + 1),
                    toleranceMeters
                )

            val right =
                simplify(
                    points.subList(index, points.size),
                    toleranceMeters
                )

            // Both halves contain the split point, so it is dropped from the right half.
            left + right.subList(1, right.size)

        } else {
            listOf(points.first(), points.last())
        }
    }

}
