/*
 * A form question widget that captures a GPS point, shows it as formatted text and, if enabled, as
 * a static map thumbnail, and can open the point in a map screen. The raw answer is kept in an
 * off-screen TextView as a space-separated "lat lon alt acc" string. setAnswer, setBinaryData and
 * setLastLocation write that string and format the visible text, and getAnswer parses it back into
 * GeoPointData. The constructor picks one of three layouts: a plain or advanced one, a compact
 * table row, or a shaded form-view one. Capture starts GeoPointActivity for a result; map images
 * come from a local cache or a background HTTP fetch passed back through a Handler.
 */
package org.raltalor.collect.android.widgets;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renvorio.doforms.android.activities.MapInWebActivity;
import com.renvorio.doforms.android.drawable.DashRectDrawable;
import com.renvorio.doforms.android.utilities.CommonConsts;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.utilities.ImageUtils;
import com.renvorio.doforms.android.views.HintImageView;
import com.renvorio.powereqmobile.android.R;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Date;
import java.util.Objects;

import org.elrovex.core.model.data.GeoPointData;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.activities.FormEntryActivity;
import org.raltalor.collect.android.activities.GeoPointActivity;
import org.raltalor.collect.android.views.QuestionView;

/**
 * The flags isInTable, isAdvanced and isFormViewQuestionWidget are fixed at construction and steer
 * the branches of the methods below. Table mode shows "lat|lon" in an editable text view. The
 * other modes show a multi-line formatted readout plus an optional map image.
 */
