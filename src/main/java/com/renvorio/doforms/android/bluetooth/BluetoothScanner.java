/*
 * Runs a Bluetooth LE scan for a form prompt and turns matching advertisements into rows of
 * decoded field values. initializeLEBluetooth must return true first, since it obtains the scanner
 * that the scan runnables use. scan and stop post those runnables to a Handler. Each result is
 * decoded with the prompt's ParsingInfo through BluetoothScanResult into bleScannedResults, while
 * key values gather in bluetoothKeyList and their count is shown in the TextView last passed to
 * scan or stop. getBleKeyFilters turns the collected keys into a query condition.
 */
package com.renvorio.doforms.android.bluetooth;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelUuid;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.renvorio.doforms.android.utilities.StringUtils;
import com.renvorio.powereqmobile.android.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.elrovex.form.api.FormEntryPrompt;

public class BluetoothScanner {

    private static final String LOG_TAG = "BluetoothScanner";

    /**
     * Request code sent with the location permission request; the activity's permission result
     * callback receives it back.
     */
    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 456;

    private Context context;
    private FormEntryPrompt entryPrompt;

    private BluetoothAdapter bluetoothAdapter;
    private BluetoothLeScanner bluetoothLeScanner;

    /**
     * Rows keyed by the value of the key field, each mapping the field prefix plus N to the text
     * of the Nth parse field.
     */
    private Hashtable<String, Hashtable<String, String>> bleScannedResults = new Hashtable<>();
    /**
     * Distinct key values in the order first seen; its size is the items-found count.
     */
    private List<String> bluetoothKeyList = new ArrayList<>();

    private Handler handler;
    private boolean doScan;


    public BluetoothScanner(Context context, FormEntryPrompt entryPrompt) {
        this.context = context;
        this.entryPrompt = entryPrompt;
        // A no-argument Handler binds to the Looper of the constructing thread, so both runnables
        // run on that thread.
        handler = new Handler();
        doScan = false;
        isScanning = false;
    }

