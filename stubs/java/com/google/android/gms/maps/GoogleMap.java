// Stand-in for Google Maps' GoogleMap: keeps the markers, the camera and the map type, calls the
// listeners and callbacks the app sets, and shows the open info window in the map's view.
// The host taps through performMarkerClick, performInfoWindowClick and performMapClick.
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnMapClickListener { void onMapClick(LatLng latLng); }
    public interface OnMarkerClickListener { boolean onMarkerClick(Marker marker); }
    public interface OnInfoWindowClickListener { void onInfoWindowClick(Marker marker); }
    public interface OnCameraIdleListener { void onCameraIdle(); }
    public interface OnCameraMoveListener { void onCameraMove(); }
    public interface OnMapLoadedCallback { void onMapLoaded(); }
    public interface CancelableCallback { void onFinish(); void onCancel(); }
    public interface InfoWindowAdapter { View getInfoWindow(Marker marker); View getInfoContents(Marker marker); }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final FrameLayout view;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private int mapType = MAP_TYPE_NORMAL;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
    private OnMapClickListener mapClickListener;
    private OnMarkerClickListener markerClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private OnCameraIdleListener cameraIdleListener;
    private OnCameraMoveListener cameraMoveListener;
    private InfoWindowAdapter infoWindowAdapter;
    private Marker infoWindowMarker;
    private View infoWindow;
    boolean destroyed;

    GoogleMap(FrameLayout view) {
        this.view = view;
    }

    public void setMapType(int type) { mapType = type; }
    public int getMapType() { return mapType; }
    public UiSettings getUiSettings() { return uiSettings; }
    public CameraPosition getCameraPosition() { return camera; }
    public void setOnMapClickListener(OnMapClickListener l) { mapClickListener = l; }
    public void setOnMarkerClickListener(OnMarkerClickListener l) { markerClickListener = l; }
    public void setOnInfoWindowClickListener(OnInfoWindowClickListener l) { infoWindowClickListener = l; }
    public void setOnCameraIdleListener(OnCameraIdleListener l) { cameraIdleListener = l; }
    public void setOnCameraMoveListener(OnCameraMoveListener l) { cameraMoveListener = l; }
    public void setInfoWindowAdapter(InfoWindowAdapter adapter) { infoWindowAdapter = adapter; }

    /** The map is drawn as soon as its view exists, so the callback follows on the main looper. */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        if (callback != null)
            main.post(callback::onMapLoaded);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        return marker;
    }

    public void clear() {
        for (Marker marker : new ArrayList<>(markers))
            marker.remove();
    }

    public void animateCamera(CameraUpdate update) {
        animateCamera(update, 0, null);
    }

    /** The move ends on the next turn of the main looper: camera set, move, callback's onFinish, then idle. */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        main.post(() -> {
            float zoom = Float.isNaN(update.zoom) ? camera.zoom : Math.max(2f, Math.min(21f, update.zoom));
            camera = new CameraPosition(update.target != null ? update.target : camera.target, zoom);
            if (cameraMoveListener != null) cameraMoveListener.onCameraMove();
            if (callback != null) callback.onFinish();
            if (cameraIdleListener != null) cameraIdleListener.onCameraIdle();
        });
    }

    /** Host: the user taps a visible marker (unhandled: its info window opens and the camera centres on it). */
    public void performMarkerClick(Marker marker) {
        if (!markers.contains(marker) || !marker.isVisible())
            return;
        if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
            marker.showInfoWindow();
            animateCamera(new CameraUpdate(marker.getPosition(), Float.NaN));
        }
    }

    /** Host: the user taps the marker's open info window. */
    public void performInfoWindowClick(Marker marker) {
        if (marker == infoWindowMarker && infoWindowClickListener != null)
            infoWindowClickListener.onInfoWindowClick(marker);
    }

    /** Host: the user taps the map at a point that holds no marker; an open info window closes. */
    public void performMapClick(LatLng latLng) {
        if (infoWindowMarker != null)
            hideInfoWindow(infoWindowMarker);
        if (mapClickListener != null)
            mapClickListener.onMapClick(latLng);
    }

    // For Marker (package model): the info window is asked of the adapter, as on a device, and
    // counts as shown only after the adapter has answered.
    public void showInfoWindow(Marker marker) {
        if (destroyed)
            return;
        if (infoWindowMarker != null)
            hideInfoWindow(infoWindowMarker);
        View v = infoWindowAdapter != null ? infoWindowAdapter.getInfoWindow(marker) : null;
        if (v == null && infoWindowAdapter != null)
            v = infoWindowAdapter.getInfoContents(marker);
        if (v == null && marker.getTitle() != null) {
            TextView t = new TextView(view.getContext());
            t.setText(marker.getSnippet() == null ? marker.getTitle() : marker.getTitle() + "\n" + marker.getSnippet());
            t.setBackgroundColor(Color.WHITE);
            v = t;
        }
        if (v == null)
            return;
        v.setOnClickListener(x -> performInfoWindowClick(marker));
        infoWindowMarker = marker;
        infoWindow = v;
        view.addView(v, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public void hideInfoWindow(Marker marker) {
        if (marker != infoWindowMarker)
            return;
        view.removeView(infoWindow);
        infoWindowMarker = null;
        infoWindow = null;
    }

    public boolean isInfoWindowShown(Marker marker) {
        return marker == infoWindowMarker;
    }

    public void removeMarker(Marker marker) {
        hideInfoWindow(marker);
        markers.remove(marker);
    }
}
