// Stand-in for android-maps-utils' ClusterManager (the served one drives the real map renderer):
// cluster() groups the items that lie within 100 px (256 px tiles) of a group's first item at
// the camera's zoom, as the served distance-based algorithm does, and hands them to the renderer.
package com.google.maps.android.clustering;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.collections.MarkerManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ClusterManager<T extends ClusterItem> implements GoogleMap.OnCameraIdleListener,
        GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener {

    public interface OnClusterClickListener<T extends ClusterItem> { boolean onClusterClick(Cluster<T> cluster); }
    public interface OnClusterItemInfoWindowClickListener<T extends ClusterItem> { void onClusterItemInfoWindowClick(T item); }

    private static final double MAX_DISTANCE_PX = 100;
    private final GoogleMap map;
    private final MarkerManager markerManager;
    private final MarkerManager.Collection markers;
    private final MarkerManager.Collection clusterMarkers;
    private final List<T> items = new ArrayList<>();
    private DefaultClusterRenderer<T> renderer;
    private OnClusterClickListener<T> clusterClickListener;
    private OnClusterItemInfoWindowClickListener<T> itemInfoWindowClickListener;

    public ClusterManager(Context context, GoogleMap map) {
        this.map = map;
        markerManager = new MarkerManager(map);
        markers = markerManager.newCollection();
        clusterMarkers = markerManager.newCollection();
        renderer = new DefaultClusterRenderer<>(context, map, this);
        clusterMarkers.setOnMarkerClickListener(m -> clusterClickListener != null
                && clusterClickListener.onClusterClick(renderer.getCluster(m)));
        markers.setOnInfoWindowClickListener(m -> {
            if (itemInfoWindowClickListener != null)
                itemInfoWindowClickListener.onClusterItemInfoWindowClick(renderer.getClusterItem(m));
        });
    }

    public MarkerManager getMarkerManager() { return markerManager; }
    public MarkerManager.Collection getMarkerCollection() { return markers; }
    public MarkerManager.Collection getClusterMarkerCollection() { return clusterMarkers; }
    public void setOnClusterClickListener(OnClusterClickListener<T> l) { clusterClickListener = l; }
    public void setOnClusterItemInfoWindowClickListener(OnClusterItemInfoWindowClickListener<T> l) { itemInfoWindowClickListener = l; }
    public void addItem(T item) { items.add(item); }
    public void clearItems() { items.clear(); }

    public void setRenderer(DefaultClusterRenderer<T> renderer) {
        markers.clear();
        clusterMarkers.clear();
        this.renderer = renderer;
        cluster();
    }

    public void cluster() {
        double span = MAX_DISTANCE_PX / 256 / Math.pow(2, map.getCameraPosition().zoom) / 2;
        List<Cluster<T>> clusters = new ArrayList<>();
        List<T> left = new ArrayList<>(items);
        while (!left.isEmpty()) {
            double[] s = worldPoint(left.get(0).getPosition());
            Cluster<T> cluster = new Cluster<>(left.get(0).getPosition());
            for (Iterator<T> it = left.iterator(); it.hasNext(); ) {
                T item = it.next();
                double[] p = worldPoint(item.getPosition());
                if (Math.abs(p[0] - s[0]) <= span && Math.abs(p[1] - s[1]) <= span) {
                    cluster.items.add(item);
                    it.remove();
                }
            }
            clusters.add(cluster);
        }
        renderer.onClustersChanged(clusters);
    }

    /** Web Mercator, the world as a unit square. */
    private static double[] worldPoint(LatLng latLng) {
        double sin = Math.sin(Math.toRadians(latLng.latitude));
        return new double[]{latLng.longitude / 360 + 0.5, 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)};
    }

    @Override
    public void onCameraIdle() { cluster(); }

    @Override
    public boolean onMarkerClick(Marker marker) { return markerManager.onMarkerClick(marker); }

    @Override
    public void onInfoWindowClick(Marker marker) { markerManager.onInfoWindowClick(marker); }
}
