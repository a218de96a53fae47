/*
 * Holds the profile to save. It has no setter, so profile is null after the constructor.
 */
package app.core.common.model;

import app.booking.model.ActiveRide;

/**
 * Saves the user's profile.
 */
public class UpdateUserInfoRequest {

    private ActiveRide profile;

    public UpdateUserInfoRequest() {
    }

    public ActiveRide getProfile() {
        return profile;
    }
}
