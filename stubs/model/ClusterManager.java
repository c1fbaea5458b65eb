// Stand-in for the AMap port of the android-maps-utils marker-cluster library (served by no registry): keeps the
// items, groups those that lie closer than 100 dp on screen at the camera's zoom, hands the groups to the renderer
// and turns marker clicks into cluster or item clicks.
package model;

import android.content.Context;
import com.amap.api.maps.AMap;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import renderer.ClusterRenderer;

public class ClusterManager<T extends ClusterItem> implements AMap.OnCameraChangeListener, AMap.OnMarkerClickListener {

    public interface OnClusterClickListener<T extends ClusterItem> {
        boolean onClusterClick(Cluster<T> cluster);
    }

    public interface OnClusterItemClickListener<T extends ClusterItem> {
        boolean onClusterItemClick(T item);
    }

    private final AMap map;
    private final float maxDistancePx;
    private final List<T> items = new ArrayList<>();
    private ClusterRenderer<T> renderer;
    private OnClusterClickListener<T> clusterClickListener;
    private OnClusterItemClickListener<T> itemClickListener;
    private float lastZoom = -1f;

    public ClusterManager(Context context, AMap map) {
        this.map = map;
        this.maxDistancePx = 100 * context.getResources().getDisplayMetrics().density;
    }

    public void setRenderer(ClusterRenderer<T> renderer) {
        this.renderer = renderer;
    }

    public void setOnClusterClickListener(OnClusterClickListener<T> listener) {
        this.clusterClickListener = listener;
    }

    public void setOnClusterItemClickListener(OnClusterItemClickListener<T> listener) {
        this.itemClickListener = listener;
    }

    /** The first item with this tag, or null. */
    public synchronized T findItem(String tag) {
        for (T item : items) {
            if (tag.equals(item.getTag())) {
                return item;
            }
        }
        return null;
    }

    public synchronized void addItems(Collection<T> newItems) {
        items.addAll(newItems);
    }

    public synchronized void removeItem(T item) {
        items.remove(item);
    }

    public synchronized void clearItems() {
        items.clear();
    }

    public synchronized List<T> getItems() {
        return new ArrayList<>(items);
    }

    /** Regroups the items at the camera's zoom and renders the groups. */
    public void cluster() {
        float zoom = map.getCameraPosition() == null ? 10f : map.getCameraPosition().zoom;
        lastZoom = zoom;
        Set<Cluster<T>> clusters = group(getItems(), zoom);
        if (renderer != null) {
            renderer.onClustersChanged(clusters);
        }
    }

    /** Each item joins the first group whose first item lies within maxDistancePx on screen. */
    Set<Cluster<T>> group(List<T> list, float zoom) {
        double worldPx = 256 * Math.pow(2, zoom);
        List<StaticCluster<T>> groups = new ArrayList<>();
        for (T item : list) {
            double[] p = toPixels(item.getPosition(), worldPx);
            StaticCluster<T> target = null;
            for (StaticCluster<T> g : groups) {
                if (Math.hypot(g.x - p[0], g.y - p[1]) <= maxDistancePx) {
                    target = g;
                    break;
                }
            }
            if (target == null) {
                target = new StaticCluster<>(item.getPosition(), p[0], p[1]);
                groups.add(target);
            }
            target.items.add(item);
        }
        return new LinkedHashSet<>(groups);
    }

    /** Web Mercator pixel coordinates in a world worldPx wide. */
    private static double[] toPixels(LatLng latLng, double worldPx) {
        double x = (latLng.longitude / 360 + 0.5) * worldPx;
        double sin = Math.sin(Math.toRadians(latLng.latitude));
        double y = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldPx;
        return new double[]{x, y};
    }

    @Override
    public void onCameraChange(CameraPosition position) {
    }

    /** Regroups when the zoom changed. */
    @Override
    public void onCameraChangeFinish(CameraPosition position) {
        if (position != null && position.zoom != lastZoom) {
            cluster();
        }
    }

    /** False for markers this manager did not add, so other handlers see them. */
    @Override
    public boolean onMarkerClick(Marker marker) {
        if (renderer == null || marker == null) {
            return false;
        }
        Cluster<T> cluster = renderer.getCluster(marker);
        if (cluster != null) {
            return clusterClickListener != null && clusterClickListener.onClusterClick(cluster);
        }
        T item = renderer.getClusterItem(marker);
        if (item != null) {
            return itemClickListener != null && itemClickListener.onClusterItemClick(item);
        }
        return false;
    }

    private static final class StaticCluster<T extends ClusterItem> implements Cluster<T> {
        final LatLng position;
        final double x;
        final double y;
        final List<T> items = new ArrayList<>();

        StaticCluster(LatLng position, double x, double y) {
            this.position = position;
            this.x = x;
            this.y = y;
        }

        @Override
        public LatLng getPosition() {
            return position;
        }

        @Override
        public Collection<T> getItems() {
            return items;
        }

        @Override
        public int getSize() {
            return items.size();
        }
    }
}
