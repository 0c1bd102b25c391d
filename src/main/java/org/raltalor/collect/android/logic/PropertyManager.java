package org.raltalor.collect.android.logic;

import android.content.Context;

import com.renvorio.doforms.android.utilities.CommonUtils;

import org.elrovex.core.services.IPropertyManager;

/** The device facts the forms engine may ask for by name; "deviceid" is the device's id. */
public class PropertyManager implements IPropertyManager {

    public static final String DEVICE_ID_PROPERTY = "deviceid";

    private final Context mContext;

    public PropertyManager(Context context) {
        mContext = context;
    }

    /** The value of the named property, or null for a name it does not know. */
    @Override
    public String getSingularProperty(String propertyName) {
        // Matches regardless of case; a null name does not match and gets null.
        if (DEVICE_ID_PROPERTY.equalsIgnoreCase(propertyName)) {
            // Asked for on every call; nothing is cached here.
            return CommonUtils.getInstance().getDeviceID(mContext);
        }
        return null;
    }
}
