package app.booking.model;

/**
 * Asks for the vehicles near a location. vehicleTypes lists the type names, each followed by "|".
 */
public class BookingRequest3 {

    private String apiKey;
    private String token;
    private Coordinate location;
    /**
     * Every name ends with "|", so the types Sedan and SUV give "Sedan|SUV|".
     */
    private String vehicleTypes;

    public BookingRequest3() {
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setLocation(Coordinate location) {
        this.location = location;
    }

    public void setVehicleTypes(String vehicleTypes) {
        this.vehicleTypes = vehicleTypes;
    }
}
