package app.booking.model;

/**
 * Base of every service reply: the result code (999 means success) and the server's message.
 */
public class ApiResult {

    /**
     * 0 until filled, which differs from the success code 999.
     */
    private int code;
    private String message;

    public ApiResult() {
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
