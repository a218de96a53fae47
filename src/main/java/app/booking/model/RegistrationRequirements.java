package app.booking.model;

import java.util.ArrayList;

/**
 * Whether new users must register, and what registration asks for.
 */
public class RegistrationRequirements extends ApiResult {

    private boolean required;
    private ArrayList<String> requirements;

    public RegistrationRequirements() {
    }

    public boolean isRequired() {
        return required;
    }

    /**
     * May be null, since the field has no initial value and no setter.
     */
    public ArrayList<String> getRequirements() {
        return requirements;
    }
}
