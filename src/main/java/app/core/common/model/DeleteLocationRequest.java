package app.core.common.model;

/**
 * Deletes one of the user's saved locations. RideService passes it to RequestBuilder; no caller sets a
 * member of it yet.
 */
public class DeleteLocationRequest {

    /**
     * Holds no fields, so every instance carries the same empty content.
     */
    public DeleteLocationRequest() {
    }
}
