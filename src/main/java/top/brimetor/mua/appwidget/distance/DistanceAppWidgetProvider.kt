/*
 * Renders a widget showing how far the matched person is from this device. loadData reads cached
 * match JSON into a state: type 1 means data is present, and type 0 (from createDefault) means the
 * placeholder is shown. createView finds this device's position, first from a shared MMKV store
 * and then from the system's last passive fix. It then measures the distance to the match's
 * coordinates and fills the distance layout. If either position is missing, it shows a prompt
 * instead.
 */
package top.brimetor.mua.appwidget.distance

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.work.ListenableWorker
import app.AppLog
import com.tencent.mmkv.MMKV
import coord.CoordConverter
import distance.DistanceState
import map.MapLocation
import map.distanceMeters
import mmkv.store.StoreHolder
import top.brimetor.mua.R
import top.brimetor.mua.appwidget.worker.MatchInfoWorker
import top.brimetor.mua.gateway.models.MatchInfo
import app.widget.AppWidgetBase

class DistanceAppWidgetProvider : AppWidgetBase<DistanceState>() {

    /**
     * A missing, empty or unparsable "MatchInfo" entry gives null; parse failures are logged
     * rather than thrown.
     */
    override suspend fun loadData(): DistanceState? {
        val json = StoreHolder.mmkv.getString("MatchInfo", null)
        val info = if (json.isNullOrEmpty()) {
            null
        } else {
            runCatching {
                StoreHolder.gson.fromJson(json, MatchInfo::class.java)
            }.onFailure {
                AppLog.logError("AppWidget", "readObject with MatchInfo", it)
            }.getOrNull()
        }
        return info?.let {
            DistanceState(1, it)
        }
    }


    /**
     * A type-0 state or null data gives the placeholder layout. Otherwise the distance layout is
     * always returned, with numbers or with the missing-location prompt.
     */
    @SuppressLint("MissingPermission", "SetTextI18n")
    override suspend fun createView(context: Context, data: DistanceState): View {
        if (data.type == 0 || data.data == null) {
            return LayoutInflater.from(context).inflate(R.layout.mua_placeholder_layout, FrameLayout(context), false)
        }
        val info = data.data
        var myLocation: MapLocation? = null
        // MULTI_PROCESS_MODE lets this store be read even when another process of the app wrote
        // the stored position.
        val mmkv = MMKV.mmkvWithID("device.location", MMKV.MULTI_PROCESS_MODE)
        // Both keys must exist; with only one, the stored position is ignored and the system
        // fallback is used.
        if (mmkv.containsKey("lat") && mmkv.containsKey("lon")) {
            myLocation = MapLocation(mmkv.decodeDouble("lat"), mmkv.decodeDouble("lon"))
        }
        if (myLocation == null) {
            // Fall back to the last location known to the system, converted to the map's coordinates
            val loc: Location? = try {
                val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
                // A missing permission or an absent service lands in the catch, leaving the
                // location null rather than failing the widget render.
                lm.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER)
            } catch (e: Throwable) {
                null
            }
            myLocation = loc?.let {
                val point = CoordConverter.convert(
                    CoordConverter.Point(
                        it.latitude,
                        it.longitude
                    )
                )
                MapLocation(point.lat, point.lng)
            }
        }
        val lat = info.lat
        val lng = info.lng
        if (lat != null && lng != null && myLocation != null) {
            // Both sides must be known; the match's lat and lng are nullable, so either being null
            // leads to the prompt branch.
            var distance = MapLocation(myLocation.latitude, myLocation.longitude).distanceMeters(MapLocation(lat, lng))
            val unitText: String
            // Only values strictly above 1000 switch to kilometres. For example, 2500 becomes 2500
            // / 1000 with "KM", while exactly 1000 stays as "1000" with "M".
            if (distance > 1000) {
                distance /= 1000
                unitText = "KM"
            } else {
                unitText = "M"
            }
            val view =
                LayoutInflater.from(context).inflate(R.layout.mua_distance_layout, FrameLayout(context), false)
            with(view) {
                val dv = findViewById<TextView>(R.id.distance)
                val unit = findViewById<TextView>(R.id.unit)
                dv.text = distance.toString()
                unit.text = unitText
                findViewWithTag<View>("sy").visibility = View.VISIBLE
            }

            return view
        }else {
            val view =
                LayoutInflater.from(context).inflate(R.layout.mua_distance_layout, FrameLayout(context), false)
            with(view) {
                val dv = findViewById<TextView>(R.id.distance)
                val unit = findViewById<TextView>(R.id.unit)
                val title=findViewById<TextView>(R.id.title)
                dv.text = ""
                unit.text = ""
                // The title is replaced with a message asking the other person to turn on
                // location, and the number and unit are left blank.
                title.text="未找到对方位置\n请让对方开启定位"
            }

            return view
        }

    }

    override fun getWorkerClass(): Class<out ListenableWorker> {
        return MatchInfoWorker::class.java
    }

    override fun fillIntent(intent: Intent, state: DistanceState) {
        // The deep link only marks the tap as coming from this widget and carries no state data.
        intent.data = Uri.parse("mua://appwidget?from=distance")
    }

    override fun createDefault(): DistanceState {
        return DistanceState(0, null)
    }
}
