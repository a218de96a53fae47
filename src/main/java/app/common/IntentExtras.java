package app.common;

import android.Manifest;

/**
 * Constants shared between the booking screens.
 */
public class IntentExtras {

    /** The permissions the app asks for after login: the device location, fine and coarse. */
    public static final String[] PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };
}
