/*
 * Stand-in for Google Maps' GoogleMap, a renderer that draws nothing. It keeps the camera and the
 * markers and polygons the app adds, so that a run can read what the app put on the map, and it
 * calls the app's listeners: onCameraChange (on the main looper) after each camera move, and
 * onInfoWindowClick when clickInfoWindow plays a user's tap on a marker's info window.
 */
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    private final List<Marker> markers = new ArrayList<Marker>();
    private final List<Polygon> polygons = new ArrayList<Polygon>();
    private LatLngBounds visible = new LatLngBounds(new LatLng(-85, -180), new LatLng(85, 180));
    private OnCameraChangeListener cameraChangeListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private int mapType;
    private boolean myLocationEnabled;

    GoogleMap(GoogleMapOptions options) {
        mapType = options.mapType;
    }

    public void setMapType(int type) { mapType = type; }
    public void setMyLocationEnabled(boolean enabled) { myLocationEnabled = enabled; }
    public void setOnCameraChangeListener(OnCameraChangeListener listener) { cameraChangeListener = listener; }
    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) { infoWindowClickListener = listener; }

    public CameraPosition getCameraPosition() {
        LatLng target = new LatLng((visible.southwest.latitude + visible.northeast.latitude) / 2,
                (visible.southwest.longitude + visible.northeast.longitude) / 2);
        double latSpan = visible.northeast.latitude - visible.southwest.latitude;
        return new CameraPosition(target, (float) (Math.log(180 / latSpan) / Math.log(2)));
    }

    public Projection getProjection() {
        return new Projection(new VisibleRegion(visible));
    }

    public void moveCamera(CameraUpdate update) {
        visible = update.bounds;
        final CameraPosition position = getCameraPosition();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (cameraChangeListener != null) cameraChangeListener.onCameraChange(position);
            }
        });
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = new Polygon(options);
        polygons.add(polygon);
        return polygon;
    }

    /** The markers on the map, in the order they were added. */
    public List<Marker> getMarkers() { return markers; }

    /** The polygons on the map, in the order they were added. */
    public List<Polygon> getPolygons() { return polygons; }

    /** A user's tap on the info window of marker. */
    public void clickInfoWindow(Marker marker) {
        if (infoWindowClickListener != null) infoWindowClickListener.onInfoWindowClick(marker);
    }
}
