package com.tornelix.gw.structs;

import android.content.Context;

/**
 * The text shown for an airport stop, e.g. "SEA - Seattle-Tacoma, Terminal A, Gate 12, Flight AS 100".
 */
public class AirportInfo {

    public static String formatAirport(Context context, String code, String name, String terminal,
                                       String gate, String flightNumber) {
        StringBuilder text = new StringBuilder();
        append(text, " - ", code);
        append(text, " - ", name);
        // Labels are added only to non-blank values, so a blank terminal, gate or flight adds
        // nothing.
        append(text, ", ", isEmpty(terminal) ? null : "Terminal " + terminal);
        append(text, ", ", isEmpty(gate) ? null : "Gate " + gate);
        append(text, ", ", isEmpty(flightNumber) ? null : "Flight " + flightNumber);
        return text.toString();
    }

    static boolean isEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }

    // Appends a non-empty part, after the separator when the text already has something.
    static void append(StringBuilder text, String separator, String part) {
        if (isEmpty(part)) {
            return;
        }
        // If the code is blank, the text starts at the name with no leading " - ".
        if (text.length() > 0) {
            text.append(separator);
        }
        text.append(part.trim());
    }
}
