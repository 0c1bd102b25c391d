/*
 * Collects a barcode answer as text, either typed into an EditText or returned by a scanner that a
 * button starts, and can redraw the answer as a barcode image with ZXing. The constructors that
 * take a QuestionView inflate a layout and set isCreateFormView; the other constructors give the
 * plain path, where buildView creates the button and text field in code and adds them itself. The
 * scan button and the action button/image share one click flow: the listener may veto, the CAMERA
 * permission is checked or requested (with this widget registered as the activity's callback), and
 * then captureBarcode picks a scanner. Scan results come back through setBinaryData.
 * showBarcodeBitmap owns the bitmap field and sizes it from parentWidth, which onSizeChanged
 * records.
 */
package org.raltalor.collect.android.widgets;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.app.ActivityCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.text.method.TextKeyListener;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.renvorio.doforms.android.activities.ZebraActivity;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.utilities.CustomLayoutUtils;
import com.renvorio.doforms.android.utilities.ImageUtils;
import com.renvorio.doforms.android.utilities.StringUtils;
import com.renvorio.doforms.android.views.HintImageView;
import com.renvorio.powereqmobile.android.R;

import java.util.EnumMap;
import java.util.Map;

import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.StringData;
import org.elrovex.form.api.FormEntryModel;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.activities.FormEntryActivity;
import org.raltalor.collect.android.views.QuestionView;

/**
 * Launch the barcode scanner.
 */
