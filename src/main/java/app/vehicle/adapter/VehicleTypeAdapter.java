/*
 * Renders one row per VehicleType with name, description, passenger and bag counts, image, ETA,
 * rate and hourly details, plus an active marker for the type whose id equals selectedId. Whether
 * the hourly rate and minimum hours show is decided by two settings together: the session's rate
 * display mode and the rate display mode in the AppSettings config. getView also writes the
 * matched ETA text back into the VehicleType it draws. Rows are recycled through ViewHolder, so
 * visibility is reset on every bind.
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

import app.booking.core.model.AppSettings;
import app.booking.model.VehicleEta;
import app.booking.model.VehicleType;

import com.tornelix.gw.utils.AppUtils;
import com.tornelix.gw.utils.SessionManager;
import com.tornelix.westbend_taxi.R;

import java.util.ArrayList;

public class VehicleTypeAdapter extends BaseAdapter {

    private ArrayList<VehicleType> items = null;
    private LayoutInflater inflater = null;
    /**
     * Compared with VehicleType.getId in getView to place the active marker.
     */
    private String selectedId = null;
    /**
     * Only its config's rate display mode is read. getView dereferences it, so it must be non-null
     * whenever rows are drawn.
     */
    private AppSettings rateInput = null;
    Context context = null;
    /**
     * May be null; getView treats null and an empty list alike.
     */
    ArrayList<VehicleEta> etas;

    public VehicleTypeAdapter(Context context, String selectedId, AppSettings rateInput, ArrayList<VehicleEta> etas) {
        items = new ArrayList<VehicleType>();
        this.context = context;
        this.rateInput = rateInput;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.selectedId = selectedId;
        this.etas = etas;
    }

    public void addItem(VehicleType item) {
        items.add(item);
        // Observers are notified once per added item.
        notifyDataSetChanged();
    }

    public void clear() {
        // Observers are not notified here; the next addItem call does that.
        items.clear();
    }

    @Override
    public VehicleType getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable across clear and re-add.
        return position;
    }

    /**
     * Holds a row's child views in the row's tag so that recycled rows skip the lookups.
     */
    public class ViewHolder {
        public TextView title;
        public TextView description;
        public TextView maxPassengers;
        public TextView maxBags;
        public TextView minHours;
        public TextView hourlyRate;
        public TextView rate;
        public TextView vehicleEta;
        public LinearLayout rateLayout;
        public LinearLayout hourlyRateLayout;
        public ImageView vehicleImage;
        public ImageView bagsLogo;
        public ImageView passengersLogo;
        public View activeMarker;
        public ProgressBar progressBar;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder = null;
        View v = convertView;

        // A new row is inflated and its views looked up once. A recycled row takes the holder from
        // its tag and still shows the previous item until the fields below are set.
        if (v == null) {
            viewHolder = new ViewHolder();
            v = inflater.inflate(R.layout.item_vehicle_type, null);
            viewHolder.title = v.findViewById(R.id.tvTitle);
            viewHolder.description = v.findViewById(R.id.tvDescription);
            viewHolder.maxPassengers = v.findViewById(R.id.tvMaxPassengers);
            viewHolder.maxBags = v.findViewById(R.id.tvMaxBags);
            viewHolder.minHours = v.findViewById(R.id.tvMinHours);
            viewHolder.hourlyRate = v.findViewById(R.id.tvHourlyRate);
            viewHolder.rate = v.findViewById(R.id.tvRate);
            viewHolder.vehicleEta = v.findViewById(R.id.tvVehicleEta);
            viewHolder.vehicleImage = v.findViewById(R.id.ivVehicle);
            viewHolder.bagsLogo = v.findViewById(R.id.ivBagsLogo);
            viewHolder.passengersLogo = v.findViewById(R.id.ivPassengersLogo);

            viewHolder.rateLayout = v.findViewById(R.id.llVehicleRate);
            viewHolder.hourlyRateLayout = v.findViewById(R.id.llHourlyRate);
            viewHolder.progressBar = v.findViewById(R.id.pbGetRateProgressBar);

            viewHolder.activeMarker = v.findViewById(R.id.vActivated);
            v.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) v.getTag();
        }

        VehicleType type = items.get(position);

        // ETAs match on the type's name, not its id. A row with no matching ETA shows none. If
        // several ETAs match, the last one wins.
        viewHolder.vehicleEta.setVisibility(View.GONE);
        if (etas != null && !etas.isEmpty()){
            for (VehicleEta eta : etas){
                if (type.getName().equals(eta.getId())){
                    viewHolder.vehicleEta.setVisibility(View.VISIBLE);
                    viewHolder.vehicleEta.setText("ETA "+eta.eta);
                    // The shown ETA text is stored on the model object as well as in the view.
                    type.vehicleEta = "ETA "+eta.eta;
                }
            }
        }

        // While AppUtils.loading is set, a type with no rate yet shows a gray placeholder and a
        // spinner. Once a rate string exists, it is shown even during loading. With loading off
        // and an empty rate, the else branch shows an empty text in green.
        if (AppUtils.loading && type.rate.isEmpty()) {

            viewHolder.rateLayout.setVisibility(View.VISIBLE);
            viewHolder.rate.setText("Getting rate...");
            viewHolder.progressBar.setVisibility(View.VISIBLE);
            viewHolder.rate.setTextColor(context.getResources().getColor(R.color.gray));

        } else {
            viewHolder.rate.setText(type.rate);
            viewHolder.progressBar.setVisibility(View.GONE);
            // "n/a" is shown in gray, a rate in green.
            if (!type.rate.equals("n/a"))
                viewHolder.rate.setTextColor(context.getResources().getColor(R.color.green));
            else
                viewHolder.rate.setTextColor(context.getResources().getColor(R.color.gray));
            viewHolder.rateLayout.setVisibility(View.VISIBLE);
        }

        // The session mode is combined with the config mode below. Mode 3 shows hourly details
        // when they are set, 2 hides the rate row, and 0 hides the hourly fields unless the config
        // check below overrides it.
        int mode = SessionManager.getInstance(context).getRateDisplayMode();

        if (mode == 3) {
            // Hidden when empty or equal to the zero placeholders " 0.00/hr" (note the leading
            // space) and "0 hour minimum".
            if (!type.hourlyRate.isEmpty() && !type.hourlyRate.equals(" 0.00/hr")) {
                viewHolder.hourlyRate.setText(type.hourlyRate);
                viewHolder.hourlyRate.setVisibility(View.VISIBLE);
            } else {
                viewHolder.hourlyRate.setText("");
                viewHolder.hourlyRate.setVisibility(View.GONE);
            }
        
            if (!type.minimumHours.isEmpty() && !type.minimumHours.equals("0 hour minimum")) {
                viewHolder.minHours.setText(type.minimumHours);
                viewHolder.minHours.setVisibility(View.VISIBLE);
            } else {
                viewHolder.minHours.setText("");
                viewHolder.minHours.setVisibility(View.GONE);
            }
        } else {
            // Outside mode 3, minHours is not touched here; the checks below may show or hide it.
            viewHolder.hourlyRateLayout.setVisibility(View.GONE);
            viewHolder.hourlyRate.setVisibility(View.GONE);
        }

        // Config mode 1 forces the hourly fields visible whatever the session mode is. So does a
        // row whose rate and hourly rate are both blank once trimmed and stripped of "n/a" and
        // "0.00/hr". For example, rate "n/a" and hourlyRate " 0.00/hr" both reduce to "", so the
        // fields show.
        if (rateInput.getConfig().getRateDisplayMode() == 1 || (type.rate.trim().replace("n/a", "").replace("0.00/hr", "").isEmpty() && type.hourlyRate.trim().replace("n/a", "").replace("0.00/hr", "").isEmpty())) {
            viewHolder.hourlyRateLayout.setVisibility(View.VISIBLE);
            viewHolder.hourlyRate.setVisibility(View.VISIBLE);
            viewHolder.minHours.setVisibility(View.VISIBLE);
        }
        else if (mode == 0 || rateInput.getConfig().getRateDisplayMode() == 0) {
            viewHolder.hourlyRateLayout.setVisibility(View.GONE);
            viewHolder.hourlyRate.setVisibility(View.GONE);
            viewHolder.minHours.setVisibility(View.GONE);
        }

        // Applied after the rate branches, so mode 2 hides the rate row whatever they set.
        if (mode == 2)
            viewHolder.rateLayout.setVisibility(View.GONE);
        // An empty name hides the title.
        if (type.getName() != null && !type.getName().isEmpty()) {
            viewHolder.title.setVisibility(View.VISIBLE);
            viewHolder.title.setText(type.getName());
        } else {
            viewHolder.title.setVisibility(View.GONE);
        }

        if (type.getDescription() != null && !type.getDescription().isEmpty()) {
            viewHolder.description.setVisibility(View.VISIBLE);
            viewHolder.description.setText(type.getDescription());
        } else {
            viewHolder.description.setVisibility(View.GONE);
        }

        // A zero or negative count hides both the icon and the number.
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

        byte[] pic = type.image;
        if (pic == null || pic.length == 0) {
            // INVISIBLE rather than GONE keeps the image's space in the row.
            viewHolder.vehicleImage.setVisibility(View.INVISIBLE);
        } else {
            // If decoding fails, the image is hidden as for a type with none.
            Bitmap bmp = BitmapFactory.decodeByteArray(pic, 0, pic.length);
            if (bmp != null) {
                viewHolder.vehicleImage.setVisibility(View.VISIBLE);
                // Width and height are the bitmap's own, so the scaling keeps its size.
                bmp = Bitmap.createScaledBitmap(bmp, bmp.getWidth(), bmp.getHeight(), false);
                viewHolder.vehicleImage.setImageBitmap(bmp);
            } else {
                viewHolder.vehicleImage.setVisibility(View.INVISIBLE);
            }
        }

        // The marker matches on id, while the ETA above matches on name. getId must be non-null
        // because equals is called on it, and a null selectedId marks no row.
        if (items.get(position).getId().equals(selectedId)) {
            viewHolder.activeMarker.setVisibility(View.VISIBLE);
        } else {
            viewHolder.activeMarker.setVisibility(View.INVISIBLE);
        }

        return v;
    }
}
