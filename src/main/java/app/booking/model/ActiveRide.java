package app.booking.model;

/**
 * The profile of the logged-in passenger.
 */
public class ActiveRide {

    private String firstName;
    private String lastName;
    private String email;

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

    /**
     * First and last name with one space between; a missing part is left out.
     */
    public String getDisplayName() {
        String first = firstName == null ? "" : firstName.trim();
        String last = lastName == null ? "" : lastName.trim();
        return (first + " " + last).trim();
    }
}