public class GeoPointWidget extends LinearLayout implements IQuestionWidget, IPrint, IBinaryWidget,
        IFormViewQuestionWidget, ITableLayout, IShadedTableLayout
{

    private final String logTag = "GeoPointWidget";
    /**
     * Host callback. It is asked whether the current answer may be saved before capture or map
     * launch, and it is told about focus, edits and clicks on the table-mode text field. It is
     * null with the two-argument constructor.
     */
    private QuestionView.OnQuestionViewChangeListener mQvChangeListener;
    /**
     * Passed to the listener callbacks. If it was not given, the click handler fills it lazily
     * from the parent view through getQuesionView.
     */
    private QuestionView mQuestionView;

    /**
     * Kept for inflation and resources. loadImage casts it to Activity to read the display width,
     * so it must be an Activity there.
     */
    private Context context;

    /**
     * Capture button. Its label switches between the capture string and a replace-location string
     * once a point is stored. It is hidden when editing is not allowed or in some advanced-mode
     * states.
     */
    private Button mActionButton;
    /**
     * Image trigger used in advanced mode instead of, or beside, the button. It is only looked up
     * from layouts that contain action_image, so the code checks it for null in
     * refreshAdvancedView and getBitmapWidth.
     */
    private ImageView actionImage;
    /**
     * Only set by the shaded form-view layout and may be null, so each use checks it. When a point
     * is stored it is hidden and the action button takes over as the replace button.
     */
    private Button mTapToCaptureButton;
    private FormEntryPrompt mPrompt;
    private TextView mAnswerDisplay;
    /**
     * Off-screen holder for the raw answer string that getAnswer and launchMap read. It is created
     * in code and never added to this layout.
     */
    private TextView mStringAnswer;
    /**
     * Map thumbnail. It is not assigned in the table layout and is set to null by cleanUp. The
     * download callback treats null as a sign that the widget was removed.
     */
    private ImageView mImageMapView;
    /**
     * what codes sent from the map-download thread to the UI Handler.
     */
    final int MESSAGE_OK = 1;
    final int MESSAGE_ERROR = 2;
    /**
     * Copied from the prompt in buildView and exposed through isAutoStamp.
     */
    private boolean bAutoStamp;
    /**
     * One Toast instance is reused, so a new message replaces the one showing instead of queueing
     * behind it.
     */
    private Toast customToast;
    /**
     * True only through the four- and five-argument constructors. It makes the capture click ask
     * the listener to validate before launching.
     */
    private boolean isFormViewQuestionWidget = false;
    private boolean isInTable = false;
    private boolean isAdvanced = false;
    public FormEntryActivity.AnimationType mAnimationType = FormEntryActivity.AnimationType.FADE;

    /**
     * Simple constructor. It does not set mPrompt, so buildView must be called before any method
     * that reads the prompt; setBinaryData, showMap and getAnswer all dereference it.
     */
    public GeoPointWidget(Context context, FormEntryPrompt formEntryPrompt) {
        super(context);

        this.context = context;
        // Advanced mode decides the layout here and later makes refreshAdvancedView hide the
        // answer text, map and tap-to-capture views.
        isAdvanced = formEntryPrompt.isGeoAdvanced();

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (isAdvanced) {
            inflater.inflate(R.layout.geopoint_advanced_widget, this, true);
            actionImage = (ImageView) findViewById(R.id.action_image);
            mImageMapView = (ImageView) findViewById(R.id.map_image);
        }
        else {
            inflater.inflate(R.layout.geopoint_widget, this, true);
            mImageMapView = (ImageView) findViewById(R.id.map_image);
            // In the plain layout, tapping the map opens the map screen directly, without the
            // listener check used by the other constructor.
            mImageMapView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    launchMap();
                }
            });
        }

        mActionButton = (Button) findViewById(R.id.action_button);
        // Never attached to the hierarchy. It only stores the raw "lat lon alt acc" string so it
        // can be read back with getText.
        mStringAnswer = new TextView(getContext());
        mAnswerDisplay = (TextView) findViewById(R.id.display_text);
    }

    /**
     * Delegates with isInTable false, so this form always uses the shaded form-view layout.
     */
    public GeoPointWidget(Context context, final FormEntryPrompt formEntryPrompt,
            QuestionView qView,
            final QuestionView.OnQuestionViewChangeListener listener) {
        this(context, formEntryPrompt, qView, listener, false);

    }

    /**
     * Main constructor. It chooses between the compact table row and the shaded form-view layout,
     * wires the listeners, and ends by loading the prompt's current answer through setAnswer.
     */
    public GeoPointWidget(Context context, final FormEntryPrompt formEntryPrompt,
            QuestionView qView,
            final QuestionView.OnQuestionViewChangeListener listener, boolean isInTable) {
        super(context);

        this.context = context;
        this.isInTable = isInTable;
        isAdvanced = formEntryPrompt.isGeoAdvanced();

        // The compact row is used only for a table that is not a grid table and not advanced. Grid
        // tables and advanced prompts fall through to the full shaded layout even inside a table.
        if (this.isInTable && !formEntryPrompt.isJLLGridTable() && !isAdvanced) {
            buildViewForTable(formEntryPrompt);
            this.isFormViewQuestionWidget = true;
            this.mPrompt = formEntryPrompt;
            this.mQuestionView = qView;
            this.mQvChangeListener = listener;
        }
        else {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(R.layout.shading_fv_geopoint_widget, this, true);
            mActionButton = (Button) findViewById(R.id.action_button);
            mActionButton.setBackground(formEntryPrompt.getShadedButtonDrawable(getContext()));
            mActionButton.setTextColor(formEntryPrompt.getShadedButtonTextColor(getContext()));
            // Read-only prompts keep wrap-content sizing. Editable ones use the shared box size
            // for the tap-to-capture height and the square map thumbnail.
            int iBoxSize = LayoutParams.WRAP_CONTENT;
            if (!formEntryPrompt.isReadOnly()) {
                iBoxSize = CommonUtils.getInstance().getBoxSize(context);
            }

            // The same listener serves the action button and the tap-to-capture area, so both
            // share the 2-second debounce and the validation step.
            mActionButton.setOnClickListener(mActionClickListener);
            mActionButton.setEnabled(!formEntryPrompt.isReadOnly());

            mTapToCaptureButton = (Button) findViewById(R.id.tap_to_capture_button);
            if (mTapToCaptureButton != null) {
                mTapToCaptureButton.setOnClickListener(mActionClickListener);
                mTapToCaptureButton.setEnabled(!formEntryPrompt.isReadOnly());
                ViewGroup.LayoutParams params = mTapToCaptureButton.getLayoutParams();
                params.height = iBoxSize;
                // Inside a table the capture area gets a top margin so it does not touch the row
                // above.
                if (isInTable) {
                    LinearLayout.LayoutParams pp = (LinearLayout.LayoutParams) mTapToCaptureButton
                            .getLayoutParams();
                    pp.topMargin = (int) getResources().getDimension(R.dimen.shading_padding);
                }
                // Dashed-border background drawn in the prompt's answer border color, marking an
                // empty capture target.
                mTapToCaptureButton.setBackground(new DashRectDrawable(getContext(), formEntryPrompt.getBorderAnswerColor(getContext())));
            }

            mStringAnswer = new TextView(getContext());
            mAnswerDisplay = (TextView) findViewById(R.id.display_text);
            ViewGroup.LayoutParams params;
            mImageMapView = (ImageView) findViewById(R.id.map_image);

            // Before opening the map, the listener may veto the action, for example when the
            // current answer fails validation. It is consulted only when both the listener and the
            // question view exist; otherwise the map opens.
            mImageMapView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    boolean saveAnswer = true;
                    if (GeoPointWidget.this.mQvChangeListener != null
                            && GeoPointWidget.this.mQuestionView != null) {
                        saveAnswer = GeoPointWidget.this.mQvChangeListener
                                .onButtonClicked(GeoPointWidget.this.mQuestionView);
                    }
                    if (saveAnswer) {
                        launchMap();
                    }
                    else {
                        Log.d(logTag, "onClick not act due to saving current answer not valid!");
                    }
                }
            });
            // The thumbnail is square at the box size, for example 300 x 300 when getBoxSize
            // returns 300, or wrap-content when the prompt is read-only.
            params = mImageMapView.getLayoutParams();
            params.width = iBoxSize;
            params.height = iBoxSize;
            if (isInTable) {
                LinearLayout.LayoutParams pp = (LinearLayout.LayoutParams) mImageMapView
                        .getLayoutParams();
                pp.topMargin = (int) getResources().getDimension(R.dimen.shading_padding);
            }

            // These fields must be set before showMap below, because showMap reads mPrompt's
            // hide-info and display-map flags.
            this.isFormViewQuestionWidget = true;
            this.mPrompt = formEntryPrompt;
            this.mQuestionView = qView;
            this.mQvChangeListener = listener;
            // Only editable prompts take the prompt's answer text color; read-only ones keep the
            // layout default.
            if (!formEntryPrompt.isReadOnly())
            {
                mAnswerDisplay.setTextColor(this.mPrompt.getAnswerTextColor(getContext(),
                        mAnswerDisplay.getTextColors()));
            }

            // Start with the map and text hidden. setAnswer at the end shows them again if a
            // usable answer exists.
            showMap(false);

            StringWidget.setFormViewBackground(getContext(), mAnswerDisplay);
            StringWidget.setFormViewPadding(getContext(), mAnswerDisplay);

            // Advanced mode restyles the action button or image trigger from the prompt's caption
            // and image settings.
            if (isAdvanced)
                buildAdvancedView(mPrompt);
        }
        // Runs in both branches, so the widget always opens showing the prompt's stored answer.
        setAnswer(formEntryPrompt);
    }

    /**
     * Resets the raw and visible text. setBinaryData("", "") then hides the map in the non-table
     * branch and leaves the table text blank, and the button label returns to the get-location
     * string.
     */
    @Override
    public void clearAnswer() {
        mStringAnswer.setText(null);
        mAnswerDisplay.setText(null);
        // Grid tables follow the full-layout path. Only the compact table row re-enables its
        // editable text field instead of clearing a map.
        if (!isInTable || mPrompt.isJLLGridTable()) {
            mImageMapView.setImageBitmap(null);
            if (mTapToCaptureButton != null)
                mTapToCaptureButton.setVisibility(View.VISIBLE);
        } else {
            mAnswerDisplay.setEnabled(!mPrompt.isReadOnly());
            mAnswerDisplay.setFocusable(true);
            mAnswerDisplay.setTextAppearance(getContext(), R.style.TabletStringWidgetText);
        }
        mActionButton.setVisibility(View.VISIBLE);
        mActionButton.setText(getContext().getString(R.string.get_location));
        setBinaryData("", "");
    }

    @Override
    public IAnswerData getAnswer() {
        // Outside the compact table row, the raw holder is the source; in the row, the
        // user-editable display text is the source.
        if (!isInTable || mPrompt.isJLLGridTable()) {
            String stringLatLong = mStringAnswer.getText().toString();
            if (stringLatLong == null || stringLatLong.equals("")) {
                return null;
            }
            else if (stringLatLong.equals("no gps")) {
                return CommonConsts.GEOPOINT_NO_GPS;
            }
            else if (stringLatLong.equals("gps error")) {
                return CommonConsts.GEOPOINT_GPS_ERROR;
            }
            else if (stringLatLong.equals(CommonConsts.GEOPOINT_LAST_LOC.getDisplayText())) {
                return CommonConsts.GEOPOINT_LAST_LOC;
            }
            else
            {
                try {
                    // Normalized by CommonUtils, then split on spaces. The order is latitude,
                    // longitude, altitude, accuracy; for example "12.5 -3.25 100.0 5.0" gives
                    // {12.5, -3.25, 100.0, 5.0}.
                    stringLatLong = CommonUtils.getInstance().parseLocationString(stringLatLong);
                    String[] values = stringLatLong.split(" ");
                    double[] data;
                    data = new double[] {
                            Double.valueOf(values[0]),
                            Double.valueOf(values[1]),
                            Double.valueOf(values[2]),
                            Double.valueOf(values[3]),
                    };
                    GeoPointData gp = new GeoPointData(data);

                    if (mTapToCaptureButton != null) {
                        mTapToCaptureButton.setVisibility(View.GONE);
                        mActionButton.setVisibility(View.VISIBLE);
                        mActionButton.setText(getContext().getString(R.string.fv_replace_location));
                    }
                    else {
                        mActionButton.setVisibility(View.VISIBLE);
                        mActionButton.setText(getContext().getString(R.string.replace_location));
                    }
                    // Re-applies advanced-mode hiding after the button changes above.
                    refreshAdvancedView();
                    // Once a point exists and editing is not allowed, the replace button is
                    // removed and the bottom separator shown.
                    if (!mPrompt.isAllowEdit()) {
                        mActionButton.setVisibility(View.GONE);
                        if (!isInTable && findViewById(R.id.bottom_line) != null)
                            findViewById(R.id.bottom_line).setVisibility(VISIBLE);
                    }
                    // Refreshes the thumbnail from the cache or the network for the parsed
                    // latitude and longitude.
                    loadMapImage(data[0], data[1]);
                    return gp;
                } catch (Exception e) {
                    return null;
                }
            }
        } else {
            String stringLatLong = mAnswerDisplay.getText().toString();
            if (stringLatLong == null || stringLatLong.equals("")) {
                return null;
            }
            else if (stringLatLong.equals("no gps")) {
                return CommonConsts.GEOPOINT_NO_GPS;
            }
            else if (stringLatLong.equals("gps error")) {
                return CommonConsts.GEOPOINT_GPS_ERROR;
            }
            else if (stringLatLong.equals(CommonConsts.GEOPOINT_LAST_LOC.getDisplayText())) {
                return CommonConsts.GEOPOINT_LAST_LOC;
            }
            else
            {
                try {
                    // The row displays "lat|lon", so pipes are turned back into spaces before
                    // normalizing and splitting.
                    stringLatLong = CommonUtils.getInstance().parseLocationString(stringLatLong.replace("|", " "));
                    String[] values = stringLatLong.split(" ");
                    double[] data;
                    data = new double[] {
                            Double.valueOf(values[0]),
                            Double.valueOf(values[1]),
                            Double.valueOf(values[2]),
                            Double.valueOf(values[3]),
                    };
                    GeoPointData gp = new GeoPointData(data);
                    return gp;
                } catch (Exception e) {
                    return null;
                }
            }
        }

    }

    /**
     * Capture handler. It debounces presses, lets the host validate or save the current question
     * in form-view mode, then starts GeoPointActivity for a result. getContext() must be an
     * Activity, and the result returns to it under request code 5.
     */
    private OnClickListener mActionClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if(!isPressable())return;
            boolean saveAnswer = true;
            if (GeoPointWidget.this.isFormViewQuestionWidget) {
                if (mQuestionView == null) {
                    // Resolves the question view lazily. getQuesionView throws if the widget is
                    // not attached to a parent.
                    mQuestionView = getQuesionView();
                }
                if (GeoPointWidget.this.mQvChangeListener != null && mQuestionView != null) {
                    saveAnswer = GeoPointWidget.this.mQvChangeListener
                            .onButtonClicked(mQuestionView);
                }
            }
            if (saveAnswer) {
                Intent i = new Intent(getContext(), GeoPointActivity.class);
                // Passes the prompt's maximum acceptable GPS error and the user-prompt delay to
                // the capture screen under these extra keys.
                i.putExtra("maximum_error", mPrompt.getGpsMaxError());
                i.putExtra("seconds_promt_user", mPrompt.getGpsSecondsPromtUser());
                ((Activity) getContext()).startActivityForResult(i, 5);
            }
            else {
                Log.d(logTag, "onClick not act due to saving current answer not valid!");
            }
        }
    };

    /**
     * Time of the last accepted press, used by isPressable. It starts null so the first press
     * always passes.
     */
    private Date startPressButton = null;

    /**
     * Debounce: a press is accepted only if more than 2000 ms have passed since the last accepted
     * press. Rejected presses do not move the timestamp. For example, presses at 0 ms, 1500 ms and
     * 2100 ms give true, false, true.
     */
    protected boolean isPressable() {
        boolean bPressable;
        Date now = new Date();
        if(startPressButton == null || now.getTime()-startPressButton.getTime() > 2000)//2000 ms
        {
            bPressable = true;
            startPressButton = now;
        }
        else
        {
            bPressable = false;
        }
        Log.i(logTag, "isPressable: "+bPressable);
        return bPressable;
    }

    /**
     * Configures the advanced-mode trigger. With images off it shows the HTML-labelled button,
     * optionally with a card icon; with images on it hides the button and shows an image that
     * loadImage fetches. Caption justification 0, 1 or 2 aligns left, center or right. Other
     * values leave gravity unset.
     */
    public void buildAdvancedView(FormEntryPrompt formEntryPrompt) {
        this.mPrompt = formEntryPrompt;

        Button btnGetCurrentLoc = mActionButton;
        actionImage = (ImageView) findViewById(R.id.action_image);
        // The image trigger shares the capture listener, so it gets the same debounce and
        // validation.
        actionImage.setOnClickListener(mActionClickListener);

        LayoutParams actParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        if (formEntryPrompt.getCaptionJustification() == 0)
            actParams.gravity = Gravity.LEFT;
        else if (formEntryPrompt.getCaptionJustification() == 1)
            actParams.gravity = Gravity.CENTER_HORIZONTAL;
        else if (formEntryPrompt.getCaptionJustification() == 2)
            actParams.gravity = Gravity.RIGHT;

        Log.d(logTag, "buildAdvancedView: " + formEntryPrompt.getDefaultText()
                + ", UseImage = "
                + formEntryPrompt.isUseImage() + ", getCaptionJustification: "
                + formEntryPrompt.getCaptionJustification());

        if (!formEntryPrompt.isUseImage()) {
            btnGetCurrentLoc
                    .setText(CommonUtils.getInstance().fromHtml(formEntryPrompt.getActionBtnText()));
            btnGetCurrentLoc.setVisibility(View.VISIBLE);
            // actParams is the same object handed to the button here. The later width assignments
            // therefore change the button's layout params in place.
            actParams.width = ((LinearLayout.LayoutParams) btnGetCurrentLoc.getLayoutParams()).width;
            btnGetCurrentLoc.setLayoutParams(actParams);

            actionImage.setVisibility(View.GONE);

            // Shaded styling is applied only when a host listener exists, meaning the form-view
            // constructor was used.
            if (mQvChangeListener != null && formEntryPrompt.isShadedButton(getContext())) {
                btnGetCurrentLoc.setBackgroundDrawable(formEntryPrompt.getShadedButtonDrawable(getContext()));
                btnGetCurrentLoc.setTextColor(formEntryPrompt.getShadedButtonTextColor(getContext()));
            }
            DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
            int height = displayMetrics.heightPixels;
            // Inside a table the button fills the row width; otherwise it is one third of the
            // screen height, for example 640 px on a 1920 px tall display.
            if (isInTable)
                actParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            else
                actParams.width = height / 3;// 1/3 of the screen height

            // Places the card icon under the button. It is sized to the button's unconstrained
            // measured height and to the button's width.
            if (formEntryPrompt.isDisplayCCIcon()) {
                LinearLayout.LayoutParams pp = (LinearLayout.LayoutParams) actionImage
                        .getLayoutParams();
                actionImage.setVisibility(View.VISIBLE);
                btnGetCurrentLoc.measure(0, 0);
                float maxHeight = btnGetCurrentLoc.getMeasuredHeight();
                float maxWidth = btnGetCurrentLoc.getMeasuredWidth();
                Drawable ccImg = getResources().getDrawable(R.drawable.propay_cards);
                int width = ccImg.getIntrinsicWidth();
                int height1 = ccImg.getIntrinsicHeight();
                // Shrinks the icon to fit within the button, keeping its aspect ratio. For
                // example, a 300x100 button and a 400x100 image give scale min(1.0, 0.75) = 0.75,
                // so the bounds become 300x75.
                if (maxHeight < height1 || maxWidth < width) {
                    float scale = Math.min(maxHeight / (float) height1, maxWidth
                            / width);

                    ccImg.setBounds(0, 0, (int) (width * scale), (int) (height1 * scale));
                }
                pp.height = (int) maxHeight;
                pp.width = actParams.width;
                pp.gravity = actParams.gravity;
                actionImage.setLayoutParams(pp);
                actionImage.setBackgroundDrawable(ccImg);
            }
        } else {
            btnGetCurrentLoc.setVisibility(View.GONE);
            actionImage.setVisibility(View.VISIBLE);
            actionImage.setLayoutParams(actParams);
            // The image comes from the prompt's hint link, from the cache or a download.
            loadImage(formEntryPrompt);
        }
    }

    /**
     * Shows the optional caption, then sets the action image from the cached hint image if
     * present, resizing it under fit-to-container. If it is not cached, it downloads it and sets
     * it in a callback. With no hint link, nothing is loaded.
     */
    private void loadImage(FormEntryPrompt formEntryPrompt) {
        this.mPrompt = formEntryPrompt;
        String caption = formEntryPrompt.getActionImgText();
        TextView tvImgText = (TextView) findViewById(R.id.image_text);
        // A non-blank caption replaces the question and help text, and it takes the image's
        // horizontal gravity so the two stay aligned.
        if (caption != null && !caption.trim().equals("") && tvImgText != null) {
            int padding = (int) getContext().getResources().getDimension(
                    R.dimen.shading_half_padding);
            tvImgText.setVisibility(View.VISIBLE);
            tvImgText.setText(CommonUtils.getInstance().fromHtml(caption));
            LayoutParams paramsText = (LayoutParams) tvImgText.getLayoutParams();
            paramsText.topMargin = padding;
            paramsText.gravity = ((LinearLayout.LayoutParams) actionImage.getLayoutParams()).gravity;

            if (mQvChangeListener != null && formEntryPrompt.isShadedButton(getContext())) {
                tvImgText.setTextColor(formEntryPrompt.getShadedButtonTextColor(getContext()));
            }
            findViewById(R.id.question_text).setVisibility(View.GONE);
            findViewById(R.id.help_text).setVisibility(View.GONE);
        }

        if (formEntryPrompt.getHintLink() == null) {
            Log.i(logTag, "loadImage return due to hinklink = null");
            return;
        }
        // The MD5 of the hint link is the cache key. Fit-to-container reads the scaled cache
        // entry; otherwise the original image is read.
        final String md5Str = HintImageView.getMd5Hash(formEntryPrompt.getHintLink());
        final Bitmap bmp = formEntryPrompt.isFitToContainer() ?
                HintImageView.getHintImage(getContext(), md5Str) :
                HintImageView.getOriginalHintImage(getContext(), md5Str);

        if (bmp != null) {
            if (formEntryPrompt.isFitToContainer()) {
                final int padding = (int) getResources().getDimension(R.dimen.inside_widget_container_padding_left)
                        + (int) getResources().getDimension(R.dimen.inside_widget_container_padding_right);
                // Available width is the display width minus the container's left and right
                // padding, for example 1080 - (32 + 32) = 1016 px.
                int fixedWidth = ((Activity) context).getWindowManager().getDefaultDisplay().getWidth() - padding;
                Log.i(logTag, "loadImage widgetWidth: " + fixedWidth + " bmp.getWidth():" + bmp.getWidth());

                // Images wider than the available width are scaled down to fit inside a fixedWidth
                // square box, keeping the aspect ratio.
                if (bmp.getWidth() > fixedWidth) {
                    Bitmap bmpRescale = CommonUtils.getInstance().rescaleBitmapAspectRatio(bmp, fixedWidth, fixedWidth);
                    setActionImageDrawable(formEntryPrompt, bmpRescale);

                    // The source is recycled only when a new bitmap was returned, so the bitmap
                    // now shown is never recycled.
                    if (bmp != bmpRescale) {
                        bmp.recycle();
                    }
                } else {
                    int iMinHeight = (int) getContext().getResources().getDimension(R.dimen.formview_edit_text_min_height);
                    String size = mPrompt.getButtonSize();
                    // Narrow images are raised to at least the minimum field height and then
                    // enlarged for medium (x1.5) or large (x1.75) buttons. For example, a 100 px
                    // image with a 120 px minimum and "large" gives 210 px.
                    int targetHeight = bmp.getHeight() > iMinHeight ? bmp.getHeight() : iMinHeight;
                    if ("medium".equals(size)) {
                        targetHeight = (int) (targetHeight * 1.5);
                    } else if ("large".equals(size)) {
                        targetHeight = (int) (targetHeight * 1.75);
                    }

                    // Only images shorter than the target are scaled up; taller ones are shown
                    // unchanged.
                    if (bmp.getHeight() < targetHeight) {
                        Bitmap bmpRescale = CommonUtils.getInstance().rescaleBitmapAspectRatio(bmp, fixedWidth, targetHeight);
                        setActionImageDrawable(formEntryPrompt, bmpRescale);

                        if (bmp != bmpRescale) {
                            bmp.recycle();
                        }
                    } else {
                        setActionImageDrawable(formEntryPrompt, bmp);
                    }
                }
            } else {
                Log.i(logTag, "loadImage image-size bmp.getWidth():" + bmp.getWidth());

                setActionImageDrawable(formEntryPrompt, bmp);
            }

            Log.i(logTag, "loadImage get image file: " + md5Str + ".jpg");
        } else
        {
            // Cache miss: the image is downloaded, and the callback places it. Without
            // fit-to-container the callback re-reads the original from the cache instead of using
            // the delivered bitmap.
            HintImageView.ViewUpdater viewUpdater = new HintImageView.ViewUpdater() {

                @Override
                public void onViewUpdateSuccess(Bitmap bmp) {
                    if (actionImage != null) {
                        if (mPrompt.isFitToContainer()) {
                            setActionImageDrawable(mPrompt, bmp);
                        } else {
                            Bitmap originalBmp = HintImageView.getOriginalHintImage(getContext(), md5Str);
                            if (originalBmp != null) {
                                setActionImageDrawable(mPrompt, originalBmp);
                            }
                        }
                    }
                }

                @Override
                public void onViewUpdateFail() {
                    actionImage.setVisibility(View.GONE);
                    TextView txtError = (TextView) findViewById(R.id.error_text);
                    txtError.setVisibility(View.VISIBLE);
                    txtError.setText(getResources().getString(R.string.hint_image_error));
                }
            };
            HintImageView.downloadAndUpdateHint(getContext(), formEntryPrompt, viewUpdater);
        }
    }

    /**
     * With an icon color, the bitmap is tinted with SRC_ATOP and set as the background through a
     * state list that uses the same drawable for pressed and default. Without one, it is set as
     * the image content.
     */
    private void setActionImageDrawable(FormEntryPrompt formEntryPrompt, Bitmap bmp) {
        if (formEntryPrompt.hasIconColor()) {
            Drawable bg = new BitmapDrawable(getResources(), bmp);
            bg.clearColorFilter();
            int color = formEntryPrompt.getIconColor();
            bg.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);

            StateListDrawable stateDrawable = new StateListDrawable();
            stateDrawable.addState(new int[] {android.R.attr.state_pressed}, bg);
            stateDrawable.addState(new int[] {}, bg);

            actionImage.setBackground(stateDrawable);
        }
        else
            actionImage.setImageBitmap(bmp);
    }

    @Override
    public void buildView(FormEntryPrompt formEntryPrompt) {

        this.mPrompt = formEntryPrompt;

        if (isAdvanced) {
            buildAdvancedView(formEntryPrompt);
        }
        else
        {
            // Non-advanced buttons get a fixed 23sp label; advanced ones keep the size chosen in
            // buildAdvancedView.
            mActionButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 23);
        }

        mActionButton.setEnabled(!formEntryPrompt.isReadOnly());
        mActionButton.setOnClickListener(mActionClickListener);
        mAnswerDisplay.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);

        if (formEntryPrompt.isReadOnly()) {
            mAnswerDisplay.setClickable(false);
            mAnswerDisplay.setLongClickable(false);
            mAnswerDisplay.setFocusable(false);
            mAnswerDisplay.setTextColor(context.getResources().getColor(R.color.readonly_text_color));
        }

        // An empty answer hides the text and the map. Otherwise the error and last-location texts
        // are handled before treating the value as coordinates.
        String s = formEntryPrompt.getAnswerText();
        if (s == null || s.equals("")) {
            mAnswerDisplay.setVisibility(View.GONE);
            mImageMapView.setVisibility(View.GONE);
        }
        else {
            mAnswerDisplay.setVisibility(View.VISIBLE);
            if (s.equals(CommonConsts.GEOPOINT_NO_GPS.getDisplayText())) {
                setBinaryData("no gps", "");
            }
            else if (s.equals(CommonConsts.GEOPOINT_GPS_ERROR.getDisplayText())) {
                setBinaryData("gps error", "");
            }
            else if (s.equals(CommonConsts.GEOPOINT_LAST_LOC.getDisplayText())) {
                // Last location resolves to the device's last known fix. It is used only if
                // accuracy (index 3) is positive. The array order is latitude, longitude,
                // altitude, accuracy.
                double[] gp = CommonUtils.getInstance().getLastLocation(getContext());
                if (gp != null && gp[3] > 0)
                {
                    Float acc = (float) gp[3];
                    Double alt = gp[2];
                    Double lat = gp[0];
                    Double lon = gp[1];
                    // The raw string is written in the same "lat lon alt acc" order that getAnswer
                    // parses.
                    mStringAnswer.setText(lat + " " + lon + " " + alt + " " + acc);
                    String sAcc, sAlt, sLat, sLon;

                    if (mTapToCaptureButton != null) {
                        mTapToCaptureButton.setVisibility(View.GONE);
                        mActionButton.setVisibility(View.VISIBLE);
                        mActionButton.setText(getContext().getString(R.string.fv_replace_location));
                    }
                    else {
                        mActionButton.setVisibility(View.VISIBLE);
                        mActionButton.setText(getContext().getString(R.string.replace_location));
                    }
                    sLat = mPrompt.isShowLatitude() ? formatGps(lat, "lat") : "";
                    sLon = mPrompt.isShowLongitude() ? formatGps(lon, "lon") : "";
                    sAcc = mPrompt.isShowAccuracy() ? formatGps2(acc.toString()) : "";
                    sAlt = mPrompt.isShowAltitude() ? formatGps2(alt.toString()) : "";
                    String strValue = formatGps3(sLat, sLon, sAlt, sAcc);
                    mAnswerDisplay.setText(strValue);
                    // setBinaryData reformats the same text, applies the hide-info rule and loads
                    // the map.
                    setBinaryData(lat + " " + lon + " " + alt + " " + acc, "");
                }
                else
                    mAnswerDisplay.setText("last location");
            }
            else
            {
                if (mTapToCaptureButton != null) {
                    mTapToCaptureButton.setVisibility(View.GONE);
                    mActionButton.setVisibility(View.VISIBLE);
                    mActionButton.setText(getContext().getString(R.string.fv_replace_location));
                }
                else {
                    mActionButton.setVisibility(View.VISIBLE);
                    mActionButton.setText(getContext().getString(R.string.replace_location));
                }
                setBinaryData(s, "");
            }
        }

        bAutoStamp = formEntryPrompt.isAutoStamp();

        // Hide-in-mobile removes the button, text and map, while the answer stays in the raw
        // holder.
        if (formEntryPrompt.isHideInMobile()) {
            mActionButton.setVisibility(View.GONE);
            mAnswerDisplay.setVisibility(View.GONE);
            mImageMapView.setVisibility(View.GONE);
        }

        // Called last so that advanced-mode visibility overrides the settings above.
        refreshAdvancedView();
    }

    public boolean isAutoStamp() {
        return bAutoStamp;
    }

    /**
     * In advanced mode it hides the answer text, map and tap-to-capture area and picks the
     * trigger. Auto-run hides both the button and the image, image mode shows only the image, and
     * text mode relabels the button. Outside advanced mode it does nothing.
     */
    public void refreshAdvancedView() {
        if (isAdvanced) {
            if (mPrompt.isGeoAutoRun()) {
                mActionButton.setVisibility(View.GONE);
                if (actionImage != null)
                    actionImage.setVisibility(View.GONE);
            }
            else if (!mPrompt.isUseImage()) {
                mActionButton.setText(CommonUtils.getInstance().fromHtml(mPrompt.getActionBtnText()));
            }
            else
            {
                mActionButton.setVisibility(View.GONE);
                if (actionImage != null)
                    actionImage.setVisibility(View.VISIBLE);
            }
            if (mAnswerDisplay != null)
                mAnswerDisplay.setVisibility(View.GONE);
            if (mImageMapView != null)
                mImageMapView.setVisibility(View.GONE);
            if (mTapToCaptureButton != null)
                mTapToCaptureButton.setVisibility(View.GONE);
        }

    }

    /**
     * Gives a non-zero width only for an advanced image trigger that is not fit-to-container. The
     * width is measured unconstrained from whatever drawable is currently set; all other cases
     * return 0.
     */
    public int getBitmapWidth() {
        int width = 0;
        if (isAdvanced) {
            if (!mPrompt.isUseImage() || mPrompt.isFitToContainer()) {
            }
            else if (actionImage != null)
            {
                actionImage.measure(0, 0);
                width = actionImage.getMeasuredWidth();
            }
        }
        Log.i(logTag, "getBitmapWidth: " + width);
        return width;
    }

    /**
     * Returns the decimal string, or degrees-minutes-seconds with a hemisphere letter, built by
     * splitting the decimal text. For example, 37.5 as "lat" gives "N 37°30'0\"", and -122.25 as
     * "lon" gives "W 122°15'15'"... rather: -122.25 gives "W 122°15'0\"". Seconds are truncated,
     * not rounded.
     */
    private String formatGps(double coordinates, String which_latlon) {
        String latlon;
        String danglePart;
        String minutesPart;
        String secondsPart;
        double dd = coordinates;
        if (mPrompt.isShowCoordinatesAsDecimal()) {
            latlon = Double.toString(dd);
        }
        else
        {
            latlon = Double.toString(dd);
            danglePart = latlon.substring(0, latlon.indexOf("."));
            danglePart += "°";
            // The fraction is rebuilt from the digits after the point and multiplied by 60. For
            // example, "37.5" gives 0.5 x 60 = 30.0 minutes, and that fraction again gives the
            // seconds.
            double mm = Double.valueOf("0." + latlon.substring(latlon.indexOf(".") + 1))
                    * 60.0;
            String sMM = Double.toString(mm);
            minutesPart = sMM.substring(0, sMM.indexOf("."));
            minutesPart += "'";
            double ss = Double.valueOf("0." + sMM.substring(sMM.indexOf(".") + 1)) * 60.0;
            String sSS = Double.toString(ss);
            secondsPart = sSS.substring(0, sSS.indexOf("."));
            secondsPart += "\"";
            if (which_latlon.equalsIgnoreCase("lon"))
            {
                // The sign picks W/E for longitude and S/N for latitude, and is then removed from
                // the degree digits.
                if (danglePart.startsWith("-")) {
                    latlon = "W " + danglePart.replace("-", "") + minutesPart + secondsPart;
                }
                else {
                    latlon = "E " + danglePart.replace("-", "") + minutesPart + secondsPart;
                }
            }
            else
            {
                if (danglePart.startsWith("-")) {
                    latlon = "S " + danglePart.replace("-", "") + minutesPart + secondsPart;
                }
                else {
                    latlon = "N " + danglePart.replace("-", "") + minutesPart + secondsPart;
                }
            }
        }

        return latlon;
    }

    /**
     * Formats altitude or accuracy to one decimal, for example "12.345" becomes "12.3". Text that
     * is not a number falls back to "0.0" instead of throwing.
     */
    private String formatGps2(String value) {
        String strValue = "0.0";
        try {
            double d = Double.valueOf(value);
            strValue = String.format("%.1f", d);
        } catch (Exception e) {
        }
        return strValue;
    }

    @Override
    public void setFocus(Context context) {
        InputMethodManager imm = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindowToken(), 0);
    }

    @Override
    public void setBinaryData(Object binaryuri, String instanceFolder) {
        if (!isInTable || mPrompt.isJLLGridTable()) {
            String s = (String) binaryuri;
            mStringAnswer.setText(s);
            mAnswerDisplay.setVisibility(View.VISIBLE);
            // An empty value hides the map and the text; clearAnswer relies on this.
            if (s.equals("")) {
                showMap(false);
            }
            else if (s.equals("no gps")) {
                mAnswerDisplay.setText(getResources().getString(R.string.no_gps));
            }
            else if (s.equals("gps error")) {
                mAnswerDisplay.setText(s);
            }
            else if (s.equals(CommonConsts.GEOPOINT_LAST_LOC.getDisplayText())) {
                mAnswerDisplay.setText("last location");
            }
            else
            {
                s = CommonUtils.getInstance().parseLocationString(s);
                // split the answer into each of the four location datums
                String[] gps = s.split(" ");

                if (gps.length == 4)
                {
                    String sAcc, sAlt, sLat, sLon;
                    sLat = mPrompt.isShowLatitude() ? formatGps(Double.parseDouble(gps[0]), "lat") : "";
                    sLon = mPrompt.isShowLongitude() ? formatGps(Double.parseDouble(gps[1]), "lon") : "";
                    sAcc = mPrompt.isShowAccuracy() ? formatGps2(gps[3]) : "";
                    sAlt = mPrompt.isShowAltitude() ? formatGps2(gps[2]) : "";
                    // With GPS info hidden, latitude and longitude are always shown and the
                    // per-field show flags are ignored.
                    String strValue = mPrompt.isHideGpsInf() ? formatGps3(formatGps(Double.parseDouble(gps[0]), "lat"),
                            formatGps(Double.parseDouble(gps[1]), "lon"), "", "") : formatGps3(sLat, sLon, sAlt, sAcc);
                    mAnswerDisplay.setText(strValue);

                    if (mTapToCaptureButton != null) {
                        mTapToCaptureButton.setVisibility(View.GONE);
                        mActionButton.setVisibility(View.VISIBLE);
                        mActionButton.setText(getContext().getString(R.string.fv_replace_location));
                    }
                    else {
                        mActionButton.setVisibility(View.VISIBLE);
                        mActionButton.setText(getContext()
                                .getString(R.string.replace_location));
                    }

                    loadMapImage(Double.valueOf(gps[0]), Double.valueOf(gps[1]));
                    if (!mPrompt.isAllowEdit()) {
                        mActionButton.setVisibility(View.GONE);
                        if (!isInTable && findViewById(R.id.bottom_line) != null)
                            findViewById(R.id.bottom_line).setVisibility(VISIBLE);
                    }
                }
                else
                    showMap(false);
            }

            // When only the map should show, the text is hidden after everything above may have
            // made it visible.
            if (mPrompt.isHideGpsInf() && mPrompt.isDispMapInMobile())
            {
                mAnswerDisplay.setVisibility(View.GONE);
            }

        } else {
            String s = (String) binaryuri;
            mStringAnswer.setText(s);
            if (s != null && !s.equals("")) {
                if (s.equals(CommonConsts.GEOPOINT_NO_GPS.getDisplayText())) {
                    mAnswerDisplay.setText(getResources().getString(R.string.no_gps));
                }
                else if (s.equals(CommonConsts.GEOPOINT_GPS_ERROR.getDisplayText())) {
                    mAnswerDisplay.setText("gps error");
                }
                else if (s.equals(CommonConsts.GEOPOINT_LAST_LOC.getDisplayText())) {
                    mAnswerDisplay.setText("last location");
                }
                else {
                    s = CommonUtils.getInstance().parseLocationString(s);
                    String[] gps = s.split(" ");
                    if (gps.length == 4)
                    {
                        String strValue = String.valueOf(Double.parseDouble(gps[0])) + "|"
                                + String.valueOf(Double.parseDouble(gps[1]));
                        mAnswerDisplay.setText(strValue);
                        // In the row, a stored point with editing off turns the field and button
                        // read-only.
                        if (!mPrompt.isAllowEdit()) {
                            mAnswerDisplay.setBackground(null);
                            mAnswerDisplay.setFocusable(false);
                            mAnswerDisplay.setClickable(false);
                            mAnswerDisplay.setTextColor(getContext().getResources()
                                    .getColor(R.color.readonly_text_color));
                            mActionButton.setEnabled(false);
                        }
                    }
                    else
                        mAnswerDisplay.setText(EMPTY_SPACES);
                }
            }

        }

        refreshAdvancedView();
    }

    /**
     * Shows a short centered message through the shared toast. A fresh view is inflated for each
     * message.
     */
    private void showCustomToast(String message) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.toast_view,
                null);

        // set a message
        TextView text = (TextView) layout.findViewById(R.id.message);
        text.setText(message);

        if (customToast == null) {
            customToast = new Toast(getContext());
        }
        customToast.setView(layout);
        customToast.setDuration(Toast.LENGTH_SHORT);
        customToast.setGravity(Gravity.CENTER, 0, 0);

        customToast.show();
    }

    @Override
    public void setAnswer(FormEntryPrompt fep) {

        if (!isInTable || fep.isJLLGridTable()) {
            String s = fep.getAnswerText();
            mStringAnswer.setText(s);
            // No answer: map and text hidden, the tap-to-capture area visible, and the button
            // reset to the capture label.
            if (s == null || s.equals("")) {
                showMap(false);
                if (mTapToCaptureButton != null) {
                    mTapToCaptureButton.setVisibility(View.VISIBLE);
                }
                mActionButton.setText(getContext().getString(R.string.capture));
            }
            else if (s.equals(CommonConsts.GEOPOINT_NO_GPS.getDisplayText())) {
                mAnswerDisplay.setText(getResources().getString(R.string.no_gps));
                showMap(false);
            }
            else if (s.equals(CommonConsts.GEOPOINT_GPS_ERROR.getDisplayText())) {
                mAnswerDisplay.setText("gps error");
                showMap(false);
            }
            else if (s.equals(CommonConsts.GEOPOINT_LAST_LOC.getDisplayText())) {
                mAnswerDisplay.setText("last location");
                // The last-location text stays as text here; setLastLocation or buildView turn it
                // into coordinates.
                if (mImageMapView != null)
                    mImageMapView.setVisibility(View.GONE);
                if (mAnswerDisplay != null)
                    mAnswerDisplay.setVisibility(View.VISIBLE);
            }
            else {
                s = CommonUtils.getInstance().parseLocationString(s);
                String[] gps = s.split(" ");
                if (gps.length == 4)
                {
                    String sAcc, sAlt, sLat, sLon;
                    sLat = mPrompt.isShowLatitude() ? formatGps(Double.parseDouble(gps[0]), "lat") : "";
                    sLon = mPrompt.isShowLongitude() ? formatGps(Double.parseDouble(gps[1]), "lon") : "";
                    sAcc = mPrompt.isShowAccuracy() ? formatGps2(gps[3]) : "";
                    sAlt = mPrompt.isShowAltitude() ? formatGps2(gps[2]) : "";

                    String strValue = mPrompt.isHideGpsInf() ? formatGps3(formatGps(Double.parseDouble(gps[0]), "lat"),
                            formatGps(Double.parseDouble(gps[1]), "lon"), "", "") : formatGps3(sLat, sLon, sAlt, sAcc);
                    mAnswerDisplay.setText(strValue);

                    if (mTapToCaptureButton != null) {
                        mTapToCaptureButton.setVisibility(View.GONE);
                        mActionButton.setVisibility(View.VISIBLE);
                        mActionButton.setText(getContext().getString(R.string.fv_replace_location));
                    }
                    else {
                        mActionButton.setVisibility(View.VISIBLE);
                        mActionButton.setText(getContext().getString(R.string.fv_replace_location));
                    }

                    // The answer value must be GeoPointData here, since it is cast. Its first two
                    // doubles are latitude and longitude.
                    GeoPointData answerDat = (GeoPointData) fep.getAnswerValue();
                    if (answerDat != null) {
                        double[] values = (double[]) answerDat.getValue();
                        loadMapImage(values[0], values[1]);
                    }
                    else
                    {
                        // Parsable text without an answer value shows the blank placeholder and no
                        // map.
                        mAnswerDisplay.setText(EMPTY_SPACES);
                        showMap(false);
                    }

                    if (!fep.isAllowEdit()) {
                        mActionButton.setVisibility(View.GONE);
                        if (!isInTable && findViewById(R.id.bottom_line) != null)
                            findViewById(R.id.bottom_line).setVisibility(VISIBLE);
                    }

                }
                else
                {
                    mAnswerDisplay.setText(EMPTY_SPACES);
                    showMap(false);
                }
            }

            if (mPrompt.isHideGpsInf() && mPrompt.isDispMapInMobile())
            {
                mAnswerDisplay.setVisibility(View.GONE);
            }

        } else {
            String s = fep.getAnswerText();
            mStringAnswer.setText(s);
            if (s != null && !s.equals("")) {
                if (s.equals(CommonConsts.GEOPOINT_NO_GPS.getDisplayText())) {
                    mAnswerDisplay.setText(getResources().getString(R.string.no_gps));
                }
                else if (s.equals(CommonConsts.GEOPOINT_GPS_ERROR.getDisplayText())) {
                    mAnswerDisplay.setText("gps error");
                }
                else if (s.equals(CommonConsts.GEOPOINT_LAST_LOC.getDisplayText())) {
                    mAnswerDisplay.setText("last location");
                }
                else {
                    s = CommonUtils.getInstance().parseLocationString(s);
                    String[] gps = s.split(" ");
                    if (gps.length == 4)
                    {
                        String strValue = String.valueOf(Double.parseDouble(gps[0])) + "|"
                                + String.valueOf(Double.parseDouble(gps[1]));
                        mAnswerDisplay.setText(strValue);
                        if (!fep.isAllowEdit()) {
                            mAnswerDisplay.setBackground(null);
                            mAnswerDisplay.setFocusable(false);
                            mAnswerDisplay.setClickable(false);
                            mAnswerDisplay.setTextColor(getContext().getResources()
                                    .getColor(R.color.readonly_text_color));
                            mActionButton.setEnabled(false);
                        }
                    }
                    else
                        mAnswerDisplay.setText(EMPTY_SPACES);
                }
            }

        }
        refreshAdvancedView();
    }

    @Override
    public QuestionView getQuesionView() {
        if (mQuestionView == null)
            mQuestionView = (QuestionView) getParent();
        Objects.requireNonNull(mQuestionView, "Please attach widget to a viewgroup");
        return mQuestionView;
    }

    @Override
    public void cleanUp() {
        if(mImageMapView != null)
        {
            mImageMapView.setImageBitmap(null);
            mImageMapView = null;
        }
    }

    /**
     * Shows or hides the map and answer text together, then applies the rule that hide-info with
     * map display hides the text. When the text ends up hidden and there is no host listener, the
     * map gets the form-view button margin on top.
     */
    private void showMap(boolean show) {
        if (show) {
            if (mImageMapView != null)
                mImageMapView.setVisibility(View.VISIBLE);
            if (mAnswerDisplay != null)
                mAnswerDisplay.setVisibility(View.VISIBLE);
        } else {
            if (mImageMapView != null)
                mImageMapView.setVisibility(View.GONE);
            if (mAnswerDisplay != null)
                mAnswerDisplay.setVisibility(View.GONE);
        }

        if (mPrompt.isHideGpsInf() && mPrompt.isDispMapInMobile()) {
            mAnswerDisplay.setVisibility(View.GONE);
        }

        if (mAnswerDisplay.getVisibility() == View.GONE) {
            // imageview layoutparams
            View v = findViewById(R.id.map_image);
            if (mQvChangeListener == null) {
                if (v.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                    ((LinearLayout.LayoutParams) v.getLayoutParams()).topMargin = (int) getResources()
                            .getDimension(R.dimen.formview_button_margin);
                }
            }
        }
        // Calls refreshAdvancedView, so advanced mode re-hides the map and text right after they
        // are shown.
        refreshAdvancedView();
    }

    /**
     * Set by the download thread while a fetch runs. loadMapImage skips starting a new fetch while
     * it is true.
     */
    boolean bLoadingMap = false;

    /**
     * Shows a map thumbnail for a point. It does nothing in advanced mode and hides the map when
     * map display is off. Otherwise it uses the cached image keyed by "lat_lon", or fetches a
     * static map on a worker thread and caches the result.
     */
    private void loadMapImage(double iLat, double iLong)
    {
        Log.i(logTag, "loadMapImage:  iLat: " + iLat + " ; iLong: " + iLong);
        if (isAdvanced) {
            Log.i(logTag, "loadMapImage:  return due to advanced type");
            return;
        }
        if (!mPrompt.isDispMapInMobile()) {
            Log.i(logTag,
                    "loadMapImage: the Display map in mobile value is not checked so don't request a map image");
            if (mImageMapView != null)
                mImageMapView.setVisibility(View.GONE);
            return;
        }
        // Cache key from the raw doubles, for example 12.5 and -3.25 give "12.5_-3.25". The same
        // key is used when saving the downloaded image.
        final String val = iLat + "_" + iLong;

        Bitmap bmp = CommonUtils.getInstance().getGeoPointImage(getContext(), val);
        // Showing the map before any image arrives keeps the text and map area visible while the
        // fetch runs.
        showMap(true);
        if (bmp != null) {
            Log.i(logTag, "loadMapImage: Load saved map image");
            mImageMapView.setImageBitmap(null);
            mImageMapView.setImageBitmap(bmp);
            showMap(true);
        }
        else
        {
            Log.i(logTag, "loadMapImage bLoadingMap:" + bLoadingMap);
            if (!bLoadingMap) {
                mImageMapView.setImageBitmap(null);
                int iSize = CommonUtils.getInstance().getBoxSize(context);
                int iZoomLevel = mPrompt.getZoomLevel();
                // Size is capped at 1280 px. Zoom = log2(size) - 9 + the prompt's zoom level,
                // rounded to two decimals and clamped to 0..20. For example, 512 px at level 12
                // gives 12.0, and 1280 px at level 12 gives 13.32.
                iSize = Math.min(iSize, 1280);
                double iZoom = (Math.log(iSize) / Math.log(2)) - 9 + iZoomLevel;
                iZoom = ((double) Math.round(iZoom * 100)) / 100;
                iZoom = Math.max(Math.min(iZoom, 20), 0);
                System.out.println("h:" + String.valueOf(iSize) + " z:" + String.valueOf(iZoom));

                // Marker spec for the static map service, with longitude before latitude, as in
                // the center coordinates below.
                String strMarker = "pin-s+3e7aee(" + iLong + "," + iLat + ")";

                // Request URL built by filling the template placeholders. It asks for a square
                // image of iSize on each side, centered on the point.
                final String strLocHttpImg =
                "https://api.mapbox.com/styles/v1/mapbox/streets-v10/static/#marker#/#longitude#,#latitude#,#zoomLevel#/#width#x#height#?access_token=#key#"
                .replace("#longitude#", String.valueOf(iLong))
                .replace("#latitude#", String.valueOf(iLat))
                .replace("#width#", String.valueOf(iSize))
                .replace("#height#", String.valueOf(iSize))
                .replace("#key#", getResources().getString(R.string.mapbox_staticimage_key))
                .replace("#marker#", strMarker)
                .replace("#zoomLevel#", String.valueOf(iZoom));

                // the access token is left out of the log
                Log.i(logTag, "loadMapImage: Load map image from URL: "
                        + strLocHttpImg.substring(0, strLocHttpImg.indexOf("?access_token=")));

                // Created on the calling thread, which must have a Looper (the UI thread here), so
                // the results below are applied on that thread. MESSAGE_OK carries a bitmap.
                // Anything else restores the tap-to-capture background as a placeholder.
                final Handler uiHandler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        if (msg.what == MESSAGE_OK) {
                            Log.i(logTag, "loadMapImage: OK");
                            Bitmap bmp = (Bitmap) msg.obj;
                            if (bmp != null) {
                                // The null check covers a widget cleaned up while the fetch was in
                                // progress.
                                if (mImageMapView != null) {
                                    mImageMapView.setImageBitmap(null);
                                    mImageMapView.setImageBitmap(bmp);
                                    showMap(true);
                                    CommonUtils.getInstance().setGeoPointImage(getContext(), bmp,
                                            val);
                                }
                                else
                                    Log.e(logTag, "loadMapImage widget deleted!");
                            }
                            else
                            {
                                if (mImageMapView != null) {
                                    showMap(false);
                                    mImageMapView.setVisibility(View.VISIBLE);
                                    mAnswerDisplay.setVisibility(View.VISIBLE);
                                    mImageMapView
                                            .setBackgroundResource(R.drawable.tap_to_capture_button);
                                }
                                else
                                    Log.e(logTag, "loadMapImage widget deleted! 2");
                                // After a failure the text stays only if info is not hidden and
                                // the text is non-blank. EMPTY_SPACES trims to blank, so it is
                                // hidden too.
                                if (mPrompt.isHideGpsInf()
                                        || mAnswerDisplay.getText() == null ||
                                        mAnswerDisplay.getText().toString().trim()
                                                .equals(""))
                                {
                                    mAnswerDisplay.setVisibility(View.GONE);
                                }
                            }
                        }
                        else
                        {
                            if (mImageMapView != null) {
                                showMap(false);
                                mImageMapView.setVisibility(View.VISIBLE);
                                mAnswerDisplay.setVisibility(View.VISIBLE);
                                mImageMapView
                                        .setBackgroundResource(R.drawable.tap_to_capture_button);
                            }
                            else
                                Log.e(logTag, "loadMapImage widget deleted! 3");
                            if (mPrompt.isHideGpsInf()
                                    || mAnswerDisplay.getText() == null ||
                                    mAnswerDisplay.getText().toString().trim()
                                            .equals(""))
                            {
                                mAnswerDisplay.setVisibility(View.GONE);
                            }
                            refreshAdvancedView();
                        }
                    }
                };
                // Background fetch: reads the whole response in 10240-byte chunks, decodes it, and
                // posts either the bitmap or an error text. Each exception type is logged and
                // turned into MESSAGE_ERROR so the UI always gets one message.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Message msg = new Message();
                        try {

                            bLoadingMap = true;

                            URL myURL = new URL(strLocHttpImg);
                            HttpURLConnection conn = (HttpURLConnection) myURL.openConnection();
                            BufferedInputStream is = new BufferedInputStream(conn.getInputStream(), 10240);
                            ByteArrayOutputStream outstr = new ByteArrayOutputStream();
                            byte buf[] = new byte[10240];
                            int len;
                            while ((len = is.read(buf)) > 0)
                                outstr.write(buf, 0, len);
                            byte[] data = outstr.toByteArray();
                            int imagesize = outstr.size();
                            Bitmap bmp = CommonUtils.getInstance().decodeByteArray(data, imagesize);
                            outstr.close();
                            is.close();
                            if (bmp != null) {
                                msg.obj = bmp;
                                msg.what = MESSAGE_OK;
                            }
                            else
                            {
                                msg.obj = "Image not available !";
                                msg.what = MESSAGE_ERROR;

                            }
                            is.close();
                        } catch (FileNotFoundException e) {
                            Log.e(logTag, "loadMapImage FileNotFoundException !");
                            msg.obj = "Image file not found!";
                            msg.what = MESSAGE_ERROR;
                        } catch (MalformedURLException e) {
                            Log.e(logTag, "loadMapImage MalformedURLException !");
                            msg.obj = "Image not available due to bad url!";
                            msg.what = MESSAGE_ERROR;
                        } catch (SocketTimeoutException e) {
                            Log.e(logTag, "loadMapImage SocketTimeoutException !");
                            msg.obj = "Image not available due to timeout!";
                            msg.what = MESSAGE_ERROR;
                        } catch (SocketException e) {
                            Log.e(logTag, "loadMapImage SocketException !");
                            msg.obj = "Image not available due to not connection!";
                            msg.what = MESSAGE_ERROR;
                        } catch (Exception e) {
                            Log.e(logTag, "loadMapImage Exception !");
                            msg.obj = "Image loading error!";
                            msg.what = MESSAGE_ERROR;
                            e.printStackTrace();
                        }
                        // The flag is cleared before the message is posted, so the UI handler sees
                        // no fetch in progress.
                        bLoadingMap = false;
                        uiHandler.sendMessage(msg);
                    }
                }).start();
            }
        }
    }

    /**
     * Opens MapInWebActivity at the stored point, or explains why it cannot. With no internet it
     * shows a non-cancelable dialog with a close button. An empty answer or the error texts show a
     * toast. Last location uses the device's fix if its accuracy is positive. Otherwise the first
     * two parsed numbers are sent as "lat,lon", for example "12.5,-3.25".
     */
    private void launchMap() {
        if (!CommonUtils.getInstance().isInternetReady(getContext())) {
            View titleView = View.inflate(getContext(),
                    R.layout.no_internet_dialog,
                    null);
            ((ImageView) titleView.findViewById(R.id.image))
                    .setImageResource(android.R.drawable.ic_dialog_info);

            ((TextView) titleView.findViewById(R.id.text))
                    .setText(getContext().getResources().getString(R.string.no_internet_gmap_msg));

            DialogInterface.OnClickListener quitListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int i) {
                    dialog.dismiss();
                }
            };

            AlertDialog alertDialog;

            alertDialog = new AlertDialog.Builder(getContext()).create();
            alertDialog.setCancelable(false);
            alertDialog.setCustomTitle(titleView);
            alertDialog.setButton(getContext().getResources().getString(
                    R.string.close), quitListener);
            alertDialog.show();
        }
        else {
            String s = mStringAnswer.getText().toString();
            if (s == null || s.equals("")) {
                showCustomToast(getResources().getString(R.string.map_address_empty));
            }
            else {
                Intent gmap_intent = new Intent(getContext(), MapInWebActivity.class);
                // mapAction 0 and the "address" extra are the parameters MapInWebActivity receives
                // for showing a point.
                gmap_intent.putExtra("mapAction", 0);
                if (s.equals(CommonConsts.GEOPOINT_NO_GPS.getDisplayText())) {
                    showCustomToast(getResources().getString(R.string.map_address_invalid));
                }
                else if (s.equals(CommonConsts.GEOPOINT_GPS_ERROR.getDisplayText())) {
                    showCustomToast(getResources().getString(R.string.map_address_invalid));
                }
                else if (s.equals(CommonConsts.GEOPOINT_LAST_LOC.getDisplayText())) {
                    double[] gp = CommonUtils.getInstance().getLastLocation(getContext());
                    if (gp != null && gp[3] > 0)
                    {
                        String strLatLon = gp[0] + "," + gp[1];
                        gmap_intent.putExtra("address", strLatLon);
                        getContext().startActivity(gmap_intent);
                    }
                    else {
                        showCustomToast(getResources().getString(R.string.map_address_invalid));
                    }
                }
                else {
                    s = CommonUtils.getInstance().parseLocationString(s);
                    String gps[] = s.split(" ");
                    // Only two parts are needed here, unlike the four that getAnswer and
                    // setBinaryData require.
                    if (gps != null && gps.length > 1) {
                        String strLatLon = gps[0] + "," + gps[1];
                        gmap_intent.putExtra("address", strLatLon);
                        getContext().startActivity(gmap_intent);
                    }
                    else
                        showCustomToast(getResources().getString(R.string.map_address_invalid));
                }
            }
        }
    }

    @Override
    public void performAction() {
        setLastLocation();
    }

    @Override
    public void setReadOnly(boolean isReadOnly) {
    }

    @Override
    public int getMinimumWidth() {
        return (int) getContext().getResources().getDimension(
                R.dimen.geopoint_widget_min_width);
    }

    /**
     * Only when the raw answer is the last-location text, it replaces it with the device's last
     * fix if that fix has positive accuracy. It writes the raw string and the formatted text, then
     * calls setBinaryData, which reformats and loads the map. The final check re-applies the
     * hide-info rule in every case.
     */
    public void setLastLocation() {
        if (mStringAnswer.getText().toString()
                .equals(CommonConsts.GEOPOINT_LAST_LOC.getDisplayText())) {

            double[] gp = CommonUtils.getInstance().getLastLocation(getContext());
            Log.i(logTag,
                    "setLastLocation gp:" + (gp != null ? "latitute:" + gp[0] : "null"));
            if (gp != null && gp[3] > 0)
            {
                Float acc = (float) gp[3];
                Double alt = gp[2];
                Double lat = gp[0];
                Double lon = gp[1];
                mStringAnswer.setText(lat + " " + lon + " " + alt + " " + acc);
                String sAcc, sAlt, sLat, sLon;

                if (mTapToCaptureButton != null) {
                    mTapToCaptureButton.setVisibility(View.GONE);
                    mActionButton.setVisibility(View.VISIBLE);
                    mActionButton.setText(getContext().getString(R.string.fv_replace_location));
                }
                else {
                    mActionButton.setVisibility(View.VISIBLE);
                    mActionButton.setText(getContext().getString(R.string.replace_location));
                }
                sLat = mPrompt.isShowLatitude() ? formatGps(lat, "lat") : "";
                sLon = mPrompt.isShowLongitude() ? formatGps(lon, "lon") : "";
                sAcc = mPrompt.isShowAccuracy() ? formatGps2(acc.toString()) : "";
                sAlt = mPrompt.isShowAltitude() ? formatGps2(alt.toString()) : "";

                String strValue = mPrompt.isHideGpsInf() ? formatGps3(formatGps(lat, "lat"), formatGps(lon, "lon"), "", "") :
                        formatGps3(sLat, sLon, sAlt, sAcc);
                mAnswerDisplay.setText(strValue);

                setBinaryData(lat + " " + lon + " " + alt + " " + acc, "");

            }
        }

        if (mPrompt.isHideGpsInf() && mPrompt.isDispMapInMobile())
        {
            mAnswerDisplay.setVisibility(View.GONE);
        }

    }

    /**
     * Blank placeholder shown when coordinates cannot be shown. Checks that trim the text treat it
     * as empty.
     */
    public static String EMPTY_SPACES = "                                      ";

    /**
     * Joins the non-blank parts in the order latitude, longitude, altitude, accuracy, each through
     * its localized format string, with newlines only between present parts. For example, only
     * latitude and accuracy give two lines. If all are blank the result is "".
     */
    private String formatGps3(String sLat, String sLon, String sAlt, String sAcc) {
        String strValue = "";
        boolean bAddLine = false;
        if (sLat != null && !sLat.trim().equals("")) {
            strValue = getContext().getResources().getString(R.string.gps_latitude, sLat);
            bAddLine = true;
        }

        if (sLon != null && !sLon.trim().equals("")) {
            String sLineBreak = bAddLine ? "\n" : "";
            strValue += sLineBreak
                    + getContext().getResources().getString(R.string.gps_longitude, sLon);
            bAddLine = true;
        }

        if (sAlt != null && !sAlt.trim().equals("")) {
            String sLineBreak = bAddLine ? "\n" : "";
            strValue += sLineBreak
                    + getContext().getResources().getString(R.string.gps_altitude, sAlt);
            bAddLine = true;
        }

        if (sAcc != null && !sAcc.trim().equals("")) {
            String sLineBreak = bAddLine ? "\n" : "";
            strValue += sLineBreak
                    + getContext().getResources().getString(R.string.gps_accuracy, sAcc);
            bAddLine = true;
        }
        return strValue;
    }

    @Override
    public void setShadedTextColor(ColorStateList iColor) {
        if (!isInTable || mPrompt.isJLLGridTable())
            mAnswerDisplay.setTextColor(iColor);
    }

    @Override
    public void hideNoPrintView(String sPrinterName) {
        if (mActionButton != null)
            mActionButton.setVisibility(View.GONE);

        if (!isInTable && findViewById(R.id.bottom_line) != null)
            findViewById(R.id.bottom_line).setVisibility(VISIBLE);
    }

    /**
     * Builds the compact table row: an editable "lat|lon" text field beside a capture button. Text
     * size and padding follow the table settings. The row turns read-only when the prompt is
     * read-only, or when editing is off and an answer already exists.
     */
    private void buildViewForTable(final FormEntryPrompt formEntryPrompt) {

        this.mPrompt = formEntryPrompt;
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        inflater.inflate(R.layout.table_geopoint_widget, this, true);

        mActionButton = (Button) findViewById(R.id.action_button);

        mActionButton.setOnClickListener(mActionClickListener);
        mActionButton.setEnabled(!formEntryPrompt.isReadOnly());

        mStringAnswer = new TextView(getContext());
        mAnswerDisplay = (TextView) findViewById(R.id.gps_alue);
        mAnswerDisplay.setBackground(null);
        mAnswerDisplay.setTextAppearance(getContext(), R.style.TabletStringWidgetText);
        // Enlarges the text by the table factor. For example, 30 px with a factor of 0.2 gives 30
        // + 6 = 36 px.
        mAnswerDisplay.setTextSize(TypedValue.COMPLEX_UNIT_PX, mAnswerDisplay.getTextSize()
                + mAnswerDisplay.getTextSize()
                * formEntryPrompt.getTableTextSize());
        StringWidget.setTablePadding(getContext(), mAnswerDisplay);
        mAnswerDisplay.setBackground(null);
        StringWidget.setShadingLRPadding(getContext(), mAnswerDisplay);

        mActionButton.getLayoutParams().width = LayoutParams.WRAP_CONTENT;
        StringWidget.setShadingFormViewPadding(getContext(), mAnswerDisplay);
        // Done after the padding calls above so the field's height can match the button from the
        // final padding.
        StringWidget.makeHeightByPadding(mAnswerDisplay, mActionButton);

        if (formEntryPrompt.isShadedButton(getContext())) {
            mActionButton.setBackground(formEntryPrompt.getShadedButtonDrawable(getContext()));
            mActionButton.setTextColor(formEntryPrompt.getShadedButtonTextColor(getContext()));
        }
        mActionButton.setText(getResources().getString(R.string.capture));

        // Icon mode replaces the button label with a map-marker icon.
        if (formEntryPrompt.isUseIcon()) {
            mActionButton.setText("");
            ImageUtils.setIcon(getContext(), mActionButton, R.drawable.map_marker);
        }

        boolean editable = true;

        // With editing off, the first capture is still allowed; only an existing non-empty answer
        // locks the row.
        if (!formEntryPrompt.isAllowEdit()) {
            IAnswerData data = formEntryPrompt.getAnswerValue();
            if (data != null &&
                    data.getValue() != null && !data.getValue().toString().equals(""))
                editable = false;
        }

        if (mPrompt.isReadOnly() || !editable)
        {
            mAnswerDisplay.setBackground(null);
            mAnswerDisplay.setFocusable(false);
            mAnswerDisplay.setClickable(false);
            mAnswerDisplay.setTextColor(getContext().getResources().getColor(R.color.readonly_text_color));

            mActionButton.setEnabled(false);
            mActionButton.setVisibility(View.GONE);
        }

        setListeners();
    }

    /**
     * Table-row listeners. Focus changes and clicks on the text field are forwarded to the host
     * listener, and losing focus copies the edited text into the raw holder.
     */
    private void setListeners() {

        mAnswerDisplay.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Log.i(logTag, "onFocusChange v:" + v + ": focus:" + hasFocus);
                if (mQvChangeListener != null) {
                    // On blur the host is told about the edit first, and only then is the display
                    // text copied into the raw holder. In the compact row, "lat|lon" becomes "lat
                    // lon" before normalizing; a parse failure or empty text clears the holder.
                    if (!hasFocus) {
                        mAnswerDisplay.setCursorVisible(false);
                        mQvChangeListener.onEditTextChanged(GeoPointWidget.this.mQuestionView);
                        // Grid tables and non-table layouts keep the raw holder from capture, not
                        // from typed text.
                        if (!isInTable || mPrompt.isJLLGridTable())
                            return;
                        String s = mAnswerDisplay.getText().toString();
                        if (s != null && !s.equals("")) {
                            if (s.equals("no gps")) {
                                mStringAnswer.setText(s);
                            }
                            else if (s.equals("gps error")) {
                                mStringAnswer.setText(s);
                            }
                            else if (s.equals(CommonConsts.GEOPOINT_LAST_LOC.getDisplayText())) {
                                mStringAnswer.setText(s);
                            }
                            else
                            {
                                try {
                                    s = s.replace("|", " ");
                                    s = CommonUtils.getInstance().parseLocationString(s);
                                    mStringAnswer.setText(s);
                                } catch (Exception e) {
                                    mStringAnswer.setText("");
                                }
                            }
                        } else
                            mStringAnswer.setText("");
                    } else {
                        // Gaining focus shows the cursor and tells the host that this question is
                        // now active.
                        mAnswerDisplay.setCursorVisible(true);
                        mQvChangeListener
                                .onFocusChanged(GeoPointWidget.this.mQuestionView, true);
                    }
                }
            }
        });


        // Clicks on the field go to the host. An ActivityNotFoundException from whatever the host
        // starts is logged instead of crashing.
        mAnswerDisplay.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    Log.i(logTag, "onClick , isFocused()" + mStringAnswer.isFocused());
                    if (mQvChangeListener != null) {
                        mQvChangeListener.onClick(mQuestionView, mAnswerDisplay);
                    }
                }
                catch (ActivityNotFoundException e) {
                    Log.e(logTag, e.toString());
                }
            }
        });
    }
}
