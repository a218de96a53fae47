package com.tornelix.gw.utils;

import android.location.Address;

import app.booking.client.model.AccountInfo;
import app.booking.model.Address2;
import app.booking.model.Coordinate;

/**
 * The account the rides are booked on, and the geocoder address helpers the booking screen uses
 * when it names the pickup from the current location.
 */
public class CommonUtils {

    /**
     * Process-wide and mutable; it stays null until something assigns it, so readers must handle
     * null.
     */
    public static AccountInfo currentAccount;

    /**
     * The address lines of a geocoded address, joined with ", ".
     */
    public static String formatAddress(Address address) {
        StringBuilder text = new StringBuilder();
        // The bound is inclusive because the geocoder reports the last line's index. It reports -1
        // when there are no lines, which gives "".
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
            if (text.length() > 0) {
                text.append(", ");
            }
            text.append(address.getAddressLine(i));
        }
        return text.toString();
    }

    /**
     * Copies a geocoded address into a street address (location type 0).
     */
    public static void fillAddress(Address2 target, Address source) {
        target.setType(0);
        target.setName(AppUtils.orEmpty(source.getFeatureName()));
        target.setNumber(AppUtils.orEmpty(source.getSubThoroughfare()));
        target.setStreet(AppUtils.orEmpty(source.getThoroughfare()));
        target.setCity(AppUtils.orEmpty(source.getLocality()));
        target.setState(AppUtils.orEmpty(source.getAdminArea()));
        target.setZip(AppUtils.orEmpty(source.getPostalCode()));
        target.setCountry(AppUtils.orEmpty(source.getCountryCode()));
        // With no address lines the index is -1, and the target's address keeps whatever it held
        // before.
        if (source.getMaxAddressLineIndex() >= 0) {
            target.setAddress(AppUtils.orEmpty(source.getAddressLine(0)));
        }
        // The location is replaced only when both coordinates are present; otherwise the previous
        // one stays.
        if (source.hasLatitude() && source.hasLongitude()) {
            target.setLocation(new Coordinate(source.getLatitude(), source.getLongitude()));
        }
    }
}
