package app.booking.model;

import java.io.Serializable;

/**
 * A nearby vehicle: its type id, its own name, where it is, and how far away it is in time. eta
 * holds the display text ("12 mins") and etaMinutes the same time in minutes.
 */
public class VehicleEta implements Serializable {

    private String id;
    private String name;
    private Coordinate location;
    /**
     * Starts empty rather than null, so it can be shown or tested before any ETA arrives;
     * etaMinutes then reads zero.
     */
    public String eta = "";
    public double etaMinutes;

    public VehicleEta() {
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Coordinate getLocation() {
        return location;
    }
}