public class BarcodeWidget extends LinearLayout implements IQuestionWidget, IBinaryWidget, IFormViewQuestionWidget, IPrint,
        ITableLayout, IShadedTableLayout, ActivityCompat.OnRequestPermissionsResultCallback {

	private static final String TAG = "BarcodeWidget";

    /**
     * True only when a QuestionView constructor built the widget; buildView, clearAnswer and
     * setBinaryData switch between the inflated-layout path and the plain path on it.
     */
    private boolean isCreateFormView = false;
    /**
     * In a table, clearAnswer leaves the scan button's label alone, and the read-only handling
     * keeps the action controls visible (disabled) rather than hiding them.
     */
    private boolean isInTable        = false;
    /**
     * Looked up by id from the inflated layout, so it is null when that layout has no such view;
     * hideNoPrintView checks for that.
     */
    private ImageView actionImage = null;
    private ImageView barcodeImage = null;
    private Button scanButton;
    protected EditText mStringAnswer;
    private Button actionButton;
    /**
     * The rendered barcode. It is recycled before each replacement, when the answer becomes empty,
     * and in cleanUp.
     */
    private Bitmap bitmap;
	/**
	 * Set only when the prompt asks for a barcode image; it is the format passed to
	 * encodeStringToBitmap.
	 */
	private BarcodeFormat barcodeFormat;
	private QuestionView questionView;

	/**
	 * Set to null by cleanUp, after which the focus and click handlers skip their callbacks.
	 */
	private QuestionView.OnQuestionViewChangeListener listener;
	/**
	 * Builds an empty layout: no child views are inflated or found, so scanButton and
	 * mStringAnswer stay null under this constructor.
	 */
	public BarcodeWidget(Context context) {
		super(context);
	}

	/**
	 * Inflates into this layout (attachToRoot true) and finds the child views by id;
	 * isCreateFormView is still false while this runs, so a caller that needs the form-view path
	 * must set it afterwards.
	 */
	public BarcodeWidget(Context context, int resourceId, FormEntryPrompt prompt) {
		super(context, null);

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Action-button prompts always use their own layout, so the resourceId argument is ignored
        // for them.
        if (prompt.isUseActionButton()) {
            inflater.inflate(R.layout.barcode_widget_use_action, this, true);
        } else {
            inflater.inflate(resourceId, this, true);
        }

        scanButton = (Button) findViewById(R.id.mBarcodeButton);
        mStringAnswer = (EditText) findViewById(R.id.mBarcodeValue);

        actionButton = (Button) findViewById(R.id.action_button);
        actionImage = (ImageView) findViewById(R.id.action_image);

        // Without this flag barcodeImage stays null, and showBarcodeBitmap then does nothing at
        // all.
        if (prompt.isDisplayImageBarcode()) {
            barcodeImage = (ImageView) findViewById(R.id.barcode_image);
            barcodeFormat = prompt.getImageBarcodeType();
        }
	}

	/**
	 * Default form-view layout, outside a table.
	 */
	public BarcodeWidget(Context context, FormEntryPrompt prompt, QuestionView questionView, QuestionView.OnQuestionViewChangeListener listener) {
	    this(context, prompt, questionView, listener, R.layout.barcode_widget, false);
	}

	/**
	 * The fields are set only after the inflating constructor returns, and questionView gets the
	 * prompt before any build step, because showBarcodeBitmap later reads the prompt through
	 * questionView.
	 */
	public BarcodeWidget(Context context, FormEntryPrompt prompt, QuestionView questionView, QuestionView.OnQuestionViewChangeListener listener, int resourceId, boolean isInTable) {
	    this(context, resourceId, prompt);
	    this.isCreateFormView=true;
	    this.isInTable = isInTable;
	    
	    this.questionView = questionView;
	    this.listener = listener;

        questionView.setFormEntryPrompt(prompt);

        // Action-button prompts skip initEvent, so their text field gets no focus, click or
        // editor-action handlers from this class.
        if (prompt.isUseActionButton()) {
            buildViewForAction(prompt);
        } else {
            buildView(prompt);
            initEvent();
        }
    }

	/**
	 * Wires the text field to the question listener. Losing focus reports an edit. Gaining focus
	 * asks the listener first, and if it agrees, may start a scan by itself.
	 */
	private void initEvent() {
	    mStringAnswer.setOnFocusChangeListener(new OnFocusChangeListener(){
	        @Override
	        public void onFocusChange(View v, boolean hasFocus) {
	            Log.i(TAG, "onFocusChange v:" + v + ": focus:" + hasFocus);
	            if (listener != null) {
	                if (!hasFocus) {
	                    mStringAnswer.setCursorVisible(false);
	                    listener.onEditTextChanged(questionView);
	                } else {
	                    mStringAnswer.setCursorVisible(true);
	                    if (listener.onFocusChanged(questionView, true)) {
	                        // captureBarcode sets bScanning. The first accepted focus gain after a
	                        // scan clears the flag instead of scanning, so coming back from the
	                        // scanner does not start a second scan.
	                        if (!bScanning) {
	                            Log.i(TAG, "onFocusChange start auto-scan");
	                            boolean bAutoScan = false;
	                            // Auto-scan needs all three: an empty field, the keyboard check in
	                            // CustomLayoutUtils returning true, and the prompt's auto-scan
	                            // flag; the scan then runs through the button's normal click flow.
	                            if (StringUtils.isNullOrEmpty(mStringAnswer.getText().toString())
	                            	&& CustomLayoutUtils.getInstance().isZebraKeyboard(getContext()) &&
	                            	questionView.getFormEntryPrompt().isStartAutoScan()) {
	                            	bAutoScan = true;
	                            }
	                            if (bAutoScan) { 
	                            	scanButton.performClick();
	                            }
	                        } else {
	                            bScanning = false;
	                        }
	                    }
	                }
	            }
	        }});
	    // ActivityNotFoundException thrown by the listener's click handling is logged rather than
	    // passed up to the view system.
	    mStringAnswer.setOnClickListener(new OnClickListener() {
	        @Override
	        public void onClick(View v) {
	            try {
	                Log.i(TAG, "onClick , isFocused()" + mStringAnswer.isFocused());
	                if (listener != null) {
	                    listener.onClick(questionView, mStringAnswer);
	                }
	            } catch (ActivityNotFoundException e) {
	                Log.e(TAG, e.toString());
	            }
	        }
	    });
	    
	    // Dereferences listener with no null check, so this widget must be built with a non-null
	    // listener.
	    listener.setOnEditorActionListener(questionView, mStringAnswer);
     }

    /**
     * Setting null text leaves the field empty, and the following showBarcodeBitmap then takes its
     * empty-content branch, which frees and hides the image.
     */
    @Override
    public void clearAnswer() {
		mStringAnswer.setText(null);
		showBarcodeBitmap();
		if (isCreateFormView) {
		    // In a table the button may show an icon instead of text, so its label is not reset
		    // there.
		    if (!isInTable) {
		        scanButton.setText(getContext().getString(R.string.scan_data));
		    }
		} else {
		    scanButton.setText(getContext().getString(R.string.get_barcode));
		}
	}

    /**
     * Whitespace is trimmed, so " 123 " becomes "123", and a field of only spaces counts as no
     * answer and returns null.
     */
    @Override
    public IAnswerData getAnswer() {
		String s = mStringAnswer.getText().toString().trim();
		if (s == null || s.equals("")) {
			return null;
		} else {
			return new StringData(s);
		}
	}

    /**
     * On the plain path this creates the button and text field and adds them to the layout in
     * order: button, text field, then the optional barcode image. On the form-view path the
     * inflated views are only configured. Later steps override earlier ones, so the read-only and
     * no-media checks come after styling.
     */
    @Override
    public void buildView(FormEntryPrompt prompt) {
    	// Plain path: views are built here with fixed margins, padding and text size, because no
    	// layout supplied them.
    	if (!isCreateFormView) {
        	setOrientation(LinearLayout.VERTICAL);
        	scanButton = new Button(getContext());
    		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
    		params.setMargins(10,35,10,0);
    		scanButton.setLayoutParams(params);
    		scanButton.setPadding(20, 20, 20, 20);
    		scanButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 23);
    		scanButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.new_style_blue_button));
    		scanButton.setTypeface(null, Typeface.BOLD);
    		scanButton.setTextColor(getResources().getColorStateList(R.drawable.button_text_color));
    		
    		mStringAnswer = new EditText(getContext());
    		params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
    		params.setMargins(10,25,10,0);
    		params.gravity=Gravity.CENTER_HORIZONTAL;
    		mStringAnswer.setLayoutParams(params);
    	
    		scanButton.setText(getContext().getString(R.string.get_barcode));
    	} else {
    	    scanButton.setText(getContext().getString(R.string.scan_data));
        }

        mStringAnswer.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.i(TAG, "onTextChanged " + s);
            }
        });

		// Managing the buttons
        scanButton.setEnabled(!prompt.isReadOnly());

		// setFilters replaces every filter on the field, so this serializer filter is the only
		// one; the length limit below uses a TextWatcher instead.
		mStringAnswer.setFilters(new InputFilter[] { StringUtils
				.getInputFilterForKXmlSerializer(this.getContext())});

		// The same logic as actionOnClickListener, wired to the scan button.
		scanButton.setOnClickListener(new OnClickListener() {
			@Override
            public void onClick(View v) {
                // Short-circuit: the listener is asked only on the form-view path with a listener
                // set; otherwise the click always goes on to the permission check.
                if (!(isCreateFormView && listener != null) || listener.onButtonClicked(questionView)) {
                    boolean bPermGranted = (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
                    Log.d(TAG, "onClick bPermGranted:" + bPermGranted);
                    if (!bPermGranted) {
                        // Registering this widget is what routes the activity's permission result
                        // to onRequestPermissionsResult; for any other context the request is made
                        // but no result reaches this widget.
                        if (getContext() instanceof FormEntryActivity) {
                            ((FormEntryActivity) getContext()).mRequestPermissionsCallback = BarcodeWidget.this;
                        }
                        ((Activity) BarcodeWidget.this.getContext()).requestPermissions(new String[] { Manifest.permission.CAMERA }, 27);
                    } else {
                        captureBarcode();
                    }
                } else {
                    Log.d(TAG, "onClick not act due to saving current answer not valid!");
                }
            }
		});

		if (!isCreateFormView) {
		    // set text formatting
		    mStringAnswer.setTextSize(TypedValue.COMPLEX_UNIT_SP, 23);
		} else {
		    mStringAnswer.setTextAppearance(getContext(), R.style.TabletStringWidgetText);
		}

        // Form-view styling: drops the field's background, uses shading paddings, and lets the
        // button wrap its content; makeHeightByPadding runs after the paddings are set because it
        // works from them.
        if (isCreateFormView) {
            mStringAnswer.setBackgroundDrawable(null);
            StringWidget.setShadingLRPadding(getContext(), mStringAnswer);
            scanButton.getLayoutParams().width=LinearLayout.LayoutParams.WRAP_CONTENT;
            StringWidget.setShadingFormViewPadding(getContext(), mStringAnswer);
            StringWidget.makeHeightByPadding(mStringAnswer, scanButton);
            
            if (prompt.isShadedButton(getContext())) {
                scanButton.setBackgroundDrawable(prompt.getShadedButtonDrawable(getContext()));
                scanButton.setTextColor(prompt.getShadedButtonTextColor(getContext()));
            }
            
            mStringAnswer.setTextColor(prompt.getAnswerTextColor(getContext(), mStringAnswer.getTextColors()));
            // An icon prompt replaces the button text with the barcode drawable.
            if (prompt.isUseIcon()) {
                scanButton.setText("");
                ImageUtils.setIcon(getContext(), scanButton, R.drawable.barcode_2d);
            }
        } else {
            StringWidget.setFormViewBackground(getContext(), mStringAnswer);
            StringWidget.setFormViewPadding(getContext(), mStringAnswer);
        }

		//set different keylistener according input is numeric or text
		if (prompt.isNumberInput()) {
		    // DigitsKeyListener(true, false) accepts digits and a sign but no decimal point;
		    // overriding getInputType makes the soft keyboard open in number mode.
		    mStringAnswer.setKeyListener(new DigitsKeyListener(true, false) {
		        @Override
		        public int getInputType() {
		            return InputType.TYPE_CLASS_NUMBER;
		        }
		    });
		}else{
			mStringAnswer.setKeyListener(new TextKeyListener(TextKeyListener.Capitalize.SENTENCES, false));
		}
		
		// The answer wraps onto several lines instead of scrolling sideways.
		mStringAnswer.setHorizontallyScrolling(false);
        mStringAnswer.setSingleLine(false);

		// With manual entry off, the field stays focusable for scanning, but focusing it does not
		// bring up the soft keyboard.
		if (! prompt.isAllowManualEntry()) {
            mStringAnswer.setBackgroundDrawable(null);
            mStringAnswer.setShowSoftInputOnFocus(false);
            mStringAnswer.setTextColor(this.getContext().getResources().getColor(R.color.readonly_text_color));
        }
        
		// When editing is not allowed, a prompt that already holds a non-empty answer is locked;
		// for example, a stored "ABC" locks the field while an empty answer leaves it editable.
		boolean readOnlyOnAnswer = false;
		if (!prompt.isAllowEditOption()) {
		    IAnswerData answer = prompt.getAnswerValue();
		    if (answer != null && answer.getValue() != null && !answer.getValue().toString().equals("")) {
		        readOnlyOnAnswer = true;
		    }
		}
		
		// Locked fields lose focus and clicks, and the scan button is both disabled and removed
		// from the layout.
		if (prompt.isReadOnly() || readOnlyOnAnswer) {
	        mStringAnswer.setBackgroundDrawable(null);
	        mStringAnswer.setFocusable(false);
	        mStringAnswer.setClickable(false);
	        mStringAnswer.setTextColor(this.getContext().getResources().getColor(R.color.readonly_text_color));
	        scanButton.setEnabled(false);
	        scanButton.setVisibility(View.GONE);
		}

		// Setting the current answer for this widget
		// if it has one
		String s = prompt.getAnswerText();
		if (s != null) {
		    mStringAnswer.setText(s);
		}

		// Media counts as available when either the camera check or the isDataWedgeExist check
		// passes.
		boolean bMedia = CommonUtils.getInstance().isCameraReady(getContext()) ||
		                    ZebraActivity.isDataWedgeExist(getContext());
		// With no media, the text "no media" replaces any stored answer in the field, and s is set
		// to match.
		if (!bMedia) {
		    mStringAnswer.setText("no media");
		    s = "no media";
		}
		
		// Whenever bMedia is false, s was just set to "no media", so this branch hides the button
		// in every no-media case; otherwise the plain path adds the button here.
		if (!bMedia && s != null && (s.equals("media error") || s.equals("no media"))) {
		    scanButton.setVisibility(View.GONE);
		} else {
		    if (!isCreateFormView) {
		        addView(scanButton);
		    }
		}
		
		// Stops the keyboard from opening its full-screen extract editor, so the field itself
		// stays visible while typing.
		mStringAnswer.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		
        if (!isCreateFormView) {
            addView(mStringAnswer);
        }
        
        // Justification 0, 1 and 2 map to left, center and right; any other value leaves the
        // field's gravity unchanged.
        if (prompt.hasJustification()) {
            if (prompt.getAnswerJustification() == 0) {
                mStringAnswer.setGravity(Gravity.LEFT);
            } else if (prompt.getAnswerJustification() == 1) {
                mStringAnswer.setGravity(Gravity.CENTER_HORIZONTAL);
            } else if (prompt.getAnswerJustification() == 2) {
                mStringAnswer.setGravity(Gravity.RIGHT);
            }
        }

        // Enforces a hard maximum length only when the prompt sets one above zero and forbids
        // going over it.
        if (prompt.getMaxLen() > 0 && prompt.cannotExceedMaximum()) {
            final int maxLen = prompt.getMaxLen();
            mStringAnswer.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // The watcher takes itself off before setText and puts itself back afterwards,
                    // so the truncating setText does not call this method again.
                    mStringAnswer.removeTextChangedListener(this);
                    if (maxLen > 0 && s != null) {
                        // With maxLen 5, pasting "1234567" leaves "12345" with the cursor at the
                        // end and shows the max-length toast for 1000 ms.
                        if (s.length() > maxLen) {
                            s = s.subSequence(0, maxLen);
                            mStringAnswer.setText(s);
                            mStringAnswer.setSelection(mStringAnswer.getText().length());
                            CommonUtils.getInstance().showCustomToast(getContext(), getResources().getString(R.string.max_length_message, maxLen), 1000, null);
                        }
                    }

                    mStringAnswer.addTextChangedListener(this);
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        }
        
        // On the plain path the barcode image view is created and added under the text field; on
        // the form-view path the constructor already found it in the layout.
        if (!isCreateFormView && prompt.isDisplayImageBarcode()) {
            barcodeImage = new ImageView(getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(10,35,10,0);
            barcodeImage.setLayoutParams(params);
            barcodeImage.setPadding(20, 20, 20, 20);

            addView(barcodeImage);

            barcodeFormat = prompt.getImageBarcodeType();
            showBarcodeBitmap();
        }
	}

    /**
     * The scan result must be a String. On the form-view path the listener is told about the new
     * text; on the plain path the barcode image is redrawn at once.
     */
    @Override
    public void setBinaryData(Object answer, String widgetValue) {
        mStringAnswer.setText((String) answer);
        if (isCreateFormView) {
            listener.onEditTextChanged(questionView);
        } else {
            showBarcodeBitmap();
        }
    }

    /**
     * Only hides the soft keyboard for this window; it does not move focus.
     */
    @Override
    public void setFocus(Context context) {
		// Hide the soft keyboard if it's showing.
		InputMethodManager inputManager = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(this.getWindowToken(), 0);
	}

	public boolean isManualFocusable() {
		return mStringAnswer.isFocusable();
	}

    public EditText getEditText() {
        return mStringAnswer;
    }

    public Button getCaptureButton() {
        return scanButton;
    }

    /**
     * Width of this widget from the last layout; 0 until the first onSizeChanged, and
     * encodeStringToBitmap falls back to the display width while it is 0.
     */
    private int parentWidth=0;
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        Log.d(TAG, "onSizeChanged w:" + w);
        if (this.parentWidth != w) {
            this.parentWidth = w;
        }

        postDelayed(new Runnable(){
            @Override
            public void run(){
                showBarcodeBitmap();
            }}, 10);
    }

    /**
     * Fits the view's height to the bitmap scaled to parentWidth. For example, parentWidth 600 and
     * an 800x200 bitmap give f 0.75 and height 150; a bitmap no wider than the parent keeps
     * WRAP_CONTENT. Layout params that are not LinearLayout params raise ClassCastException, which
     * is caught and leaves the view unchanged.
     */
    private void scaleDownWidthView(View view) {
        Log.d(TAG, "scaleDownWidthView - parentWidth:" + parentWidth + " bitmap:" + bitmap);
        if (view != null && parentWidth != 0 && bitmap != null) {
            int bitmapWidth = bitmap.getWidth();
            try {
                LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) view.getLayoutParams();
                if (param == null) {
                    param = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                }

                if (parentWidth >= bitmapWidth) {
                    param.height = LayoutParams.WRAP_CONTENT;
                } else {
                    float f = ((float) parentWidth) / bitmapWidth;
                    param.height = (int) (bitmap.getHeight() * f);
                }

                Log.d(TAG, "scaleDownWidthView - bitmapWidth:" + bitmapWidth + " parentHeight:" + param.height);
                view.setLayoutParams(param);
            } catch (ClassCastException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Keeps the barcode image in step with the trimmed text. Non-empty text is encoded and shown;
     * empty text frees and hides the image. It does nothing when no barcode image view exists.
     */
    void showBarcodeBitmap() {
        if (barcodeImage != null) {
            String content = mStringAnswer.getText().toString().trim();
            if (content != null && !content.trim().equals("")) {
                try {
                	// The previous bitmap is recycled before the new one is encoded, so the widget
                	// holds at most one barcode bitmap.
                	if(bitmap != null) {
                		bitmap.recycle();
                		bitmap = null;
                	}
                    
                	bitmap = encodeStringToBitmap(content, barcodeFormat);

                } catch (Exception e) {
                	e.printStackTrace();
                	barcodeImage.setImageBitmap(null);
                	mStringAnswer.setVisibility(VISIBLE);
                	
                	if(questionView != null && questionView.getFormEntryPrompt().isHideScanValue()) {
                		mStringAnswer.setText(null);
                	}
                	
                	CommonUtils.getInstance().showCustomToast(getContext(),
                    		getContext().getResources().getString(R.string.barcode_invalid));
                    return;
                }
                
            	barcodeImage.setImageBitmap(null);
                barcodeImage.setImageBitmap(bitmap);
                barcodeImage.setVisibility(VISIBLE);
                
                // A prompt that hides scan values shows only the image; INVISIBLE keeps the text
                // field's space in the layout.
                if (questionView != null) { 
                	if (questionView.getFormEntryPrompt().isHideScanValue()) {
                		mStringAnswer.setVisibility(INVISIBLE);
                	}
                }

                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) barcodeImage.getLayoutParams();
                FormEntryPrompt prompt = questionView != null ? questionView.getFormEntryPrompt() : null;
                // The width is set to WRAP_CONTENT because gravity has no visible effect on a
                // full-width image.
                if (prompt != null && prompt.hasJustification()) {
                    params.width = LinearLayout.LayoutParams.WRAP_CONTENT;

                    if (prompt.getAnswerJustification() == 0) {
                        params.gravity = Gravity.LEFT;
                    } else if (prompt.getAnswerJustification() == 1) {
                        params.gravity = Gravity.CENTER_HORIZONTAL;
                    } else if (prompt.getAnswerJustification() == 2) {
                        params.gravity = Gravity.RIGHT;
                    }
                }
            } else {
            	// Empty content: release the bitmap, remove the image from the layout, and show
            	// the text field again if it was hidden for the image.
            	if(bitmap != null) {
            		bitmap.recycle();
            		bitmap = null;
            	}

            	barcodeImage.setImageBitmap(null);
            	barcodeImage.setVisibility(GONE);

            	if(questionView != null) { 
	            	if (questionView.getFormEntryPrompt().isHideScanValue()) {
	            		mStringAnswer.setVisibility(VISIBLE);
	            	}
            	}
            }
        }
    }

    /**
     * Reloads the field from the prompt, using an empty string when there is no answer, then
     * redraws the barcode and applies the same lock-on-answer rule as the build methods.
     */
    @Override
    public void setAnswer(FormEntryPrompt prompt) {
        // Setting the current answer for this widget
        // if it has one
        String text = prompt.getAnswerText();
        if (text != null) {
            mStringAnswer.setText(text);
        } else {
            mStringAnswer.setText("");
        }
        
        showBarcodeBitmap();
        
        boolean readOnlyOnAnswer = false;
		if (!prompt.isAllowEditOption()) {
		    IAnswerData answer = prompt.getAnswerValue();
		    if (answer != null && answer.getValue() != null && !answer.getValue().toString().equals("")) {
		        readOnlyOnAnswer = true;
		    }
		}
		 
		if (readOnlyOnAnswer) {
		    if (!prompt.isUseActionButton()) {
		        mStringAnswer.setBackgroundDrawable(null);
		        mStringAnswer.setFocusable(false);
		        mStringAnswer.setClickable(false);
		        mStringAnswer.setTextColor(this.getContext().getResources().getColor(R.color.readonly_text_color));
		        scanButton.setEnabled(false);
		        scanButton.setVisibility(View.GONE);
		    } else {
		        // Action-button prompts hide their controls instead of locking a text field.
		        // Outside a table this also hides the enclosing question's container; inside a
		        // table the controls stay visible but disabled.
		        if (!isInTable && questionView.findViewById(R.id.question_container) != null) {
		            questionView.findViewById(R.id.question_container).setVisibility(View.GONE);
		        }

		        actionButton.setEnabled(false);
		        actionImage.setEnabled(false);
                if (this.findViewById(R.id.image_text) != null) {
                    this.findViewById(R.id.image_text).setEnabled(false);
                }

		        if (!isInTable) {
		            actionButton.setVisibility(View.GONE);
		            actionImage.setVisibility(View.GONE);
                    if (this.findViewById(R.id.image_text) != null) {
                        this.findViewById(R.id.image_text).setVisibility(View.GONE);
                    }
		        }

		        if (this.findViewById(R.id.question_container) != null) {
		            this.findViewById(R.id.question_container).setVisibility(View.GONE);
		        }
		        if (this.findViewById(R.id.question_container2) != null) {
		            this.findViewById(R.id.question_container2).setVisibility(View.GONE);
		        }
		    }
		}        
	}

	/**
	 * Renders contents as a black-on-white bitmap in the given format, with UTF-8 and a one-module
	 * margin as hints. Null contents return null. Any encoding exception is logged and rethrown,
	 * and showBarcodeBitmap handles it.
	 */
	public Bitmap encodeStringToBitmap(String contents, BarcodeFormat format) throws Exception {
		if (contents == null) {
			return null;
		}
		Map<EncodeHintType, Object> hints = null;
		try {
			hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
			hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
			hints.put(EncodeHintType.MARGIN, 1);

			DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
			int widgetPadding = (int) getResources().getDimension(R.dimen.inside_widget_container_padding_left) +
					(int) getResources().getDimension(R.dimen.inside_widget_container_padding_right);
			// Width is the display width less the container padding and the text field's padding,
			// and parentWidth replaces the display width once it is known; for example,
			// parentWidth 900, 60 px container padding and 40 px field padding give 800.
			int imageWidth = displayMetrics.widthPixels - (mStringAnswer.getPaddingLeft() + widgetPadding + mStringAnswer.getPaddingRight());

			if (parentWidth > 0) {
                imageWidth = parentWidth - (widgetPadding + mStringAnswer.getPaddingLeft() + mStringAnswer.getPaddingRight());
            }

			// Linear barcodes get a 3:1 box (800 wide gives 266 high by integer division); QR
			// codes get a square one third as wide, 266x266 in this example.
			int imageHeight = imageWidth / 3;
			
			if (format == BarcodeFormat.QR_CODE) {
				imageWidth /= 3;
				imageHeight = imageWidth;
			}
			
			Log.i(TAG, "encodeStringToBitmap printW: " + imageWidth + ", printH:" + imageHeight);

			BitMatrix result = new MultiFormatWriter().encode(contents, format, imageWidth, imageHeight, hints);
			
			// The matrix ZXing returns can differ from the size asked for, so the pixel loop uses
			// the matrix's own width and height.
			int width = result.getWidth();
			int height = result.getHeight();
			int[] pixels = new int[width * height];
			for (int y = 0; y < height; y++) {
				int offset = y * width;
				for (int x = 0; x < width; x++) {
					pixels[offset + x] = result.get(x, y) ? Color.BLACK : Color.WHITE;
				}
			}

			Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			bitmap.setPixels(pixels, 0, width, 0, 0, width, height);

			return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

    @Override
    public QuestionView getQuesionView() {
        return this.questionView;
    }

    /**
     * After this the listener is gone and the bitmap is freed, so the focus and click callbacks no
     * longer reach the question.
     */
    @Override
    public void cleanUp() {
        listener = null;
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }

    /**
     * Focus lookups on this widget land on the text field.
     */
    @Override
    public View findFocus() {
        Log.i(TAG, "findFocus return this");
        return mStringAnswer;
    }

    @Override
    public void setReadOnly(boolean readonly) {
    }

    /**
     * Fires a scan only when the button is enabled and actually shown, so locked or no-media
     * widgets ignore it.
     */
    @Override
    public void performAction() {
        if (scanButton.isEnabled() && scanButton.isShown()) {
            scanButton.performClick();
        }
    }

    @Override
    public void setShadedTextColor(ColorStateList colors) {
        if (mStringAnswer != null) {
            mStringAnswer.setTextColor(colors);
        }    
    }

    /**
     * Reports the minimum width from the barcode_widget_min_width dimension.
     */
    @Override
    public int getMinimumWidth() {
        return (int) getResources().getDimension(R.dimen.barcode_widget_min_width);
    }

    /**
     * Sets up the action layout as either a labelled button or a clickable image, wires both to
     * the shared click listener, and then applies the read-only and lock-on-answer rule by hiding
     * them.
     */
    private void buildViewForAction(FormEntryPrompt prompt) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL;

        if (!prompt.isUseImage()) {
            this.actionButton.setText(prompt.getActionBtnText());

            this.findViewById(R.id.action_button_cnt).setVisibility(VISIBLE);
            this.actionButton.setVisibility(VISIBLE);
            this.actionImage.setVisibility(GONE);

            if (prompt.isShadedButton(getContext())) {
                this.actionButton.setBackgroundDrawable(prompt.getShadedButtonDrawable(getContext()));
                this.actionButton.setTextColor(prompt.getShadedButtonTextColor(getContext()));
            }

            DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
            if (!isInTable) {
                // Outside a table the button container is a third of the screen height wide (a
                // 1920 px tall display gives 640 px), and the button fills it through weight 1.
                params.width = displayMetrics.heightPixels/3;
                ((LinearLayout.LayoutParams) this.actionButton.getLayoutParams()).weight = 1f;
                this.findViewById(R.id.action_button_cnt).setLayoutParams(params);
            }
        } else {
            this.findViewById(R.id.action_button_cnt).setVisibility(GONE);
            this.actionButton.setVisibility(GONE);
            this.actionImage.setVisibility(VISIBLE);
            this.actionImage.setLayoutParams(params);

            loadActionImage(prompt);
        }

        this.actionImage.setClickable(true);
        // Both controls are wired even though only one is visible, so switching visibility alone
        // keeps clicks working.
        this.actionButton.setOnClickListener(actionOnClickListener);
        this.actionImage.setOnClickListener(actionOnClickListener);

        boolean readOnlyOnAnswer = false;
        if (!prompt.isAllowEditOption()) {
            IAnswerData answer = prompt.getAnswerValue();
            if (answer != null && answer.getValue() != null && !answer.getValue().toString().equals("")) {
                readOnlyOnAnswer = true;
            }
        }

        if (prompt.isReadOnly() || readOnlyOnAnswer) {
            this.actionButton.setEnabled(false);
            this.actionImage.setEnabled(false);

            this.actionButton.setVisibility(GONE);
            this.actionImage.setVisibility(View.GONE);

            if (this.findViewById(R.id.image_text) != null) {
                this.findViewById(R.id.image_text).setVisibility(View.GONE);
            }

            // Unlike setAnswer, the question container is hidden here whether or not the widget is
            // in a table.
            if (questionView.findViewById(R.id.question_container) != null) {
                questionView.findViewById(R.id.question_container).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows an optional HTML caption under the image, then loads the image cached under the MD5 of
     * the prompt's hint link. If it is not cached, it starts a download whose callback fills in
     * the image or shows an error.
     */
    private void loadActionImage(final FormEntryPrompt prompt) {
        String actionImgText = prompt.getActionImgText();
        TextView text = (TextView) this.findViewById(R.id.image_text);
        if (actionImgText != null && !actionImgText.trim().equals("") && text != null) {
            int actionTextSpace = (int) getContext().getResources().getDimension(R.dimen.shading_half_padding);
            text.setVisibility(View.VISIBLE);
            text.setText(CommonUtils.getInstance().fromHtml(actionImgText));
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) text.getLayoutParams();
            params.topMargin = actionTextSpace;
            // The caption copies the image's gravity so both are aligned the same way.
            params.gravity = ((LinearLayout.LayoutParams) actionImage.getLayoutParams()).gravity;
            if (prompt.isShadedButton(getContext())) {
                text.setTextColor(prompt.getShadedButtonTextColor(getContext()));
            }
        }

        final String md5Str = HintImageView.getMd5Hash(prompt.getHintLink());
        Bitmap bmp = null;
        if (prompt.isFitToContainer()) {
        	bmp = HintImageView.getHintImage(getContext(), md5Str);
        } else {
        	bmp = HintImageView.getOriginalHintImage(getContext(), md5Str);
        }
        if (bmp != null) {
            if (prompt.isFitToContainer()) {
                int widgetPadding = (int) getResources().getDimension(R.dimen.inside_widget_container_padding_left) +
                        (int) getResources().getDimension(R.dimen.inside_widget_container_padding_right);
                int widgetWidth = ((Activity) this.getContext()).getWindowManager().getDefaultDisplay().getWidth() - widgetPadding;
                Log.i(TAG, "buildView widgetWidth: " + widgetWidth + " bmp.getWidth():" + bmp.getWidth());

                // A fitted image wider than the window minus padding is rescaled with widgetWidth
                // as both bounds; for example, a 1500 px image on a 1080 px window with 40 px
                // padding is scaled against 1040. The source is recycled only when a different
                // bitmap came back.
                if (bmp.getWidth() > widgetWidth) {
                    Bitmap bmpScaledDown = CommonUtils.getInstance().rescaleBitmapAspectRatio(bmp, widgetWidth, widgetWidth);
                    this.actionImage.setImageBitmap(bmpScaledDown);
                    if (bmp != bmpScaledDown) {
                        bmp.recycle();
                    }
                } else {
                    this.actionImage.setImageBitmap(bmp);
                }
            } else {
                Log.i(TAG, "buildView image-size bmp.getWidth():" + bmp.getWidth());
                this.actionImage.setImageBitmap(bmp);
            }
            Log.i(TAG, "buildView get image file: " + md5Str + ".jpg");
        } else {
            // On success, a fitted image uses the bitmap the download returned, while an unfitted
            // one is read again from the original-size cache.
            HintImageView.ViewUpdater viewUpdater = new HintImageView.ViewUpdater() {
                @Override
                public void onViewUpdateSuccess(Bitmap returnedMap) {
                    if (actionImage != null) {
                    	if (prompt.isFitToContainer()) {
                    		actionImage.setImageBitmap(returnedMap);
                    	} else {
                    		Bitmap bmp = HintImageView.getOriginalHintImage(getContext(), md5Str);
                    		if (bmp != null) {
                    			actionImage.setImageBitmap(bmp);
                    		}
                    	}
                    }
                }

                @Override
                public void onViewUpdateFail() {
                    actionImage.setVisibility(View.GONE);
                    TextView error_text = (TextView) findViewById(R.id.error_text);
                    error_text.setVisibility(View.VISIBLE);
                    error_text.setText(getResources().getString(R.string.hint_image_error));
                }
            };

            HintImageView.downloadAndUpdateHint(getContext(), prompt, viewUpdater);
        }
    }
    
    /**
     * Instance field initializers run before the constructor bodies, so this listener already
     * exists when buildViewForAction wires it during construction.
     */
    View.OnClickListener actionOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The listener veto and the permission flow match the scan button's click handler.
            if (!(isCreateFormView && listener != null) || listener.onButtonClicked(questionView)) {
                boolean bPermGranted = (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
                Log.d(TAG, "onClick 2 bPermGranted:" + bPermGranted);
                if (!bPermGranted) {
                    if (getContext() instanceof FormEntryActivity) {
                        ((FormEntryActivity) getContext()).mRequestPermissionsCallback = BarcodeWidget.this;
                    }
                    ((Activity) BarcodeWidget.this.getContext()).requestPermissions(new String[] { Manifest.permission.CAMERA }, 27);
                } else {
                    captureBarcode();
                }
            } else {
                Log.d(TAG, "onClick not act due to saving current answer not valid!");
            }
        }
    };

    /**
     * Hides every capture control before printing; the visibility argument is not used.
     */
    @Override
    public void hideNoPrintView(String visibility) {
        if (scanButton != null) {
            scanButton.setVisibility(View.GONE);
        }

        if (actionButton != null) {
            actionButton.setVisibility(View.GONE);
        }

        if (actionImage != null) {
            actionImage.setVisibility(View.GONE);
        }
    }

    /**
     * Set by captureBarcode once a scanner has been started, and cleared by the next accepted
     * focus gain in initEvent.
     */
    public boolean bScanning = false;
	/**
	 * Picks a scanner: the capture intent's activity when its class name contains
	 * "Pdf417ScanActivity"; otherwise the activity's startZebraScan when isDataWedgeExist is true;
	 * otherwise the capture intent with request code 2. bScanning is set after any of these that
	 * does not throw.
	 */
	void captureBarcode() {
	    Log.d(TAG, "captureBarcode");
	    Intent intentBarcode = CommonUtils.getInstance().getBarcodeCaptureIntent(getContext());
	    try {
	        if (intentBarcode.getComponent().getClassName().contains("Pdf417ScanActivity")) {
	            ((Activity) getContext()).startActivityForResult(intentBarcode, 14);
	        } else {
	            if (ZebraActivity.isDataWedgeExist(this.getContext())) {
				// The DataWedge path starts only from a FormEntryActivity; the timeout is the
				// prompt's ignore-scan timeout when isIgnoreScanIf is set, and 0 otherwise.
				if (this.getContext() instanceof FormEntryActivity) {
					long iTimeOutSeconds = 0;
					if (this.questionView != null) {
						iTimeOutSeconds = (this.questionView.getFormEntryPrompt().isIgnoreScanIf()) ? (this.questionView.getFormEntryPrompt().getIgnoreScanTimeout()) : 0;
					}
					((FormEntryActivity)this.getContext()).startZebraScan(iTimeOutSeconds);
				}
			} else {
			    FormEntryModel mFormEntryModel = null;
			    if (questionView != null && questionView.getFormEntryPrompt().isIgnoreScanIf()) {
			        // Starts as "0","0"; getMinMaxOfConstraint fills it from the prompt's
			        // constraint, and both entries must be integer strings because a
			        // NumberFormatException from parseInt is not caught here.
			        String[] minMax = new String[] { "0", "0" };
			        mFormEntryModel = FormEntryActivity.mFormEntryController.getModel();

			        CommonUtils.getInstance().getMinMaxOfConstraint(questionView.getFormEntryPrompt(), mFormEntryModel, minMax);
			        intentBarcode.putExtra("min", Integer.parseInt(minMax[0]));
			        intentBarcode.putExtra("max", Integer.parseInt(minMax[1]));
			        intentBarcode.putExtra("timeout", questionView.getFormEntryPrompt().getIgnoreScanTimeout());
			    }

                ((Activity) this.getContext()).startActivityForResult(intentBarcode, 2);
			}
	        }
	        
	        bScanning = true;
		} catch (ActivityNotFoundException e) {
			CommonUtils.getInstance().showBarcodeNotInstalledAlert(this.getContext());
		}
    }

    /**
     * Ignores the request code and result arrays and checks the CAMERA permission again directly;
     * a granted permission starts the capture, and a denial does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        boolean bPermGranted = (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
        Log.d(TAG, "onRequestPermissionsResult bPermGranted:" + bPermGranted);
        if (bPermGranted) {
            captureBarcode();
        }
    }
}
