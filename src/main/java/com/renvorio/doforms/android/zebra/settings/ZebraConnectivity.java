/*
 * Builds its layout in code: a Bluetooth/Network radio pair, three labelled single-line fields and
 * an OK button, all in a ScrollView. onCreate loads the stored values from SettingsHelper.
 * showFields shows only the MAC row for Bluetooth, or only the IP and port rows for network, and
 * it runs again on every radio change. save checks the fields of the chosen mode and writes all
 * four preferences at once before closing; bad input only shows a toast and keeps the screen open.
 */
package com.renvorio.doforms.android.zebra.settings;

import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.renvorio.doforms.android.activities.doFormsActivity;

/**
 * Settings screen of the Zebra printer: Bluetooth (MAC address) or network (IP address and
 * port). Save keeps the settings for SettingsHelper and closes the screen.
 */
public class ZebraConnectivity extends doFormsActivity {

    private RadioButton mBluetooth;
    private EditText mMac;
    private EditText mIp;
    private EditText mPort;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // 16 dp converted to pixels, e.g. 32 px on a screen with density 2.0; the cast truncates
        // any fraction.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);

        RadioGroup group = new RadioGroup(this);
        mBluetooth = new RadioButton(this);
        // RadioGroup keeps only one button checked by tracking ids, so each button built in code
        // needs its own unique id before it is added.
        mBluetooth.setId(View.generateViewId());
        mBluetooth.setText("Bluetooth");
        RadioButton network = new RadioButton(this);
        network.setId(View.generateViewId());
        network.setText("Network");
        group.addView(mBluetooth);
        group.addView(network);
        root.addView(group);

        mMac = field(root, "MAC address", InputType.TYPE_CLASS_TEXT);
        mIp = field(root, "IP address", InputType.TYPE_CLASS_TEXT);
        mPort = field(root, "Port", InputType.TYPE_CLASS_NUMBER);

        Button save = new Button(this);
        save.setText(android.R.string.ok);
        root.addView(save);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(root);
        setContentView(scroll);

        // The listener is registered before the stored mode is checked, so the setChecked call
        // below also runs showFields; showFields is called again once the texts are filled.
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup g, int checkedId) {
                showFields();
            }
        });
        (SettingsHelper.isBluetooth(this) ? mBluetooth : network).setChecked(true);
        mMac.setText(SettingsHelper.getBluetoothAddress(this));
        mIp.setText(SettingsHelper.getIp(this));
        mPort.setText(SettingsHelper.getPort(this));
        showFields();

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    /**
     * Puts a label over a single-line field in a vertical row, adds the row to root and returns
     * the field. The row is the field's parent, which is what showFields hides, so the label and
     * the field disappear together.
     */
    private EditText field(LinearLayout root, String label, int inputType) {
        TextView tv = new TextView(this);
        tv.setText(label);
        EditText et = new EditText(this);
        et.setInputType(inputType);
        et.setSingleLine(true);
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.VERTICAL);
        row.addView(tv);
        row.addView(et);
        root.addView(row);
        return et;
    }

    /**
     * GONE rather than INVISIBLE, so a hidden row takes no space. In network mode the IP and port
     * rows show and the MAC row is removed from the layout.
     */
    private void showFields() {
        boolean bt = mBluetooth.isChecked();
        ((View) mMac.getParent()).setVisibility(bt ? View.VISIBLE : View.GONE);
        ((View) mIp.getParent()).setVisibility(bt ? View.GONE : View.VISIBLE);
        ((View) mPort.getParent()).setVisibility(bt ? View.GONE : View.VISIBLE);
    }

    /** Saves unless the chosen connection lacks its address (or a port 1..65535). */
    void save() {
        boolean bt = mBluetooth.isChecked();
        String mac = mMac.getText().toString().trim();
        String ip = mIp.getText().toString().trim();
        String port = mPort.getText().toString().trim();
        String error = null;
        // Only the fields of the chosen mode are checked; e.g. Bluetooth with a MAC and an empty
        // IP still saves.
        if (bt && mac.length() == 0) {
            error = "There is no bluetooth address";
        } else if (!bt && (ip.length() == 0 || !isPort(port))) {
            error = "There is no ip address or port";
        }
        if (error != null) {
            Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
            return;
        }
        // All four keys are written whatever the mode, so the values of the hidden mode are kept
        // as typed (trimmed). commit stores them synchronously before finish closes the screen.
        SettingsHelper.prefs(this).edit()
                .putBoolean(SettingsHelper.KEY_BLUETOOTH, bt)
                .putString(SettingsHelper.KEY_MAC_ADDRESS, mac)
                .putString(SettingsHelper.KEY_IP, ip)
                .putString(SettingsHelper.KEY_PORT, port)
                .commit();
        finish();
    }

    /**
     * Accepts exactly 1 through 65535: "9100" passes, while "0", "65536", "" and non-digits give
     * false.
     */
    private static boolean isPort(String s) {
        try {
            int p = Integer.parseInt(s);
            return p > 0 && p < 65536;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
