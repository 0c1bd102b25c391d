// Stand-in for the Places SDK's Place and its Field names.
package com.google.android.libraries.places.api.model;

public abstract class Place {
    public enum Field { ID, NAME, LAT_LNG, ADDRESS }

    public abstract String getId();

    public abstract String getName();

    public abstract String getAddress();

    public abstract String getPhoneNumber();
}
