/*
 * A form question widget that runs a Bluetooth LE scan and turns advertisements into lookup rows.
 * The button toggles scanning: a start posts the startScan runnable, and a stop posts stopScan and
 * then builds a SQL-style IN clause from the key values seen, before calling setPopulateCSVData.
 * The scan callback decodes each matching advertisement into numbered field strings, grouped by
 * its key value. Later, setParsingDestinations maps the chosen answer back to its key and saves
 * that group as JSON in the default SharedPreferences. The doScan and isScanning flags are shared
 * by the runnables, the button and the window attach/detach hooks, all of which act through the
 * main-thread handler.
 */
package org.raltalor.collect.android.widgets;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelUuid;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvorio.doforms.android.bluetooth.BluetoothScanResult;
import com.renvorio.doforms.android.bluetooth.ParseField;
import com.renvorio.doforms.android.bluetooth.ParsingInfo;
import com.renvorio.doforms.android.drawable.ShadingShape;
import com.renvorio.doforms.android.drawable.ShadingShape.FillStyle;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.utilities.JsonUtils;
import com.renvorio.doforms.android.utilities.StringUtils;
import com.renvorio.powereqmobile.android.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.views.QuestionView;

@SuppressLint("ViewConstructor")
public class BluetoothWidget extends LookupWidget {
    /**
     * Log tag used by most messages here; the shading method logs under a literal of the same
     * text.
     */
    private static final String TAG = "BluetoothWidget";
    private TextView itemsFoundTextView;
    private Button bluetoothButton;

    /**
     * Maps each key value to its decoded fields, named "__bluetooth_field_0",
     * "__bluetooth_field_1" and so on. A later advertisement with the same key replaces the
     * earlier map, and nothing here clears this table between scans.
     */
    private Hashtable<String, Hashtable<String, String>> bluetoothParsingHashtable = new Hashtable<String, Hashtable<String, String>>();
    /**
     * Distinct key values in the order they were first seen; its size is the "items found" count.
     * It is cleared when a scan starts.
     */
    private List<String> bluetoothKeyList = new ArrayList<String>();

    private BluetoothLeScanner bluetoothLeScanner;
    private BluetoothAdapter bluetoothAdapter;

    private Handler handler;
    /**
     * doScan is the wanted state, set by the button and by scan/stop; isScanning is whether
     * startScan has actually started the scanner and stopScan has not yet stopped it.
     */
    private boolean doScan;
    private boolean isScanning;

    /**
     * Request code passed with the coarse-location permission request, so the reply can be
     * matched.
     */
    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 456;

    public BluetoothWidget(Context context) {
        super(context);
    }

    public BluetoothWidget(Context context, int attrid) {
        super(context, attrid);
    }

    public BluetoothWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressLint("DefaultLocale")
    public BluetoothWidget(Context context, FormEntryPrompt prompt, QuestionView qv, QuestionView.OnQuestionViewChangeListener listener) {
        // Only this constructor and the one below inflate the Bluetooth layout. Only this one
        // wires the button, the handler and the scanner.
        super(context, prompt, qv, listener, R.layout.bluetooth_low_energy_widget);

        // The lookup list stays hidden until a scan is stopped, when the click listener shows it.
        setLookupContainerVisibility(View.GONE);

        bluetoothButton = (Button) findViewById(R.id.bluetooth_scanning_button);
        itemsFoundTextView = (TextView) findViewById(R.id.items_found_text);

        TextView textCaption = (TextView) findViewById(R.id.caption_text);
        TextView textHint = (TextView) findViewById(R.id.hint_text);
        textCaption.setHorizontallyScrolling(false);

        String captionText = prompt.getLongText();

        captionText = CommonUtils.getInstance().processSpecialChars(captionText);

        // Required questions get a red asterisk appended to the caption through HTML.
        if (prompt.isRequired()) {
            textCaption.setText(CommonUtils.getInstance().fromHtml(captionText + " <font color=\"red\">*</font>"));
        } else {
            textCaption.setText(CommonUtils.getInstance().fromHtml(captionText + " "));
        }

        if (textCaption.getText().toString().equals(""))
            textCaption.setVisibility(View.GONE);

        textHint.setHorizontallyScrolling(false);
        if (!prompt.getHelpText().trim().equals("")) {
            textHint.setText(CommonUtils.getInstance().fromHtml(prompt.getHelpText() + " "));
        } else {
            textHint.setVisibility(View.GONE);
        }

        // Runs after the caption and hint visibility is decided, because the shading logic checks
        // that visibility.
        setShadingAndBorder(prompt);

        handler = new Handler();
        doScan = false;
        isScanning = false;
        // If any LE requirement is missing, the button is disabled, so no scan can be started from
        // it.
        if (!initializeLEBluetooth()) {
            if (bluetoothButton != null)
                bluetoothButton.setEnabled(false);
        }

        if (bluetoothButton != null) {
            // Custom button shading is applied only when a change listener exists and the prompt
            // asks for shaded buttons.
            if (qvChangeListener != null && prompt.isShadedButton(getContext())) {
                bluetoothButton.setBackground(prompt.getShadedButtonDrawable(getContext()));
                bluetoothButton.setTextColor(prompt.getShadedButtonTextColor(getContext()));
            }
            bluetoothButton.setOnClickListener(bluetoothButtonClickListener);
        }

        if (itemsFoundTextView != null) {
            // Starts the counter at zero before any scan result arrives.
            itemsFoundTextView.setText(getResources().getString(R.string.items_found, "0"));
        }
    }

