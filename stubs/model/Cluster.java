// Stand-in for the AMap port of the android-maps-utils marker-cluster library (served by no registry): a group of items.
package model;

import com.amap.api.maps.model.LatLng;
import java.util.Collection;

public interface Cluster<T extends ClusterItem> {
    LatLng getPosition();

    Collection<T> getItems();

    int getSize();
}
