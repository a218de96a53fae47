package com.tornelix.gw.utils;

/**
 * Turns the JSON text made by RequestBuilder into the body sent to the booking server. The body
 * stays plain JSON; every character above ASCII (they can only stand inside JSON strings) is
 * written as a JSON \\uXXXX escape, so the body reads the same whatever charset a server assumes.
 */
public class RequestEncoder {

    private static RequestEncoder instance = new RequestEncoder();

    private RequestEncoder() {
    }

    public static RequestEncoder getInstance() {
        return instance;
    }

    public String encode(String requestInfo) {
        StringBuilder body = new StringBuilder(requestInfo.length());
        for (int i = 0; i < requestInfo.length(); i++) {
            char c = requestInfo.charAt(i);
            if (c > 0x7e) {
                body.append(String.format("\\u%04x", (int) c));
            } else {
                body.append(c);
            }
        }
        return body.toString();
    }
}