    /**
     * Calls only the superclass constructor. The button, the handler and the Bluetooth setup are
     * left unset, so handler stays null, which the attach and detach hooks check before use.
     */
    public BluetoothWidget(Context context, FormEntryPrompt prompt, QuestionView qv, QuestionView.OnQuestionViewChangeListener listener, int attrid) {
        super(context, prompt, qv, listener, R.layout.bluetooth_low_energy_widget);
    }

    /**
     * The lookup container may be absent from the layout, so a null view is skipped.
     */
    private void setLookupContainerVisibility(int visibility) {
        View lookupContainer = findViewById(R.id.lookup_container);
        if (lookupContainer != null)
            lookupContainer.setVisibility(visibility);
    }

    /**
     * Draws the heading background and border behind the caption container. It does nothing when
     * both the caption and the hint are hidden.
     */
    void setShadingAndBorder(FormEntryPrompt prompt) {
        TextView textCaption = (TextView) findViewById(R.id.caption_text);
        TextView textHint = (TextView) findViewById(R.id.hint_text);
        if ((textCaption.getVisibility() == View.VISIBLE) || (textHint.getVisibility() == View.VISIBLE)) {
            LinearLayout captionLayout = (LinearLayout) findViewById(R.id.caption_container);

            // set caption
            ((LinearLayout.LayoutParams) textCaption.getLayoutParams()).gravity = Gravity.CENTER_VERTICAL;
            textCaption.setTextColor(prompt.getTextColor(getContext()));
            // set hint
            ((LinearLayout.LayoutParams) textHint.getLayoutParams()).gravity = Gravity.CENTER_VERTICAL;
            textHint.setTextColor(prompt.getTextColor(getContext()));

            int fillColor = prompt.getHeadingColor(getContext());
            // Without a heading border, the line color equals the fill, so the stroke blends into
            // the background.
            int lineColor = prompt.isBorderAroundHeading(getContext()) ? getContext().getResources().getColor(R.color.table_grid_line_color, null) : fillColor;
            float strokeWidth = getContext().getResources().getDimension(R.dimen.shading_border_width);
            EnumSet<ShadingShape.FillStyle> fillStyles = EnumSet.of(FillStyle.FILL,
                    FillStyle.BORDER_LEFT, FillStyle.BORDER_RIGHT, FillStyle.BORDER_TOP);
            // When the answer has its own border, the heading drops its bottom edge, and the
            // answer's top edge serves as the divider.
            if (!prompt.isBorderAroundAnswer(getContext()))
                fillStyles.add(FillStyle.BORDER_BOTTOM);
            ShapeDrawable drawable = new ShapeDrawable(new ShadingShape(getContext(), fillColor, lineColor, strokeWidth, fillStyles));
            captionLayout.setBackground(drawable);

            Log.i("BluetoothWidget", "setShadingAndBorder border:" + prompt.isBorderAroundHeading(getContext())
                    + ", fill-color:" + fillColor);

            // Extra padding and minimum height are applied only when the heading is visibly set
            // off, either by a border or by a fill other than white or transparent.
            if ((prompt.isBorderAroundHeading(getContext()))
                    || (fillColor != Color.WHITE && fillColor != Color.TRANSPARENT)) {
                final int padding = (int) getContext().getResources().getDimension(R.dimen.shading_padding);
                final int topBottomPadding = (int) getResources().getDimension(R.dimen.label_top_bottom_padding_question_text);
                final int minHeight = (int) getContext().getResources().getDimension(R.dimen.formview_edit_text_min_height);
                captionLayout.setGravity(Gravity.CENTER_VERTICAL);
                captionLayout.setMinimumHeight(minHeight);
                captionLayout.setPadding(padding, topBottomPadding * 2, padding, topBottomPadding * 2);
                // The gap between caption and hint is split: the caption gets bottom padding and
                // the hint gets top padding, each only when the other is visible.
                if (textHint.getVisibility() == View.VISIBLE)
                    textCaption.setPadding(0, 0, 0, topBottomPadding);
                else
                    textCaption.setPadding(0, 0, 0, 0);
                if (textCaption.getVisibility() == View.VISIBLE)
                    textHint.setPadding(0, topBottomPadding, 0, 0);
                else
                    textHint.setPadding(0, 0, 0, 0);
            }

            setBorderForQuestionViewContent(prompt);
        }
    }

