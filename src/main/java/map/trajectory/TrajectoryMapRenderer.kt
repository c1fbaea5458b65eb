/*
 * Turns a trajectory model into one map image for a BitmapListener. renderTrajectory thins long
 * tracks, then gets a zoom level and tile numbers from TileMath, calling setPoints before the zoom
 * and tile are read. BorderRegion, checked against the first point, then picks one of two sources.
 * One is a static-map URL whose image already shows the path. The other is a raw tile, onto which
 * TileRenderer draws the track. A failed first request falls back to the tile URL through
 * fetchTileBitmap, and a failed tile gives a blank 256×256 bitmap.
 */
package map.trajectory

import android.graphics.Bitmap
import android.graphics.Color
import android.util.Log
import model.LatLng2
import model.TrajectoryMapModel
import tiles.LineSimplifier
import tiles.TileMath
import tiles.TileRenderer

class TrajectoryMapRenderer {

    /**
     * lateinit: calling renderTrajectory before setListener throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var listener: BitmapListener
    val logTag = "CFMTManager"

    val baseUrl = "https://gac-geo.googlecnapps.cn/maps/vt?lyrs="
    /**
     * Appended directly after "lyrs=" in every tile URL.
     */
    var mapStyle = "m"

    fun setListener(listener: BitmapListener) {
        this.listener = listener
    }

    fun renderTrajectory(model: TrajectoryMapModel) {

        if (model.points.isEmpty()) {
            // An empty model gives a blank, fully transparent ARGB_8888 bitmap at once, with no
            // network request.
            val bitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888)
            this.listener.onBitmap(bitmap)
            return
        }

