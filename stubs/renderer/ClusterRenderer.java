// Stand-in for the AMap port of the android-maps-utils marker-cluster library (served by no registry): draws each
// group of two or more as one cluster marker and each lone item as an item marker, with four hooks for subclasses.
package renderer;

import android.content.Context;
import com.amap.api.maps.AMap;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import model.Cluster;
import model.ClusterItem;
import model.ClusterManager;

public class ClusterRenderer<T extends ClusterItem> {
    protected final Context context;
    protected final AMap map;
    protected final ClusterManager<T> manager;
    private final Map<Marker, Cluster<T>> clusterMarkers = new HashMap<>();
    private final Map<Marker, T> itemMarkers = new HashMap<>();

    public ClusterRenderer(Context context, AMap map, ClusterManager<T> manager) {
        this.context = context;
        this.map = map;
        this.manager = manager;
    }

    /** Replaces the markers on the map with those of the given groups. */
    public void onClustersChanged(Set<? extends Cluster<T>> clusters) {
        for (Marker m : clusterMarkers.keySet()) {
            m.remove();
        }
        for (Marker m : itemMarkers.keySet()) {
            m.remove();
        }
        clusterMarkers.clear();
        itemMarkers.clear();
        for (Cluster<T> cluster : clusters) {
            if (cluster.getSize() >= 2) {
                MarkerOptions options = new MarkerOptions().position(cluster.getPosition());
                onBeforeClusterRendered(cluster, options);
                Marker marker = map.addMarker(options);
                clusterMarkers.put(marker, cluster);
                onClusterRendered(cluster, marker);
            } else {
                for (T item : cluster.getItems()) {
                    MarkerOptions options = new MarkerOptions().position(item.getPosition());
                    onBeforeItemRendered(item, options);
                    Marker marker = map.addMarker(options);
                    itemMarkers.put(marker, item);
                    onItemRendered(item, marker);
                }
            }
        }
    }

    public Cluster<T> getCluster(Marker marker) {
        return clusterMarkers.get(marker);
    }

    public T getClusterItem(Marker marker) {
        return itemMarkers.get(marker);
    }

    protected void onBeforeClusterRendered(Cluster<T> cluster, MarkerOptions markerOptions) {
    }

    protected void onClusterRendered(Cluster<T> cluster, Marker marker) {
    }

    protected void onBeforeItemRendered(T item, MarkerOptions markerOptions) {
    }

    protected void onItemRendered(T item, Marker marker) {
    }
}
