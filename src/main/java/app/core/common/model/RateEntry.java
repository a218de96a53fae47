package app.core.common.model;

/**
 * One vehicle type's rate inside a multiple-rate reply.
 */
public class RateEntry {

    public RateResult rate;
    /**
     * The id of the vehicle type that this rate belongs to.
     */
    public String typeId;

    public RateEntry() {
    }
}
