/*
 * Draws a dotted, non-geodesic polyline of width 32 from location to rightLocation through their
 * midpoint, coloured by the sex at each end. onCreateMarkOption builds the first options, and
 * onUpdate rewrites the points and texture indexes of an existing Polyline, so both must build the
 * same three-point list.
 */
package app.map.marker2

import com.amap.api.maps.AMap
import com.amap.api.maps.model.Polyline
import com.amap.api.maps.model.PolylineOptions
import base.MarkerHolder
import model.GeoPoint2
import model.GeoUtil
import model.Sex
import resource.MapIcons
import resource.MapStyle

class RoutePolyline(
    amap: AMap,
    marker: MapStyle,
    location: GeoPoint2,
    var rightLocation: GeoPoint2,
    var leftSex: Sex,
    var rightSex: Sex
) : MarkerHolder<Polyline, PolylineOptions>(amap, marker, location) {

    override fun onCreateMarkOption(): PolylineOptions {

        val polylineOptions = PolylineOptions().apply {
            // Three points make two segments, so each of the two texture indexes below colours one
            // half of the line.
            points = listOf(
                //起点
                GeoUtil.toLatLng(location()),
                //中点
                GeoUtil.pointBetween(location(), rightLocation),
                //终点
                GeoUtil.toLatLng(rightLocation)
            )
        }
        // 配置并加载贴图
        polylineOptions.customTextureList = listOf(
            //此色块代表男生颜色
            MapIcons.bitmapDescriptor(mapStyle().iconFor(Sex.Male)!!),
            //此色块代表女生颜色
            MapIcons.bitmapDescriptor(mapStyle().iconFor(Sex.Female)!!),
        )
        // 指定贴图索引
        polylineOptions.zIndex(zIndex())
        // The index() results are used as positions in customTextureList, where Male is 0 and
        // Female is 1.
        polylineOptions.customTextureIndex = listOf(leftSex.index(), rightSex.index())

        return polylineOptions
            .setDottedLine(true)
            .geodesic(false)
            .width(32f)
    }

    override fun onUpdate(value: Polyline?) {
        // A null polyline is skipped; otherwise the sexes and endpoints are applied again from the
        // current fields.
        value?.let {
            it.setCustomTextureIndex(listOf(leftSex.index(), rightSex.index()))
            it.points = listOf(
                //起点
                GeoUtil.toLatLng(location()),
                //中点
                GeoUtil.pointBetween(location(), rightLocation),
                //终点
                GeoUtil.toLatLng(rightLocation)
            )
        }

    }
}
