/*
 * Supplies address suggestions to an autocomplete view by sending the typed text to
 * AppUtils.getPlacePredictions and turning the description of each returned JSON prediction into a
 * row. The filter stores the raw predictions in the results field. publishResults then passes
 * those predictions to SearchCache and RecentPlaces, swaps in the new row list and refreshes the
 * view.
 */
package app.vehicle.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import app.booking.ui.RecentPlaces;
import app.booking.ui.SearchCache;

import com.tornelix.gw.utils.AppUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AddressSuggestionAdapter extends ArrayAdapter<String> implements Filterable {
    private ArrayList<String> suggestions = new ArrayList<String>();

    public AddressSuggestionAdapter(Context context, int resource) {
        super(context, resource);
    }

    /**
     * Raw predictions from the latest lookup. performFiltering writes them and publishResults
     * reads them, handing the same list to SearchCache and RecentPlaces.
     */
    private ArrayList<JSONObject> results = new ArrayList<>();

    @Override
    public String getItem(int index) {
        // An out-of-range index yields an empty string instead of an exception.
        try {
            return suggestions.get(index);
        } catch (IndexOutOfBoundsException e) {
            return "";
        }

    }

    @Override
    public int getCount() {
        return suggestions.size();
    }

    @Override
    public Filter getFilter() {
        Filter filter = new Filter() {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                // Only texts of 3 to 29 characters are looked up. For any other length, values
                // stays null and count stays 0, so publishResults keeps the old rows and
                // invalidates the view. For example, "ab" triggers no lookup.
                if (constraint != null && constraint.length() > 2 && constraint.length() < 30) {
                    // Runs on the filter's worker thread, so the lookup does not block the UI. The
                    // list is built here and handed to the adapter in publishResults.
                    ArrayList<String> suggestions = new ArrayList<String>();
                    results = AppUtils.getPlacePredictions(constraint.toString());
                    for (final JSONObject result : results) {
                        try {
                            // A prediction with no string description is skipped, so the row count
                            // can be lower than the number of predictions.
                            suggestions.add(result.getString("description"));
                        } catch (JSONException e) {

                        }
                    }

                    filterResults.values = suggestions;
                    filterResults.count = suggestions.size();
                }

                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // The qualified name is needed because the parameter results shadows the field.
                SearchCache.predictions = AddressSuggestionAdapter.this.results;
                RecentPlaces.predictions = AddressSuggestionAdapter.this.results;
                // On the UI thread, where getCount and getItem read the list.
                if (results != null && results.values != null) {
                    suggestions = (ArrayList<String>) results.values;
                }

                if (results != null && results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }

        };

        return filter;
    }

}
