/*
 * Holds the sign-up answers as plain fields, with a getter and setter for each and one reset
 * method. It implements Serializable so the whole model can travel as one intent extra between
 * screens. Every String field starts as the empty string, and reset puts each one back to that, so
 * a getter only returns null if a setter was handed null.
 */
package com.renvorio.doforms.android.data;

import java.io.Serializable;

/**
 * What the sign-up screens collect, handed between them and to the sign-up request. Every String
 * field named billing* or place* is sent by SignupFreeAccountTask through its getter, found by
 * reflection, so each such field needs a public getter.
 */
public class SignupProcessModel implements Serializable {

    /**
     * Fixed at 1, so a serialized copy still loads after compatible changes such as added fields;
     * changing this value makes copies written earlier fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    /** The intent extra under which the model travels. */
    public static final String CLASSNAME = SignupProcessModel.class.getName();
    /**
     * Each String starts as "" rather than null, so callers can call methods on a getter's result
     * without a null check, as long as no setter was given null.
     */
    private String firstName = "";
    private String lastName = "";
    private String email = "";
    private String password = "";
    /**
     * Kept next to password, but nothing here compares the two, so any match check lives with the
     * callers.
     */
    private String pwdConfirm = "";
    private String phoneNumber = "";
    private String pin = "";
    private String industry = "";
    private String companyName = "";
    private String companySize = "";
    private String jobFunction = "";
    private String partnerPhone = "";
    private String partnerEmail = "";
    private String partnerState = "";
    private String partnerStoreNumber = "";
    /**
     * These four fields fall under the billing* and place* rule above; any new String field with
     * either prefix joins that set and needs a public getter as well.
     */
    private String billingAddress = "";
    private String placeId = "";
    private String placeName = "";
    private String placePhone = "";
    /**
     * A primitive, so it starts false, can never be null and is outside the String rule.
     */
    private boolean subscribe;

    /** Forgets everything entered, for a fresh start of the sign-up. */
    public void reset() {
        // Sets every String back to "" rather than null and subscribe back to false, matching the
        // field initialisers; a field added to the class must also be added here, or its value
        // survives a reset.
        firstName = "";
        lastName = "";
        email = "";
        password = "";
        pwdConfirm = "";
        phoneNumber = "";
        pin = "";
        industry = "";
        companyName = "";
        companySize = "";
        jobFunction = "";
        partnerPhone = "";
        partnerEmail = "";
        partnerState = "";
        partnerStoreNumber = "";
        billingAddress = "";
        placeId = "";
        placeName = "";
        placePhone = "";
        subscribe = false;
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

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPwdConfirm() {
        return pwdConfirm;
    }

    public void setPwdConfirm(String pwdConfirm) {
        this.pwdConfirm = pwdConfirm;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    /**
     * Spelled getPIN and setPIN, so a lookup that builds getPin from the field name pin would not
     * find them.
     */
    public String getPIN() {
        return pin;
    }

    public void setPIN(String pin) {
        this.pin = pin;
    }

    public String getIndustry() {
        return industry;
    }

    public void setIndustry(String industry) {
        this.industry = industry;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getCompanySize() {
        return companySize;
    }

    public void setCompanySize(String companySize) {
        this.companySize = companySize;
    }

    public String getJobFunction() {
        return jobFunction;
    }

    public void setJobFunction(String jobFunction) {
        this.jobFunction = jobFunction;
    }

    public String getPartnerPhone() {
        return partnerPhone;
    }

    public void setPartnerPhone(String partnerPhone) {
        this.partnerPhone = partnerPhone;
    }

    public String getPartnerEmail() {
        return partnerEmail;
    }

    public void setPartnerEmail(String partnerEmail) {
        this.partnerEmail = partnerEmail;
    }

    public String getPartnerState() {
        return partnerState;
    }

    public void setPartnerState(String partnerState) {
        this.partnerState = partnerState;
    }

    public String getPartnerStoreNumber() {
        return partnerStoreNumber;
    }

    public void setPartnerStoreNumber(String partnerStoreNumber) {
        this.partnerStoreNumber = partnerStoreNumber;
    }

    public String getBillingAddress() {
        return billingAddress;
    }

    public void setBillingAddress(String billingAddress) {
        this.billingAddress = billingAddress;
    }

    public String getPlaceId() {
        return placeId;
    }

    public void setPlaceId(String placeId) {
        this.placeId = placeId;
    }

    public String getPlaceName() {
        return placeName;
    }

    public void setPlaceName(String placeName) {
        this.placeName = placeName;
    }

    public String getPlacePhone() {
        return placePhone;
    }

    public void setPlacePhone(String placePhone) {
        this.placePhone = placePhone;
    }

    public boolean isSubscribe() {
        return subscribe;
    }

    public void setSubscribe(boolean subscribe) {
        this.subscribe = subscribe;
    }
}
