/*
 * Turns each booking-server call into the JSON text of its request body, using one shared GSON
 * instance. A few calls need only credentials and an id, so a small JsonObject is built by hand,
 * mostly through session(). Every other call hands in a ready model object, and Gson writes its
 * fields as they are, adding nothing. The class keeps no state beyond GSON, and Gson instances are
 * thread-safe, so the builders may run from any thread and in any order.
 */
package com.tornelix.gw.utils;

import app.core.common.model.ActiveRideStatusRequest;
import app.booking.core.model.AppSettings;
import app.booking.model.BookingHolder;
import app.booking.core.model.BookingRequest2;
import app.booking.model.BookingRequest3;
import app.core.common.model.CancelRideRequest;
import app.core.common.model.ChangeRideRequest;
import app.core.common.model.DeleteLocationRequest;
import app.core.common.model.DeletePaymentRequest;
import app.core.common.model.EmailLoginRequest;
import app.core.common.model.EmailProfileChoiceRequest;
import app.booking.core.model.EmailRequest;
import app.core.common.model.FinalActionsRequest;
import app.core.common.model.InsertPaymentRequest;
import app.booking.model.LoginRequest;
import app.core.common.model.NewUserLoginRequest;
import app.core.common.model.PasswordResetRequest;
import app.core.common.model.ProfileChoiceRequest;
import app.booking.model.ProviderSyncRequest;
import app.core.common.model.RateMultipleRequest;
import app.core.common.model.ReceiptRequest;
import app.core.common.model.RecentLocationsRequest;
import app.booking.model.ReferenceSyncRequest;
import app.core.common.model.ReviewRatingsRequest;
import app.core.common.model.RideDetailsRequest;
import app.booking.model.RideField;
import app.core.common.model.RideFinalActionsRequest;
import app.core.common.model.RideRequest;
import app.core.common.model.RidesListRequest;
import app.booking.model.SessionRequest;
import app.core.common.model.UpdateLocationRequest;
import app.core.common.model.UpdatePasswordRequest;
import app.core.common.model.UpdatePaymentRequest;
import app.core.common.model.UpdateUserInfoRequest;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

/**
 * Builds the JSON text of each booking-server request. A request object is written field by field
 * under its field names; the calls that take plain strings write them under the names the request
 * objects use for the same things (apiKey, sessionToken, providerId, id).
 */
public class RequestBuilder {

    // Dates travel as ISO-8601 text with the zone offset, read back by ServiceClient the same way.
    static final Gson GSON = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").create();

    /**
     * Private so that no instances are made; every member is static.
     */
    private RequestBuilder() {
    }

    /**
     * Shared start of the hand-built bodies. JsonObject keeps insertion order, so session("k",
     * "t") becomes {"apiKey":"k","sessionToken":"t"}. Callers may add further keys to the returned
     * object before writing it.
     */
    private static JsonObject session(String apiKey, String sessionToken) {
        JsonObject request = new JsonObject();
        request.addProperty("apiKey", apiKey);
        request.addProperty("sessionToken", sessionToken);
        return request;
    }

    /**
     * This builder and the next three write exactly the same text for the same two strings, so the
     * body alone does not tell these four requests apart.
     */
    public static String buildSessionProviderInfo(String apiKey, String sessionToken) {
        return GSON.toJson(session(apiKey, sessionToken));
    }

    public static String buildUserPaymentMethods(String apiKey, String sessionToken) {
        return GSON.toJson(session(apiKey, sessionToken));
    }

    public static String buildUserLocations(String apiKey, String sessionToken) {
        return GSON.toJson(session(apiKey, sessionToken));
    }

    public static String buildLogout(String apiKey, String sessionToken) {
        return GSON.toJson(session(apiKey, sessionToken));
    }

    /**
     * The id is added after the session keys, so ("k", "t", "7") gives
     * {"apiKey":"k","sessionToken":"t","id":"7"}. The id stays a JSON string even when it holds
     * digits.
     */
    public static String buildRideFieldPickList(String apiKey, String sessionToken, String id) {
        JsonObject request = session(apiKey, sessionToken);
        request.addProperty("id", id);
        return GSON.toJson(request);
    }

    // The second string is the provider id (AutoLoginFragment passes R.string.PROVIDER_ID).
    public static String buildRegistrationRequirements(String apiKey, String providerId) {
        // Built from scratch rather than through session(), so the body has only the two keys and
        // never carries a sessionToken.
        JsonObject request = new JsonObject();
        request.addProperty("apiKey", apiKey);
        request.addProperty("providerId", providerId);
        return GSON.toJson(request);
    }

