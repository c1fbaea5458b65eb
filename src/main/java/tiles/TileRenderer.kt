/*
 * Draws a track as one stroked path over a copy of a map tile, using TileMath to turn the tile's
 * pixel edges into longitude and latitude bounds.
 */
package tiles

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import model.LatLng2

object TileRenderer {

    fun drawTrackOnTile(
        bitmap: Bitmap,
        tileX: Int,
        tileY: Int,
        zoom: Int,
        sparsePoints: List<LatLng2>,
        trackColor: Int,
        strokeWidth: Double
    ): Bitmap {
        val tileSize = 256
        val tileLeft = tileX * tileSize
        val tileTop = tileY * tileSize

        // TileMath's inverse functions take pixel positions, so the edges are tile index times
        // 256.
        val minLon = TileMath.tileXToLng(tileLeft, zoom)
        val maxLat = TileMath.tileYToLat(tileTop, zoom)
        val maxLon = TileMath.tileXToLng(tileLeft + tileSize, zoom)
        val minLat = TileMath.tileYToLat(tileTop + tileSize, zoom)

        val resultBitmap =
            Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(resultBitmap)
        canvas.drawBitmap(bitmap, 0f, 0f, null)

        val paint = Paint().apply {
            color = trackColor
            this.strokeWidth = strokeWidth.toFloat()
            style = Paint.Style.STROKE
        }
        val path = Path()
        sparsePoints.forEach { point ->
            val x =
                ((point.lng - minLon) / (maxLon - minLon)) * tileSize
            // Latitude is mapped linearly between the tile's edge latitudes, so maxLat lands at y
            // 0 and minLat at 256. Points outside the tile are clipped by the canvas.
            val y =
                ((point.lat - maxLat) / (minLat - maxLat)) * tileSize

            // An empty list draws nothing and returns a plain copy of the input.
            if (path.isEmpty) {
                path.moveTo(x.toFloat(), y.toFloat())
            } else {
                path.lineTo(x.toFloat(), y.toFloat())
            }
        }
        canvas.drawPath(path, paint)

        return resultBitmap
    }
}
