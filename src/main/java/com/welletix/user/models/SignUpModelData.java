/*
 * A plain holder with private fields and accessors, which Gson fills and writes out by field, not
 * through the getters. A screen reads the stored user, changes a field through a setter and stores
 * the user again, as HomeFragment does with the unread count. Fields without setters keep the
 * values they were read with.
 */
package com.welletix.user.models;

/**
 * The signed-in user as the server sends it and as it is stored in the preferences (Gson in both
 * directions, so the field names are the JSON keys). Only the fields the screens change have
 * setters: currency, promo code, Stripe customer id, e-mail, verification, social sign-up and the
 * unread notification count.
 */
public class SignUpModelData {

    /**
     * The class has no constructor of its own, so Gson fills it by field. A key missing from the
     * JSON leaves the ints at 0, the float at 0.0 and the references at null.
     */
    private int id;
    private String first_name;
    private String last_name;
    private String email;
    private String profile_image;
    private String access_token;
    private String country_code;
    private String phone;
    private String currency_code;
    private String currency_symbol;
    private int promocode_id;
    private String promocode;
    private String promocode_type;
    /**
     * A float like PromocodeData.promocode_value, whose meaning depends on promocode_type.
     */
    private float promocode_value;
    private String stripe_cust_id;
    /**
     * A String, not a boolean, so checks on it compare text.
     */
    private String is_verified;
    private int social_signup;
    /**
     * Overwritten from the category response on the home screen, then stored again.
     */
    private int unread_notification_cnt;
    /**
     * Nested objects read from the same JSON; they stay null when the server leaves them out.
     */
    private SignUpSetting usersetting;
    private SignUpAddressDetails useraddress;

    public int getId() {
        return id;
    }

    public String getFirst_name() {
        return first_name;
    }

    public String getLast_name() {
        return last_name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getProfile_image() {
        return profile_image;
    }

    public String getAccess_token() {
        return access_token;
    }

    public String getCountry_code() {
        return country_code;
    }

    public String getPhone() {
        return phone;
    }

    public String getCurrency_code() {
        return currency_code;
    }

    public void setCurrency_code(String currency_code) {
        this.currency_code = currency_code;
    }

    public String getCurrency_symbol() {
        return currency_symbol;
    }

    public void setCurrency_symbol(String currency_symbol) {
        this.currency_symbol = currency_symbol;
    }

    public int getPromocode_id() {
        return promocode_id;
    }

    public void setPromocode_id(int promocode_id) {
        this.promocode_id = promocode_id;
    }

    public String getPromocode() {
        return promocode;
    }

    public void setPromocode(String promocode) {
        this.promocode = promocode;
    }

    public String getPromocode_type() {
        return promocode_type;
    }

    public void setPromocode_type(String promocode_type) {
        this.promocode_type = promocode_type;
    }

    public float getPromocode_value() {
        return promocode_value;
    }

    public void setPromocode_value(float promocode_value) {
        this.promocode_value = promocode_value;
    }

    public String getStripe_cust_id() {
        return stripe_cust_id;
    }

    public void setStripe_cust_id(String stripe_cust_id) {
        this.stripe_cust_id = stripe_cust_id;
    }

    public String getIs_verified() {
        return is_verified;
    }

    public void setIs_verified(String is_verified) {
        this.is_verified = is_verified;
    }

    public int getSocial_signup() {
        return social_signup;
    }

    public void setSocial_signup(int social_signup) {
        this.social_signup = social_signup;
    }

    public int getUnread_notification_cnt() {
        return unread_notification_cnt;
    }

    /**
     * Changes only this object. The new count reaches other screens once the caller stores the
     * user again, as HomeFragment does.
     */
    public void setUnread_notification_cnt(int unread_notification_cnt) {
        this.unread_notification_cnt = unread_notification_cnt;
    }

    public SignUpSetting getUsersetting() {
        return usersetting;
    }

    /**
     * Returns null when the response had no useraddress key.
     */
    public SignUpAddressDetails getUseraddress() {
        return useraddress;
    }
}
