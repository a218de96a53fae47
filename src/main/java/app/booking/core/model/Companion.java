package app.booking.core.model;

/**
 * A person linked to the user's profile, for whom the user may book.
 */
public class Companion {

    /**
     * There are no setters, so both names stay null on an instance built with the constructor.
     */
    private String firstName;
    private String lastName;

    public Companion() {
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }
}
