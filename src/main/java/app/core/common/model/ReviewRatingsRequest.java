package app.core.common.model;

/**
 * Sends the rating of a ride. RideService passes it to RequestBuilder; no caller sets a
 * member of it yet.
 */
public class ReviewRatingsRequest {

    /**
     * Holds no fields, so every instance carries the same empty content.
     */
    public ReviewRatingsRequest() {
    }
}
