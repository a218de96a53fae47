package app.booking.model;

import app.booking.core.model.Companion;

import java.util.List;

/**
 * The profile of the logged-in passenger: customer type 1 may book for the linked companions.
 */
public class ActiveRide {

    private String firstName;
    private String lastName;
    private String email;
    private int customerType;
    /**
     * No default list, so this may be null.
     */
    private List<Companion> companions;

    public ActiveRide() {
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getEmail() {
        return email;
    }

    public int getCustomerType() {
        return customerType;
    }

    public List<Companion> getCompanions() {
        return companions;
    }

    /**
     * First and last name with one space between; a missing part is left out.
     */
    public String getDisplayName() {
        // A null part counts as empty and each part is trimmed, so " Ann " and null give "Ann".
        String first = firstName == null ? "" : firstName.trim();
        String last = lastName == null ? "" : lastName.trim();
        // The outer trim drops the joining space when one part is empty; both empty gives "".
        return (first + " " + last).trim();
    }
}