    public boolean initializeLEBluetooth() {

        // Use this check to determine whether BLE is supported on the device. Then
        // you can selectively disable BLE-related features.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Log.d(LOG_TAG, "Must be on API 21 or greater. Current is " + String.valueOf(Build.VERSION.SDK_INT));
            // A false return from any of these checks means no scanner was obtained, and startScan
            // needs one.
            return false;
        }
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Log.d(LOG_TAG, "Bluetooth LE not supported.");
            return false;
        }


        // Initializes Bluetooth adapter.
        final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            Log.d(LOG_TAG, "Please enable BlueTooth");
            return false;
        }

        bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
        if (bluetoothLeScanner == null) {
            return false;
        }

        // On API 23 and later the context must be an Activity; the permission is only requested
        // here, and true is returned without waiting for the user's answer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ((Activity) context).requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_REQUEST_COARSE_LOCATION);
        }
        return true;
    }

    private Runnable startScan = new Runnable() {
        @Override
        public void run() {
            // Starts only when a scan was requested and none is running; the key list and counter
            // are reset, but bleScannedResults keeps rows from earlier scans.
            if (doScan && !isScanning) {
                Log.d(LOG_TAG, "Starting scan...");
                isScanning = true;
                bluetoothKeyList.clear();
                itemsFoundTextView.setText(context.getResources().getString(R.string.items_found, String.valueOf(0)));
                // An empty filter list applies no filtering, so every advertisement reaches the
                // callback and matching happens in processResult.
                List<ScanFilter> filters = new ArrayList<>();
                ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
                bluetoothLeScanner.startScan(filters, settings, mScanCallback);
            }
        }
    };

    private boolean isScanning;
    private Runnable stopScan = new Runnable() {
        @Override
        public void run() {
            // Does nothing when no scan is running.
            if (isScanning) {
                isScanning = false;
                bluetoothLeScanner.stopScan(mScanCallback);
                bluetoothLeScanner.flushPendingScanResults(mScanCallback);
            }
        }
    };

    private ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, final ScanResult result) {
            processResult(result);
        }

        @Override
        public void onBatchScanResults(final List<ScanResult> results) {
            for (ScanResult result : results) {
                processResult(result);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.d(LOG_TAG, "onScanFailed: ERROR CODE: " + String.valueOf(errorCode));
        }

        private void processResult(ScanResult result) {
            try {
                Log.d(LOG_TAG, "processResult: " + result.toString());
                Log.d(LOG_TAG, "processResult: getParsingInfo: " + entryPrompt.getParsingInfo());
                // The prompt's parsing JSON is parsed again for each result.
                ParsingInfo parsingInfo = new ParsingInfo(entryPrompt.getParsingInfo());

                String sID = parsingInfo.getServiceIdentifier();
                if (result.getScanRecord() != null && result.getScanRecord().getServiceData() != null) {
                    for (Map.Entry<ParcelUuid, byte[]> entry : result.getScanRecord().getServiceData().entrySet()) {
                        ParcelUuid parcelUuid = entry.getKey();
                        Log.d(LOG_TAG, "processResult: parcelUuid: " + parcelUuid);
                        // A service entry matches when its UUID text contains the service
                        // identifier, ignoring case, so a short identifier can match several
                        // UUIDs.
                        if (parcelUuid != null && parcelUuid.toString().toUpperCase().indexOf(sID.toUpperCase()) > -1) {
                            if (result.getScanRecord().getServiceData(parcelUuid) != null) {
                                List<ParseField> parseFields = parsingInfo.getParseFields();

                                Hashtable<String, String> hashtable = new Hashtable<>();

                                byte[] receivedData = result.getScanRecord().getServiceData().get(parcelUuid);

                                Log.d(LOG_TAG, "processResult: Received Data In Bytes : " + Arrays.toString(receivedData));
                                Log.d(LOG_TAG, "processResult: Received Data In Hex : " + BluetoothScanResult.bytesToHexString(receivedData));
                                //Do reversing here
                                if (parsingInfo.getTransmissionOrder().equals(ParsingInfo.TRANSMISSION_ORDER_LITTLE_ENDIAN)) {
                                    // Little-endian transmission reverses the whole payload in
                                    // place before any field is read, so byte and bit offsets
                                    // count from the reversed array; this comparison is
                                    // case-sensitive, unlike the byteOrder check.
                                    BluetoothScanResult.reverse(receivedData);

                                    Log.d(LOG_TAG, "processResult: Received Data In Bytes After Order : " + Arrays.toString(receivedData));

                                }

                                // Sets the shared static byte order that the integer decoders
                                // read.
                                BluetoothScanResult.byteOrder = parsingInfo.getByteOrder();

                                int position = 0;
                                String lookupFieldKey = "";
                                Object parsedResult = null;
                                String displayFieldValue = "";
                                for (ParseField parseField : parseFields) {
                                    // One row per matching service entry, keyed by the last key
                                    // value; rows without a key share the empty key and
                                    // overwrite each other.
                                    displayFieldValue = null;
                                    // If parseBluetoothData is neither bytes nor bits, nothing is
                                    // parsed and every field is stored as an empty string.
                                    if (parsingInfo.getParseBluetoothData().equals(ParsingInfo.PARSE_BLUETOOTH_DATA_IN_BYTES))
                                        parsedResult = BluetoothScanResult.parseDataInBytes(receivedData, parseField);
                                    else if (parsingInfo.getParseBluetoothData().equals(ParsingInfo.PARSE_BLUETOOTH_DATA_IN_BITS))
                                        parsedResult = BluetoothScanResult.parseDataInBits(receivedData, parseField);
                                    if (parsedResult != null)
                                        displayFieldValue = String.valueOf(parsedResult);
                                    else
                                        displayFieldValue = "";

                                    // Keys follow the order of parseFields, so the third field is
                                    // stored under the prefix plus 2.
                                    String parseFieldKey = ParsingInfo.BLUETOOTH_PARSE_FIELD_PREFIX + String.valueOf(position);
                                    Log.d(LOG_TAG, "processResult: parseField: " + parseFieldKey + " ; " + displayFieldValue);

                                    if (parseField.isBluetoothKey()) {
                                        // A key field's value enters the key list only once.
                                        if (!bluetoothKeyList.contains(displayFieldValue))
                                            bluetoothKeyList.add(displayFieldValue);
                                        lookupFieldKey = displayFieldValue;
                                    }
                                    if (!StringUtils.isNullOrEmpty(parseFieldKey))
                                        hashtable.put(parseFieldKey, displayFieldValue);
                                    position++;
                                }

                                // A later advertisement with the same key value replaces the
                                // earlier row.
                                bleScannedResults.put(lookupFieldKey, hashtable);
                            }
                        }
                    }
                } else {
                    Log.d(LOG_TAG, "processResult: device is not matched." + result.toString() + " " + result.getDevice().getName());
                }
                // The count is refreshed after every result, matching or not; any exception is
                // discarded and skips this update.
                itemsFoundTextView.setText(context.getResources().getString(R.string.items_found, String.valueOf(bluetoothKeyList.size())));
            } catch (Exception e) {
            }
        }
    };

    private TextView itemsFoundTextView;

    public void scan(View v) {
        // v must be a TextView, and it becomes the counter that later results update.
        itemsFoundTextView = (TextView) v;
        itemsFoundTextView.setText(context.getResources().getString(R.string.items_found, String.valueOf(0)));
        // Pending runnables are removed so that only the latest scan or stop request runs.
        handler.removeCallbacks(startScan);
        handler.removeCallbacks(stopScan);
        doScan = true;
        handler.post(startScan);
    }

    public void stop(View v) {
        itemsFoundTextView = (TextView) v;
        handler.removeCallbacks(startScan);
        handler.removeCallbacks(stopScan);
        doScan = false;
        handler.post(stopScan);
    }

    public boolean isScanning() {
        return isScanning;
    }

    public Hashtable<String, Hashtable<String, String>> getBleScannedResults() {
        // Returns the live table, so callers see rows added by later results.
        return bleScannedResults;
    }

    public void setBleScannedResults(Hashtable<String, Hashtable<String, String>> bleScannedResults) {
        this.bleScannedResults = bleScannedResults;
    }

    public List<String> getBluetoothKeyList() {
        return bluetoothKeyList;
    }

    public void setBluetoothKeyList(List<String> bluetoothKeyList) {
        this.bluetoothKeyList = bluetoothKeyList;
    }

    // get final query from a scanned bluetooth devices
    public String getBleKeyFilters() {
        String commaSeparator = "";
        String commaSeparatedBluetoothKeyList = "";
        // A null key is written as the text null by String.valueOf.
        for (String existingBluetoothName : bluetoothKeyList) {
            // escape quotes so scanned values cannot break out of the SQL literal
            commaSeparatedBluetoothKeyList += (commaSeparator + "'" + String.valueOf(existingBluetoothName).replace("'", "''") + "'");
            commaSeparator = ",";
        }

        // With keys A1 and O'B this yields the lookup key followed by IN ('A1','O''B').
        if (!StringUtils.isNullOrEmpty(commaSeparatedBluetoothKeyList)) {
            commaSeparatedBluetoothKeyList = entryPrompt.getLookupKey() + " IN (" + commaSeparatedBluetoothKeyList + ") ";
        }
        // Reached only when the key list is empty, since the IN clause is otherwise non-empty; the
        // condition then names the lookup field rather than the lookup key.
        if (StringUtils.isNullOrEmpty(commaSeparatedBluetoothKeyList)) {
            commaSeparatedBluetoothKeyList = entryPrompt.getLookup().lookupField + " IS NULL ";
        }
        Log.d(LOG_TAG, "getBleKeyFilters: " + commaSeparatedBluetoothKeyList);
        return commaSeparatedBluetoothKeyList;
    }
}
