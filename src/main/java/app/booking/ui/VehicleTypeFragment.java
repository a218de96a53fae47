/*
 * Lists the vehicle types stored in the session for the user to pick from, plus a shuttle/share
 * row when the session config enables it. onCreateView finds the views. onActivityCreated then
 * reads VEHICLE_ID, GetRateInput and listVehicleEtaItems from the host activity's intent, fills
 * AppUtils.vehicleAdapter and wires the click handlers, so it relies on those views already
 * existing. Tapping a vehicle finishes the activity with its id. Tapping the shuttle row opens a
 * dialog for adults, children and bags, and Save returns those counts with the shuttle vehicle id
 * as RESULT_OK extras.
 */
package app.booking.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.vehicle.adapter.ShuttleOptionAdapter;
import app.vehicle.adapter.VehicleTypeAdapter;

import app.booking.core.model.AppSettings;
import app.booking.core.model.ShuttleResult;
import app.booking.model.VehicleEta;
import app.booking.model.VehicleType;

import com.tornelix.gw.utils.AppUtils;
import com.tornelix.gw.utils.RideService;
import com.tornelix.gw.utils.SessionManager;
import com.tornelix.westbend_taxi.R;

import java.util.ArrayList;

public class VehicleTypeFragment extends Fragment {
    private ArrayList<VehicleEta> etaItems;
    /**
     * Comes from the intent's VEHICLE_ID extra and is handed to both adapters.
     */
    private String vehicleId = null;
    /**
     * Passenger counts that seed both the shuttle row's text and the dialog's spinner selections.
     */
    private AppSettings rateInput = null;
    private SessionManager session = null;
    private ArrayList<VehicleType> vehicleTypes = null;
    ListView vehicleListView = null;
    ListView shuttleOptionsView = null;
    ShuttleOptionAdapter shuttleAdapter;
    private View rootView = null;
    private TextView emptyView = null;

    public interface OptionSelectedListener {
        void onOptionsSelected(String vehicleId, int adults, int children, int bags);
    }