    /**
     * Puts a grid-line border around the answer content when the prompt asks for one. Otherwise
     * the content gets an empty StateListDrawable, which draws nothing.
     */
    private void setBorderForQuestionViewContent(FormEntryPrompt prompt) {
        float strokeWidth = getContext().getResources().getDimension(R.dimen.shading_border_width);
        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.lookup_view_content);
        StateListDrawable stateListDrawable = new StateListDrawable();
        EnumSet<ShadingShape.FillStyle> fillStyles = EnumSet.of(FillStyle.FILL,
                FillStyle.BORDER_LEFT, FillStyle.BORDER_RIGHT, FillStyle.BORDER_TOP,
                FillStyle.BORDER_BOTTOM);
        if (prompt.isBorderAroundAnswer(getContext())) {
            ShapeDrawable normalStateDrawable = new ShapeDrawable(new ShadingShape(getContext(),
                    getContext().getResources().getColor(R.color.transparent, null),
                    getContext().getResources().getColor(R.color.table_grid_line_color, null),
                    strokeWidth, fillStyles));
            // An empty state array matches every view state, so this border shows whether pressed,
            // focused or not.
            stateListDrawable.addState(new int[] {}, normalStateDrawable);
        }
        // The padding is saved and restored around setBackground, because setting a background can
        // replace the view's padding with the drawable's.
        final int paddingLeft = contentLayout.getPaddingLeft();
        final int paddingTop = contentLayout.getPaddingTop();
        final int paddingRight = contentLayout.getPaddingRight();
        final int paddingBottom = contentLayout.getPaddingBottom();
        contentLayout.setBackground(stateListDrawable);
        contentLayout.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
    }

    private OnClickListener bluetoothButtonClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if(questionView == null){
                questionView = getQuesionView();
            }
            // The listener may refuse the click, for example when the current answer cannot be
            // saved. Without a listener or question view, the click always goes ahead.
            if (!((qvChangeListener != null && questionView != null) ? (qvChangeListener
                    .onButtonClicked(questionView)) : true)) {
                Log.d(TAG, "onClick not act due to saving current answer not valid!");
                return;
            }
            if (!isScanning) {
                bluetoothButton.setText(getResources().getString(R.string.stop_scanning));
                setLookupContainerVisibility(View.GONE);
                // Pending start and stop runnables are removed first, so a quick double tap cannot
                // leave an old runnable queued against the new state.
                handler.removeCallbacks(startScan);
                handler.removeCallbacks(stopScan);
                doScan = true;
                handler.post(startScan);
            } else {
                bluetoothButton.setText(getResources().getString(R.string.start_scanning));
                setLookupContainerVisibility(View.VISIBLE);
                handler.removeCallbacks(startScan);
                handler.removeCallbacks(stopScan);
                doScan = false;
                handler.post(stopScan);

                // The collected keys are joined into a clause over the lookup key column. For
                // example, keys A1 and B2 give "<lookupKey> IN ('A1','B2') ", with each value
                // quoted and escaped by sqlEscapeString. If no keys were seen, mBluetoothKeys
                // stays empty.
                mBluetoothKeys = "";
                String separator = "";
                for (String bluetoothKey : bluetoothKeyList) {
                    mBluetoothKeys = mBluetoothKeys + separator + DatabaseUtils.sqlEscapeString(bluetoothKey);
                    separator = ",";
                }
                if (!StringUtils.isNullOrEmpty(mBluetoothKeys))
                    mBluetoothKeys = entryPrompt.getLookupKey() + " IN (" + mBluetoothKeys + ") ";
                setPopulateCSVData();
            }
        }
    };

    /**
     * Checks the requirements in order: API 21 or newer, LE hardware, an enabled adapter, then a
     * scanner. It returns false at the first one missing and leaves the scanner field null in that
     * case.
     */
    private boolean initializeLEBluetooth() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Log.d(TAG, "Must be on API 21 or greater. Current is " + String.valueOf(Build.VERSION.SDK_INT));
            return false;
        }
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Log.d(TAG, "Bluetooth LE not supported.");
            return false;
        }

        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();

        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            Log.d(TAG, "Please enable BlueTooth");
            return false;
        }

        bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();

        if (bluetoothLeScanner == null) {
            Log.d(TAG, "LE Scanner could not be initialized.");
            return false;
        }

        // On API 23 and newer, coarse location is requested. The request does not wait for the
        // user's answer, and true is returned anyway.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ((Activity) context).requestPermissions(new String[] { Manifest.permission.ACCESS_COARSE_LOCATION },
                    PERMISSION_REQUEST_COARSE_LOCATION);
        }
        return true;
    }

    /**
     * Single callback object used for start, stop and flush. The scanner pairs calls by this
     * instance, so it must not be recreated between start and stop.
     */
    private ScanCallback mScanCallback = new ScanCallback() {

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            processResult(result);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results) {
                processResult(result);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.d(TAG, "onScanFailed: ERROR CODE: " + String.valueOf(errorCode));
        }

        // Any exception while decoding drops that one advertisement silently, and the item count
        // is then not refreshed.
        private void processResult(ScanResult result) {
            try {
                Log.d(TAG, "processResult: " + result.toString());
                Log.d(TAG, "processResult: getParsingInfo: " + entryPrompt.getParsingInfo());
                // The parsing rules are rebuilt from the prompt for every advertisement.
                ParsingInfo parsingInfo = new ParsingInfo(entryPrompt.getParsingInfo());
                String serviceID = parsingInfo.getServiceIdentifier();
                if (result.getScanRecord() != null && result.getScanRecord().getServiceData() != null) {
                    // Parse the service data of every UUID that contains the service identifier
                    Iterator<Map.Entry<ParcelUuid, byte[]>> it = result.getScanRecord().getServiceData().entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry<ParcelUuid, byte[]> parcelUuidMap = it.next();
                        ParcelUuid serviceDataUuid = parcelUuidMap.getKey();
                        Log.d(TAG, "processResult: parcelUuid: " + serviceDataUuid);
                        if (null != serviceDataUuid) {
                            // Case-insensitive substring match. For example, service ID "abcd"
                            // matches a UUID such as "0000ABCD-0000-...", so one advertisement may
                            // yield several matching entries.
                            if (serviceDataUuid.toString().toUpperCase().indexOf(serviceID.toUpperCase()) > -1) {
                                if(result.getScanRecord().getServiceData(serviceDataUuid) != null){
                                    List<ParseField> parseFields = parsingInfo.getParseFields();
                                    Hashtable<String, String> parsingHashTable = new Hashtable<String, String>();

                                    byte[] data = result.getScanRecord().getServiceData().get(serviceDataUuid);
                                    Log.d(TAG, "processResult: Received Data In Bytes : " + Arrays.toString(data));
                                    Log.d(TAG, "processResult: Received Data In Hex : " + BluetoothScanResult.bytesToHexString(data));
                                    // For little endian transmission the byte array is reversed in
                                    // place before any field is read, so field offsets apply to
                                    // the reversed order.
                                    if (parsingInfo.getTransmissionOrder().equals("little endian")) {
                                        BluetoothScanResult.reverse(data);
                                        Log.d(TAG, "processResult: Received Data In Bytes After Order : " + Arrays.toString(data));
                                    }
                                    // The byte order is written to a static field on
                                    // BluetoothScanResult, which the parse calls below read, so it
                                    // must be set before the loop.
                                    BluetoothScanResult.byteOrder = parsingInfo.getByteOrder();
                                    int parseFieldCounter = 0;
                                    String bluetoothKey = "";
                                    for(ParseField parseField : parseFields){
                                        Object fieldValue = null;
                                        // A parse mode other than "bytes" or "bits" leaves every
                                        // field value null, which is stored as an empty string.
                                        if (parsingInfo.getParseBluetoothData().equals("bytes"))
                                            fieldValue = BluetoothScanResult.parseDataInBytes(data, parseField);
                                        else if (parsingInfo.getParseBluetoothData().equals("bits"))
                                            fieldValue = BluetoothScanResult.parseDataInBits(data, parseField);
                                        String fieldValueStr = fieldValue != null ? String.valueOf(fieldValue) : "";
                                        // Fields are named by position. With three parse fields,
                                        // the names are __bluetooth_field_0, _1 and _2, whatever
                                        // their rule says.
                                        String parseFieldName = "__bluetooth_field_" + String.valueOf(parseFieldCounter++);
                                        Log.d(TAG, "processResult: parseField: " + parseFieldName + " ; " + fieldValueStr);
                                        if (parseField.isBluetoothKey()) {
                                            // Only a key that has not been seen before is added
                                            // to the list. Every advertisement sets bluetoothKey,
                                            // so the latest fields replace earlier ones.
                                            if (!bluetoothKeyList.contains(fieldValueStr)) {
                                                bluetoothKeyList.add(fieldValueStr);
                                            }
                                            // If several fields are marked as keys, the last one's
                                            // value becomes the table key. With none, the map is
                                            // stored under the empty string.
                                            bluetoothKey = fieldValueStr;
                                        }
                                        if (!StringUtils.isNullOrEmpty(parseFieldName))
                                            parsingHashTable.put(parseFieldName, fieldValueStr);
                                    }
                                    bluetoothParsingHashtable.put(bluetoothKey, parsingHashTable);
                                }
                            }
                        }
                    }
                } else {
                    Log.d(TAG, "processResult: device is not matched." + result.toString() + " " + result.getDevice().getName());
                }

                // The count reflects every distinct key seen this scan, not only those in this
                // advertisement.
                itemsFoundTextView.setText(getResources().getString(R.string.items_found, String.valueOf(bluetoothKeyList.size())));
            } catch (Exception e) {
                return;
            }
        }
    };

    private Runnable startScan = new Runnable() {
        @Override
        public void run() {
            // Acts only if a start is still wanted and none is running, so a repeated post, such
            // as one from onAttachedToWindow, does not start a second scan.
            if (doScan && !isScanning) {
                Log.d(TAG, "Starting scan...");

                isScanning = true;

                // Each new scan resets the key list and the clause, but not
                // bluetoothParsingHashtable, so field maps from earlier scans stay available for
                // lookup.
                bluetoothKeyList.clear();
                mBluetoothKeys = "";
                itemsFoundTextView.setText(getResources().getString(R.string.items_found, String.valueOf(0)));

                // An empty filter list means no filtering, so every advertisement in range reaches
                // the callback and is filtered there by service ID. Low-latency mode reports
                // results as fast as the platform allows.
                List<ScanFilter> filters = new ArrayList<>();
                ScanSettings scanSettings = new ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                        .build();

                bluetoothLeScanner.startScan(
                        filters,
                        scanSettings,
                        mScanCallback);
            }
        }
    };

    private Runnable stopScan = new Runnable() {
        @Override
        public void run() {
            if (isScanning) {
                isScanning = false;
                // Stopping comes first; the flush then hands any results still batched in the
                // scanner to the callback.
                bluetoothLeScanner.stopScan(mScanCallback);
                bluetoothLeScanner.flushPendingScanResults(mScanCallback);
            }
        }
    };

    /**
     * Same start and stop sequence as the button, but the button text and the lookup container
     * visibility are left unchanged.
     */
    public void scan(View view) {
        handler.removeCallbacks(startScan);
        handler.removeCallbacks(stopScan);
        doScan = true;
        handler.post(startScan);
    }

    public void stop(View view) {
        handler.removeCallbacks(startScan);
        handler.removeCallbacks(stopScan);
        doScan = false;
        handler.post(stopScan);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Resumes a scan that was wanted when the view was detached. startScan's own guard keeps
        // it from starting twice.
        if (doScan && handler != null)
            handler.post(startScan);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Queued runnables are dropped, and the scanner is stopped directly instead of by posting
        // stopScan. doScan keeps its value, so reattaching resumes the scan.
        if (handler != null) {
            handler.removeCallbacks(startScan);
            handler.removeCallbacks(stopScan);
        }
        if (isScanning) {
            isScanning = false;
            bluetoothLeScanner.stopScan(mScanCallback);
        }
        super.onDetachedFromWindow();
    }

    /**
     * Saves the decoded fields of the device that matches the current answer, under the lookup
     * table name in the default SharedPreferences.
     */
    public void setParsingDestinations () {
        Log.d(TAG, "setParsingDestinations");
        try {
            IAnswerData answerData = getAnswer();
            // Without an answer, nothing is written and any earlier saved value is kept.
            if (answerData == null || null == answerData.getValue())
                return;

            String answerStr = answerData.getDisplayText();

            String bluetoothKey = getBluetoothKey(answerStr);

            if (!StringUtils.isNullOrEmpty(bluetoothKey)) {
                // A key found in the lookup table but not seen by any scan also writes nothing.
                if (bluetoothParsingHashtable.containsKey(bluetoothKey)) {
                    Hashtable<String, String> parsingHashTable = bluetoothParsingHashtable.get(bluetoothKey);
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString(entryPrompt.getLookup().lookupTable, JsonUtils.hashtableToJsonString(parsingHashTable));
                    // commit writes synchronously, so the JSON is saved before this method
                    // returns.
                    editor.commit();
                }
            }
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Finds the lookup-key column value for the row whose lookup field equals the answer. It
     * returns an empty string when no row matches or the query throws.
     */
    private String getBluetoothKey(String answer) {
        String bluetoothKey = "";
        FileDbAdapter fda = new FileDbAdapter(context);
        Cursor cursor = null;
        try {
            fda.openReadOnly();
            int cursorId = this.cursorId;
            // The query first uses this widget's cursorId; if that yields no row, it is repeated
            // without it.
            cursor = fda.getExactLookupCursor(mTableName, cursorId, mDatasourceFilters,
                    mLookupField, answer,
                    entryPrompt.getMaxRows(), entryPrompt.isSortLookupList(),
                    entryPrompt.getSortType());
            if (cursor != null && cursor.getCount() >= 1) {
                bluetoothKey = cursor.getString(cursor.getColumnIndex(entryPrompt.getLookupKey()));
            } else {
                cursor = fda.getExactLookupCursor(mTableName, mDatasourceFilters,
                        mLookupField, answer, entryPrompt.getMaxRows(),
                        entryPrompt.isSortLookupList(),
                        entryPrompt.getSortType());
                if (cursor != null && cursor.getCount() >= 1) {
                    bluetoothKey = cursor.getString(cursor.getColumnIndex(entryPrompt.getLookupKey()));
                }
            }
            if (cursor != null)
                cursor.close();
        } catch (Exception e) {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        } finally {
            // The read-only database handle is released on every path, including after an
            // exception.
            fda.closeReadOnly();
        }

        return bluetoothKey;
    }
}
