/*
 * Wraps every backend call the booking screens make in an AsyncTask that runs on the shared thread
 * pool. Each call follows one path: RequestBuilder turns the request into a string, RequestEncoder
 * encodes it, and ServiceClient.call sends it and returns an ApiResult for the named result. Most
 * calls show a ProgressDialog in onPreExecute, dismiss it in onPostExecute and pass the result to
 * a ResultCallback. Login, profile, rate and airport calls also store results through
 * SessionManager or in static AppUtils fields, and these writes happen before the caller's
 * callback runs. All instances share one singleton, so the lazily created sessionManager field is
 * shared by every running task.
 */
package com.tornelix.gw.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import app.vehicle.adapter.VehicleTypeAdapter;

import app.booking.model.ActiveRide;
import app.booking.core.model.AppSettings;
import app.booking.model.ApiResult;
import app.booking.model.BookingHolder;
import app.booking.core.model.BookingRequest2;
import app.booking.model.BookingRequest3;
import app.booking.model.Coordinate;
import app.booking.core.model.EmailRequest;
import app.booking.model.LoginRequest;
import app.booking.model.LoginResult;
import app.booking.model.ProviderSyncRequest;
import app.booking.model.ReferenceSyncRequest;
import app.booking.model.RegistrationRequirements;
import app.booking.model.RideField;
import app.booking.model.RideInfo2;
import app.core.common.model.RideRequest;
import app.booking.model.SessionRequest;
import app.booking.model.VehicleType;
import app.core.common.model.ActiveRideStatusRequest;
import app.core.common.model.AirlinesResult;
import app.core.common.model.AirportsResult;
import app.core.common.model.CancelRideRequest;
import app.core.common.model.ChangeRideRequest;
import app.core.common.model.DeleteLocationRequest;
import app.core.common.model.DeletePaymentRequest;
import app.core.common.model.EmailLoginRequest;
import app.core.common.model.EmailProfileChoiceRequest;
import app.core.common.model.FinalActionsRequest;
import app.core.common.model.InsertPaymentRequest;
import app.core.common.model.MeetPointsResult;
import app.core.common.model.NewUserLoginRequest;
import app.core.common.model.PasswordResetRequest;
import app.core.common.model.ProfileChoiceRequest;
import app.core.common.model.RateEntry;
import app.core.common.model.RateMultipleRequest;
import app.core.common.model.RateMultipleResult;
import app.core.common.model.RateResult;
import app.core.common.model.RateVehicleItem;
import app.core.common.model.ReceiptRequest;
import app.core.common.model.RecentLocationsRequest;
import app.core.common.model.RideDetailsRequest;
import app.core.common.model.RideFinalActionsRequest;
import app.core.common.model.RidesListRequest;
import app.core.common.model.ReviewRatingsRequest;
import app.core.common.model.SessionProviderResult;
import app.core.common.model.UpdateLocationRequest;
import app.core.common.model.UpdatePasswordRequest;
import app.core.common.model.UpdatePaymentRequest;
import app.core.common.model.UpdateUserInfoRequest;

import com.tornelix.gw.activity.LoginActivity;
import com.tornelix.gw.structs.Airport;
import com.tornelix.westbend_taxi.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

/**
 * Singleton facade for the server API. Every public method returns at once; the work runs later on
 * AsyncTask.THREAD_POOL_EXECUTOR, so several requests can be in flight together and finish in any
 * order.
 */
@SuppressLint({"StaticFieldLeak", "LongLogTag"})
public class RideService
{
    // Receives the reply of one request. Every call site in this class invokes it from
    // onPostExecute, so it runs on the UI thread after any dialog of that request is gone, except
    // in getUserInfo. The ApiResult has to be cast by the caller to the type that matches the
    // requested result name.
    public interface ResultCallback {
        void onResult(ApiResult result);
    }

    // Sends an encoded request and returns the parsed reply. The second argument of call names the
    // expected result element, and later casts (RateResult after "GetRateResult", LoginResult
    // after a login) depend on that name matching the reply type.
    private ServiceClient serviceClient = ServiceClient.getInstance();
    // Created eagerly when the class loads, so getInstance never returns null and needs no
    // locking.
    private static RideService instance = new RideService();

    // Needs a Context to create, so it starts null and is filled in by the first method that has
    // one. Code that reads it must create it first, as storeSessionToken, updateUserInfo and the
    // login tasks do.
    private SessionManager sessionManager = null;
    // Shared encoder that turns each request string built by RequestBuilder into the payload
    // passed to serviceClient.
    private RequestEncoder encoder = RequestEncoder.getInstance();

    private RideService()
    {

    }

    public static RideService getInstance() {
        return instance;
    }

    // Blocking: it makes a network call, so it is only called from doInBackground (saveSession and
    // the login tasks). It asks the server for the provider info of a session token. Token and
    // settings are saved only when the code is 999; any other reply leaves the stored session as
    // it was.
    private void storeSessionToken(Context context, String apiKey, String sessionToken) {

        // Both fields are filled in on first use and read through locals, so the rest of the
        // method does not depend on what other tasks do to the fields meanwhile.
        SessionManager sessionManager = this.sessionManager;

        if (sessionManager == null)
            sessionManager = this.sessionManager = SessionManager.getInstance(context);

        RequestEncoder encoder = this.encoder;

        if (encoder == null)
            encoder = this.encoder = RequestEncoder.getInstance();

        String requestInfo = RequestBuilder.buildSessionProviderInfo(apiKey, sessionToken);
        String encodedData = encoder.encode(requestInfo);

        // Names the reply element, so call can return a SessionProviderResult, and the cast below
        // relies on it.
        String output = "GetSessionProviderInfoForTokenResult";
        ApiResult result = serviceClient.call(encodedData, output);

        if (result.getCode() == 999) {
            SessionProviderResult providerResult = (SessionProviderResult) result;
            sessionManager.saveToken(providerResult.getToken());
            sessionManager.saveSettings(providerResult.getSettings());
        }


    }

