// Stand-in for the label-printer sample app's settings screen: printer model and link (network address or
// Bluetooth MAC), kept in the default preferences under the keys BasePrint reads.
package com.obvovan.ptouch.sdk.printdemo;

import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import com.obvovan.ptouch.sdk.PrinterInfo;

public class Activity_Settings extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(this);
        String[] models = new String[PrinterInfo.Model.values().length];
        for (int i = 0; i < models.length; i++) models[i] = PrinterInfo.Model.values()[i].name();
        screen.addPreference(list("printerModel", "Printer model", models, models[0]));
        screen.addPreference(list("port", "Port", new String[] {"BLUETOOTH", "NET"}, "BLUETOOTH"));
        screen.addPreference(text("address", "IP address"));
        screen.addPreference(text("macAddress", "Bluetooth MAC address"));
        setPreferenceScreen(screen);
    }

    private ListPreference list(String key, String title, String[] values, String defaultValue) {
        ListPreference p = new ListPreference(this);
        p.setEntries(values);
        p.setEntryValues(values);
        p.setDefaultValue(defaultValue);
        return (ListPreference) withSummary(p, key, title);
    }

    private EditTextPreference text(String key, String title) {
        return (EditTextPreference) withSummary(new EditTextPreference(this), key, title);
    }

    /** The summary shows the stored value. */
    private Preference withSummary(Preference p, String key, String title) {
        p.setKey(key);
        p.setTitle(title);
        p.setSummary(getPreferenceManager().getSharedPreferences().getString(key, ""));
        p.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object value) {
                preference.setSummary(String.valueOf(value));
                return true;
            }
        });
        return p;
    }
}
