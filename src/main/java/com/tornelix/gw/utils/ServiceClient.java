package com.tornelix.gw.utils;

import app.booking.model.ActiveReservation;
import app.core.common.model.AirlinesResult;
import app.core.common.model.AirportsResult;
import app.booking.model.ApiResult;
import app.booking.core.model.BookingResult;
import app.booking.model.LoginResult;
import app.core.common.model.MeetPointsResult;
import app.booking.model.PaymentListResult;
import app.booking.model.RateDescription;
import app.booking.model.RateEstimate;
import app.core.common.model.RateMultipleResult;
import app.booking.model.RegistrationRequirements;
import app.booking.model.RideFieldLabel;
import app.booking.model.RideInfo2;
import app.core.common.model.SessionProviderResult;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Sends an encoded request to the booking server and reads the reply. The operation is the output
 * name less its trailing "Result" or "Response" ("GetRateResult" posts to serviceUrl + "GetRate"),
 * and the reply is a JSON object whose member of that output name holds the result.
 */
public class ServiceClient {

    // Base address of the booking server, ending in '/'. TaxiApplication sets it from
    // R.string.service_url.
    public static String serviceUrl;

    private static ServiceClient instance = new ServiceClient();

    // The result class each output is read into, as the callers cast it. An output not listed
    // here is read as a plain ApiResult (code and message).
    private static final Map<String, Class<? extends ApiResult>> RESULT_TYPES = new HashMap<>();

    static {
        // Keys must match the output name exactly, suffix included. A name missing here, or
        // misspelt, is read as a plain ApiResult.
        RESULT_TYPES.put("GetSessionProviderInfoForTokenResult", SessionProviderResult.class);
        RESULT_TYPES.put("UserLoginAsNewUserCheckProfile2Result", LoginResult.class);
        RESULT_TYPES.put("UserLoginAsNewUserProfileChoiceResponse", LoginResult.class);
        RESULT_TYPES.put("UserLoginWithDeviceIdCheckProfileResult", LoginResult.class);
        RESULT_TYPES.put("UserLoginWithDeviceIdCheckProfile2Result", LoginResult.class);
        RESULT_TYPES.put("UserLoginWithEmailAddressCheckProfile2Result", LoginResult.class);
        RESULT_TYPES.put("UserLoginWithEmailAddressProfileChoiceResult", LoginResult.class);
        RESULT_TYPES.put("GetUserInfo2Result", RideInfo2.class);
        RESULT_TYPES.put("GetUserPaymentMethodsAllResult", PaymentListResult.class);
        RESULT_TYPES.put("GetVehiclesNearLocationResult", RateDescription.class);
        // RideService casts it to RateResult, and the booking screen's rate callback reads it as
        // a RateEstimate, which is a RateResult.
        RESULT_TYPES.put("GetRateResult", RateEstimate.class);
        RESULT_TYPES.put("GetRateMultipleVehicleTypesResult", RateMultipleResult.class);
        RESULT_TYPES.put("BookRideResult", ActiveReservation.class);
        RESULT_TYPES.put("ChangeRideResult", ActiveReservation.class);
        RESULT_TYPES.put("GetActiveRideStatusResult", ActiveReservation.class);
        RESULT_TYPES.put("GetLinkedProfileDetailResponse", BookingResult.class);
        RESULT_TYPES.put("GetUpcomingRideDetailResult", RideFieldLabel.class);
        RESULT_TYPES.put("GetRideDetailsResult", RideFieldLabel.class);
        RESULT_TYPES.put("GetAirlinesListResult", AirlinesResult.class);
        RESULT_TYPES.put("GetAirportsListResult", AirportsResult.class);
        RESULT_TYPES.put("GetMeetPointsListResult", MeetPointsResult.class);
        RESULT_TYPES.put("GetRegistrationRequirementsResult", RegistrationRequirements.class);
    }

    private ServiceClient() {
    }

    public static ServiceClient getInstance() {
        return instance;
    }

    // The operation name: the output name less its trailing "Result" or "Response".
    static String operationName(String output) {
        // "UserLoginAsNewUserProfileChoiceResponse" posts to "UserLoginAsNewUserProfileChoice". A
        // name with neither suffix is used whole as the operation.
        if (output.endsWith("Result"))
            return output.substring(0, output.length() - "Result".length());
        if (output.endsWith("Response"))
            return output.substring(0, output.length() - "Response".length());
        return output;
    }

    static Class<? extends ApiResult> resultType(String output) {
        Class<? extends ApiResult> type = RESULT_TYPES.get(output);
        // An unlisted output still gets an ApiResult, never null, so the failure path below can
        // build one too.
        return type != null ? type : ApiResult.class;
    }

    // Blocks on the network, so it runs off the UI thread (RideService calls it from its tasks).
    // When the server cannot be reached or its reply cannot be read, the answer is the expected
    // result class with code -1 and the error's message.
    public ApiResult call(String encodedData, String output) {

        Class<? extends ApiResult> type = resultType(output);

        try {
            // serviceUrl must end in '/' because the operation is appended as is: a base of
            // ".../svc/" with "GetRate" gives ".../svc/GetRate".
            HttpURLConnection connection = (HttpURLConnection) new URL(serviceUrl + operationName(output)).openConnection();
            try {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                // A connect wait over 15 s or a read wait over 30 s throws, and that ends up as a
                // code -1 result.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setRequestProperty("Accept", "application/json");

                try (OutputStream out = connection.getOutputStream()) {
                    // The encoded body holds only chars up to 0x7e, so its UTF-8 bytes are one per
                    // char.
                    out.write(encodedData.getBytes(StandardCharsets.UTF_8));
                }

                String reply;
                // HttpURLConnection throws here when the server answers with an error status, so
                // such replies also give code -1.
                try (InputStream in = connection.getInputStream()) {
                    reply = readAll(in);
                }

                // A reply that is not a JSON object makes getAsJsonObject throw. That is caught
                // below like any other failure.
                JsonElement result = JsonParser.parseString(reply).getAsJsonObject().get(output);
                // A member that is JSON null, a string or an array counts as missing.
                if (result == null || !result.isJsonObject())
                    throw new IOException("The reply holds no " + output);

                return RequestBuilder.GSON.fromJson(result, type);
            } finally {
                // The connection is released before the catch runs, on success and on failure
                // alike.
                connection.disconnect();
            }
        } catch (Exception e) {
            // The failure is read through the same Gson into the expected class, so a caller that
            // casts to its result type still gets that type, with code -1.
            JsonObject failure = new JsonObject();
            failure.addProperty("code", -1);
            // Some exceptions carry no message; their toString (the class name at least) is used
            // instead.
            failure.addProperty("message", e.getMessage() != null ? e.getMessage() : e.toString());
            return RequestBuilder.GSON.fromJson(failure, type);
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1)
            bytes.write(buffer, 0, n);
        // The reply is decoded as UTF-8 whatever charset its headers name.
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }
}
