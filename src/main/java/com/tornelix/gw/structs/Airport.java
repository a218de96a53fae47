package com.tornelix.gw.structs;

import app.booking.model.Coordinate;

/**
 * An airport of the provider's list. The distance is filled in when the list is sorted by
 * distance from the device.
 */
public class Airport {

    private String name;
    private Coordinate coordinate;
    /**
     * This is 0 until the list is sorted by distance.
     */
    private float distance;

    public String getName() {
        return name;
    }

    public Coordinate getCoordinate() {
        return coordinate;
    }

    public float getDistance() {
        return distance;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }
}
