/*
 * Tests the location picker's address autocomplete against the local places server. AppRun.servers
 * starts that server before each test and AppRun.stopServers stops it afterwards. One test types
 * into the field and reads the rows of the popup. The other drives the adapter's filter directly
 * through a table of inputs, showing which input lengths send a query and which keep the previous
 * list.
 */
package com.tornelix.westbend_taxi;

import android.content.Intent;
import android.widget.AutoCompleteTextView;
import android.widget.Filterable;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.tornelix.gw.activity.PickupDropoffLocationActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowViewRootImpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Address autocomplete in the location picker, against the web stand-in's places. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AddressSuggestionTest {

    private PickupDropoffLocationActivity picker;
    private AutoCompleteTextView address;

    @Before
    public void setUp() throws Exception {
        // Also points the app's places URL at the new server's port, so each test starts from the
        // same place data.
        AppRun.servers();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PickupDropoffLocationActivity.class);
        intent.putExtra("STREET_ON_MAP", "");
        picker = Robolectric.buildActivity(PickupDropoffLocationActivity.class, intent).setup().get();
        address = picker.findViewById(R.id.actvAddress);
    }

    @After
    public void tearDown() {
        AppRun.stopServers();
    }

    private static String items(ListAdapter adapter) {
        StringBuilder out = new StringBuilder();
        // Joins the items with " / ". An empty adapter gives "", which the table's empty
        // expectations rely on.
        for (int i = 0; i < adapter.getCount(); i++) out.append(i > 0 ? " / " : "").append(adapter.getItem(i));
        return out.toString();
    }

    @Test
    public void typingThreeLettersListsTheMatchingPlaces() throws Exception {
        // The popup only opens in a window that has focus, so window focus is reported before
        // typing. Without it, isPopupShowing would stay false.
        Shadow.<ShadowViewRootImpl>extract(picker.getWindow().getDecorView().getViewRootImpl()).callWindowFocusChanged(true);
        address.requestFocus();
        address.setText("Drive");
        // Allows up to 10 s for the filter's round trip to the places server.
        assertTrue(AppRun.await(address::isPopupShowing, 10000));
        ListView list = ShadowListPopupWindow.getLatestListPopupWindow().getListView();
        AppRun.await(() -> list.getChildCount() > 0, 2000);
        AppRun.show(list.getRootView(), "suggestions", "address-suggestions");
        // AppRun.texts joins visible texts with " | ", so this expects two rows, each a single
        // text.
        assertEquals("Westbend International Airport, 1 Airport Drive, Westbend | Oakwood Park, 5 Oakwood Drive, Westbend",
                AppRun.texts(list));
    }

    /** Fewer than 3 (or 30 and more) characters keep the last list (at first none); 3 to 29 ask for places (none found empties it). */
    @Test
    public void filterQueriesOnlyFromThreeToTwentyNineCharacters() throws Exception {
        // Each row holds an input and the adapter contents expected after it. "ho" has 2
        // characters and keeps the empty list. "mall" queries. The second "ho" keeps the mall. The
        // 30-character "...road" keeps the mall. The 29-character "...hos" queries. "zzz" finds
        // nothing and empties the list.
        String[][] steps = {
                {"ho", ""},
                {"mall", "Riverside Mall, 450 River Road, Westbend"},
                {"ho", "Riverside Mall, 450 River Road, Westbend"},
                {"westbend hospital lane 77 road", "Riverside Mall, 450 River Road, Westbend"},
                {"westbend hospital lane 77 hos", "Westbend General Hospital, 77 Hospital Lane, Westbend"},
                {"zzz", ""}};
        for (String[] step : steps) {
            // An array, so the lambda below can set the flag.
            boolean[] done = {false};
            ((Filterable) address.getAdapter()).getFilter().filter(step[0], count -> done[0] = true);
            // The completion listener runs on the main looper, which AppRun.await keeps idling.
            assertTrue(AppRun.await(() -> done[0], 10000));
            // The input is used as the assertion message, so a failure names the step that broke.
            assertEquals(step[0], step[1], items(address.getAdapter()));
        }
    }
}
