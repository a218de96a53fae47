package app.core.common.model;

import app.booking.model.ApiResult;
import com.tornelix.gw.structs.Airport;

import java.util.List;

/**
 * The provider's airports.
 */
public class AirportsResult extends ApiResult {

    private List<Airport> airports;

    public AirportsResult() {
    }

    public List<Airport> getAirports() {
        return airports;
    }
}
