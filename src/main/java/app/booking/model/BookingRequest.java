/*
 * Carries the booking-screen settings, read through getters except serviceName and
 * pointToPointLabel, which are public fields used directly. The int modes start at 0 and the text
 * fields and rideTimeSettings at null until filled.
 */
package app.booking.model;

/**
 * The provider's booking-screen settings (SessionManager.getBookingSettings()): the info text,
 * where and how the extra field is shown, and which optional rows appear.
 */
public class BookingRequest {

    private String message;
    private int type;
    private int serviceType;
    /**
     * Public and without a getter, so callers read and write it as a field, as with
     * pointToPointLabel.
     */
    public String serviceName;
    private String label;
    private String checkedText;
    private int inputType;
    private int passengerMode;
    private String providerTitle;
    public String pointToPointLabel;
    private int notesMode;
    /**
     * getRideTimeSettings returns null until this is filled.
     */
    private RideTimeSettings rideTimeSettings;

    public BookingRequest() {
    }

    public String getMessage() {
        return message;
    }

    public int getType() {
        return type;
    }

    public int getServiceType() {
        return serviceType;
    }

    public String getLabel() {
        return label;
    }

    public String getCheckedText() {
        return checkedText;
    }

    public int getInputType() {
        return inputType;
    }

    public int getPassengerMode() {
        return passengerMode;
    }

    public String getProviderTitle() {
        return providerTitle;
    }

    public int getNotesMode() {
        return notesMode;
    }

    public RideTimeSettings getRideTimeSettings() {
        return rideTimeSettings;
    }
}