    // Fetches all payment methods of the signed-in user. With showLoading false no dialog is
    // created and none is dismissed, so background refreshes do not block the screen.
    public void getUserPaymentMethods(final Context context, final ResultCallback callback, final String apiKey, final String sessionToken, final boolean showLoading) {

        new AsyncTask<String, Void, ApiResult>() {

            private ProgressDialog progressDialog = null;

            @Override
            protected ApiResult doInBackground(String... strings) {

                // The varargs array comes from executeOnExecutor below in the order apiKey,
                // sessionToken, which is the order buildUserPaymentMethods reads.
                String requestInfo = RequestBuilder.buildUserPaymentMethods(strings[0], strings[1]);
                String encodedData = encoder.encode(requestInfo);

                String output = "GetUserPaymentMethodsAllResult";
                return serviceClient.call(encodedData, output);
            }

            @Override
            protected void onPreExecute() {

                if (showLoading)
                    progressDialog = AppUtils.showProgress(context);
            }

            @Override
            protected void onPostExecute(ApiResult apiResult) {

                // progressDialog stays null when showLoading is false. The null check alone would
                // already cover that case, and the flag keeps the two hooks symmetric.
                if (showLoading) {
                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();
                }

                callback.onResult(apiResult);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{apiKey, sessionToken});
    }

    // Fetches the user's recent locations silently: there is no progress dialog, and the empty
    // onPreExecute does nothing.
    public void getUserRecentLocations(final Context context, final ResultCallback callback, RecentLocationsRequest recentLocationsRequest) {

        new AsyncTask<RecentLocationsRequest, Void, ApiResult>() {

            @Override
            protected void onPreExecute() {

            }

            @Override
            protected ApiResult doInBackground(RecentLocationsRequest... recentLocationsRequests) {
                String requestInfo = RequestBuilder.buildRecentLocations(recentLocationsRequests[0]);
                String encodedData = encoder.encode(requestInfo);

                String output = "GetUserRecentLocationsResult";
                return serviceClient.call(encodedData, output);
            }

            @Override
            protected void onPostExecute(ApiResult apiResult) {
                callback.onResult(apiResult);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new RecentLocationsRequest[]{recentLocationsRequest});
    }

    // Loads the pick list of one ride field, identified by id. The array is passed as apiKey,
    // sessionToken, id, and strings[0..2] below rely on that order.
    public void getUserRideFieldPickList(final Context context, final ResultCallback callback, final String apiKey, final String sessionToken, final String id) {

        new AsyncTask<String, Void, ApiResult>() {

            private ProgressDialog progressDialog = null;

            @Override
            protected ApiResult doInBackground(String... strings) {

                String requestInfo = RequestBuilder.buildRideFieldPickList(strings[0], strings[1], strings[2]);
                String encodedData = encoder.encode(requestInfo);

                String output = "GetUserRideFieldPickList2Result";
                return serviceClient.call(encodedData, output);
            }

            @Override
            protected void onPreExecute() {
                progressDialog = AppUtils.showProgress(context);
            }

            @Override
            protected void onPostExecute(ApiResult apiResult) {

                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();

                callback.onResult(apiResult);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{apiKey, sessionToken, id});
    }

    // Looks up vehicles near the position in the request without a dialog, so it can be called
    // repeatedly, for example as a map moves, without blocking the UI.
    public void getVehiclesNearLocation(final Context context, final ResultCallback callback, BookingRequest3 request) {

        new AsyncTask<BookingRequest3, Void, ApiResult>() {

            @Override
            protected void onPreExecute() {

            }

            @Override
            protected ApiResult doInBackground(BookingRequest3... bookingRequests) {
                String requestInfo = RequestBuilder.buildVehiclesNearLocation(bookingRequests[0]);
                String encodedData = encoder.encode(requestInfo);

                String output = "GetVehiclesNearLocationResult";
                return serviceClient.call(encodedData, output);
            }

            @Override
            protected void onPostExecute(ApiResult apiResult) {
                callback.onResult(apiResult);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new BookingRequest3[]{request});
    }

    // Adds a payment method. The request object carries everything the builder needs, and the
    // callback gets the insert reply itself, not a refreshed list.
    public void insertUserPaymentMethod(final Context context, final ResultCallback callback, InsertPaymentRequest request, String apiKey, String sessionToken) {

        new AsyncTask<InsertPaymentRequest, Void, ApiResult>() {

            private ProgressDialog progressDialog = null;

            @Override
            protected ApiResult doInBackground(InsertPaymentRequest... insertPaymentRequests) {

                String requestInfo = RequestBuilder.buildInsertPaymentMethod(insertPaymentRequests[0]);
                String encodedData = encoder.encode(requestInfo);

                String output = "InsertUserPaymentMethodResult";
                return serviceClient.call(encodedData, output);
            }

            @Override
            protected void onPreExecute() {
                progressDialog = AppUtils.showProgress(context);
            }

            @Override
            protected void onPostExecute(ApiResult apiResult) {

                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();

                callback.onResult(apiResult);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new InsertPaymentRequest[]{request});
    }

    // Sends a password reset request and returns the reply untouched; nothing is stored locally.
    public void resetUserPassword(final Context context, final ResultCallback callback, PasswordResetRequest request) {

        new AsyncTask<PasswordResetRequest, Void, ApiResult>() {

            private ProgressDialog progressDialog = null;

            @Override
            protected ApiResult doInBackground(PasswordResetRequest... passwordResetRequests) {

                String requestInfo = RequestBuilder.buildPasswordReset(passwordResetRequests[0]);
                String encodedData = encoder.encode(requestInfo);

                String output = "ResetUserPasswordResult";
                return serviceClient.call(encodedData, output);
            }

            @Override
            protected void onPreExecute() {
                progressDialog = AppUtils.showProgress(context);
            }

            @Override
            protected void onPostExecute(ApiResult apiResult) {

                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();

                callback.onResult(apiResult);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new PasswordResetRequest[]{request});
    }

    // Submits a change to an existing ride, described by the ChangeRideRequest, and reports the
    // server reply.
    public void changeRide(final Context context, final ResultCallback callback, ChangeRideRequest request) {

        new AsyncTask<ChangeRideRequest, Void, ApiResult>() {

            private ProgressDialog progressDialog = null;

            @Override
            protected ApiResult doInBackground(ChangeRideRequest... changeRideRequests) {

                String requestInfo = RequestBuilder.buildChangeRide(changeRideRequests[0]);
                String encodedData = encoder.encode(requestInfo);

                String output = "ChangeRideResult";
                return serviceClient.call(encodedData, output);
            }

            @Override
            protected void onPreExecute() {
                progressDialog = AppUtils.showProgress(context);
            }

            @Override
            protected void onPostExecute(ApiResult apiResult) {

                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();

                callback.onResult(apiResult);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new ChangeRideRequest[]{request});
    }

    // Asks the server to send a confirmation email; the callback only sees the reply code and
    // data.
    public void sendEmailConfirmation(final Context context, final ResultCallback callback, EmailRequest request) {

        new AsyncTask<EmailRequest, Void, ApiResult>() {

            private ProgressDialog progressDialog = null;

            @Override
            protected ApiResult doInBackground(EmailRequest... emailRequests) {

                String requestInfo = RequestBuilder.buildEmailConfirmation(emailRequests[0]);
                String encodedData = encoder.encode(requestInfo);

                String output = "SendEmailConfirmationResult";
                return serviceClient.call(encodedData, output);
            }

            @Override
            protected void onPreExecute() {
                progressDialog = AppUtils.showProgress(context);
            }

            @Override
            protected void onPostExecute(ApiResult apiResult) {

                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();

                callback.onResult(apiResult);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new EmailRequest[]{request});
    }

    // Requests a receipt for a ride, using the "RequestRideReceipt2Result" reply element.
    public void requestRideReceipt(final Context context, final ResultCallback callback, ReceiptRequest request) {

        new AsyncTask<ReceiptRequest, Void, ApiResult>() {

            private ProgressDialog progressDialog = null;

            @Override
            protected ApiResult doInBackground(ReceiptRequest... receiptRequests) {

                String requestInfo = RequestBuilder.buildRideReceipt(receiptRequests[0]);
                String encodedData = encoder.encode(requestInfo);

                String output = "RequestRideReceipt2Result";
                return serviceClient.call(encodedData, output);
            }

            @Override
            protected void onPreExecute() {
                progressDialog = AppUtils.showProgress(context);
            }

            @Override
            protected void onPostExecute(ApiResult apiResult) {

                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();

                callback.onResult(apiResult);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new ReceiptRequest[]{request});
    }

    // Submits the actions chosen after a ride ends. Everything needed is built from the request
    // object.
    public void submitRideFinalActions(final Context context, final ResultCallback callback, FinalActionsRequest request, String apiKey, String sessionToken) {

        new AsyncTask<FinalActionsRequest, Void, ApiResult>() {

            private ProgressDialog progressDialog = null;

            @Override
            protected ApiResult doInBackground(FinalActionsRequest... finalActionsRequests) {

                String requestInfo = RequestBuilder.buildFinalActions(finalActionsRequests[0]);
                String encodedData = encoder.encode(requestInfo);

                String output = "SubmitRideFinalActionsResult";

                return serviceClient.call(encodedData, output);
            }

            @Override
            protected void onPreExecute() {
                // If showing the dialog throws, the exception is logged and the request still
                // runs; progressDialog stays null, so onPostExecute skips the dismiss.
                try {
                    progressDialog = AppUtils.showProgress(context);
                } catch (Exception ex) {
                    AppUtils.logException(ex);
                }
            }

            @Override
            protected void onPostExecute(ApiResult apiResult) {

                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();

                callback.onResult(apiResult);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new FinalActionsRequest[]{request});
    }

    // Submits ride review ratings with the same guarded dialog as submitRideFinalActions.
    public void submitRideReviewRatings(final Context context, final ResultCallback callback, ReviewRatingsRequest request, String apiKey, String sessionToken) {

        new AsyncTask<ReviewRatingsRequest, Void, ApiResult>() {

            private ProgressDialog progressDialog = null;

            @Override
            protected ApiResult doInBackground(ReviewRatingsRequest... reviewRatingsRequests) {

                String requestInfo = RequestBuilder.buildReviewRatings(reviewRatingsRequests[0]);
                String encodedData = encoder.encode(requestInfo);

                String output = "RideReviewSubmitRatingsResponse";
                return serviceClient.call(encodedData, output);
            }

            @Override
            protected void onPreExecute() {
                try {
                    progressDialog = AppUtils.showProgress(context);
                } catch (Exception ex) {
                    AppUtils.logException(ex);
                }
            }

            @Override
            protected void onPostExecute(ApiResult apiResult) {

                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();

                callback.onResult(apiResult);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new ReviewRatingsRequest[]{request});
    }

    // Changes the user's password and passes the reply through; the session and stored profile are
    // not touched.
    public void updateUserPassword(final Context context, final ResultCallback callback, UpdatePasswordRequest request) {

        new AsyncTask<UpdatePasswordRequest, Void, ApiResult>() {

            private ProgressDialog progressDialog = null;

            @Override
            protected ApiResult doInBackground(UpdatePasswordRequest... updatePasswordRequests) {

                String requestInfo = RequestBuilder.buildUpdatePassword(updatePasswordRequests[0]);
                String encodedData = encoder.encode(requestInfo);

                String output = "UpdateUserPassword2Result";
                return serviceClient.call(encodedData, output);
            }

            @Override
            protected void onPreExecute() {
                progressDialog = AppUtils.showProgress(context);
            }

            @Override
            protected void onPostExecute(ApiResult apiResult) {

                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();

                callback.onResult(apiResult);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new UpdatePasswordRequest[]{request});
    }

    // Refreshes the stored session for a token without a callback. storeSessionToken blocks on the
    // network, so it must run in doInBackground, not on the calling thread.
    public void saveSession(final Context context, final String apiKey, final String sessionToken) {

        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {
                storeSessionToken(context, apiKey, sessionToken);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
    }

    // Sends profile changes. On code 999 the profile from the request, not one from the reply, is
    // saved locally, so local data matches what was just sent.
    public void updateUserInfo(final Context context, final ResultCallback callback, UpdateUserInfoRequest request, final boolean showProgress) {

        new AsyncTask<UpdateUserInfoRequest, Void, ApiResult>() {

            private ProgressDialog progressDialog = null;

            @Override
            protected void onPreExecute() {

                if (showProgress)
                    progressDialog = AppUtils.showProgress(context);
            }

            @Override
            protected ApiResult doInBackground(UpdateUserInfoRequest... updateUserInfoRequests) {

                // The task may be the first user of the shared field, and saveProfile below needs
                // it.
                if (sessionManager == null) {
                    sessionManager = SessionManager.getInstance(context);
                }

                String requestInfo = RequestBuilder.buildUpdateUserInfo(updateUserInfoRequests[0]);
                String encodedData = encoder.encode(requestInfo);

                String output = "UpdateUserInfo2Result";
                ApiResult result = serviceClient.call(encodedData, output);

                int code = result.getCode();
                // Saving happens in the background thread before onPostExecute, so when the
                // callback runs the stored profile is already updated.
                if (code == 999) {
                    sessionManager.saveProfile(context, updateUserInfoRequests[0].getProfile());
                }

                return result;
            }

            @Override
            protected void onPostExecute(ApiResult apiResult) {
                if (showProgress) {
                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();
                }
                callback.onResult(apiResult);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new UpdateUserInfoRequest[]{request});

    }

    // Updates a saved location. On code 999 a second call fetches all locations with apiKey and
    // sessionToken, and that list reply, not the update reply, goes to the callback. Callers must
    // therefore handle either result type.
    public void updateUserLocation(final Context context, final ResultCallback callback, UpdateLocationRequest request, final String apiKey, final String sessionToken) {


        new AsyncTask<UpdateLocationRequest, Void, ApiResult>() {

            private ProgressDialog progressDialog = null;

            @Override
            protected void onPreExecute() {
                progressDialog = AppUtils.showProgress(context);
            }

            @Override
            protected ApiResult doInBackground(UpdateLocationRequest... updateLocationRequests) {

                String requestInfo = RequestBuilder.buildUpdateLocation(updateLocationRequests[0]);
                String encodedData = encoder.encode(requestInfo);

                String output = "UpdateUserLocation3Result";
                ApiResult result = serviceClient.call(encodedData, output);

                // Any other code returns the update reply itself, so the callback can tell the two
                // cases apart by type or result name.
                if (result.getCode() == 999) {
                    requestInfo = RequestBuilder.buildUserLocations(apiKey, sessionToken);
                    encodedData = encoder.encode(requestInfo);
                    output = "GetUserLocationsAllResult";
                    return serviceClient.call(encodedData, output);
                }

                return result;
            }

            @Override
            protected void onPostExecute(ApiResult apiResult) {

                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();

                callback.onResult(apiResult);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new UpdateLocationRequest[]{request});
    }

    // Updates a payment method. On code 999 the full list of payment methods is fetched and
    // returned instead of the update reply, as in updateUserLocation.
    public void updateUserPaymentMethod(final Context context, final ResultCallback callback, UpdatePaymentRequest request, final String apiKey, final String sessionToken) {

        new AsyncTask<UpdatePaymentRequest, Void, ApiResult>() {

            private ProgressDialog progressDialog = null;

            @Override
            protected void onPreExecute() {
                progressDialog = AppUtils.showProgress(context);
            }

            @Override
            protected ApiResult doInBackground(UpdatePaymentRequest... updatePaymentRequests) {

                String requestInfo = RequestBuilder.buildUpdatePaymentMethod(updatePaymentRequests[0]);
                String encodedData = encoder.encode(requestInfo);

                String output = "UpdateUserPaymentMethod2Result";
                ApiResult result = serviceClient.call(encodedData, output);

                if (result.getCode() == 999) {
                    requestInfo = RequestBuilder.buildUserPaymentMethods(apiKey, sessionToken);
                    encodedData = encoder.encode(requestInfo);
                    output = "GetUserPaymentMethodsAllResult";
                    return serviceClient.call(encodedData, output);
                }

                return result;
            }

            @Override
            protected void onPostExecute(ApiResult apiResult) {

                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();

                callback.onResult(apiResult);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new UpdatePaymentRequest[]{request});
    }

    // Logs in a new user and, on code 999, completes the sign-in: it refreshes the session for the
    // new token, fetches the user info, stores the guest flag and saves the profile. The callback
    // still gets the LoginResult of the first call, not the user info reply.
    public void loginAsNewUserCheckProfile(final Context context, final ResultCallback callback, NewUserLoginRequest request) {

        new AsyncTask<NewUserLoginRequest, Void, ApiResult>() {

            private ProgressDialog progressDialog = null;

            @Override
            protected void onPreExecute() {
                progressDialog = AppUtils.showProgress(context);
            }

            @Override
            protected ApiResult doInBackground(NewUserLoginRequest... loginRequests) {

                if (sessionManager == null) {
                    sessionManager = SessionManager.getInstance(context);
                }

                String requestInfo = RequestBuilder.buildNewUserLogin(loginRequests[0]);
                String encodedData = encoder.encode(requestInfo);

                String output = "UserLoginAsNewUserCheckProfile2Result";
                ApiResult result = serviceClient.call(encodedData, output);

                // Only code 999 starts the follow-up calls; any other reply goes to the callback
                // untouched and leaves the stored session and profile alone.
                if (result.getCode() == 999) {

                    LoginResult loginResult = (LoginResult) result;

                    // Blocks for a second network call that saves the token and settings through
                    // SessionManager before the user info is requested.
                    storeSessionToken(context,"YOUR_API_KEY", loginResult.getToken());

                    // Builds the user info request from the token just issued, not from a stored
                    // one, so the profile matches this login.
                    RideField rideField = new RideField();
                    rideField.setApiKey("YOUR_API_KEY");
                    rideField.setSessionToken(loginResult.getToken());

                    // The position is optional: without AppUtils.currentLocation the request goes
                    // out with no coordinate, and any error while reading it is only logged.
                    try {
                        if (AppUtils.currentLocation != null) {
                            rideField.coordinate =
                                    new Coordinate(AppUtils.currentLocation.latitude, AppUtils.currentLocation.longitude);
                        }
                    } catch (Exception ex) {
                        AppUtils.logException(ex);
                    }

                    requestInfo = RequestBuilder.buildUserInfo(rideField);
                    encodedData = encoder.encode(requestInfo);
                    output = "GetUserInfo2Result";

                    // Every reply, a failed one too, is a RideInfo2; a failure brings no profile, and
                    // the stored one is kept.
                    RideInfo2 rideInfo2 = (RideInfo2) serviceClient.call(encodedData, output);

                    // The guest flag is kept both in the static field, for the running app, and in
                    // the preferences file named after the app, so it survives a restart. commit
                    // writes synchronously, which is acceptable here because this runs on a
                    // background thread.
                    AppUtils.loggedInAsGuest = loginResult.isGuest();

                    context.getSharedPreferences("PREFS_FILE" + context.getString(R.string.app_name), Context.MODE_PRIVATE)
                            .edit().putBoolean("loggedInAsGuest", AppUtils.loggedInAsGuest).commit();

                    sessionManager.saveProfile(context, rideInfo2.getProfile());
                }

                // The login reply is returned even if the user info call failed; the session was
                // already saved by storeSessionToken.
                return result;
            }

            @Override
            protected void onPostExecute(ApiResult apiResult) {

                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();

                callback.onResult(apiResult);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new NewUserLoginRequest[]{request});
    }

    // Same completion steps as loginAsNewUserCheckProfile, for the reply to the new user's profile
    // choice: on code 999 it saves the session, fetches user info, stores the guest flag and saves
    // the profile, and the callback receives the LoginResult.
    public void loginAsNewUserProfileChoice(final Context context, final ResultCallback callback, ProfileChoiceRequest request) {

        new AsyncTask<ProfileChoiceRequest, Void, ApiResult>() {

            private ProgressDialog progressDialog = null;

            @Override
            protected void onPreExecute() {
                progressDialog = AppUtils.showProgress(context);
            }

            @Override
            protected ApiResult doInBackground(ProfileChoiceRequest... profileChoiceRequests) {

                if (sessionManager == null) {
                    sessionManager = SessionManager.getInstance(context);
                }

                String requestInfo = RequestBuilder.buildProfileChoice(profileChoiceRequests[0]);
                String encodedData = encoder.encode(requestInfo);

                String output = "UserLoginAsNewUserProfileChoiceResponse";
                ApiResult result = serviceClient.call(encodedData, output);

                if (result.getCode() == 999) {

                    LoginResult loginResult = (LoginResult) result;

                    storeSessionToken(context,"YOUR_API_KEY", loginResult.getToken());
                    RideField rideField = new RideField();
                    rideField.setApiKey("YOUR_API_KEY");
                    rideField.setSessionToken(loginResult.getToken());

                    try {
                        if (AppUtils.currentLocation != null) {
                            rideField.coordinate =
                                    new Coordinate(AppUtils.currentLocation.latitude, AppUtils.currentLocation.longitude);
                        }
                    } catch (Exception ex) {
                        AppUtils.logException(ex);
                    }

                    requestInfo = RequestBuilder.buildUserInfo(rideField);
                    encodedData = encoder.encode(requestInfo);
                    output = "GetUserInfo2Result";

                    // Unlike getUserInfo, the profile is saved without a null check, so
                    // saveProfile may be called with null when the user info reply carries no
                    // profile.
                    RideInfo2 rideInfo2 = (RideInfo2) serviceClient.call(encodedData, output);

                    AppUtils.loggedInAsGuest = loginResult.isGuest();

                    context.getSharedPreferences("PREFS_FILE" + context.getString(R.string.app_name), Context.MODE_PRIVATE)
                            .edit().putBoolean("loggedInAsGuest", AppUtils.loggedInAsGuest).commit();

                    sessionManager.saveProfile(context, rideInfo2.getProfile());
                }

                return result;
            }

            @Override
            protected void onPostExecute(ApiResult apiResult) {

                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();

                callback.onResult(apiResult);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new ProfileChoiceRequest[]{request});
    }

    // Logs in by device id; on code 999 it runs the same session, user info, guest flag and
    // profile steps as the other login methods before returning the login reply.
    public void loginWithDeviceIdCheckProfile(final Context context, final ResultCallback callback, LoginRequest request) {

        new AsyncTask<LoginRequest, Void, ApiResult>() {

            private ProgressDialog progressDialog = null;

            @Override
            protected void onPreExecute() {
                progressDialog = AppUtils.showProgress(context);
            }

            @Override
            protected ApiResult doInBackground(LoginRequest... loginRequests) {

                if (sessionManager == null) {
                    sessionManager = SessionManager.getInstance(context);
                }

                String requestInfo = RequestBuilder.buildDeviceLogin(loginRequests[0]);
                String encodedData = encoder.encode(requestInfo);

                String output = "UserLoginWithDeviceIdCheckProfileResult";
                ApiResult result = serviceClient.call(encodedData, output);

                if (result.getCode() == 999) {

                    LoginResult loginResult = (LoginResult) result;

                    storeSessionToken(context,"YOUR_API_KEY", loginResult.getToken());
                    RideField rideField = new RideField();
                    rideField.setApiKey("YOUR_API_KEY");
                    rideField.setSessionToken(loginResult.getToken());

                    try {
                        if (AppUtils.currentLocation != null) {
                            rideField.coordinate =
                                    new Coordinate(AppUtils.currentLocation.latitude, AppUtils.currentLocation.longitude);
                        }
                    } catch (Exception ex) {
                        AppUtils.logException(ex);
                    }

                    requestInfo = RequestBuilder.buildUserInfo(rideField);
                    encodedData = encoder.encode(requestInfo);
                    output = "GetUserInfo2Result";

                    RideInfo2 rideInfo2 = (RideInfo2) serviceClient.call(encodedData, output);

                    AppUtils.loggedInAsGuest = loginResult.isGuest();

                    context.getSharedPreferences("PREFS_FILE" + context.getString(R.string.app_name), Context.MODE_PRIVATE)
                            .edit().putBoolean("loggedInAsGuest", AppUtils.loggedInAsGuest).commit();

                    sessionManager.saveProfile(context, rideInfo2.getProfile());
                }

                return result;
            }

            @Override
            protected void onPostExecute(ApiResult apiResult) {

                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();

                callback.onResult(apiResult);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new LoginRequest[]{request});
    }

    // Differs from loginWithDeviceIdCheckProfile only in the request builder and the reply name
    // ("UserLoginWithDeviceIdCheckProfile2Result"); the follow-up steps after code 999 are the
    // same.
    public void loginWithDeviceIdCheckProfile2(final Context context, final ResultCallback callback, LoginRequest request) {

        new AsyncTask<LoginRequest, Void, ApiResult>() {

            private ProgressDialog progressDialog = null;

            @Override
            protected void onPreExecute() {
                progressDialog = AppUtils.showProgress(context);
            }

            @Override
            protected ApiResult doInBackground(LoginRequest... loginRequests) {

                if (sessionManager == null) {
                    sessionManager = SessionManager.getInstance(context);
                }

                String requestInfo = RequestBuilder.buildDeviceLogin2(loginRequests[0]);
                String encodedData = encoder.encode(requestInfo);

                String output = "UserLoginWithDeviceIdCheckProfile2Result";
                ApiResult result = serviceClient.call(encodedData, output);

                if (result.getCode() == 999) {

                    LoginResult loginResult = (LoginResult) result;

                    storeSessionToken(context,"YOUR_API_KEY", loginResult.getToken());
                    RideField rideField = new RideField();
                    rideField.setApiKey("YOUR_API_KEY");
                    rideField.setSessionToken(loginResult.getToken());

                    try {
                        if (AppUtils.currentLocation != null) {
                            rideField.coordinate =
                                    new Coordinate(AppUtils.currentLocation.latitude, AppUtils.currentLocation.longitude);
                        }
                    } catch (Exception ex) {
                        AppUtils.logException(ex);
                    }

                    requestInfo = RequestBuilder.buildUserInfo(rideField);
                    encodedData = encoder.encode(requestInfo);
                    output = "GetUserInfo2Result";

                    RideInfo2 rideInfo2 = (RideInfo2) serviceClient.call(encodedData, output);

                    AppUtils.loggedInAsGuest = loginResult.isGuest();

                    context.getSharedPreferences("PREFS_FILE" + context.getString(R.string.app_name), Context.MODE_PRIVATE)
                            .edit().putBoolean("loggedInAsGuest", AppUtils.loggedInAsGuest).commit();

                    sessionManager.saveProfile(context, rideInfo2.getProfile());
                }

                return result;
            }

            @Override
            protected void onPostExecute(ApiResult apiResult) {

                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();

                callback.onResult(apiResult);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new LoginRequest[]{request});
    }

    // Logs in by email address. On code 999 it stores the session and profile as the other login
    // flows do, and the callback gets the LoginResult.
    public void loginWithEmailAddressCheckProfile(final Context context, final ResultCallback callback, EmailLoginRequest request) {

        new AsyncTask<EmailLoginRequest, Void, ApiResult>() {

            private ProgressDialog progressDialog = null;

            @Override
            protected void onPreExecute() {
                progressDialog = AppUtils.showProgress(context);
            }

            @Override
            protected ApiResult doInBackground(EmailLoginRequest... emailLoginRequests) {

                if (sessionManager == null) {
                    sessionManager = SessionManager.getInstance(context);
                }

                String requestInfo = RequestBuilder.buildEmailLogin(emailLoginRequests[0]);
                String encodedData = encoder.encode(requestInfo);

                String output = "UserLoginWithEmailAddressCheckProfile2Result";
                ApiResult result = serviceClient.call(encodedData, output);

                if (result.getCode() == 999) {

                    LoginResult loginResult = (LoginResult) result;

                    storeSessionToken(context,"YOUR_API_KEY", loginResult.getToken());
                    RideField rideField = new RideField();
                    rideField.setApiKey("YOUR_API_KEY");
                    rideField.setSessionToken(loginResult.getToken());

                    try {
                        if (AppUtils.currentLocation != null) {
                            rideField.coordinate =
                                    new Coordinate(AppUtils.currentLocation.latitude, AppUtils.currentLocation.longitude);
                        }
                    } catch (Exception ex) {
                        AppUtils.logException(ex);
                    }

                    requestInfo = RequestBuilder.buildUserInfo(rideField);
                    encodedData = encoder.encode(requestInfo);
                    output = "GetUserInfo2Result";

                    RideInfo2 rideInfo2 = (RideInfo2) serviceClient.call(encodedData, output);

                    AppUtils.loggedInAsGuest = loginResult.isGuest();

                    context.getSharedPreferences("PREFS_FILE" + context.getString(R.string.app_name), Context.MODE_PRIVATE)
                            .edit().putBoolean("loggedInAsGuest", AppUtils.loggedInAsGuest).commit();

                    sessionManager.saveProfile(context, rideInfo2.getProfile());
                }

                return result;
            }

            @Override
            protected void onPostExecute(ApiResult apiResult) {

                // Errors from dismissing the dialog are ignored, so the callback is still reached,
                // for example if its window is already gone.
                try {
                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();
                } catch (Exception ignored) {
                }

                callback.onResult(apiResult);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new EmailLoginRequest[]{request});
    }

    // Completes an email login after the user picks a profile. On code 999 it runs the same
    // follow-up steps, so the session, guest flag and profile are all saved before the callback.
    public void loginWithEmailAddressProfileChoice(final Context context, final ResultCallback callback, EmailProfileChoiceRequest request) {

        new AsyncTask<EmailProfileChoiceRequest, Void, ApiResult>() {

            private ProgressDialog progressDialog = null;

            @Override
            protected void onPreExecute() {
                progressDialog = AppUtils.showProgress(context);
            }

            @Override
            protected ApiResult doInBackground(EmailProfileChoiceRequest... emailProfileChoiceRequests) {

                if (sessionManager == null) {
                    sessionManager = SessionManager.getInstance(context);
                }

                String requestInfo = RequestBuilder.buildEmailProfileChoice(emailProfileChoiceRequests[0]);
                String encodedData = encoder.encode(requestInfo);

                String output = "UserLoginWithEmailAddressProfileChoiceResult";
                ApiResult result = serviceClient.call(encodedData, output);

                if (result.getCode() == 999) {

                    LoginResult loginResult = (LoginResult) result;

                    storeSessionToken(context,"YOUR_API_KEY", loginResult.getToken());
                    RideField rideField = new RideField();
                    rideField.setApiKey("YOUR_API_KEY");
                    rideField.setSessionToken(loginResult.getToken());

                    try {
                        if (AppUtils.currentLocation != null) {
                            rideField.coordinate =
                                    new Coordinate(AppUtils.currentLocation.latitude, AppUtils.currentLocation.longitude);
                        }
                    } catch (Exception ex) {
                        AppUtils.logException(ex);
                    }

                    requestInfo = RequestBuilder.buildUserInfo(rideField);
                    encodedData = encoder.encode(requestInfo);
                    output = "GetUserInfo2Result";

                    RideInfo2 rideInfo2 = (RideInfo2) serviceClient.call(encodedData, output);

                    AppUtils.loggedInAsGuest = loginResult.isGuest();

                    context.getSharedPreferences("PREFS_FILE" + context.getString(R.string.app_name), Context.MODE_PRIVATE)
                            .edit().putBoolean("loggedInAsGuest", AppUtils.loggedInAsGuest).commit();

                    sessionManager.saveProfile(context, rideInfo2.getProfile());
                }

                return result;
            }

            @Override
            protected void onPostExecute(ApiResult apiResult) {

                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();

                callback.onResult(apiResult);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new EmailProfileChoiceRequest[]{request});
    }

    // Ends the session on the server. The array order apiKey, sessionToken matches strings[0] and
    // strings[1] in buildLogout. NearbyLocationsTask also calls this method to force a new login.
    public void logoutUser(final Context context, final ResultCallback callback, final String apiKey, final String sessionToken) {

        new AsyncTask<String, Void, ApiResult>() {

            private ProgressDialog progressDialog = null;

            @Override
            protected void onPreExecute() {
                progressDialog = AppUtils.showProgress(context);
            }

            @Override
            protected ApiResult doInBackground(String... strings) {

                String requestInfo = RequestBuilder.buildLogout(strings[0], strings[1]);
                String encodedData = encoder.encode(requestInfo);

                String output = "UserLogoutResult";
                return serviceClient.call(encodedData, output);
            }

            @Override
            protected void onPostExecute(ApiResult apiResult) {

                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();

                // A 999 logout ends the stored session, so the callers' session check sees it.
                if (apiResult.getCode() == 999)
                    SessionManager.getInstance(context).saveToken("");

                callback.onResult(apiResult);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{apiKey, sessionToken});
    }

    // Cancels a ride and returns the server reply; no local state changes here.
    public void cancelRide(final Context context, final ResultCallback callback, CancelRideRequest request) {

        new AsyncTask<CancelRideRequest, Void, ApiResult>() {

            private ProgressDialog progressDialog = null;

            @Override
            protected ApiResult doInBackground(CancelRideRequest... cancelRideRequests) {

                String requestInfo = RequestBuilder.buildCancelRide(cancelRideRequests[0]);
                String encodedData = encoder.encode(requestInfo);

                String output = "CancelRideResult";
                return serviceClient.call(encodedData, output);
            }

            @Override
            protected void onPreExecute() {
                progressDialog = AppUtils.showProgress(context);
            }

            @Override
            protected void onPostExecute(ApiResult apiResult) {

                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();

                callback.onResult(apiResult);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new CancelRideRequest[]{request});
    }

    // Deletes a saved location. On code 999 it fetches the remaining locations and returns that
    // list instead of the delete reply, the same pattern as updateUserLocation.
    public void deleteUserLocation(final Context context, final ResultCallback callback, DeleteLocationRequest request, final String apiKey, final String sessionToken) {

        new AsyncTask<DeleteLocationRequest, Void, ApiResult>() {

            private ProgressDialog progressDialog = null;

            @Override
            protected void onPreExecute() {
                progressDialog = AppUtils.showProgress(context);
            }

            @Override
            protected ApiResult doInBackground(DeleteLocationRequest... deleteLocationRequests) {

                String requestInfo = RequestBuilder.buildDeleteLocation(deleteLocationRequests[0]);
                String encodedData = encoder.encode(requestInfo);

                String output = "DeleteUserLocation2Result";
                ApiResult result = serviceClient.call(encodedData, output);

                // A fresh list lets the caller redraw without removing the item itself; with any
                // other code the delete reply is returned, so nothing is refetched.
                if (result.getCode() == 999) {
                    requestInfo = RequestBuilder.buildUserLocations(apiKey, sessionToken);
                    encodedData = encoder.encode(requestInfo);
                    output = "GetUserLocationsAllResult";
                    return serviceClient.call(encodedData, output);
                }

                return result;
            }

            @Override
            protected void onPostExecute(ApiResult apiResult) {

                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();

                callback.onResult(apiResult);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new DeleteLocationRequest[]{request});
    }

    // Deletes a payment method and returns the delete reply itself; unlike the update and location
    // calls it does not fetch the list afterwards.
    public void deleteUserPaymentMethod(final Context context, final ResultCallback callback, DeletePaymentRequest request, final String apiKey, String sessionToken) {

        new AsyncTask<DeletePaymentRequest, Void, ApiResult>() {

            private ProgressDialog progressDialog = null;

            @Override
            protected ApiResult doInBackground(DeletePaymentRequest... deletePaymentRequests) {

                String requestInfo = RequestBuilder.buildDeletePayment(deletePaymentRequests[0]);
                String encodedData = encoder.encode(requestInfo);

                String output = "DeleteUserPaymentMethod2Result";
                return serviceClient.call(encodedData, output);
            }

            @Override
            protected void onPreExecute() {
                progressDialog = AppUtils.showProgress(context);
            }

            @Override
            protected void onPostExecute(ApiResult apiResult) {

                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();

                callback.onResult(apiResult);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new DeletePaymentRequest[]{request});
    }

    // Syncs the airline list in the background with no callback or dialog; the only effect is that
    // SessionManager stores the list when the code is 999.
    public void getAirlinesList(final Context context, final String apiKey, final String sessionToken, ReferenceSyncRequest request) {


        new AsyncTask<ReferenceSyncRequest, Void, ApiResult>() {

            @Override
            protected ApiResult doInBackground(ReferenceSyncRequest... referenceSyncRequests) {

                String requestInfo = RequestBuilder.buildAirlines(referenceSyncRequests[0]);
                String encodedData = encoder.encode(requestInfo);
                String output = "GetAirlinesListResult";

                ApiResult result = serviceClient.call(encodedData, output);

                if (result.getCode() == 999) {
                    AirlinesResult airlinesResult = (AirlinesResult) result;
                    sessionManager.saveAirlines(airlinesResult);
                }

                return result;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new ReferenceSyncRequest[]{request});
    }

    // Fills in rate text for every vehicle type kept by the session and refreshes the vehicle
    // adapters as rates arrive. It first tries one batch request and falls back to one request per
    // type when the account code is not 1, the batch reply code is not 999, or handling the batch
    // throws. The callback, when given, only signals completion.
    public void getRates(final Context context, AppSettings settings, final ResultCallback callback) {

        new AsyncTask<AppSettings, Void, Void>() {

            // Read on the UI thread in onPreExecute and used later from doInBackground.
            private SessionManager session = null;
            // Vehicle types captured once before the work starts; every rate here is written into
            // these objects, which the adapters display.
            ArrayList<VehicleType> vehicleTypes = null;

            // Runs on the UI thread for each publishProgress call, so adapters are refreshed as
            // results arrive rather than only at the end.
            @Override
            protected void onProgressUpdate(Void... values) {
                super.onProgressUpdate(values);
                AppUtils.vehicleAdapter.notifyDataSetChanged();

                if (AppUtils.typeAdapter != null)
                    AppUtils.typeAdapter.notifyDataSetChanged();
            }

            // AppUtils.loading stays true until onPostExecute, so other screens can tell rates are
            // still coming.
            @Override
            protected void onPreExecute() {

                AppUtils.loading = true;

                session = SessionManager.getInstance(context);
                vehicleTypes = session.getVehicleTypes();
                // A new list replaces the old one, so rates from an earlier run are never mixed
                // with this one.
                AppUtils.rates = new ArrayList<>();

                // Ensures the adapter exists before onProgressUpdate and onPostExecute call
                // notifyDataSetChanged on it.
                if (AppUtils.vehicleAdapter == null)
                    AppUtils.vehicleAdapter = new VehicleTypeAdapter(context, "0", settings, new ArrayList<>());
            }

            @Override
            protected Void doInBackground(AppSettings... appSettings) {

                // The batch request is only tried for an account whose code is 1; any other
                // account goes straight to the one-by-one path.
                if (session.getAccount().getCode() == 1) {

                    // One item per vehicle type, each carrying the account id, the zone of the
                    // current location and the type id. With three types the batch asks for three
                    // rates in one call.
                    ArrayList<RateVehicleItem> vehicleItems = new ArrayList<RateVehicleItem>();

                    for (VehicleType vehicleType : vehicleTypes) {
                        RateVehicleItem vehicleItem = new RateVehicleItem();
                        vehicleItem.setAccountId(settings.getAccountId());
                        vehicleItem.setLocationId(settings.getLocation().getZone());
                        vehicleItem.setVehicleTypeId(vehicleType.getId());
                        vehicleItems.add(vehicleItem);
                    }

                    RateMultipleRequest request = new RateMultipleRequest();
                    request.accountId = settings.getAccountId();
                    request.serviceId = settings.getServiceId();
                    request.location = settings.getLocation();
                    request.setVehicles(vehicleItems);

                    String requestInfo = RequestBuilder.buildRateMultiple(request);
                    String encodedData = encoder.encode(requestInfo);
                    String output = "GetRateMultipleVehicleTypesResult";

                    // The cast relies on the result name "GetRateMultipleVehicleTypesResult"
                    // making call return a RateMultipleResult.
                    RateMultipleResult result = (RateMultipleResult) serviceClient.call(encodedData, output);

                    try {
                        if (result.getCode() == 999) {
                            for (RateEntry entry : result.entries) {

                                VehicleType vehicleType = entry.rate.vehicleType;

                                // When the rate does not carry its vehicle type, it is matched by
                                // id against the items of AppUtils.typeAdapter (the priced types
                                // when there is none). If nothing matches, vehicleType stays null
                                // and the next use throws. The catch below then empties
                                // AppUtils.rates and sends the whole batch to the one-by-one path.
                                if (vehicleType == null) {
                                    for (VehicleType candidate : AppUtils.typeAdapter != null ? AppUtils.typeAdapter.getItems() : vehicleTypes) {
                                        if (entry.typeId.equals(candidate.getId())) {
                                            vehicleType = candidate;
                                            break;
                                        }
                                    }
                                }

                                // The pattern joins the rate's currency code, a space and the
                                // currency symbol of the device's default locale. With code "USD"
                                // and symbol "$" a total of 12.5 becomes "USD $12.50".
                                DecimalFormat currencyFormat = new DecimalFormat(entry.rate.getCurrencyCode() + " " + Currency.getInstance(Locale.getDefault()).getSymbol() + "0.00");

                                vehicleType.hourlyRate = currencyFormat.format(entry.rate.getHourlyAmount()) + "/hr";
                                // Minutes are turned into hours by dividing by 60. If
                                // getMinimumMinutes returns an integer type, the remainder is
                                // dropped: 150 gives "2 hour minimum".
                                vehicleType.minimumHours = (entry.rate.getMinimumMinutes() / 60) + " hour minimum";
                                vehicleType.rate = currencyFormat.format(entry.rate.getTotal());
                                // Links the rate to the displayed type, so users of AppUtils.rates
                                // can reach the vehicle from each entry.
                                entry.rate.vehicleType = vehicleType;
                                Log.e("GetRateMultipleVehicleTypesResult VehicleRates " + vehicleType.getName(), vehicleType.rate);
                                AppUtils.rates.add(entry.rate);
                            }

                            // A single progress update after the whole batch is processed, unlike
                            // the one-by-one path, which publishes after each type.
                            publishProgress();
                        } else {
                            fetchRatesOneByOne(appSettings[0]);
                        }

                    } catch (Exception ex) {
                        // Rates added before the failure are removed, so the one-by-one path does
                        // not add duplicates of them.
                        AppUtils.logException(ex);
                        AppUtils.rates.clear();
                        fetchRatesOneByOne(appSettings[0]);
                    }
                } else {
                    fetchRatesOneByOne(appSettings[0]);
                }

                return null;
            }

            // Requests one rate per vehicle type, reusing the given settings object and changing
            // its location's vehicle type id for each type. After the loop the settings hold the
            // id of the last type, which the caller's object keeps.
            private void fetchRatesOneByOne(AppSettings settings) {

                for (VehicleType type : vehicleTypes) {

                    // buildRate reads the vehicle type from the settings, so the id must be set
                    // before the request is built.
                    settings.getLocation().setVehicleTypeId(type.getId());

                    // Cleared first so that a type whose rate cannot be matched shows empty text
                    // instead of a value from an earlier run.
                    type.rate = "";
                    type.hourlyRate = "";
                    type.minimumHours = "";

                    String requestInfo = RequestBuilder.buildRate(settings);
                    String encodedData = encoder.encode(requestInfo);
                    String output = "GetRateResult";

                    RateResult rateResult = (RateResult) serviceClient.call(encodedData, output);

                    // The reply may carry its vehicle type; if not, the type is looked up by the
                    // id just sent, in the type adapter's items if there is one, else in the
                    // captured list.
                    VehicleType vehicleType = rateResult.vehicleType;

                    if (vehicleType == null) {

                        for (VehicleType candidate : AppUtils.typeAdapter != null ? AppUtils.typeAdapter.getItems() : vehicleTypes) {
                            if (settings.getLocation().getVehicleTypeId().equals(candidate.getId())) {
                                vehicleType = candidate;
                                break;
                            }
                        }
                    }

                    // A rate with no matching type is skipped: it is neither formatted nor added
                    // to AppUtils.rates.
                    if (vehicleType != null) {

                        DecimalFormat currencyFormat = new DecimalFormat(rateResult.getCurrencyCode() + " " + Currency.getInstance(Locale.getDefault()).getSymbol() + "0.00");

                        vehicleType.hourlyRate = currencyFormat.format(rateResult.getHourlyAmount()) + "/hr";
                        vehicleType.minimumHours = (rateResult.getMinimumMinutes() / 60) + " hour minimum";
                        vehicleType.rate = currencyFormat.format(rateResult.getTotal());
                        rateResult.vehicleType = vehicleType;
                        Log.e("VehicleRates " + vehicleType.getName(), vehicleType.rate);
                        AppUtils.rates.add(rateResult);
                    }

                    // Published after each type, so the list fills in one rate at a time,
                    // including for types that were skipped.
                    publishProgress();
                }

            }

            // Runs on the UI thread after all paths finish, so clearing loading and the final
            // adapter refresh come after every rate is in place.
            @Override
            protected void onPostExecute(Void aVoid) {

                AppUtils.loading = false;
                AppUtils.vehicleAdapter.notifyDataSetChanged();

                if (AppUtils.typeAdapter != null)
                    AppUtils.typeAdapter.notifyDataSetChanged();

                // The callback receives a new empty RateResult only as a signal that loading has
                // finished; the rates themselves are in AppUtils.rates.
                if (callback != null)
                    callback.onResult(new RateResult());
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new AppSettings[]{settings});
    }

    // Sends the booking described by the BookingHolder and passes the reply to the callback;
    // nothing is stored here.
    public void bookRide(final Context context, final ResultCallback callback, BookingHolder bookingHolder) {

        new AsyncTask<BookingHolder, Void, ApiResult>() {

            private ProgressDialog progressDialog = null;

            @Override
            protected ApiResult doInBackground(BookingHolder... bookingHolders) {

                String requestInfo = RequestBuilder.buildBookRide(bookingHolders[0]);
                String encodedData = encoder.encode(requestInfo);

                String output = "BookRideResult";
                return serviceClient.call(encodedData, output);
            }

            @Override
            protected void onPreExecute() {
                progressDialog = AppUtils.showProgress(context);
            }

            @Override
            protected void onPostExecute(ApiResult apiResult) {

                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();

                callback.onResult(apiResult);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new BookingHolder[]{bookingHolder});
    }

    // Fetches airports and, on code 999, stores them and starts two follow-up tasks: one fills
    // AppUtils.airports sorted by name, the other fills AppUtils.nearbyAirports sorted by
    // distance. The callback parameter is not used by this method.
    public void getAirportsList(final Context context, ProviderSyncRequest request, final ResultCallback callback) {

        new AsyncTask<ProviderSyncRequest, Void, ApiResult>() {

            @Override
            protected ApiResult doInBackground(ProviderSyncRequest... syncRequests) {

                String requestInfo = RequestBuilder.buildAirports(syncRequests[0]);
                String encodedData = encoder.encode(requestInfo);

                String output = "GetAirportsListResult";

                return serviceClient.call(encodedData, output);
            }

            @Override
            protected void onPostExecute(ApiResult apiResult) {

                // Runs on the UI thread, which the two follow-up tasks need because AsyncTask must
                // be started from there and their onPreExecute clears the UI lists.
                if (apiResult.getCode() == 999) {
                    final AirportsResult airportsResult = (AirportsResult) apiResult;
                    sessionManager.saveAirports(airportsResult);

                    // NearbyLocationsTask takes the context because it reads the location service
                    // and may show a dialog or open the login screen.
                    AsyncTask<List<Airport>, Void, List<Airport>> nearbyTask = new NearbyLocationsTask(context);
                    AsyncTask<List<Airport>, Void, List<Airport>> sortByNameTask = new SortByNameTask();

                    // Both sorts run in parallel on the pool, each on its own copy of the list.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        sortByNameTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, airportsResult.getAirports());
                        nearbyTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, airportsResult.getAirports());
                    } else {
                        sortByNameTask.execute(airportsResult.getAirports());
                        nearbyTask.execute(airportsResult.getAirports());
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new ProviderSyncRequest[]{request});
    }

    // Fetches the actions offered after a ride ends. showProgress decides whether a dialog is
    // shown, so repeated silent checks do not block the screen.
    public void getRideFinalActions(final Context context, final ResultCallback callback, RideFinalActionsRequest request, final boolean showProgress) {

        new AsyncTask<RideFinalActionsRequest, Void, ApiResult>() {

            private ProgressDialog progressDialog = null;

            @Override
            protected void onPreExecute() {

                if (showProgress)
                    progressDialog = AppUtils.showProgress(context);
            }

            @Override
            protected ApiResult doInBackground(RideFinalActionsRequest... rideFinalActionsRequests) {

                String requestInfo = RequestBuilder.buildRideFinalActions(rideFinalActionsRequests[0]);
                String encodedData = encoder.encode(requestInfo);

                Log.e("GetRideFinalActionsInput", "Running");

                String output = "GetRideFinalActionsResult";
                return serviceClient.call(encodedData, output);
            }

            @Override
            protected void onPostExecute(ApiResult apiResult) {

                if (showProgress) {
                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();
                }
                callback.onResult(apiResult);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new RideFinalActionsRequest[]{request});
    }

    // Loads the detail of a linked profile for a booking request and returns the reply as is.
    public void getLinkedProfileDetail(final Context context, final ResultCallback callback, BookingRequest2 request) {

        new AsyncTask<BookingRequest2, Void, ApiResult>() {

            private ProgressDialog progressDialog = null;

            @Override
            protected ApiResult doInBackground(BookingRequest2... bookingRequests) {

                String requestInfo = RequestBuilder.buildLinkedProfile(bookingRequests[0]);
                String encodedData = encoder.encode(requestInfo);

                String output = "GetLinkedProfileDetailResponse";
                return serviceClient.call(encodedData, output);
            }

            @Override
            protected void onPreExecute() {
                progressDialog = AppUtils.showProgress(context);
            }

            @Override
            protected void onPostExecute(ApiResult apiResult) {

                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();

                callback.onResult(apiResult);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new BookingRequest2[]{request});
    }

    // Polls the status of the active ride; with showProgress false nothing appears on screen,
    // which suits repeated polling.
    public void getActiveRideStatus(final Context context, final ResultCallback callback, ActiveRideStatusRequest request, final boolean showProgress) {

        new AsyncTask<ActiveRideStatusRequest, Void, ApiResult>() {

            private ProgressDialog progressDialog = null;

            @Override
            protected void onPreExecute() {

                if (showProgress)
                    progressDialog = AppUtils.showProgress(context);
            }

            @Override
            protected ApiResult doInBackground(ActiveRideStatusRequest... activeRideStatusRequests) {

                String requestInfo = RequestBuilder.buildActiveRideStatus(activeRideStatusRequests[0]);
                String encodedData = encoder.encode(requestInfo);

                Log.e("GetActiveRideStatus", "Running");

                String output = "GetActiveRideStatusResult";
                return serviceClient.call(encodedData, output);
            }

            @Override
            protected void onPostExecute(ApiResult apiResult) {

                if (showProgress) {
                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();
                }

                callback.onResult(apiResult);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new ActiveRideStatusRequest[]{request});
    }

    // Syncs meet points without a callback or dialog; the result only reaches the app through
    // SessionManager.
    public void getMeetPointsList(final Context context, final String apiKey, final String sessionToken, SessionRequest request) {


        new AsyncTask<SessionRequest, Void, ApiResult>() {

            @Override
            protected ApiResult doInBackground(SessionRequest... sessionRequests) {
                String requestInfo = RequestBuilder.buildMeetPoints(sessionRequests[0]);
                String encodedData = encoder.encode(requestInfo);

                String output = "GetMeetPointsListResult";
                return serviceClient.call(encodedData, output);
            }

            @Override
            protected void onPostExecute(ApiResult apiResult) {

                // Runs on the UI thread, and the field is created here because this may be the
                // first task to use it.
                if (sessionManager == null)
                    sessionManager = SessionManager.getInstance(context);
                // Only a successful result is saved; a failure keeps the stored meet points.
                if (apiResult.getCode() == 999) {
                    MeetPointsResult meetPointsResult = (MeetPointsResult) apiResult;
                    sessionManager.saveMeetPoints(meetPointsResult);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new SessionRequest[]{request});
    }

    // Requests one rate for whatever vehicle type id the settings' location holds at the time, and
    // passes the raw reply on. getRates covers all types and formats the text.
    public void getRate(final Context context, final ResultCallback callback, AppSettings appSettings) {

        new AsyncTask<AppSettings, Void, ApiResult>() {

            private ProgressDialog progressDialog = null;

            @Override
            protected ApiResult doInBackground(AppSettings... appSettings) {

                String requestInfo = RequestBuilder.buildRate(appSettings[0]);
                String encodedData = encoder.encode(requestInfo);

                String output = "GetRateResult";

                return serviceClient.call(encodedData, output);
            }

            @Override
            protected void onPreExecute() {
                progressDialog = AppUtils.showProgress(context);
            }

            @Override
            protected void onPostExecute(ApiResult apiResult) {

                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();

                callback.onResult(apiResult);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new AppSettings[]{appSettings});
    }

    // Loads the registration rules for a provider. On code 999 they are stored in
    // AppUtils.registrationRequirements and AppUtils.requiresRegistration before the callback
    // runs, so the callback can read them there.
    public void getRegistrationRequirements(final Context context, final String apiKey, final String providerId, final ResultCallback callback) {

        new AsyncTask<String, Void, ApiResult>() {

            private ProgressDialog progressDialog = null;

            @Override
            protected ApiResult doInBackground(String... strings) {

                // Both shared fields are created if needed, since this may be the first call the
                // app makes.
                if (sessionManager == null)
                    sessionManager = SessionManager.getInstance(context);

                if (encoder == null)
                    encoder = RequestEncoder.getInstance();

                // The values come from the captured parameters; the empty String[] passed to
                // executeOnExecutor carries nothing.
                String requestInfo = RequestBuilder.buildRegistrationRequirements(apiKey, providerId);
                String encodedData = encoder.encode(requestInfo);

                String output = "GetRegistrationRequirementsResult";
                ApiResult result = serviceClient.call(encodedData, output);

                if (result.getCode() == 999) {
                    RegistrationRequirements requirementsResult = (RegistrationRequirements) result;
                    AppUtils.registrationRequirements = requirementsResult.getRequirements();
                    AppUtils.requiresRegistration = requirementsResult.isRequired();
                }

                return result;
            }

            @Override
            protected void onPreExecute() {

                // A failure to show the dialog is logged and the request continues; the dismiss in
                // onPostExecute is guarded the same way.
                try {
                    progressDialog = AppUtils.showProgress(context);
                } catch (Exception ex) {
                    AppUtils.logException(ex);
                }
            }

            @Override
            protected void onPostExecute(ApiResult result) {

                try {
                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();
                } catch (Exception ignored) {
                }

                callback.onResult(result);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{});
    }

    // Loads the details of one ride and passes the reply on unchanged.
    public void getRideDetails(final Context context, final ResultCallback callback, RideDetailsRequest request) {

        new AsyncTask<RideDetailsRequest, Void, ApiResult>() {

            private ProgressDialog progressDialog = null;

            @Override
            protected ApiResult doInBackground(RideDetailsRequest... rideDetailsRequests) {

                String requestInfo = RequestBuilder.buildRideDetails(rideDetailsRequests[0]);
                String encodedData = encoder.encode(requestInfo);

                String output = "GetRideDetailsResult";
                return serviceClient.call(encodedData, output);
            }

            @Override
            protected void onPreExecute() {
                progressDialog = AppUtils.showProgress(context);
            }

            @Override
            protected void onPostExecute(ApiResult apiResult) {

                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();

                callback.onResult(apiResult);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new RideDetailsRequest[]{request});
    }

    // Loads the user's list of rides, with an optional dialog chosen by showProgress.
    public void getRidesList(final Context context, final ResultCallback callback, RidesListRequest request, final boolean showProgress) {

        new AsyncTask<RidesListRequest, Void, ApiResult>() {

            private ProgressDialog progressDialog = null;

            @Override
            protected void onPreExecute() {

                if (showProgress)
                    progressDialog = AppUtils.showProgress(context);
            }

            @Override
            protected ApiResult doInBackground(RidesListRequest... ridesListRequests) {

                String requestInfo = RequestBuilder.buildRidesList(ridesListRequests[0]);
                String encodedData = encoder.encode(requestInfo);

                String output = "GetRidesListResult";
                return serviceClient.call(encodedData, output);
            }

            @Override
            protected void onPostExecute(ApiResult apiResult) {

                if (showProgress) {
                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();
                }

                callback.onResult(apiResult);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new RidesListRequest[]{request});
    }

    // Loads the detail of an upcoming ride with no dialog; apiKey and sessionToken travel inside
    // the request object, not as separate arguments.
    public void getUpcomingRideDetail(final Context context, final ResultCallback callback, RideRequest request, final String apiKey, final String sessionToken) {

        new AsyncTask<RideRequest, Void, ApiResult>() {


            @Override
            protected void onPreExecute() {
            }

            @Override
            protected ApiResult doInBackground(RideRequest... rideRequests) {

                String requestInfo = RequestBuilder.buildUpcomingRide(rideRequests[0]);
                String encodedData = encoder.encode(requestInfo);

                String output = "GetUpcomingRideDetailResult";
                return serviceClient.call(encodedData, output);
            }

            @Override
            protected void onPostExecute(ApiResult apiResult) {

                callback.onResult(apiResult);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new RideRequest[]{request});
    }

    // Fetches the user info for the RideField and saves its profile when there is one. The
    // callback runs before the dialog is dismissed, so UI it opens appears while the dialog may
    // still be showing.
    public void getUserInfo(final Context context, final ResultCallback callback, RideField request, final boolean showProgress) {

        new AsyncTask<RideField, Void, ApiResult>() {

            private ProgressDialog progressDialog = null;

            @Override
            protected void onPreExecute() {

                if (showProgress)
                    progressDialog = AppUtils.showProgress(context);
            }

            @Override
            protected ApiResult doInBackground(RideField... rideFields) {

                if (sessionManager == null)
                    sessionManager = SessionManager.getInstance(context);

                String requestInfo = RequestBuilder.buildUserInfo(rideFields[0]);
                String encodedData = encoder.encode(requestInfo);

                String output = "GetUserInfo2Result";

                ApiResult result = serviceClient.call(encodedData, output);

                // A null profile is not saved, so a reply without one leaves the stored profile in
                // place.
                ActiveRide profile = ((RideInfo2) result).getProfile();

                if (profile != null)
                    sessionManager.saveProfile(context, profile);

                return result;
            }

            @Override
            protected void onPostExecute(ApiResult apiResult) {

                callback.onResult(apiResult);
                if (showProgress) {
                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new RideField[]{request});
    }

    // Fetches all saved locations for the given session; the same call ends updateUserLocation and
    // deleteUserLocation after code 999.
    public void getUserLocationsAll(final Context context, final ResultCallback callback, final String apiKey, final String sessionToken) {

        new AsyncTask<String, Void, ApiResult>() {

            private ProgressDialog progressDialog = null;

            @Override
            protected ApiResult doInBackground(String... strings) {

                String requestInfo = RequestBuilder.buildUserLocations(strings[0], strings[1]);
                String encodedData = encoder.encode(requestInfo);

                String output = "GetUserLocationsAllResult";
                return serviceClient.call(encodedData, output);
            }

            @Override
            protected void onPreExecute() {
                progressDialog = AppUtils.showProgress(context);
            }

            @Override
            protected void onPostExecute(ApiResult apiResult) {

                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();

                callback.onResult(apiResult);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{apiKey, sessionToken});
    }

    // Sorts the airports by name, ignoring case, and appends them to AppUtils.airports. The list
    // is cleared in onPreExecute on the UI thread and filled in onPostExecute, so it is empty
    // while sorting runs. Example: "boston" and "Albany" become "Albany", "boston".
    public class SortByNameTask extends AsyncTask<List<Airport>, Void, List<Airport>> {

        @Override
        protected List<Airport> doInBackground(List<Airport>... airportLists) {

            List<Airport> airports = airportLists[0];

            // The sort works on the list it was given in place, so the caller's list is reordered
            // too.
            Collections.sort(airports, new Comparator<Airport>() {
                public int compare(Airport airport1, Airport airport2) {
                    return (airport1.getName().compareToIgnoreCase(airport2.getName()));
                }
            });

            return airports;
        }

        @Override
        public void onPostExecute(List<Airport> airports) {

            // Adds to the list cleared in onPreExecute; a second run before this one finishes
            // would add its airports as well.
            AppUtils.airports.addAll(airports);
        }

        @Override
        protected void onPreExecute() {

            AppUtils.airports.clear();
        }
    }

    // Orders the airports by distance from the device's last known position and puts them in
    // AppUtils.nearbyAirports. If location access throws SecurityException, it instead shows an
    // alert whose button logs the user out and, when the logout reply allows it, opens the login
    // screen.
    public class NearbyLocationsTask extends AsyncTask<List<Airport>, Void, List<Airport>> {

        Location lastLocation = null;
        LocationManager locationManager;
        private Context context = null;
        /**
         * Set to false only by the SecurityException handler; onPostExecute then shows the
         * permissions alert instead of filling the list.
         */
        private boolean permissionsGranted = true;
        /**
         * Used as the logoutUser callback from the permissions alert. On code 999 it checks the
         * stored settings and opens the login screen when the session is no longer valid.
         */
        private ResultCallback callback = new ResultCallback() {
            @Override
            public void onResult(ApiResult result) {

                if (result.getCode() == 999) {

                    if (!sessionManager.getSettings().isSessionValid()) {

                        openLoginScreen();
                    }
                }
            }
        };

        /**
         * The context must be an Activity when the permissions path runs, because openLoginScreen
         * casts it to one to finish it.
         */
        public NearbyLocationsTask(Context context) {

            this.context = context;
        }

        @Override
        protected List<Airport> doInBackground(List<Airport>... airportLists) {

            List<Airport> airports = airportLists[0];

            try {
                locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

                // Providers are tried in turn (fused, then GPS, then network), and a provider's
                // result is only used when the ones before it give null or an empty Location.
                lastLocation = locationManager.getLastKnownLocation(LocationManager.FUSED_PROVIDER);

                if (lastLocation == null || lastLocation.equals(new Location(""))) {
                    lastLocation = new Location("");
                    lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                }

                if (lastLocation == null || lastLocation.equals(new Location(""))) {
                    lastLocation = new Location("");
                    lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                }

                // Without any position the airports are returned in the order received, unsorted,
                // and still added to nearbyAirports.
                if (lastLocation == null || lastLocation.equals(new Location("")))
                    return airports;

                // distanceTo returns metres. An airport whose coordinates cannot be read is
                // skipped and keeps whatever distance it had, so its place in the sort is not
                // based on this run.
                for (Airport airport : airports) {

                    try {
                        Location airportLocation = new Location(LocationManager.FUSED_PROVIDER);
                        airportLocation.setLatitude(airport.getCoordinate().getLatitude());
                        airportLocation.setLongitude(airport.getCoordinate().getLongitude());
                        airport.setDistance(lastLocation.distanceTo(airportLocation));
                    } catch (Exception ignored) {}
                }

                // Ascending order puts the nearest airport first: at 3200 m and 12000 m, the 3200
                // m one comes first.
                Collections.sort(airports, new Comparator<Airport>() {
                    public int compare(Airport airport1, Airport airport2) {
                        return Float.compare(airport1.getDistance(), airport2.getDistance());
                    }
                });

            } catch (SecurityException e) {
                // Only this exception sets the flag; any other error returns the airports as they
                // stand, so the list is still shown.
                permissionsGranted = false;
            } catch (Exception ignored) {

            }

            return airports;
        }

        /**
         * Clears activities above the login screen with FLAG_ACTIVITY_CLEAR_TOP and then finishes
         * the current one, so the user cannot go back into the signed-out screen.
         */
        public void openLoginScreen() {

            Intent intent = new Intent(context, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
            ((Activity) context).finish();
        }

        @Override
        public void onPostExecute(List<Airport> airports) {

            if (permissionsGranted) {
                AppUtils.nearbyAirports.addAll(airports);
            } else {

                // Reads the token from the same preferences file the login flows write, under the
                // key "SESSION_TOKEN"; an empty string is used when none is stored.
                final SharedPreferences preferences = context.getSharedPreferences("PREFS_FILE" + context.getString(R.string.app_name), Context.MODE_PRIVATE);
                final String sessionToken = preferences.getString("SESSION_TOKEN", "");

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // The logout runs only when the alert button is pressed, and its reply
                        // goes to the task's callback, which decides whether to open the login
                        // screen.
                        logoutUser(context, callback, "YOUR_API_KEY", sessionToken);
                    }
                };

                AppUtils.showAlert(context, "Permissions Error", "Please go to Settings to review and accept the required permissions. Once accepted, please login again.", listener);
            }
        }

        @Override
        protected void onPreExecute() {

            // Runs on the UI thread before the background work, so the list is empty until
            // onPostExecute adds the sorted airports.
            AppUtils.nearbyAirports.clear();
        }
    }
}
