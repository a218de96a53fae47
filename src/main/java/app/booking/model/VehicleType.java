package app.booking.model;

/**
 * A vehicle type of the provider. The rate texts are filled in by RideService once rates arrive;
 * they start empty so the lists can test them before that.
 */
public class VehicleType {

    private String id;
    private String name;
    private String description;
    /**
     * Zero until set; an int cannot tell an unknown limit from none.
     */
    public int maxPassengers;
    public int maxBags;
    public byte[] image;
    private String imageUrl;
    public String rate = "";
    public String hourlyRate = "";
    public String minimumHours = "";
    public String vehicleEta = "";

    public VehicleType() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * Returns the public field itself, so a write through either one shows in both.
     */
    public String getRate() {
        return rate;
    }
}
