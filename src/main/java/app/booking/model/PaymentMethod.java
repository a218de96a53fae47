/*
 * Holds one saved payment method as mutable fields: its id, kind and account, display text and
 * nickname, whether it is the default, the card details with expiry and postal code, and a token
 * with two int companions. Every field has a setter; accountId, nickname, tokenId and tokenKey
 * have no getter in this class.
 */
package app.booking.model;

/**
 * A saved payment method. paymentTypeId is the kind of payment (see app.booking.data.PaymentLabels),
 * cardType the card brand (see AppUtils.cardTypeName).
 */
public class PaymentMethod {

    private int id;
    /**
     * PaymentLabels.getLabel turns this id into a label and returns "" for an id outside its
     * labels array.
     */
    private int paymentTypeId;
    private int accountId;
    private String description;
    private String nickname;
    /**
     * Read through isDefault() and written through setDefault; false until set.
     */
    private boolean isDefault;
    private int cardType;
    /**
     * Held as a String, so the number is kept exactly as given, including leading zeros.
     */
    private String cardNumber;
    private String holderName;
    /**
     * expMonth and expYear are read through getExpiryMonth and getExpiryYear; both stay 0 until
     * set and no range is checked.
     */
    private int expMonth;
    private int expYear;
    private String postalCode;
    private String token;
    private int tokenId;
    private int tokenKey;

    public PaymentMethod() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getPaymentTypeId() {
        return paymentTypeId;
    }

    public void setPaymentTypeId(int paymentTypeId) {
        this.paymentTypeId = paymentTypeId;
    }

    public void setAccountId(int accountId) {
        this.accountId = accountId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    public int getCardType() {
        return cardType;
    }

    public void setCardType(int cardType) {
        this.cardType = cardType;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public String getHolderName() {
        return holderName;
    }

    public void setHolderName(String holderName) {
        this.holderName = holderName;
    }

    public int getExpiryMonth() {
        return expMonth;
    }

    public void setExpMonth(int expMonth) {
        this.expMonth = expMonth;
    }

    public int getExpiryYear() {
        return expYear;
    }

    public void setExpYear(int expYear) {
        this.expYear = expYear;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setTokenId(int tokenId) {
        this.tokenId = tokenId;
    }

    public void setTokenKey(int tokenKey) {
        this.tokenKey = tokenKey;
    }
}
