// Stand-in for android-maps-utils' DefaultClusterRenderer: a group of items becomes one cluster
// marker, a lone item a marker made through onBeforeClusterItemRendered. Markers of items and
// groups that stay are kept, the others removed.
package com.google.maps.android.clustering.view;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class DefaultClusterRenderer<T extends ClusterItem> {
    private final ClusterManager<T> clusterManager;
    private final Map<T, Marker> itemMarkers = new HashMap<>();
    private final Map<Set<T>, Marker> clusterMarkers = new HashMap<>();
    private final Map<Marker, T> markerItems = new HashMap<>();
    private final Map<Marker, Cluster<T>> markerClusters = new HashMap<>();

    public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
        this.clusterManager = clusterManager;
    }

    public void onClustersChanged(Collection<Cluster<T>> clusters) {
        Map<T, Marker> oldItems = new HashMap<>(itemMarkers);
        Map<Set<T>, Marker> oldClusters = new HashMap<>(clusterMarkers);
        itemMarkers.clear();
        clusterMarkers.clear();
        markerItems.clear();
        markerClusters.clear();
        for (Cluster<T> cluster : clusters) {
            if (cluster.getSize() == 1) {
                T item = cluster.getItems().iterator().next();
                Marker marker = oldItems.remove(item);
                if (marker == null) {
                    MarkerOptions options = new MarkerOptions().position(item.getPosition());
                    onBeforeClusterItemRendered(item, options);
                    marker = clusterManager.getMarkerCollection().addMarker(options);
                }
                itemMarkers.put(item, marker);
                markerItems.put(marker, item);
            } else {
                Set<T> key = new HashSet<>(cluster.getItems());
                Marker marker = oldClusters.remove(key);
                if (marker == null)
                    marker = clusterManager.getClusterMarkerCollection().addMarker(new MarkerOptions().position(cluster.getPosition()));
                clusterMarkers.put(key, marker);
                markerClusters.put(marker, cluster);
            }
        }
        for (Marker marker : oldItems.values())
            clusterManager.getMarkerCollection().remove(marker);
        for (Marker marker : oldClusters.values())
            clusterManager.getClusterMarkerCollection().remove(marker);
    }

    protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
        markerOptions.title(item.getTitle()).snippet(item.getSnippet());
    }

    public T getClusterItem(Marker marker) { return markerItems.get(marker); }
    public Cluster<T> getCluster(Marker marker) { return markerClusters.get(marker); }
}
