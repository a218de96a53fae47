package com.tornelix.gw.structs;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Date;

/**
 * The text shown for an airport stop with its flight, e.g. "SEA - Alaska Flight 100, Terminal A,
 * 5/1/2025 3:10 PM". The date and time follow the device's format settings.
 */
public class AirportAddress {

    public static String format(Context context, String code, String airline, String flightNumber,
                                String terminal, Date flightDate) {
        StringBuilder text = new StringBuilder();
        AirportInfo.append(text, " - ", code);
        // Airline and number join into one part: "Alaska" and "100" give "Alaska Flight 100". A
        // number alone gives " Flight 100", which append trims to "Flight 100".
        String flight = (AirportInfo.isEmpty(airline) ? "" : airline.trim())
                + (AirportInfo.isEmpty(flightNumber) ? "" : " Flight " + flightNumber.trim());
        AirportInfo.append(text, " - ", flight);
        AirportInfo.append(text, ", ", AirportInfo.isEmpty(terminal) ? null : "Terminal " + terminal);
        // Without a date, the text ends after the terminal.
        if (flightDate != null) {
            AirportInfo.append(text, ", ", DateFormat.getDateFormat(context).format(flightDate) + " "
                    + DateFormat.getTimeFormat(context).format(flightDate));
        }
        return text.toString();
    }
}
