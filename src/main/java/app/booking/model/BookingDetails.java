/*
 * Holds one ride as mutable fields: the rider, the dates, the pickup, dropoff and stops, the
 * chosen vehicle with its rate, the counts of people, luggage and seats, payment, promo code and
 * options. The same object travels inside the rate request (AppSettings.setDetails) and the
 * book-ride request (BookingHolder.setDetails). Several accessors use other names than their
 * fields, and getEstimatedSeconds turns the stored travel duration into seconds.
 */
package app.booking.model;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * The ride being booked or priced: passenger, time, locations, vehicle and options. hourly is 1
 * for a ride booked by the hour (hourlyMinutes long) and 0 for point to point. durationHours and
 * durationMinutes hold the route's estimated travel time.
 */
public class BookingDetails implements Serializable {

    /**
     * All object fields start null and all int and boolean fields 0 or false until a setter runs;
     * nothing here validates what is stored.
     */
    private String firstName;
    private String lastName;
    private String customerId;
    /**
     * A boxed Integer, so the account can be left null, which an int field could not express.
     */
    private Integer accountId;
    private boolean guestBooking;
    private Date requestDate;
    private Date pickupDate;
    /**
     * Setters store the given Address2 by reference, so later changes to that object show through
     * this booking.
     */
    private Address2 pickupAddress;
    private Address2 dropoffAddress;
    /**
     * Null until setStops; the list is stored as given.
     */
    private List<Address2> stopAddresses;
    /**
     * Written by setVehicleId and read by getVehicleTypeId.
     */
    private String vehicleId;
    private String vehicleName;
    private String vehicleDescription;
    private String vehicleImage;
    private int vehicleCapacity;
    private int vehicleLuggageCapacity;
    /**
     * Rate and extra amount are held as text, not numbers.
     */
    private String vehicleRate;
    private String extraAmount;
    private List<RideOption> rideOptions;
    private int passengerCount;
    private int luggageCount;
    private int childSeatCount;
    private int infantSeatCount;
    /**
     * adults, children and bags are counts apart from passengerCount and luggageCount, and only
     * these three have getters.
     */
    private int adults;
    private int children;
    private int bags;
    private boolean cashPayment;
    /**
     * A payment type id as in PaymentLabels (1 cash, 2 credit card, 3 account, 0 none), kept apart
     * from the cashPayment flag.
     */
    private int paymentType;
    private String promoCode;
    /**
     * Boxed, so both stay null until set.
     */
    private Integer quantity;
    private Boolean optionEnabled;
    /**
     * Read back through getRideType; hourlyMinutes is written by setHourlyDuration, in minutes.
     */
    private int hourly;
    private int hourlyConfirmed;
    private int hourlyMinutes;
    /**
     * Neither part is range-checked: 0 h 90 min is kept as is and still converts to 5400 s in
     * getEstimatedSeconds.
     */
    private Integer durationHours;
    private Integer durationMinutes;
    private String notes;

    public BookingDetails() {
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public void setAccountId(Integer accountId) {
        this.accountId = accountId;
    }

    public void setGuestBooking(boolean guestBooking) {
        this.guestBooking = guestBooking;
    }

    public void setRequestDate(Date requestDate) {
        this.requestDate = requestDate;
    }

    public Date getPickupDate() {
        return pickupDate;
    }

    public void setPickupDate(Date pickupDate) {
        this.pickupDate = pickupDate;
    }

    public Address2 getPickupAddress() {
        return pickupAddress;
    }

    /**
     * setPickup and setDropoff write pickupAddress and dropoffAddress, read back by the matching
     * get...Address methods.
     */
    public void setPickup(Address2 pickupAddress) {
        this.pickupAddress = pickupAddress;
    }

    public Address2 getDropoffAddress() {
        return dropoffAddress;
    }

    public void setDropoff(Address2 dropoffAddress) {
        this.dropoffAddress = dropoffAddress;
    }

    public void setStops(List<Address2> stopAddresses) {
        this.stopAddresses = stopAddresses;
    }

    public String getVehicleTypeId() {
        return vehicleId;
    }

    public void setVehicleId(String vehicleId) {
        this.vehicleId = vehicleId;
    }

    public void setVehicleName(String vehicleName) {
        this.vehicleName = vehicleName;
    }

    public void setVehicleDescription(String vehicleDescription) {
        this.vehicleDescription = vehicleDescription;
    }

    public void setVehicleImage(String vehicleImage) {
        this.vehicleImage = vehicleImage;
    }

    public void setVehicleCapacity(int vehicleCapacity) {
        this.vehicleCapacity = vehicleCapacity;
    }

    public void setVehicleLuggageCapacity(int vehicleLuggageCapacity) {
        this.vehicleLuggageCapacity = vehicleLuggageCapacity;
    }

    public void setVehicleRate(String vehicleRate) {
        this.vehicleRate = vehicleRate;
    }

    public void setExtraAmount(String extraAmount) {
        this.extraAmount = extraAmount;
    }

    public void setRideOptions(List<RideOption> rideOptions) {
        this.rideOptions = rideOptions;
    }

    public void setPassengerCount(int passengerCount) {
        this.passengerCount = passengerCount;
    }

    public void setLuggageCount(int luggageCount) {
        this.luggageCount = luggageCount;
    }

    public void setChildSeatCount(int childSeatCount) {
        this.childSeatCount = childSeatCount;
    }

    public void setInfantSeatCount(int infantSeatCount) {
        this.infantSeatCount = infantSeatCount;
    }

    public int getAdults() {
        return adults;
    }

    public void setAdults(int adults) {
        this.adults = adults;
    }

    public int getChildren() {
        return children;
    }

    public void setChildren(int children) {
        this.children = children;
    }

    public int getBags() {
        return bags;
    }

    public void setBags(int bags) {
        this.bags = bags;
    }

    public void setCashPayment(boolean cashPayment) {
        this.cashPayment = cashPayment;
    }

    public void setPaymentType(int paymentType) {
        this.paymentType = paymentType;
    }

    public void setPromoCode(String promoCode) {
        this.promoCode = promoCode;
    }

    public void setQuantity(Integer quantity) {
        this.quantity = quantity;
    }

    public void setOptionEnabled(Boolean optionEnabled) {
        this.optionEnabled = optionEnabled;
    }

    public int getRideType() {
        return hourly;
    }

    public void setHourly(int hourly) {
        this.hourly = hourly;
    }

    public void setHourlyConfirmed(int hourlyConfirmed) {
        this.hourlyConfirmed = hourlyConfirmed;
    }

    public int getHourlyMinutes() {
        return hourlyMinutes;
    }

    public void setHourlyDuration(int hourlyMinutes) {
        this.hourlyMinutes = hourlyMinutes;
    }

    public void setDurationHours(Integer durationHours) {
        this.durationHours = durationHours;
    }

    public void setDurationMinutes(Integer durationMinutes) {
        this.durationMinutes = durationMinutes;
    }

    /**
     * The estimated travel time in seconds, from durationHours and durationMinutes; a part that
     * was never set counts as 0.
     */
    public long getEstimatedSeconds() {
        // Mapping null to 0 first avoids the NullPointerException that unboxing a null Integer
        // would throw.
        long hours = durationHours == null ? 0 : durationHours;
        long minutes = durationMinutes == null ? 0 : durationMinutes;
        // hours and minutes are longs, so the products are computed in long; e.g. 1 h 30 min gives
        // 3600 + 1800 = 5400.
        return hours * 3600 + minutes * 60;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }
}
