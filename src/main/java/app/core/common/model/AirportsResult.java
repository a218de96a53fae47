package app.core.common.model;

import app.booking.model.ApiResult;
import com.tornelix.gw.structs.Airport;

import java.util.ArrayList;
import java.util.List;

/**
 * The provider's airports.
 */
public class AirportsResult extends ApiResult {

    private List<Airport> airports;

    public AirportsResult() {
    }

    /** A copy of the list each time, so callers that sort it in parallel do not share one list. */
    public List<Airport> getAirports() {
        // Null stays null; only the list is copied, and the Airport objects inside are shared.
        return airports == null ? null : new ArrayList<>(airports);
    }
}