    public static String buildRecentLocations(RecentLocationsRequest request) {
        return GSON.toJson(request);
    }

    public static String buildVehiclesNearLocation(BookingRequest3 request) {
        return GSON.toJson(request);
    }

    public static String buildInsertPaymentMethod(InsertPaymentRequest request) {
        return GSON.toJson(request);
    }

    public static String buildPasswordReset(PasswordResetRequest request) {
        return GSON.toJson(request);
    }

    public static String buildChangeRide(ChangeRideRequest request) {
        return GSON.toJson(request);
    }

    public static String buildEmailConfirmation(EmailRequest request) {
        return GSON.toJson(request);
    }

    public static String buildRideReceipt(ReceiptRequest request) {
        return GSON.toJson(request);
    }

    public static String buildFinalActions(FinalActionsRequest request) {
        return GSON.toJson(request);
    }

    public static String buildReviewRatings(ReviewRatingsRequest request) {
        return GSON.toJson(request);
    }

    public static String buildUpdatePassword(UpdatePasswordRequest request) {
        return GSON.toJson(request);
    }

    public static String buildUpdateUserInfo(UpdateUserInfoRequest request) {
        return GSON.toJson(request);
    }

    public static String buildUpdateLocation(UpdateLocationRequest request) {
        return GSON.toJson(request);
    }

    public static String buildUpdatePaymentMethod(UpdatePaymentRequest request) {
        return GSON.toJson(request);
    }

    public static String buildNewUserLogin(NewUserLoginRequest request) {
        return GSON.toJson(request);
    }

    public static String buildUserInfo(RideField request) {
        return GSON.toJson(request);
    }

    public static String buildProfileChoice(ProfileChoiceRequest request) {
        return GSON.toJson(request);
    }

    public static String buildDeviceLogin(LoginRequest request) {
        return GSON.toJson(request);
    }

    /**
     * Writes the same text as buildDeviceLogin for the same LoginRequest; the two differ only in
     * name.
     */
    public static String buildDeviceLogin2(LoginRequest request) {
        return GSON.toJson(request);
    }

    public static String buildEmailLogin(EmailLoginRequest request) {
        return GSON.toJson(request);
    }

    public static String buildEmailProfileChoice(EmailProfileChoiceRequest request) {
        return GSON.toJson(request);
    }

    public static String buildCancelRide(CancelRideRequest request) {
        return GSON.toJson(request);
    }

    public static String buildDeleteLocation(DeleteLocationRequest request) {
        return GSON.toJson(request);
    }

    public static String buildDeletePayment(DeletePaymentRequest request) {
        return GSON.toJson(request);
    }

    public static String buildAirlines(ReferenceSyncRequest request) {
        return GSON.toJson(request);
    }

    public static String buildRateMultiple(RateMultipleRequest request) {
        return GSON.toJson(request);
    }

    /**
     * The body is simply the AppSettings object's fields as given. Whatever the rate call needs
     * must already be set on that object.
     */
    public static String buildRate(AppSettings request) {
        return GSON.toJson(request);
    }

    /**
     * The whole BookingHolder graph is written in one pass. A cycle of references inside it would
     * make Gson fail, and every non-transient field ends up in the booking body.
     */
    public static String buildBookRide(BookingHolder request) {
        return GSON.toJson(request);
    }

    public static String buildAirports(ProviderSyncRequest request) {
        return GSON.toJson(request);
    }

    public static String buildRideFinalActions(RideFinalActionsRequest request) {
        return GSON.toJson(request);
    }

    public static String buildLinkedProfile(BookingRequest2 request) {
        return GSON.toJson(request);
    }

    public static String buildActiveRideStatus(ActiveRideStatusRequest request) {
        return GSON.toJson(request);
    }

    public static String buildMeetPoints(SessionRequest request) {
        return GSON.toJson(request);
    }

    public static String buildRideDetails(RideDetailsRequest request) {
        return GSON.toJson(request);
    }

    public static String buildRidesList(RidesListRequest request) {
        return GSON.toJson(request);
    }

    /**
     * Like the other object builders, any field set on the RideRequest is sent. To drop a value
     * from the body, set it to null rather than to an empty value.
     */
    public static String buildUpcomingRide(RideRequest request) {
        return GSON.toJson(request);
    }
}
