// Stand-in for the shipping client's Rate: one carrier's offer for a shipment.
package com.shippo.model;

import com.google.gson.annotations.SerializedName;

public class Rate {
    private String objectId;
    private Object provider, servicelevel, amount, currency, carrierAccount;
    private Integer days;
    @SerializedName("estimated_days")
    private Integer estimateDays;

    public String getObjectId() { return objectId; }
    public Object getProvider() { return provider; }
    public Object getServicelevel() { return servicelevel; }
    public Object getAmount() { return amount; }
    public Object getCurrency() { return currency; }
    public Object getCarrierAccount() { return carrierAccount; }
    public Object getDays() { return days; }
    public Object getEstimateDays() { return estimateDays; }
}
