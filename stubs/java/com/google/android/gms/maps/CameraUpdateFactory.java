/*
 * Stand-in for Google Maps' CameraUpdateFactory. A bounds update shows exactly those bounds (the
 * padding is not added), and a zoom update shows 180 / 2^zoom degrees of latitude around the
 * point, with 1.6 times that of longitude, about the shape of a phone's map at British latitudes.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate(bounds);
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        double latSpan = 180 / Math.pow(2, zoom);
        double lonSpan = latSpan * 1.6;
        return new CameraUpdate(new LatLngBounds(
                new LatLng(latLng.latitude - latSpan / 2, latLng.longitude - lonSpan / 2),
                new LatLng(latLng.latitude + latSpan / 2, latLng.longitude + lonSpan / 2)));
    }
}
