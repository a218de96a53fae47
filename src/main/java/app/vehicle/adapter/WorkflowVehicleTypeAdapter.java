/*
 * Renders vehicle types as compact rows for the booking flow, showing name, ETA, passenger and bag
 * counts, image, rate and an info button. Tapping the info button hands that row's button view and
 * VehicleType to the listener given to the constructor. selectedId and etas are public, and
 * changes to them show on the next getView. Every decoded image is drawn at the size of the first
 * one, and getView writes the matched ETA text into the model.
 */
package app.vehicle.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.booking.ui.BookRideFragment;
import app.booking.core.model.AppSettings;
import app.booking.model.VehicleEta;
import app.booking.model.VehicleType;

import com.tornelix.gw.utils.AppUtils;
import com.tornelix.gw.utils.SessionManager;
import com.tornelix.westbend_taxi.R;

import java.util.ArrayList;

public class WorkflowVehicleTypeAdapter extends BaseAdapter {

    private ArrayList<VehicleType> items = null;
    private LayoutInflater inflater = null;
    /**
     * Matched against VehicleType.getName in getView, not getId.
     */
    public String selectedId = null;
    public ArrayList<VehicleEta> etas;
    Context context = null;
    /**
     * -100 means no image size has been recorded yet; the first decoded image sets both
     * dimensions.
     */
    int imageWidth = -100;
    int imageHeight = -100;
    BookRideFragment screen;
    /**
     * Dereferenced on every info-button tap, so it must be non-null by then.
     */
    BookRideFragment.OnItemActionListener listener;

    public WorkflowVehicleTypeAdapter(Context context, BookRideFragment.OnItemActionListener listener, String selectedId, AppSettings rateInput, ArrayList<VehicleEta> etas) {
        items = new ArrayList<VehicleType>();
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.selectedId = selectedId;
        this.etas = etas;
        this.listener = listener;
    }

    public void addItem(VehicleType item) {
        items.add(item);
        // Any exception from notifying observers is swallowed; the item stays added either way.
        try {
            notifyDataSetChanged();
        } catch (Exception e) {
        }

    }

    public void clear() {
        items.clear();
    }

    @Override
    public VehicleType getItem(int position) {
        return items.get(position);
    }

