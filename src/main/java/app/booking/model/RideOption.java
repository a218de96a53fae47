/*
 * Holds one extra booking field's id, label and entered value. Being Serializable lets a list of
 * these travel as an Intent extra, as BookRideActivity reads back from "prfList".
 */
package app.booking.model;

import java.io.Serializable;

/**
 * The value entered for one extra field of a booking.
 */
public class RideOption implements Serializable {

    private String id;
    private String label;
    private String value;

    public RideOption() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
