// Stand-in for the AMap port of the android-maps-utils marker-cluster library (served by no registry): one item to cluster.
package model;

import com.amap.api.maps.model.LatLng;

public interface ClusterItem {
    LatLng getPosition();

    String getTag();
}
