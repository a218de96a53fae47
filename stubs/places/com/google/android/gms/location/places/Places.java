/*
 * Stands in for Google's play-services-places library, which the package registry does not serve
 * at any version. It holds only the members this app calls: the two client factories.
 */
package com.google.android.gms.location.places;

import android.content.Context;

public class Places {

    /**
     * This needs no Google Play services here, unlike the library.
     */
    public static GeoDataClient getGeoDataClient(Context context, PlacesOptions options) {
        return new GeoDataClient(context, options);
    }

    public static PlaceDetectionClient getPlaceDetectionClient(Context context, PlacesOptions options) {
        return new PlaceDetectionClient(context, options);
    }
}
