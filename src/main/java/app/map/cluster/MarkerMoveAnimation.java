/*
 * Moves one rendered marker from one LatLng to another, driven by a ValueAnimator running from 0
 * to 1 with decelerating easing that sets the marker position on every frame. When the animation
 * ends, the destination is recorded in the RenderedMarker. If setCallback was called before the
 * end, the marker is also dropped from both of the renderer's caches and the callback is notified,
 * which finishes an animate-then-remove. Without setCallback, the marker simply stays at its
 * destination.
 */
package app.map.cluster;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.view.animation.DecelerateInterpolator;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;

import callback.AnimationCallback;
import model.Cluster;
import model.ClusterItem;
import renderer.ClusterRenderer;
import renderer.RenderedMarker;

@TargetApi(12)
public class MarkerMoveAnimation<T extends ClusterItem> extends AnimatorListenerAdapter
        implements ValueAnimator.AnimatorUpdateListener {

    public ClusterRenderer<T> clusterer;
    /**
     * Set only by setCallback. It keeps onAnimationEnd from calling a null callback.
     */
    public boolean ready;
    public final Marker marker;
    public final LatLng from;
    public final LatLng to;
    public final RenderedMarker item;
    public AnimationCallback callback;
    /**
     * A single interpolator instance is shared by every animation of this class.
     */
    public static final TimeInterpolator decelerateInterpolator = new DecelerateInterpolator();

    /**
     * 标记移动动画
     */
    public MarkerMoveAnimation(ClusterRenderer<T> clusterer, RenderedMarker item, LatLng from, LatLng to) {
        this.clusterer = clusterer;
        this.item = item;
        this.marker = item.marker;
        this.from = from;
        this.to = to;
    }

    /**
     * 开始动画
     */
    public void start() {
        // No duration is set, so the ValueAnimator default applies.
        ValueAnimator animation = ValueAnimator.ofFloat(0, 1);
        animation.setInterpolator(decelerateInterpolator);
        animation.addUpdateListener(this);
        animation.addListener(this);
        animation.start();
    }

    /**
     * 设置回调
     */
    public void setCallback(AnimationCallback callback) {
        this.callback = callback;
        this.ready = true;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        if (ready) {
            // Clears both caches because the marker may be either a cluster marker or an item
            // marker.
            Cluster<T> clusterNow = clusterer.clusterMarkerCache.getCluster(marker);
            clusterer.clusterMarkerCache.removeCluster(clusterNow);
            clusterer.itemMarkerCache.removeMarker(marker);
            callback.onMarkerAnimationEnd(marker);
        }
        // Updated on every end, with or without the callback, so later render passes compare
        // against where the marker actually stopped.
        item.position = to;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator valueAnimator) {
        float fraction = valueAnimator.getAnimatedFraction();
        // Linear interpolation. For example, going from latitude 30 to 40 at fraction 0.5 gives
        // 35.
        double lat = (to.latitude - from.latitude) * fraction + from.latitude;

        /* Take the shortest path across the International Date Line if necessary.
         */
        double lngDelta = to.longitude - from.longitude;
        // From longitude 170 to -170 the delta is -340. Since it exceeds 180, adding 360 gives 20,
        // so the marker moves east and reaches 190, the same meridian as -170.
        if (Math.abs(lngDelta) > 180) {
            lngDelta -= Math.signum(lngDelta) * 360;
        }
        double lng = lngDelta * fraction + from.longitude;
        LatLng position = new LatLng(lat, lng);
        marker.setPosition(position);
    }
}