        try {
            // Only tracks with more than 100 points are thinned, with tolerance 120.0; shorter
            // tracks are used unchanged.
            val points = if (model.points.size > 100) {
                // 抽稀轨迹
                LineSimplifier.simplify(model.points, 120.0)
            } else {
                model.points
            }

            // 计算缩放级别和瓦片编号
            TileMath.setPoints(points)
            val zoom = TileMath.getZoomLevel()

            val (tileX, tileY) = TileMath.getCurrentTile(zoom)
            val poi = points[0]
            // Only the first point decides which source is used.
            val inBorder = BorderRegion.containsPoint(poi.longitude, poi.latitude)

            val task = HttpBitmapTask()
            task.setListener(object : TileLoadListener {
                override fun onBitmapReady(bitmap: Bitmap) {
                    // These callbacks run on the HttpBitmapTask worker thread, so
                    // listener.onBitmap is called off the UI thread.
                    notifyBitmapResult(inBorder, points, bitmap, tileX, tileY, zoom, model)
                }

                override fun onBitmapFailed() {
                    // Any failure retries with the tile URL, so outside the region a failed tile
                    // is requested a second time. A null static-map URL also ends up here, because
                    // URL(null) throws inside doInBackground.
                    fetchTileBitmap(points, tileX, tileY, zoom, model)
                }
            })


            if (inBorder) {
                val url = buildStaticMapUrl(model.apiKey, model.baseUrl, model.staticMapSize, points, zoom)
                task.execute(url)
            } else {
                val tileUrl = "$baseUrl$mapStyle&x=$tileX&y=$tileY&z=$zoom"
                task.execute(tileUrl)
            }

        } catch (e: Exception) {
            Log.e(logTag, e.toString())
        }
    }

    private fun notifyBitmapResult(
        inBorder: Boolean,
        currentPoints: List<LatLng2>,
        bitmap: Bitmap,
        tileX: Int,
        tileY: Int,
        zoom: Int,
        model: TrajectoryMapModel
    ) {
        // A static-map image already shows the path, and a single point has no line to draw, so
        // both cases are passed on as they are.
        if (inBorder || currentPoints.size == 1) {
            listener.onBitmap(bitmap)
        } else {
            // draw line on bitmap
            val bitmap = TileRenderer.drawTrackOnTile(
                bitmap,
                tileX,
                tileY,
                zoom,
                currentPoints,
                Color.parseColor(model.lineColor.replace("0x", "#")),
                model.lineWidth
            )
            listener.onBitmap(bitmap)
        }

    }


    private fun buildStaticMapUrl(
        apiKey: String, baseUrl: String, staticMapSize: String, points: List<LatLng2>, zoom: Int
    ): String? {
        // A non-empty apiKey selects the restapi.amap.com service; an empty one selects the
        // model's own baseUrl.
        return if (apiKey.isNotEmpty()) {
            if (points.size == 1) {
                // 单点标记 (国内API)
                val point = points.first()
                // padStart pads only strings shorter than 6 characters: 1.5 becomes "0001.5",
                // while "116.397" stays unchanged.
                val lng = point.longitude.toString().padStart(6, '0')
                val lat = point.latitude.toString().padStart(6, '0')
                "https://restapi.amap.com/v3/staticmap?location=$lng,$lat&zoom=18&size=300*300&labels=,2,0,72,0xFFFFFF,0xAC75FF:$lng,$lat&key=$apiKey"
            } else {
                // 多点轨迹 (国内API)
                val pathParams = if (points.size > 1) {
                    points.joinToString(";") { "${
                        it.longitude.toString().padStart(6, '0')
                    },${it.latitude.toString().padStart(6, '0')}"
                    }
                } else ""

                // Reached only for an empty list, which returns null.
                if (pathParams.isEmpty()) {
                    null
                } else {
                    "https://restapi.amap.com/v3/staticmap?zoom=$zoom&size=300*300&paths=15,0x22A4F0,1,,:$pathParams&key=$apiKey"
                }
            }
        } else {
            // An empty staticMapSize defaults to "500*500", while the amap branch always asks for
            // 300*300.
            buildRemoteStaticMapUrl(baseUrl, staticMapSize.ifEmpty { "500*500" }, points, zoom)
        }
    }

    /**
     * Second and last attempt: a failure here gives a blank 256×256 bitmap and no further request.
     */
    private fun fetchTileBitmap(
        currentPoints: List<LatLng2>, tileX: Int, tileY: Int, zoom: Int, model: TrajectoryMapModel
    ) {
        try {
            val task = HttpBitmapTask()

            task.setListener(object : TileLoadListener {
                override fun onBitmapReady(bitmap: Bitmap) {
                    if (currentPoints.size == 1) {
                        listener.onBitmap(bitmap)
                    } else {
                        // draw line on bitmap
                        val bitmap = TileRenderer.drawTrackOnTile(
                            bitmap,
                            tileX,
                            tileY,
                            zoom,
                            currentPoints,
                            Color.parseColor(model.lineColor.replace("0x", "#")),
                            model.lineWidth
                        )
                        listener.onBitmap(bitmap)
                    }
                }

                override fun onBitmapFailed() {
                    val bitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888)
                    listener.onBitmap(bitmap)
                }


            })

            // 动态构建请求 URL
            val tileUrl = "$baseUrl$mapStyle&x=$tileX&y=$tileY&z=$zoom"
            task.execute(tileUrl)
        } catch (e: Exception) {
            Log.e(logTag, e.toString())
        }
    }

    private fun buildRemoteStaticMapUrl(
        baseUrl: String,
        staticMapSize: String,
        points: List<LatLng2>,
        zoom: Int
    ): String? {
        if (points.size == 1) {
            // 单点标记
            val point = points.first()
            val lng = point.longitude.toString().padStart(6, '0')
            val lat = point.latitude.toString().padStart(6, '0')
            // Uses the computed zoom, whereas the amap single-point URL always uses zoom 18.
            return "$baseUrl/location/staticmap?scale=1&location=$lng,$lat&zoom=$zoom&size=$staticMapSize&labels=,2,0,72,0xFFFFFF,0xAC75FF:$lng,$lat"
        }

        if (points.size > 1) {
            // 多点轨迹
            val pathParams = points.joinToString(";") { "${
                it.longitude.toString().padStart(6, '0')
            },${it.latitude.toString().padStart(6, '0')}"
            }
            return "$baseUrl/location/staticmap?zoom=$zoom&size=$staticMapSize&paths=15,0x7BD23D,1,,:$pathParams"
        }
        // Reached only when points is empty.
        return null
    }

}
