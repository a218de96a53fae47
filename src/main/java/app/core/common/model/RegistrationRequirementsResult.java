package app.core.common.model;

import java.util.ArrayList;

/**
 * Whether new users must register, and what registration asks for.
 */
public class RegistrationRequirementsResult extends ApiResult {

    private boolean required;
    private ArrayList<String> requirements;

    public RegistrationRequirementsResult() {
    }

    public boolean isRequired() {
        return required;
    }

    public ArrayList<String> getRequirements() {
        return requirements;
    }
}
