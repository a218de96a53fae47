package app.booking.client.model;

/**
 * A corporate account the user books on. code 1 means the account's rates can be asked for all
 * vehicle types in one request.
 */
public class AccountInfo {

    /**
     * Neither field has a setter, so both stay 0 on an instance built with the constructor.
     */
    private int id;
    private int code;

    public AccountInfo() {
    }

    public int getId() {
        return id;
    }

    public int getCode() {
        return code;
    }
}