    /**
     * Returns the live backing list, not a copy, so changes made through it do not notify
     * observers.
     */
    public ArrayList<VehicleType> getItems() {
        return items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public class WorkflowViewHolder {
        public TextView title;
        public TextView maxPassengers;
        public TextView maxBags;
        public TextView rate;
        public TextView vehicleEta;
        public LinearLayout rateLayout;
        public ImageView vehicleImage;
        public ImageView bagsLogo;
        public ImageView infoButton;
        public ImageView passengersLogo;
        public View activeMarker;
        public ProgressBar progressBar;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        WorkflowViewHolder viewHolder = null;
        View v = convertView;

        if (v == null) {
            viewHolder = new WorkflowViewHolder();
            v = inflater.inflate(R.layout.item_vehicle_type_workflow, null);
            viewHolder.maxPassengers = v.findViewById(R.id.tvMaxPassengers);
            viewHolder.maxBags = v.findViewById(R.id.tvMaxBags);
            viewHolder.rate = v.findViewById(R.id.tvRate);
            viewHolder.title = v.findViewById(R.id.tvTitle);
            viewHolder.vehicleEta = v.findViewById(R.id.tvVehicleEta);
            viewHolder.vehicleImage = v.findViewById(R.id.ivVehicle);
            viewHolder.bagsLogo = v.findViewById(R.id.ivBagsLogo);
            viewHolder.passengersLogo = v.findViewById(R.id.ivPassengersLogo);

            viewHolder.rateLayout = v.findViewById(R.id.llVehicleRate);
            viewHolder.progressBar = v.findViewById(R.id.pbGetRateProgressBar);
            viewHolder.infoButton = v.findViewById(R.id.ivInfoButton);

            viewHolder.activeMarker = v.findViewById(R.id.vActivated);
            v.setTag(viewHolder);
        } else {
            viewHolder = (WorkflowViewHolder) v.getTag();
        }

        VehicleType type = null;
        try {
            type = items.get(position);
        } catch (Exception e) {
            type = items.get(position);
        }

        // getName must be non-null, because ETA matching and selection below call equals on it.
        viewHolder.title.setText(type.getName());

        viewHolder.vehicleEta.setVisibility(View.GONE);
        if (etas != null && !etas.isEmpty()) {
            for (final VehicleEta eta : etas) {
                // Matches on either id or name. The first usable ETA (non-empty and at most 60
                // minutes) stops the loop; any non-match before it hides the ETA, though a later
                // match can show it again. With an empty or null list the row shows no ETA.
                if ((type.getId().equals(eta.getId()) || type.getName().equals(eta.getId()))) {
                    // Example: etaMinutes 45 or exactly 60 shows "ETA " plus the eta text, while
                    // 60.5 does not pass.
                    if (!eta.eta.isEmpty() && eta.etaMinutes <= 60.0) {
                        viewHolder.vehicleEta.setVisibility(View.VISIBLE);
                        viewHolder.vehicleEta.setText("ETA " + eta.eta);
                        type.vehicleEta = "ETA " + eta.eta;
                        break;
                    } else {
                        viewHolder.vehicleEta.setVisibility(View.GONE);
                    }
                } else {
                    viewHolder.vehicleEta.setVisibility(View.GONE);
                }
            }
        }

        if (type.maxPassengers > 0) {
            viewHolder.passengersLogo.setVisibility(View.VISIBLE);
            viewHolder.maxPassengers.setVisibility(View.VISIBLE);
            viewHolder.maxPassengers.setText(String.valueOf(type.maxPassengers));
        } else {
            viewHolder.passengersLogo.setVisibility(View.GONE);
            viewHolder.maxPassengers.setVisibility(View.GONE);
            viewHolder.maxPassengers.setText("");
        }

        if (type.maxBags > 0) {
            viewHolder.bagsLogo.setVisibility(View.VISIBLE);
            viewHolder.maxBags.setVisibility(View.VISIBLE);
            viewHolder.maxBags.setText(String.valueOf(type.maxBags));
        } else {
            viewHolder.bagsLogo.setVisibility(View.GONE);
            viewHolder.maxBags.setVisibility(View.GONE);
            viewHolder.maxBags.setText("");
        }

        byte[] pic = items.get(position).image;
        if (pic == null || pic.length == 0) {
            viewHolder.vehicleImage.setVisibility(View.INVISIBLE);
        } else {
            Bitmap bmp = BitmapFactory.decodeByteArray(pic, 0, pic.length);
            if (bmp != null) {
                // all vehicle images are scaled to the size of the first decoded one
                if (imageHeight == -100 || imageWidth == -100) {
                    imageHeight = bmp.getHeight();
                    imageWidth = bmp.getWidth();
                }
                // Example: if the first decoded image is 120x80, a later 200x100 image is
                // stretched to 120x80. The recorded size persists for the adapter's lifetime,
                // including after clear.
                bmp = Bitmap.createScaledBitmap(bmp, imageWidth, imageHeight, false);
                viewHolder.vehicleImage.setVisibility(View.VISIBLE);
                viewHolder.vehicleImage.setImageBitmap(bmp);
            } else {
                viewHolder.vehicleImage.setVisibility(View.INVISIBLE);
            }
        }

        // Final copies for the anonymous listener. It is replaced on every bind, so a recycled row
        // reports its current item.
        final WorkflowViewHolder capturedHolder = viewHolder;
        final VehicleType capturedType = type;

        viewHolder.infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onItemAction(capturedHolder.infoButton, capturedType);
            }
        });

        // Selection matches on name, and the selected row also gets the orange info icon instead
        // of the blue one.
        if (items.get(position).getName().equals(selectedId)) {
            viewHolder.activeMarker.setVisibility(View.VISIBLE);
            viewHolder.infoButton.setImageDrawable(context.getResources().getDrawable(R.drawable.vehicle_info_orange));
        } else {
            viewHolder.activeMarker.setVisibility(View.INVISIBLE);
            viewHolder.infoButton.setImageDrawable(context.getResources().getDrawable(R.drawable.vehicle_info_blue));
        }

        // While loading, an empty rate shows a gray placeholder and a spinner. Outside loading, an
        // empty rate hides the whole rate row instead of showing blank text.
        if (AppUtils.loading && type.rate.isEmpty()) {
            viewHolder.rateLayout.setVisibility(View.VISIBLE);
            viewHolder.rate.setText("Getting rate...");
            viewHolder.progressBar.setVisibility(View.VISIBLE);
            viewHolder.rate.setTextColor(context.getResources().getColor(R.color.gray));

        } else if (!type.rate.isEmpty()) {
            viewHolder.rate.setText(type.rate);
            viewHolder.progressBar.setVisibility(View.GONE);
            if (!type.rate.equals("n/a"))
                viewHolder.rate.setTextColor(context.getResources().getColor(R.color.green));
            else
                viewHolder.rate.setTextColor(context.getResources().getColor(R.color.gray));
            viewHolder.rateLayout.setVisibility(View.VISIBLE);
        } else {
            viewHolder.rateLayout.setVisibility(View.GONE);
        }

        int mode = SessionManager.getInstance(context).getRateDisplayMode();
        // Applied after the branches above, so session mode 2 hides the rate row whatever they
        // set; no other mode value is checked here.
        if (mode == 2)
            viewHolder.rateLayout.setVisibility(View.GONE);

        return v;
    }
}
