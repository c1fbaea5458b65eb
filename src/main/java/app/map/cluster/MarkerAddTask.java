/*
 * Places the markers for one cluster on the AMap map as part of a render batch. A cluster that
 * ClusterUtil says should not be drawn as a cluster gets one marker per item, reused from
 * itemMarkerCache when one exists. Any other cluster gets a single new cluster marker, registered
 * in clusterMarkerCache. When a start position is given, newly created markers appear there and
 * the batch animates them to their real position. Every marker placed goes into the shared
 * addedItems set, which the caller keeps as the new set of displayed markers.
 */
package app.map.cluster;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;

import java.util.Set;

import model.Cluster;
import model.ClusterItem;
import renderer.ClusterRenderer;
import renderer.ClusterUtil;
import renderer.RenderBatch;
import renderer.RenderedMarker;

public class MarkerAddTask<T extends ClusterItem> {

    public final ClusterRenderer<T> clusterer;
    public final Cluster<T> cluster;
    public final Set<RenderedMarker> addedItems;
    /**
     * When this is null, markers are created at their final position and no animation is queued.
     */
    public final LatLng startPosition;

    /**
     * 标记添加任务
     */
    public MarkerAddTask(ClusterRenderer<T> clusterer, Cluster<T> cluster, Set<RenderedMarker> addedItems, LatLng from) {
        this.clusterer = clusterer;
        this.cluster = cluster;
        this.addedItems = addedItems;
        this.startPosition = from;
    }

    /**
     * 添加标记
     */
    public void addMarkers(RenderBatch<T> batch) {
        if (!ClusterUtil.shouldRenderAsCluster(cluster)) {
            for (T item : cluster.getItems()) {
                // A cached marker is reused as it is: it is not moved or animated, only reported
                // again and added to addedItems.
                Marker marker = clusterer.itemMarkerCache.getMarker(item);
                RenderedMarker renderedMarker;
                if (marker == null) {
                    MarkerOptions markerOptions = new MarkerOptions();
                    // Items use z-index 200 and clusters use 300, so cluster markers draw above
                    // item markers.
                    markerOptions.zIndex(200f);
                    if(startPosition != null) {
                        markerOptions.position(startPosition);
                    } else {
                        markerOptions.position(item.getPosition());
                    }
                    clusterer.onBeforeItemRendered(item, markerOptions);
                    marker = clusterer.markerManager.getItemCollection().addMarker(markerOptions);
                    renderedMarker = new RenderedMarker(marker);
                    // The marker is cached as soon as it is created, so later renders find and
                    // reuse it instead of adding a duplicate.
                    clusterer.itemMarkerCache.putMarker(item, marker);
                    if(startPosition != null) {
                        batch.animate(renderedMarker, startPosition, item.getPosition());
                    }
                } else {
                    renderedMarker = new RenderedMarker(marker);
                }
                clusterer.onItemRendered(item, marker);
                addedItems.add(renderedMarker);
            }
            return;
        }

        // Cluster markers are never looked up in a cache; each render creates a new one.
        MarkerOptions markerOptions = new MarkerOptions().position(startPosition == null ? cluster.getPosition() : startPosition);
        markerOptions.zIndex(300f);
        clusterer.onBeforeClusterRendered(cluster, markerOptions);
        Marker marker = clusterer.markerManager.getClusterCollection().addMarker(markerOptions);

        // When no marker comes back, the cluster is neither cached nor added to addedItems, so it
        // has no marker after this render.
        if (marker == null) {
            return;
        }
        clusterer.clusterMarkerCache.putCluster(marker, cluster);
        RenderedMarker renderedMarker = new RenderedMarker(marker);
        if(startPosition != null) {
            batch.animate(renderedMarker, startPosition, cluster.getPosition());
        }
        clusterer.onClusterRendered(cluster, marker);
        addedItems.add(renderedMarker);
    }
}
