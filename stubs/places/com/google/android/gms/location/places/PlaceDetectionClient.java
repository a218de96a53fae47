/*
 * Stands in for Google's play-services-places library, which the package registry does not serve
 * at any version.
 */
package com.google.android.gms.location.places;

import android.content.Context;

/**
 * Client for detecting the place the device is at, bound to a context and its options.
 */
public class PlaceDetectionClient {
    private final Context context;
    private final PlacesOptions options;

    /**
     * This only keeps its arguments and has no current-place query, unlike the library's client.
     */
    PlaceDetectionClient(Context context, PlacesOptions options) {
        this.context = context;
        this.options = options;
    }
}
