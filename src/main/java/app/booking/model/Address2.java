/*
 * Holds one ride location as mutable fields: address parts, notes and meeting point, airport and
 * flight details, a passenger count and a coordinate, and joins address parts into one line
 * through formatAddress. Text fields start as "" rather than null, while flightDate, flightTime
 * and the coordinate start as null.
 */
package app.booking.model;

import java.io.Serializable;
import java.util.Date;

/**
 * A pickup, dropoff or stop location. locationType: -1 not set yet, 0 street address, 1 airport,
 * 3 the provider's default location.
 */
public class Address2 implements Serializable {

    /**
     * -1 until setType stores a code; setType takes any int, so values outside the listed codes
     * are kept as given.
     */
    private int locationType = -1;
    /**
     * Each text field starts empty; its getter returns whatever was last stored, so a setter given
     * null makes that getter return null.
     */
    private String name = "";
    private String number = "";
    private String street = "";
    private String unit = "";
    private String address = "";
    private String city = "";
    private String state = "";
    private String zip = "";
    private String country = "";
    private String label = "";
    private String notes = "";
    private String meetPoint = "";
    private String airportCode = "";
    private String airportName = "";
    private String airlineCode = "";
    private String airlineName = "";
    private String terminal = "";
    private String gate = "";
    private String flightNumber = "";
    /**
     * Both flight fields stay null until filled.
     */
    private Date flightDate;
    private Date flightTime;
    /**
     * Starts at 0 and is written through setPassengers.
     */
    private int passengers;
    /**
     * Null until setLocation; read back through getCoordinate. Coordinate is Serializable, which
     * lets an Address2 holding one be serialized with it.
     */
    private Coordinate location;

    public Address2() {
    }

    /**
     * Joins the non-empty parts in the order given, separated by ", ". For example "12 Oak St",
     * "", "Springfield", "IL" gives "12 Oak St, Springfield, IL".
     */
    public static String formatAddress(String... parts) {
        StringBuilder text = new StringBuilder();
        for (String part : parts) {
            // Null and whitespace-only parts are dropped, so they leave no empty segment or
            // doubled separator; if every part is blank the result is "".
            if (part == null || part.trim().isEmpty()) {
                continue;
            }
            // text is non-empty only after a kept part was appended, so the separator goes before
            // the second and later kept parts; e.g. " 5 Main ", null, "Dover" gives "5 Main,
            // Dover".
            if (text.length() > 0) {
                text.append(", ");
            }
            // Trimming here keeps the outer spaces of a part out of the result.
            text.append(part.trim());
        }
        return text.toString();
    }

    public int getLocationType() {
        return locationType;
    }

    public void setType(int locationType) {
        this.locationType = locationType;
    }

    /**
     * Some getters read fields under other names: getLandmarkName reads name, getBuildingNumber
     * number, getPostalCode zip, getCountryCode country.
     */
    public String getLandmarkName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBuildingNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getUnit() {
        return unit;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getPostalCode() {
        return zip;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public String getCountryCode() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public String getMeetPoint() {
        return meetPoint;
    }

    public String getAirportCode() {
        return airportCode;
    }

    public void setAirportCode(String airportCode) {
        this.airportCode = airportCode;
    }

    public String getAirportName() {
        return airportName;
    }

    public void setAirportName(String airportName) {
        this.airportName = airportName;
    }

    public String getAirlineCode() {
        return airlineCode;
    }

    public String getAirlineName() {
        return airlineName;
    }

    public String getTerminal() {
        return terminal;
    }

    public void setTerminal(String terminal) {
        this.terminal = terminal;
    }

    public String getGate() {
        return gate;
    }

    public void setGate(String gate) {
        this.gate = gate;
    }

    public String getFlightNumber() {
        return flightNumber;
    }

    public void setFlightNumber(String flightNumber) {
        this.flightNumber = flightNumber;
    }

    public Date getFlightDate() {
        return flightDate;
    }

    public void setFlightDate(Date flightDate) {
        this.flightDate = flightDate;
    }

    public Date getFlightTime() {
        return flightTime;
    }

    public void setPassengers(int passengers) {
        this.passengers = passengers;
    }

    public Coordinate getCoordinate() {
        return location;
    }

    public void setLocation(Coordinate location) {
        this.location = location;
    }
}
