/*
 * Robolectric tests for the vehicle type chooser screen and its row adapters. Each test stores
 * provider settings as JSON under SETTINGS in the app's shared preferences: a rate display mode, a
 * shuttle/share option and two vehicle types, one of them with a PNG image. The tests then read
 * the types back through SessionManager. reset clears the static AppUtils fields that the adapters
 * and the screen share, both before and after each test. The first test puts the session's types
 * into AppUtils.typeAdapter and fetches their rates while AppRun's servers run, then opens
 * VehicleTypeActivity with the booking screen's extras and reads the choice from its result
 * intent. The other tests build VehicleTypeAdapter rows directly, with rates set by hand.
 */
package com.tornelix.westbend_taxi;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import app.booking.core.model.AppSettings;
import app.booking.model.BookingDetails;
import app.booking.model.VehicleEta;
import app.booking.model.VehicleType;
import app.vehicle.adapter.VehicleTypeAdapter;
import app.vehicle.adapter.WorkflowVehicleTypeAdapter;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tornelix.gw.activity.VehicleTypeActivity;
import com.tornelix.gw.utils.AppUtils;
import com.tornelix.gw.utils.RideService;
import com.tornelix.gw.utils.SessionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The vehicle type chooser, opened as the booking screen opens it (request 2105). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VehicleTypeTest {

    private Application app;
    private ArrayList<VehicleEta> etas;

    /**
     * Runs both before and after every test because AppUtils.loading, vehicleAdapter and
     * typeAdapter are static and would otherwise carry one test's state into the next; etas is
     * rebuilt for the same reason.
     */
    @Before
    @After
    public void reset() {
        app = RuntimeEnvironment.getApplication();
        AppUtils.loading = false;
        AppUtils.vehicleAdapter = null;
        AppUtils.typeAdapter = null;
        // One ETA names a type by its name (Town Car), the other by an id ('3'); the expected rows
        // show an ETA only for Town Car, so the id-keyed entry reaches no row.
        etas = new Gson().fromJson("[{'id':'Town Car','eta':'4 mins '},{'id':'3','eta':'9 mins '}]",
                new TypeToken<ArrayList<VehicleEta>>() {}.getType());
    }

    /** The session's provider settings: rate display mode, shuttle/share and two vehicle types. */
    private void settings(int mode) {
        // A solid 64x32 bitmap, compressed to PNG, becomes Town Car's image; a later test checks
        // for width 64 to see that it was decoded from these settings.
        Bitmap bitmap = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        // Gson writes the byte array as a JSON array of numbers. Minibus has no description, bags
        // or image, which is why its rows show only its name and 12.
        String types = "[{'id':'1','name':'Town Car','description':'Black sedan','maxPassengers':3,'maxBags':2,"
                + "'image':" + new Gson().toJson(png.toByteArray()) + "},{'id':'3','name':'Minibus','maxPassengers':12}]";
        // The quote replacement runs over the finished string, image numbers included, which hold
        // no quotes. The shuttle option's vehicleId 2 is the id the shuttle save returns in the
        // first test. commit writes synchronously, so the settings are stored before the next
        // read.
        app.getSharedPreferences("PREFS_FILE" + app.getString(R.string.app_name), Context.MODE_PRIVATE).edit().putString("SETTINGS",
                ("{'rateDisplayMode':" + mode + ",'account':{'code':1},'config':{'shuttleShare':{'status':1,"
                        + "'vehicleId':'2'}},'vehicleTypes':" + types + "}").replace('\'', '"')).commit();
    }

    /** The rate request as the booking screen builds it: display mode and passenger counts. */
    private static AppSettings rateInput(int mode) {
        AppSettings input = new AppSettings();
        input.getConfig().setRateDisplayMode(mode);
        BookingDetails details = new BookingDetails();
        // These counts reappear in the expected output: the shuttle row reads "2 Adults , 1
        // Child", the dialog preselects 2 adults, and the saved result carries 2 and 1.
        details.setAdults(2);
        details.setChildren(1);
        input.setDetails(details);
        return input;
    }

    private VehicleTypeActivity open(AppSettings input) {
        Intent intent = new Intent(app, VehicleTypeActivity.class);
        // VEHICLE_ID names the type already chosen: 1 here, which is Town Car.
        intent.putExtra("VEHICLE_ID", "1");
        intent.putExtra("listVehicleEtaItems", etas);
        intent.putExtra("GetRateInput", input);
        return Robolectric.buildActivity(VehicleTypeActivity.class, intent).setup().get();
    }

    @Test
    public void chooserListsSessionTypesWithRatesAndReturnsTheChoice() throws Exception {
        // Mode 3 is the mode whose rows show the rate, the hourly rate and the minimum hours
        // together.
        settings(3);
        AppSettings input = rateInput(3);
        AppRun.servers();
        try {
            // The booking screen's list holds the session's types, so the rates land in them.
            AppUtils.typeAdapter = new WorkflowVehicleTypeAdapter(app, null, "1", input, etas);
            for (VehicleType type : SessionManager.getInstance(app).getVehicleTypes()) {
                AppUtils.typeAdapter.addItem(type);
            }
            // The test then polls AppUtils.loading, which must turn false within 10000 ms for the
            // rates to count as loaded.
            RideService.getInstance().getRates(app, input, null);
            assertTrue(AppRun.await(() -> !AppUtils.loading, 10000));
        } finally {
            // The stop sits in finally so that a failed wait still shuts the servers down.
            AppRun.stopServers();
        }

        VehicleTypeActivity screen = open(input);
        AppRun.show(screen, "vehicle-types");
        ListView list = screen.findViewById(android.R.id.list);
        ListView shuttle = screen.findViewById(R.id.lvShuttleShareOptions);
        assertEquals("Shuttle/Share | 2 Adults , 1 Child ", AppRun.texts(shuttle));
        assertEquals("Town Car | Black sedan | 3 | 2 | ETA 4 mins  | USD $9.50 | USD $45.00/hr | 2 hour minimum | "
                + "Minibus | 12 | USD $17.00 | USD $80.00/hr | 3 hour minimum", AppRun.texts(list));
        // The second row is Minibus, id 3; clicking it must return that id in VEHICLE_ID and close
        // the screen.
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertEquals("3", shadowOf(screen).getResultIntent().getStringExtra("VEHICLE_ID"));
        assertTrue(screen.isFinishing());

        // A fresh screen is needed because the first one has finished.
        screen = open(input);
        shuttle = screen.findViewById(R.id.lvShuttleShareOptions);
        shuttle.performItemClick(shuttle.getChildAt(0), 0, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(2, ((Spinner) dialog.findViewById(R.id.spinnerAdults)).getSelectedItem());
        dialog.findViewById(R.id.btnCancel).performClick();
        // Cancel must close the dialog and leave the chooser open, with no result.
        assertFalse(dialog.isShowing() || screen.isFinishing());

        shuttle.performItemClick(shuttle.getChildAt(0), 0, 0);
        dialog = ShadowDialog.getLatestDialog();
        AppRun.idleFor(100);
        AppRun.show(dialog.getWindow().getDecorView(), "dialog", "vehicle-types-shuttle");
        ((Spinner) dialog.findViewById(R.id.spinnerBags)).setSelection(3);
        dialog.findViewById(R.id.btnSave).performClick();
        Intent result = shadowOf(screen).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // Expected "2 2 1 3": vehicle 2 from the shuttle settings, 2 adults and 1 child from
        // rateInput unchanged, 3 bags from the spinner. The -1 defaults would show any missing
        // extra.
        assertEquals("2 2 1 3", result.getStringExtra("VEHICLE_ID") + " " + result.getIntExtra("ADULTS", -1) + " "
                + result.getIntExtra("CHILDREN", -1) + " " + result.getIntExtra("BAGS", -1));
        assertTrue(screen.isFinishing());
    }

    /** Each rate display mode (0-3) for a rated type and an "n/a" one in the recycled row: the texts shown and the hourly block. */
    @Test
    public void rowsFollowTheRateDisplayMode() throws Exception {
        // The hourly value is the visibility of llHourlyRate: 0 is View.VISIBLE and 8 is
        // View.GONE. Modes 0 and 1 show only the rate, with the block gone in mode 0 and visible
        // in mode 1. Mode 2 shows no rate text at all, not even Minibus's n/a. Mode 3 adds the
        // hourly rate and the minimum.
        String[] expected = {
                "Town Car | Black sedan | 3 | 2 | ETA 4 mins  | USD $9.50 (hourly 8) / Minibus | 12 | n/a",
                "Town Car | Black sedan | 3 | 2 | ETA 4 mins  | USD $9.50 (hourly 0) / Minibus | 12 | n/a",
                "Town Car | Black sedan | 3 | 2 | ETA 4 mins  (hourly 8) / Minibus | 12",
                "Town Car | Black sedan | 3 | 2 | ETA 4 mins  | USD $9.50 | USD $45.00/hr | 2 hour minimum (hourly 0)"
                        + " / Minibus | 12 | n/a"};
        for (int mode = 0; mode < 4; mode++) {
            settings(mode);
            ArrayList<VehicleType> types = SessionManager.getInstance(app).getVehicleTypes();
            // The rates are written by hand onto the session's type objects, so no server is
            // needed.
            types.get(0).rate = "USD $9.50";
            types.get(0).hourlyRate = "USD $45.00/hr";
            types.get(0).minimumHours = "2 hour minimum";
            types.get(1).rate = "n/a";
            VehicleTypeAdapter adapter = new VehicleTypeAdapter(app, "1", rateInput(mode), etas);
            adapter.addItem(types.get(0));
            adapter.addItem(types.get(1));
            View rated = adapter.getView(0, null, null);
            assertEquals("mode " + mode, expected[mode], AppRun.texts(rated) + " (hourly "
                    + rated.findViewById(R.id.llHourlyRate).getVisibility() + ") / " + AppRun.texts(adapter.getView(1, rated, null)));
            types.clear();
        }
    }

    /** While rates load a type without one shows "Getting rate..."; its row then shows the rate. Image and marker. */
    @Test
    public void rowShowsLoadingThenRateWithImageAndSelection() throws Exception {
        settings(0);
        ArrayList<VehicleType> types = SessionManager.getInstance(app).getVehicleTypes();
        // Selecting id 3 marks Minibus, and passing null ETAs means no ETA text in any row.
        VehicleTypeAdapter adapter = new VehicleTypeAdapter(app, "3", rateInput(0), null);
        adapter.addItem(types.get(0));
        adapter.addItem(types.get(1));
        // While loading is true, a type with no rate shows "Getting rate..." with the progress bar
        // visible.
        AppUtils.loading = true;
        View row = adapter.getView(0, null, null);
        assertEquals("Town Car | Black sedan | 3 | 2 | Getting rate...", AppRun.texts(row));
        assertEquals(View.VISIBLE, row.findViewById(R.id.pbGetRateProgressBar).getVisibility());
        assertEquals(64, ((BitmapDrawable) ((ImageView) row.findViewById(R.id.ivVehicle)).getDrawable()).getBitmap().getWidth());
        // Town Car is not the chosen type, so its activation marker is invisible.
        assertEquals(View.INVISIBLE, row.findViewById(R.id.vActivated).getVisibility());

        AppUtils.loading = false;
        types.get(1).rate = "USD $17.00";
        // The Town Car view is reused for Minibus, which has no image, so the image view must turn
        // invisible and the marker must become visible.
        row = adapter.getView(1, row, null);
        assertEquals("Minibus | 12 | USD $17.00", AppRun.texts(row));
        assertEquals(View.GONE, row.findViewById(R.id.pbGetRateProgressBar).getVisibility());
        assertEquals(View.INVISIBLE, row.findViewById(R.id.ivVehicle).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.vActivated).getVisibility());
    }
}
