/*
 * Computes and applies one re-render of the cluster markers after the clustering changes. run
 * first compares the new cluster set with the renderer's current one. Through a RenderBatch it
 * then adds markers for every new cluster, animating them out of the nearest previous on-screen
 * cluster when zooming in, and removes leftover markers, animating them into the nearest new
 * on-screen cluster when zooming out by less than three levels. Finally the renderer's markers and
 * clusters are replaced with the new sets and finishedCallback runs. setMapZoom and
 * setFinishedCallback must be called before run, because the projector and the callback are only
 * set there.
 */
package app.map.cluster;

import android.annotation.SuppressLint;
import android.util.Log;

import com.amap.api.maps.Projection;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import geometry.PixelPoint;
import geometry.PixelProjector;
import model.Cluster;
import model.ClusterItem;
import renderer.ClusterRenderer;
import renderer.ClusterUtil;
import renderer.RenderBatch;
import renderer.RenderedMarker;

public class RenderTask<T extends ClusterItem> implements Runnable {
    public final ClusterRenderer<T> clusterer;
    public final Set<? extends Cluster<T>> clusters;
    public Projection projection;
    public Runnable finishedCallback;
    public float lastZoom;
    public float zoom;
    public PixelProjector projector;

    public RenderTask(Set<? extends Cluster<T>> clusters, ClusterRenderer<T> clusterer) {
        this.clusters = clusters;
        this.clusterer = clusterer;
    }

    public void setFinishedCallback(Runnable finishedCallback) {
        this.finishedCallback = finishedCallback;
    }

    public void setMapZoom(float zoom, float lastZoom) {
        Log.i("RenderTask", "setMapZoom" + zoom + " lastZoom:" + lastZoom);
        this.zoom = zoom;
        this.lastZoom = lastZoom;
        // The pixel width of the world at the smaller of the two zoom levels is 256·2^zoom. For
        // example, zoom 12 with lastZoom 10 gives 2^10·256 = 262144.
        this.projector = new PixelProjector(Math.pow(2, Math.min(zoom, lastZoom)) * 256);
    }

    public void setProjection(Projection projection) {
        this.projection = projection;
    }

    @Override
    @SuppressLint("NewApi")
    public void run() {
        // With an unchanged cluster set, no marker work is done, but the callback still runs so
        // the caller's completion step always happens.
        if (this.clusters.equals(this.clusterer.clusters)) {
            finishedCallback.run();
            return;
        }

        RenderBatch<T> batch = new RenderBatch<T>(clusterer);

        final boolean zoomingIn = zoom > lastZoom;
        // This value is negative when zooming out; the removal step below relies on that.
        final float zoomDelta = zoom - lastZoom;

        final Set<RenderedMarker> markers = clusterer.markers;
        // 获取应用于标点的矩形边界
        final LatLngBounds visibleBounds = clusterer.map.getProjection().getVisibleRegion().latLngBounds;

        // calculate clusters to be added and their start positions
        // 计算要添加的集群及其起始位置
        final List<PixelPoint> previouslyOnScreen;
        // Only positions of previous clusters that are drawn as clusters and lie in the visible
        // region become animation origins.
        if (this.clusterer.clusters == null || !ClusterUtil.animationEnabled) {
            previouslyOnScreen = null;
        } else {
            previouslyOnScreen = new ArrayList<>();
            for (Cluster<T> c : clusterer.clusters) {
                if (ClusterUtil.shouldRenderAsCluster(c) && visibleBounds.contains(c.getPosition())) {
                    PixelPoint point = this.projector.toPoint(c.getPosition());
                    previouslyOnScreen.add(point);
                }
            }
        }

        // A thread-safe set backed by ConcurrentHashMap, shared by every MarkerAddTask of this
        // run. Each task adds the markers it places.
        final Set<RenderedMarker> newMarkers = Collections.newSetFromMap(new ConcurrentHashMap<RenderedMarker, Boolean>());
        for (Cluster<T> cluster : clusters) {
            boolean onScreen = visibleBounds.contains(cluster.getPosition());
            // When zooming in, a visible new cluster grows out of the nearest old cluster point,
            // converted back to LatLng. If there is no such point, the cluster appears at its own
            // position.
            if (zoomingIn && onScreen && ClusterUtil.animationEnabled) {
                // 返回离该集群最近的原有集群点
                PixelPoint point = ClusterUtil.findClosestPoint(previouslyOnScreen, this.projector.toPoint(cluster.getPosition()));
                if (point != null) {
                    LatLng pos = this.projector.toLatLng(point);
                    batch.add(true,
                            new MarkerAddTask<T>(this.clusterer, cluster, newMarkers, pos));
                } else {
                    batch.add(true,
                            new MarkerAddTask<T>(this.clusterer, cluster, newMarkers, null));
                }
            } else {
                // Otherwise the cluster is added without animation, and its visibility is passed
                // on to the batch.
                batch.add(onScreen,
                        new MarkerAddTask<T>(this.clusterer, cluster, newMarkers, null));
            }
        }
        // draw their markers
        // 绘制它们的标记
        batch.execute();

        // clear markers no longer in clusters
        // 清除不再集群的标记
        markers.removeAll(newMarkers);

        // calculate positions that markers below clusters should animate to
        // 计算标记应该移动到的位置
        final List<PixelPoint> onScreen;
        // These new on-screen cluster positions are the targets that leftover markers collapse
        // into.
        if (ClusterUtil.animationEnabled) {
            onScreen = new ArrayList<>();
            for (Cluster<T> c : clusters) {
                if (ClusterUtil.shouldRenderAsCluster(c) && visibleBounds.contains(c.getPosition())) {
                    PixelPoint point = this.projector.toPoint(c.getPosition());
                    onScreen.add(point);
                }
            }
        } else {
            onScreen = null;
        }

        // remove markers not in clusters
        // 删除不在集群中的标记
        for (RenderedMarker marker : markers) {
            // After removeAll, the set holds only old markers that this run did not reuse.
            boolean onScreenMarker = visibleBounds.contains(marker.position);
            // Animated removal needs zoom held or reduced by less than three levels. For example,
            // 12 to 10 gives -2 and animates, while 12 to 8 gives -4 and removes at once.
            if (!zoomingIn && zoomDelta > -3 && onScreenMarker && ClusterUtil.animationEnabled) {
                PixelPoint point = ClusterUtil.findClosestPoint(onScreen, this.projector.toPoint(marker.position));
                if (point != null) {
                    LatLng pos = this.projector.toLatLng(point);
                    // The marker slides from its recorded position into the nearest new cluster
                    // and is removed after the animation.
                    batch.animateThenRemove(marker, marker.position, pos);
                } else {
                    batch.remove(true, marker.marker);
                }
            } else {
                batch.remove(onScreenMarker, marker.marker);
            }
        }

        // run the batch
        // 运行批处理
        batch.execute();
        // The renderer's state is swapped only after both batches have executed, so the next run
        // diffs against what is now on the map.
        this.clusterer.markers = newMarkers;
        this.clusterer.clusters = clusters;

        this.lastZoom = zoom;
        // Runs on the normal path as well as on the early return, so every call to run ends with
        // the callback.
        finishedCallback.run();
    }
}
