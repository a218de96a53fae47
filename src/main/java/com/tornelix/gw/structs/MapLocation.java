package com.tornelix.gw.structs;

/**
 * A point to mark on the map: the marker type is one of the AppUtils.markerIcon codes.
 */
public class MapLocation {

    public final double latitude;
    public final double longitude;
    /**
     * This is passed to AppUtils.markerIcon; an unknown code gets the default marker.
     */
    public final int markerType;
    public final String title;
    public final String snippet;

    public MapLocation(double latitude, double longitude, int markerType, String title, String snippet) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.markerType = markerType;
        this.title = title;
        this.snippet = snippet;
    }
}
