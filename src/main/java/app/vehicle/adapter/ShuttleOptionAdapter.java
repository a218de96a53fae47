/*
 * Backs a list with vehicle types appended one at a time. Each row uses the platform's two-line
 * item layout and reuses a recycled row when one is given. A row's name is bold when its id equals
 * the id fixed at construction.
 */
package app.vehicle.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.booking.model.VehicleType;

import java.util.ArrayList;

/**
 * The shuttle/share options of the vehicle type screen: name and description per row, the
 * currently chosen vehicle id in bold.
 */
public class ShuttleOptionAdapter extends BaseAdapter {

    private final Context context;
    private final String selectedVehicleId;
    private final ArrayList<VehicleType> items = new ArrayList<>();

    public ShuttleOptionAdapter(Context context, String selectedVehicleId) {
        this.context = context;
        this.selectedVehicleId = selectedVehicleId;
    }

    public void addItem(VehicleType item) {
        items.add(item);
        // Notifying on every append lets a list that is already showing refresh; adding n items
        // causes n refreshes.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public VehicleType getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id; items are only ever appended, so a position keeps its
        // item.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            // A row is inflated only when no recycled row is offered. A reused row keeps whatever
            // was set on it last.
            row = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        VehicleType item = items.get(position);
        TextView name = row.findViewById(android.R.id.text1);
        TextView description = row.findViewById(android.R.id.text2);
        name.setText(item.getName());
        description.setText(item.getDescription());
        // A null id never matches, even when selectedVehicleId is null too. Both bold and normal
        // are set because a recycled row may still carry the other style.
        boolean selected = item.getId() != null && item.getId().equals(selectedVehicleId);
        name.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
        return row;
    }
}