    /**
     * Reads the tapped row from AppUtils.vehicleAdapter, the same adapter set on vehicleListView,
     * so the position lines up. It then finishes the host activity with RESULT_OK and only the
     * vehicle id under VEHICLE_ID.
     */
    private AdapterView.OnItemClickListener vehicleClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            VehicleType vType = AppUtils.vehicleAdapter.getItem(position);
            Intent returnIntent = new Intent();
            returnIntent.putExtra("VEHICLE_ID", vType.getId());
            getActivity().setResult(Activity.RESULT_OK, returnIntent);
            getActivity().finish();
        }
    };

    /**
     * The shuttle list holds just the one Shuttle/Share row, so any click opens the options dialog
     * for it.
     */
    private AdapterView.OnItemClickListener shareClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            VehicleType vType = shuttleAdapter.getItem(position);
            showShareOptionsDialog(vType);
        }
    };

    /**
     * Appends every session vehicle type in order; this is called once, right after the adapter is
     * created.
     */
    private void addOptionsToAdapter() {
        for (VehicleType vehicleType : vehicleTypes) {
            AppUtils.vehicleAdapter.addItem(vehicleType);
        }
    }

    private void showShareOptionsDialog(VehicleType option) {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_shuttleshare_options);
        dialog.setCanceledOnTouchOutside(false);

        final Spinner adultsSpinner;
        final Spinner bagsSpinner;
        final Spinner childrenSpinner;

        // Adults start at 1 while bags and children start at 0. A count's list index is therefore
        // count - 1 for adults and equal to the count for the other two.
        Integer[] adults = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
        Integer[] bags = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
        Integer[] children = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
        ArrayAdapter<Integer> adultsAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_white_item, adults);
        ArrayAdapter<Integer> bagsAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_white_item, bags);
        ArrayAdapter<Integer> childrenAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_white_item, children);
        dialog.getWindow().getAttributes().width = WindowManager.LayoutParams.MATCH_PARENT;
        int adultsSelection = rateInput.getPassengers().getAdults();
        int childrenSelection = rateInput.getPassengers().getChildren();
        int bagsSelection = rateInput.getPassengers().getBags();

        adultsSpinner = dialog.findViewById(R.id.spinnerAdults);
        adultsSpinner.setAdapter(adultsAdapter);
        // For example, 3 adults selects index 2, which holds 3, and 0 bags selects index 0.
        adultsSpinner.setSelection(adultsSelection - 1);
        bagsSpinner = dialog.findViewById(R.id.spinnerBags);
        bagsSpinner.setAdapter(bagsAdapter);
        bagsSpinner.setSelection(bagsSelection);
        childrenSpinner = dialog.findViewById(R.id.spinnerChildren);
        childrenSpinner.setAdapter(childrenAdapter);
        childrenSpinner.setSelection(childrenSelection);

        Button cancel = dialog.findViewById(R.id.btnCancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        Button save = dialog.findViewById(R.id.btnSave);
        save.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent returnIntent = new Intent();
                returnIntent.putExtra("VEHICLE_ID", option.getId());
                // Each extra is the spinner's selected value rather than its index, so 3 adults is
                // sent as 3.
                returnIntent.putExtra("ADULTS", (Integer)adultsSpinner.getSelectedItem());
                returnIntent.putExtra("CHILDREN", (Integer)childrenSpinner.getSelectedItem());
                returnIntent.putExtra("BAGS", (Integer)bagsSpinner.getSelectedItem());
                getActivity().setResult(Activity.RESULT_OK, returnIntent);
                getActivity().finish();
            }
        });

        dialog.show();
    }

    /**
     * Shows the shuttle list only when the config's shuttle-share status is nonzero. Any exception
     * while reading the config or counts is logged, and the list is left as it was.
     */
    public void loadShuttleShare() {
        ShuttleResult shuttleShare;

        try {
            shuttleShare = session.getConfig().getShuttleShare();
            if (shuttleShare.getStatus() != 0) {
                shuttleOptionsView.setVisibility(View.VISIBLE);
                // Builds a fresh adapter on each call, so calling again replaces the row instead
                // of duplicating it.
                shuttleAdapter = new ShuttleOptionAdapter(getActivity(), vehicleId);
                VehicleType shuttleOption = new VehicleType();
                shuttleOption.setName("Shuttle/Share");
                shuttleOption.setId(shuttleShare.getVehicleId());
                int adults = rateInput.getPassengers().getAdults();
                int children = rateInput.getPassengers().getChildren();
                int bags = rateInput.getPassengers().getBags();
                // Builds the row description with singular or plural words and omits zero children
                // or bags. For example, 2 adults, 0 children and 1 bag give "2 Adults , 1 Bag ".
                String optionText = adults + ((adults > 1) ? " Adults " : " Adult ");
                if (children > 0) {
                    optionText += ", " + children + ((children > 1) ? " Children " : " Child ");
                }
                if (bags > 0) {
                    optionText += ", " + bags + ((bags > 1) ? " Bags " : " Bag ");
                }
                shuttleOption.setDescription(optionText);
                shuttleAdapter.addItem(shuttleOption);

                shuttleOptionsView.setAdapter(shuttleAdapter);
                shuttleOptionsView.setOnItemClickListener(shareClickListener);
                shuttleOptionsView.setBackgroundColor(getResources().getColor(R.color.very_light_gray));
                shuttleOptionsView.setDivider(new ColorDrawable(getResources().getColor(R.color.transparent)));
                shuttleOptionsView.setDividerHeight(3);
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        RideService.getInstance();
        session = SessionManager.getInstance(getActivity());
        vehicleTypes = new ArrayList<>();
        vehicleTypes.addAll(session.getVehicleTypes());
        // The launching intent must carry extras; if VEHICLE_ID is absent, vehicleId stays null.
        Bundle extras = getActivity().getIntent().getExtras();
        vehicleId = extras.getString("VEHICLE_ID");
        // A failed lookup or cast is ignored here, leaving rateInput null.
        try {
            rateInput = (AppSettings) getActivity().getIntent().getExtras().get("GetRateInput");
        } catch (Exception e) {

        }
        try {
            // This is a raw cast; a failure is logged, and etaItems then stays null when it is
            // passed to the adapter.
            etaItems = (ArrayList) extras.get("listVehicleEtaItems");
        } catch (Exception e) {
            AppUtils.logException(e);
        }
        // Stored in AppUtils, where vehicleClickListener reads it back by row position.
        AppUtils.vehicleAdapter = new VehicleTypeAdapter(getActivity(), vehicleId, rateInput, etaItems);
        addOptionsToAdapter();
        // Runs after the vehicle adapter is filled, and its caught failures do not stop the
        // vehicle list setup below.
        loadShuttleShare();
        vehicleListView.setAdapter(AppUtils.vehicleAdapter);
        vehicleListView.setOnItemClickListener(vehicleClickListener);
        vehicleListView.setBackgroundColor(getResources().getColor(R.color.list_lightblue_background));
        vehicleListView.setDivider(new ColorDrawable(getResources().getColor(R.color.list_lightblue_background)));
        vehicleListView.setDividerHeight(20);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootView = inflater.inflate(R.layout.list_view_2_sections, null);
        vehicleListView = rootView.findViewById(android.R.id.list);
        shuttleOptionsView = rootView.findViewById(R.id.lvShuttleShareOptions);
        emptyView = rootView.findViewById(R.id.emptyResults);
        // The emptyResults view shows in place of the list while the vehicle adapter has no rows.
        vehicleListView.setEmptyView(emptyView);
        AppUtils.applyTypeface(rootView, getActivity());
        AppUtils.applyTheme(rootView, getActivity());
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public String toString() {
        // Returns a fixed name wherever the fragment is printed.
        return "VehicleTypeFragment";
    }
}
