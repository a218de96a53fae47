package com.tornelix.gw.activity;

import android.app.Application;
import android.content.pm.PackageManager;

import com.tornelix.gw.utils.AppUtils;
import com.tornelix.gw.utils.ServiceClient;
import com.tornelix.westbend_taxi.R;

/**
 * Points the booking service, directions and place lookups at the addresses set in the string
 * resources, and notes the app version the logins send, before any screen opens.
 */
public class TaxiApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Application.onCreate runs before any activity, so screens can read these statics without
        // checking whether they are set.
        ServiceClient.serviceUrl = getString(R.string.service_url);
        AppUtils.directionsUrl = getString(R.string.directions_url);
        AppUtils.placesUrl = getString(R.string.places_url);
        try {
            AppUtils.appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, appVersion stays null.
            AppUtils.logException(e);
        }
    }
}
