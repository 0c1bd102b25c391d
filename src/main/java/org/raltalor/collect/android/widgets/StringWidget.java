/*
 * Shows and edits one form question's answer as free text. buildView reads the FormEntryPrompt
 * once and sets key listeners, input filters, text watchers, colours, gravity and the first text.
 * After that, setAnswer refreshes the shown text and getAnswer strips display formatting to
 * rebuild a StringData. The constructor that takes a QuestionView and a listener also adds focus,
 * click and editor-action handling that reports edits back; cleanUp drops that listener. Static
 * helpers build backgrounds and set vertical padding so a view reaches a target height. The inner
 * TextWatchers each remove themselves, rewrite the text and re-add themselves, so their own
 * setText does not fire them again.
 */
package org.raltalor.collect.android.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.text.method.TextKeyListener;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.renvorio.doforms.android.drawable.ShadingShape;
import com.renvorio.doforms.android.utilities.AesUtilsIOS;
import com.renvorio.doforms.android.utilities.CommonConsts;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.utilities.StringUtils;
import com.renvorio.powereqmobile.android.R;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;

import org.elrovex.core.model.Constants;
import org.elrovex.core.model.data.BigDecimalData;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.LongData;
import org.elrovex.core.model.data.StringData;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.views.QuestionView;

/**
 * The most basic widget that allows for entry of freeform text.
 */
public class StringWidget extends EditText implements IQuestionWidget, IBinaryWidget, IFormViewQuestionWidget, IShadedTableLayout {

	/**
	 * Set only by the one- and two-argument constructors; the three-argument one leaves it null.
	 * CustomTextWatcher passes it to its toast.
	 */
	private Context context;
	/**
	 * Currency symbol, empty until buildView finds isUseCurrencySymbol. getAnswer and disp2Number
	 * remove it from the shown text.
	 */
	protected String mSymbol = "";

    /**
     * Assigned by buildView and read by getAnswer, the focus listener and every watcher, so
     * buildView must run before any of them.
     */
    protected FormEntryPrompt formEntryPrompt=null;
    private static final String LOG_TAG = "StringWidget";
    /**
     * Placeholder shown instead of the real value while bEncryptedDisplay holds and a listener is
     * attached.
     */
    public static final String ENCRYPT_6_ASTERIK = "******";
	private static final String MOBILE_TEXT_ALIGN_LEFT = "left";
	private static final String MOBILE_TEXT_ALIGN_RIGHT = "right";
	private static final String MOBILE_TEXT_ALIGN_CENTTER = "center";
    /**
     * Computed once in buildView by isEncryptedDisplay; setAnswer and the focus listener read it
     * to decide whether to mask the text.
     */
    protected boolean bEncryptedDisplay = false;
    /**
     * Copy of isCalculate taken in buildView; setAnswer uses it to pick formatted or HTML
     * rendering without asking the prompt again.
     */
    protected boolean bCalculate = false;
	/**
	 * Sets neither the context field nor the border background, unlike the other two plain
	 * constructors.
	 */
	public StringWidget(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Chains to the two-argument constructor, which already sets the context and background, so
	 * both steps run twice.
	 */
	public StringWidget(Context context) {
		this(context, null);
		this.context = context;
		setFormViewBackground(getContext(),this);
	}

	/**
	 * Uses the platform edit-text style as default, then replaces its background with the plain
	 * form-view border.
	 */
	public StringWidget(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.editTextStyle);
		this.context = context;
		setFormViewBackground(getContext(), this);
	}

    /**
     * Saves the padding first because setting a background drawable can replace the padding with
     * the drawable's own. For editable prompts, focus gets a border twice shading_border_width
     * wide in the prompt's answer border colour. No state is added for the unfocused case, so
     * nothing is drawn then, and a read-only prompt gets an empty StateListDrawable.
     */
    public static void setShadingBackground(Context context, FormEntryPrompt formEntryPrompt, TextView t) {
        int paddingLeft = t.getPaddingLeft();
        int paddingTop = t.getPaddingTop();
        int paddingRight = t.getPaddingRight();
        int paddingBottom = t.getPaddingBottom();
        StateListDrawable states = new StateListDrawable();
        float borderWidth = context.getResources().getDimension(R.dimen.shading_border_width);

        if (!formEntryPrompt.isReadOnly()) {
            states.addState(new int[] { android.R.attr.state_focused },
                new ShapeDrawable(new ShadingShape(context, context.getResources()
                    .getColor(R.color.transparent), formEntryPrompt.getBorderAnswerColor(context),
                    borderWidth * 2.0f, EnumSet.of(ShadingShape.FillStyle.FILL, ShadingShape.FillStyle.BORDER_ALL))));
        }
        // The padding saved above is restored on the next line so the text keeps its place after
        // the swap.
        t.setBackgroundDrawable(states);
        t.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
	}
    /**
     * Sets only left and right padding to shading_padding; top and bottom are kept as they are.
     */
    public static void setShadingLRPadding(Context context, TextView t) {
        int shadingLRPadding = (int)context.getResources().getDimension(R.dimen.shading_padding);
        t.setPadding(shadingLRPadding, t.getPaddingTop(), shadingLRPadding, t.getPaddingBottom());
    }

    /**
     * Unlike setShadingBackground, this does not restore padding after the background changes.
     */
    public static void setShadingPressedBackground(Context context, TextView t) {
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[] { android.R.attr.state_focused },
                context.getResources().getDrawable(R.drawable.formview_edit_text_pressed));
        t.setBackgroundDrawable(states);
    }

	/**
	 * One border drawable for all states; the one- and two-argument constructors install it.
	 */
	public static void setFormViewBackground(Context context, TextView t) {
		t.setBackgroundDrawable(context.getResources().getDrawable(
				R.drawable.formview_edit_text_border));
	}
    /**
     * StateListDrawable picks the first matching state. The focused border must therefore be added
     * before the empty state array, which matches any state. The thin grid-line border is the
     * fallback, and read-only prompts only ever get that.
     */
    public static void setFormViewBackground(Context context, FormEntryPrompt formEntryPrompt, TextView t) {
        StateListDrawable states = new StateListDrawable();
        float borderWidth = context.getResources().getDimension(R.dimen.shading_border_width);
        if (!formEntryPrompt.isReadOnly()) {
            states.addState(
                    new int[] { android.R.attr.state_focused },
                    new ShapeDrawable(new ShadingShape(context,
                            context.getResources().getColor(R.color.transparent), formEntryPrompt
                                    .getBorderAnswerColor(context), borderWidth * 2.0f, EnumSet.of(
                                    ShadingShape.FillStyle.FILL, ShadingShape.FillStyle.BORDER_ALL))));
        }
        states.addState(
                new int[] { },
                new ShapeDrawable(new ShadingShape(context,
                        context.getResources().getColor(R.color.transparent), context.getResources()
                                .getColor(R.color.table_grid_line_color), borderWidth, EnumSet.of(
                                ShadingShape.FillStyle.FILL, ShadingShape.FillStyle.BORDER_ALL))));
        t.setBackgroundDrawable(states);
    }
    /**
     * Target height is formview_edit_text_min_height minus shading_padding; makeHeightByPadding
     * then splits the remainder between top and bottom.
     */
    public static void setShadingFormViewPadding(Context context, TextView t) {
        int shadingLRPadding = (int) context.getResources().getDimension(R.dimen.shading_padding);
        int heightLimit = (int) context.getResources().getDimension(
                R.dimen.formview_edit_text_min_height);

        makeHeightByPadding(heightLimit - shadingLRPadding, t);
    }
	public static void setFormViewPadding(Context context, TextView t) {
		int heightLimit = (int) context.getResources().getDimension(
				R.dimen.formview_edit_text_min_height);
		makeHeightByPadding(heightLimit, t);
	}
    /**
     * Left and right become shading_padding. The old top and bottom are saved so they can be
     * restored if the row height is too small for the text.
     */
    public static void setTablePadding(Context context, TextView t) {
        int heightLimit = (int) context.getResources().getDimension(
                R.dimen.table_row_min_height);
        int shadingLRPadding = (int) context.getResources().getDimension(R.dimen.shading_padding);
        t.setPadding(shadingLRPadding, t.getPaddingTop(), shadingLRPadding, t.getPaddingBottom());
        int backT = t.getPaddingTop();
        int backBT = t.getPaddingBottom();
        makeHeightByPadding(heightLimit, t);
        // makeHeightByPadding gives a negative top exactly when the measured text is taller than
        // heightLimit. In that case the saved top and bottom padding come back, so the text is not
        // pulled up.
        if (t.getPaddingTop() < 0 && t.getPaddingTop() < 0) {
            t.setPadding(t.getPaddingLeft(), backT, t.getPaddingRight(), backBT);
            Log.d(LOG_TAG, "setTablePadding revert top/bottom backT:" + backT + ", backBT:" + backBT
                    + ", text:" + t.getText() + ", minH:" + heightLimit + " < "
                    + t.getMeasuredHeight());
        }
	}

    /**
     * Sets padding so the view's natural height reaches heightLimit. measure(0, 0) is an
     * UNSPECIFIED measure, giving the content's own height.
     */
    public static void makeHeightByPadding(int heightLimit, View t) {
        int variance = 0;
        t.setPadding(t.getPaddingLeft(), 0, t.getPaddingRight(), 0);// 清零
        t.measure(0, 0);// measure需要清零后再做否则得出的高度是错误的
        variance = heightLimit - t.getMeasuredHeight();
        variance /= 2;
        // When the gap is odd, the extra pixel goes on top. Example: heightLimit 48 and measured
        // 31 give a gap of 17 and variance 8, so top 9, bottom 8. A gap of -5 gives variance -2,
        // top -3, bottom -2.
        t.setPadding(t.getPaddingLeft(), (heightLimit - t.getMeasuredHeight()) - variance,
                t.getPaddingRight(), variance);
    }

    /**
     * measure需要清零后再做否则得出的高度是错误的
     */
    public static int[] getShadingPadding(Context context) {
        // Returns {top, bottom}: the padding that brings one line of TabletQuestionText text up to
        // formview_edit_text_min_height. The single space gives the throwaway view a line to
        // measure.
        int[] shadingPadding = { 0, 0 };
        TextView tv =
                new TextView(new ContextThemeWrapper(context, R.style.TabletQuestionText));
        tv.setText(" ");
        tv.measure(0, 0);
        makeHeightByPadding(
                (int) context.getResources().getDimension(R.dimen.formview_edit_text_min_height),
                tv);
        shadingPadding[0] = tv.getPaddingTop();
        shadingPadding[1] = tv.getPaddingBottom();

        return shadingPadding;
    }

    /**
     * The target height comes from measuring source instead of a dimension. The odd pixel goes to
     * the bottom here, so a gap of 17 gives top 8 and bottom 9.
     */
    public static void makeHeightByPadding(View source, View target) {
        source.measure(0, 0);// measure需要清零后再做否则得出的高度是错误的
        int heightLimit = source.getMeasuredHeight();
        int variance = 0;
        target.setPadding(target.getPaddingLeft(), 0, target.getPaddingRight(), 0);// 清零
        target.measure(0, 0);// measure需要清零后再做否则得出的高度是错误的
        variance = heightLimit - target.getMeasuredHeight();
        target.setPadding(target.getPaddingLeft(), variance / 2, target.getPaddingRight(),
                (variance) - (variance / 2));
    }

    // Pads the view vertically so that it matches the height of a table label,
    // less the image button margins.
    public static void makeHeightByPaddingInGrid(Context context, View view) {
        // A throwaway table label, padded by table_edit_text_padding on every side, sets the
        // height to reach.
        TextView tempTextView =
                new TextView(new ContextThemeWrapper(context, R.style.table_label_question_text));
        int padding = (int) context.getResources().getDimension(R.dimen.table_edit_text_padding);
        tempTextView.setPadding(padding, padding, padding, padding);
        tempTextView.measure(0, 0);
        int heightLimit = tempTextView.getMeasuredHeight();

        int variance = 0;
        view.setPadding(view.getPaddingLeft(), 0, view.getPaddingRight(), 0);// 清零
        view.measure(0, 0);// measure需要清零后再做否则得出的高度是错误的
        variance = heightLimit - view.getMeasuredHeight();
        int margin = (int) context.getResources().getDimension(R.dimen.table_image_button_margin);
        // Four image button margins come off the gap before it is split. Example: label 60, view
        // 30 and margin 3 give 30 - 12 = 18, so top 9 and bottom 9.
        variance -= margin * 4;
        view.setPadding(view.getPaddingLeft(), variance / 2, view.getPaddingRight(),
                (variance) - (variance / 2));
    }

	@Override
	public void clearAnswer() {
		// A TextView shows null as empty text, so getAnswer returns null after this.
		setText(null);
	}

	@Override
	public IAnswerData getAnswer() {
		// Text that is empty or only whitespace means no answer and returns null. Phone and
		// social-security answers go through StringUtils.getDigits. Other answers only lose the
		// currency symbol, so commas and parentheses stay in the stored string.
		String s = getText().toString();
		if (s == null || s.trim().equals("")) {
			return null;
		} else {
            if(formEntryPrompt.isPhoneFormat()){
                s = StringUtils.getDigits(s);
                return new StringData(s.trim());
            }else if(formEntryPrompt.isSocialFormat()){
                s = StringUtils.getDigits(s);
                return new StringData(s.trim());
            }else{
                // Example: with mSymbol "$", the text " $12.50 " becomes "12.50" after the replace
                // and trim.
                if (!StringUtils.isNullOrEmpty(mSymbol)) {
                    s = s.replace(mSymbol, "");
                }
                return new StringData(s.trim());
            }
		}
	}

	@Override
	public void buildView(final FormEntryPrompt formEntryPrompt) {
		// Stored first because the watchers added below, and getAnswer later, read this field.
		this.formEntryPrompt = formEntryPrompt;
		setGravity(Gravity.TOP);

		// The QuestionView constructor assigns mListener before calling buildView. Without a
		// listener the text gets a fixed 23sp size. With one it gets TabletStringWidgetText and a
		// colour from the prompt.
		if (mListener == null) {
			setTextSize(TypedValue.COMPLEX_UNIT_SP, 23.0f);
		} else {
            setTextAppearance(getContext(),R.style.TabletStringWidgetText);
			if (formEntryPrompt.isCalculate()) {
				int color = getResources().getColor(
						R.color.calculate_text_color);
				// Disabled and enabled both map to the calculate colour, so a disabled calculated
				// field is not greyed; the prompt's getAnswerTextColor takes this list as its
				// default.
				int[][] states = new int[][] {
						new int[] { -android.R.attr.state_enabled }, // disabled
						new int[] { android.R.attr.state_enabled }, // enabled
				};
				int[] colors = new int[] { color, color };
				ColorStateList myList = new ColorStateList(states, colors);
                setTextColor(formEntryPrompt.getAnswerTextColor(getContext(), myList));
			} else {
                setTextColor(formEntryPrompt.getAnswerTextColor(getContext(),getTextColors()));
			}
		}
		// No need to call setFormViewBackground() here
		setFormViewPadding(getContext(), this);

		// Minimum lines are set only for a positive count; zero or less keeps the default.
		if (formEntryPrompt.getNumberOfLines() > 0) {
			setMinLines(formEntryPrompt.getNumberOfLines());
		}

		// This sentence-capitalising listener is only a default: number input, numeric lock, fax
		// mode and the upper-case lock below each replace it, and the last one applied is used.
		setKeyListener(new TextKeyListener(
				TextKeyListener.Capitalize.SENTENCES, false));

		// apply the customized input filter to String widget
		InputFilter[] fArray = new InputFilter[1];
		// This array replaces any existing filters. The custom-format and upper-case steps later
		// append to it, while initializeForFormat replaces the whole array with a single length
		// filter.
		fArray[0] = StringUtils
				.getInputFilterForKXmlSerializer(getContext());
		setFilters(fArray);
		
		setHorizontallyScrolling(false);
		setSingleLine(false);

		if (CommonConsts.IMPROVED_SPEED_TRACE_LOG_FLAG) {
			Log.e("devtrace", "is prompt null here? " + (formEntryPrompt == null));
		}

		String s = formEntryPrompt.getAnswerText();

        orginalValue = formEntryPrompt.getAnswerValue();
        bCalculate = formEntryPrompt.isCalculate();
        // For calculated prompts, calc types other than 0 and 3 show CommonUtils' formatted
        // calculate text; types 0 and 3 keep the raw answer text.
        if (formEntryPrompt.isCalculate()) {
            if (formEntryPrompt.getCalType() != 3
                    && formEntryPrompt.getCalType() != 0) {
                s = CommonUtils.getInstance().getFormatCalculateText(formEntryPrompt);
            }
        } else if (formEntryPrompt.isSocialFormat()) {
            s = StringUtils.formatSocialSecurityNumber(s);
        } else if (formEntryPrompt.isPhoneFormat()) {
            s = StringUtils.formatPhoneNumber(s, formEntryPrompt.getPhoneFormat());
        }
        // Action questions get no visible text field.
        if (formEntryPrompt.getDataType() == Constants.DATATYPE_ACTION) {
            setVisibility(View.GONE);
        }

        addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int end, int newCount) {
            }

            public void afterTextChanged(Editable after) {
            }
        });

        // The symbol and its watcher are set up before the first setText below. The initial value
        // therefore also passes through CurrencyTextWatcher and gains the symbol prefix.
        if (formEntryPrompt.isUseCurrencySymbol()) {
            mSymbol = formEntryPrompt.getCurrencySymbol();
            addTextChangedListener(new CurrencyTextWatcher());
        }

        // Newlines become <br> before calculated text goes through Html.fromHtml, so line breaks
        // survive the HTML parse. Other answers are shown as plain text.
        if (s != null) {
            if (bCalculate) {
                setText(Html.fromHtml(s.replace("\n", "<br>")));
            } else {
                setText(s);
            }
        }

		// Signed digits with no decimal point; the overridden getInputType makes the soft keyboard
		// match the signed number type.
		if (formEntryPrompt.isNumberInput()) {
			setKeyListener(new DigitsKeyListener(true, false) {
				public int getInputType() {
					return InputType.TYPE_CLASS_NUMBER
							| InputType.TYPE_NUMBER_FLAG_SIGNED;
				};
			});
		}

		// Overrides any listener set above. With symbols shown, the listed operator and bracket
		// characters are accepted as well as digits.
		if (formEntryPrompt.isLockNumericKeyboard()) {
			if (formEntryPrompt.isShowSymbols()) {
				setKeyListener(DigitsKeyListener
						.getInstance("-+,*/.()=#0123456789"));
			} else {
				setKeyListener(DigitsKeyListener.getInstance("0123456789"));
			}
		}

		// The background is removed unless the prompt is calculated and a listener exists;
		// auto-number prompts then get the enabled drawable back. Read-only fields take neither
		// focus nor clicks.
		if (formEntryPrompt.isReadOnly()) {
			if (mListener == null || !formEntryPrompt.isCalculate()) {
				setBackgroundDrawable(null);
			}
            if (formEntryPrompt.isAutoNumber()) {
                setBackgroundDrawable(getContext().getResources().getDrawable(
                        R.drawable.formview_edit_text_enabled));
            }
			setFocusable(false);
			setClickable(false);
			setLongClickable(false);

			    // A long press is timed by hand, since the view is not long-clickable. ACTION_DOWN
			    // stores the time in the view tag and ACTION_UP compares against it. A hold of
			    // more than 500 ms opens the copy popup, and the tag is cleared after every
			    // release. Returning false lets normal touch handling go on.
			    if(formEntryPrompt.isCalculate()){
			        setLongClickable(false);
                    // A long press on a calculated field shows a popup to copy its text.
                    setOnTouchListener(new OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            Log.i(LOG_TAG, "onTouch " + event.getAction());
                            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                setTag(new Date());
                            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                                long startDate = ((Date) getTag()).getTime();
                                Log.i(LOG_TAG, "onTouch diff:" + (new Date().getTime() - startDate));
                                if (new Date().getTime() - startDate > 500) {
                                    if (mCopyPopup == null) {
                                        createCopyPopup();
                                    }
                                    // The popup is placed above the widget: the y value is the
                                    // widget's screen top minus the popup content's height, plus
                                    // 3. If measuring the content throws, the widget's own height
                                    // is used instead.
                                    int popupY = getHeight();
                                    View copyPopupView = mCopyPopup.getContentView().findViewById(
                                            R.id.copy_message);
                                    try {
                                        copyPopupView.measure(0, 0);
                                        popupY = copyPopupView.getMeasuredHeight();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    int location[] = new int[2];
                                    getLocationOnScreen(location);
                                    mCopyPopup.showAtLocation(StringWidget.this, Gravity.NO_GRAVITY,
                                            location[0], location[1] - popupY + 3);
                                }
                                setTag(null);
                            }
                            return false;
                        }
                    });
                }

			// Read-only calculated fields keep the calculate colour set earlier; other read-only
			// fields switch to the read-only colour.
			if (!formEntryPrompt.isCalculate()) {
				setTextColor(getContext().getResources().getColor(
						R.color.readonly_text_color));
			}
		}

		// Calculated fields shown as text take their alignment from a case-insensitive match of
		// left, right or center; any other value keeps the current gravity. Unless the heading is
		// shaded, the field also loses its background, font padding and vertical padding, so it
		// reads as a plain label.
		if (formEntryPrompt.isCalculate()
				&& formEntryPrompt.isShowAsTextMobile()) {
			if (formEntryPrompt.getMobileTextAlign().equalsIgnoreCase(
					MOBILE_TEXT_ALIGN_LEFT)) {
				setGravity(Gravity.LEFT);
			}else if (formEntryPrompt.getMobileTextAlign()
					.equalsIgnoreCase(MOBILE_TEXT_ALIGN_RIGHT)) {
				setGravity(Gravity.RIGHT);
			} else if (formEntryPrompt.getMobileTextAlign()
					.equalsIgnoreCase(MOBILE_TEXT_ALIGN_CENTTER)) {
				setGravity(Gravity.CENTER);
			}
            if (!formEntryPrompt.isShadedHeading(getContext())) {
                setBackgroundColor(Color.TRANSPARENT);
                setIncludeFontPadding(false);
                setPadding(getPaddingLeft(), 0, getPaddingRight(), 0);
            }
		}
		 // Stops the keyboard from opening a full-screen extract editor in landscape.
		 setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

		// Runs after the mobile alignment above, so a prompt justification of 0, 1 or 2 (left,
		// center, right) overrides it.
		if (formEntryPrompt.hasJustification()) {
			if (formEntryPrompt.getAnswerJustification() == 0) {
				setGravity(Gravity.LEFT);
			} else if (formEntryPrompt.getAnswerJustification() == 1) {
				setGravity(Gravity.CENTER);
			} else if (formEntryPrompt.getAnswerJustification() == 2) {
				setGravity(Gravity.RIGHT);
			}
		}

		// Fax fields without phone formatting accept digits and semicolons. setRawInputType only
		// changes the keyboard type and leaves this key listener in place to filter keys.
		if(formEntryPrompt.isFaxWidget() && !this.formEntryPrompt.isPhoneFormat()){
            setKeyListener(DigitsKeyListener.getInstance("1234567890;"));
            setRawInputType(InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
		}

        // Comes after the first setText, so the formatted text from the phone or social-security
        // step is not passed through the new watcher again.
        if (formEntryPrompt.isSocialFormat() || formEntryPrompt.isPhoneFormat()) {
            initializeForFormat();
        }

        // Must run after the text is set because it rewraps the text already shown.
        formatNegativeNumber(formEntryPrompt);
        // The caption is shown as a grey hint; a custom-format hint further down replaces it.
        if (formEntryPrompt.isGrayCaptionText()) {
            setHint(formEntryPrompt.getLongText());
            setHintTextColor(Color.GRAY);
        }

        // The length limit is enforced only if the prompt both gives a positive maximum and
        // forbids going over it.
        if (formEntryPrompt.getMaxLen() > 0 && formEntryPrompt.cannotExceedMaximum()) {
            addTextChangedListener(new CustomTextWatcher());
        }

        // The length filter equal to the format's length is appended to the existing filters.
        // toArray makes a new, larger array, because the list is one longer than the array passed
        // in.
        if (formEntryPrompt.isCustomFormat()) {
            if (formEntryPrompt.isShowFormatString()) {
                setHint(formEntryPrompt.getCustomFormat());
                setHintTextColor(Color.GRAY);
            }
            formEntryPrompt.getCustomFormat();
            InputFilter[] inputFilters = getFilters();
            if (inputFilters == null) {
                inputFilters = new InputFilter[] {new InputFilter.LengthFilter(formEntryPrompt.getCustomFormat().length())};
            } else {
                List<InputFilter> list = new ArrayList<InputFilter>(Arrays.asList(inputFilters));
                list.add(new InputFilter.LengthFilter(formEntryPrompt.getCustomFormat().length()));
                inputFilters = list.toArray(inputFilters);
            }
            setFilters(inputFilters);
            addTextChangedListener(new CustomFormatTextWatcher());
        }

        // The caps input type sets a new key listener for the keyboard. The AllCaps filter also
        // upper-cases pasted text and key-listener input. The numeric lock takes precedence, so
        // this step is skipped when it is on.
        if (formEntryPrompt.isUpperCaseLock() && !formEntryPrompt.isLockNumericKeyboard()) {
            setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                    | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
            InputFilter[] inputFilters = getFilters();
            if (inputFilters == null) {
                inputFilters = new InputFilter[] {new InputFilter.AllCaps()};
            } else {
                List<InputFilter> list = new ArrayList<InputFilter>(Arrays.asList(inputFilters));
                list.add(new InputFilter.AllCaps());
                inputFilters = list.toArray(inputFilters);
            }
            setFilters(inputFilters);

        }

        if (formEntryPrompt.isHideKeyboard()) {
            setShowSoftInputOnFocus(false);
        }

        // The icon is a square whose side is table_row_min_height minus the current vertical
        // padding; for example 48 - (9 + 8) = 31. setCompoundDrawables draws a drawable at its
        // bounds, so they are set first.
        if (formEntryPrompt.isEncrypt() && AesUtilsIOS.getInstance().isFieldEncryption(getContext(),
                CommonUtils.getInstance().getMdtAccount(getContext()))) {

            int maxSize = (int) getResources().getDimension(R.dimen.table_row_min_height)
                    - (getPaddingTop() + getPaddingBottom());
            Drawable d = getResources().getDrawable(R.drawable.encrypt_icon);
            d.setBounds(0, 0, maxSize, maxSize);
            setCompoundDrawables(null, null, d, null);
        }

        if (formEntryPrompt.isEncrypt() && formEntryPrompt.getAnswerValue() != null) {
            String answer = formEntryPrompt.getAnswerValue().getDisplayText();
            AesUtilsIOS.getInstance().encrypt2(answer);
        }
        // bEncryptedDisplay is stored even when there is no answer. The text is replaced only when
        // an answer exists: asterisks with a listener, an empty field without one.
        if ((bEncryptedDisplay = isEncryptedDisplay(formEntryPrompt)) && formEntryPrompt.getAnswerValue() != null) {
            if (mListener != null) {
                Log.i(LOG_TAG, "buildView set encryption text:" + ENCRYPT_6_ASTERIK);
                setText(ENCRYPT_6_ASTERIK);
            } else{
                Log.i(LOG_TAG, "buildView set empty text due to QV");
                setText("");
            }
        }
		
		// Intrinsic bounds draw the key icon at its natural size, unlike the encryption icon
		// above, which is sized by hand.
		if(formEntryPrompt.isForwardInput()&& formEntryPrompt.isSecure()) {
				Resources res = this.getContext().getResources();
            Drawable hintDrawable = res.getDrawable(R.drawable.key);
				setCompoundDrawablesWithIntrinsicBounds(null, null, hintDrawable, null);
		}
}

    /**
     * buildView reads mInstancePath through isEncryptedDisplay, so a path set here after buildView
     * does not change bEncryptedDisplay.
     */
    public void setInstancePath(String instancePath) {
        this.mInstancePath = instancePath;
    }

    protected boolean isEncryptedDisplay(FormEntryPrompt formEntryPrompt) {
        // Masking needs both the prompt's encrypt flag and the CommonUtils check on this instance
        // path.
        return formEntryPrompt.isEncrypt()
                && CommonUtils.getInstance().isRetrieveDispatchEncryptedRecord(this.mInstancePath);
    }

    @Override
	public void setFocus(Context context) {
		// The soft keyboard is shown only when the widget can take focus, a prompt exists and the
		// prompt does not hide the keyboard; in every other case it is hidden using this view's
		// window token.
		requestFocus();
		if (isFocusable() && formEntryPrompt != null && !formEntryPrompt.isHideKeyboard()) {
			InputMethodManager inputManager = (InputMethodManager) context
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.showSoftInput(this, 0);
		} else {
			InputMethodManager inputManager = (InputMethodManager) context
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(super.getWindowToken(), 0);
		}
	}

    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void performAction() {
    }

	@Override
	public void setAnswer(final FormEntryPrompt formEntryPrompt) {
		// Branch order sets priority: masked display, then formatted calculation, social security,
		// phone, HTML calculation and plain text. A null answer empties the field. Only the
		// formatted-calculation branch re-applies negative-number formatting.
		String s = formEntryPrompt.getAnswerText();
		if (s != null) {
            if (formEntryPrompt.isEncrypt()) {
                AesUtilsIOS.getInstance().encrypt2(s);
            }
			if (bEncryptedDisplay) {
                setText(ENCRYPT_6_ASTERIK);
            } else if (bCalculate && formEntryPrompt.getCalType() != 3
                    && formEntryPrompt.getCalType() != 0) {
				setText(CommonUtils.getInstance().getFormatCalculateText(formEntryPrompt));
                formatNegativeNumber(formEntryPrompt);
            } else if (formEntryPrompt.isSocialFormat()) {
                setText(StringUtils.formatSocialSecurityNumber(s));
            } else if (formEntryPrompt.isPhoneFormat()) {
                setText(StringUtils.formatPhoneNumber(s, formEntryPrompt.getPhoneFormat()));
            } else if (bCalculate) {
                setText(Html.fromHtml(s.replace("\n", "<br>")));
            } else {
                setText(s);
            }
        } else {
            setText("");
        }
	}

	@Override
	public QuestionView getQuesionView() {
		// Null unless the widget was built by the QuestionView constructor.
		return questionView;
	}

    /**
     * Removes the currency symbol, percent signs, parentheses and commas. Example: with mSymbol
     * "$", "($1,234.50)" becomes "1234.50".
     */
    protected String disp2Number(String disp) {
        if (mSymbol != null) {
            disp = disp.replace(mSymbol, "");
        }
        disp = disp.replace("%", "");
        disp = disp.replace("(", "");
        disp = disp.replace(")", "");
        disp = disp.replace(",", "");
        return disp;
    }

    /**
     * Created on the first long press of a read-only calculated field and reused afterwards.
     */
    PopupWindow mCopyPopup;
    protected String mInstancePath;
    protected IAnswerData orginalValue;
    /**
     * Set only by the QuestionView constructor and cleared by cleanUp; the focus, click and
     * binary-data paths skip their callbacks when it is null.
     */
    protected QuestionView.OnQuestionViewChangeListener mListener;
    protected QuestionView questionView;
	@Override
	public void cleanUp() {
		// Afterwards, gaining focus clears the focus again at once and edits are no longer
		// reported.
		mListener = null;
	}

    OnFocusChangeListener mFocusChangeListener = new OnFocusChangeListener() {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // On blur, the listener sees the typed text before it is masked with asterisks, and an
            // empty field stays empty. On focus, a masked field is emptied. Otherwise the same
            // text is set again with the cursor at the end. With no listener, focus is cleared at
            // once, so the field cannot stay focused.
            Log.i(LOG_TAG, "onFocusChange v:" + v + ": focus:" + hasFocus);
            if (!hasFocus) {
                setCursorVisible(false);

                String s = getText().toString();
                if (mListener != null) {
                    mListener.onEditTextChanged(questionView);
                }
                if (formEntryPrompt.isEncrypt()) {
                    AesUtilsIOS.getInstance().encrypt2(s);
                }

                if (bEncryptedDisplay) {
                    if (s != null && !s.equals("")) {
                        setText(ENCRYPT_6_ASTERIK);
                  }
                    Log.i(LOG_TAG, "onFocusChange FALSE s:" + getText());
                }
            } else {
                setCursorVisible(true);
                String s = getText().toString();
                Log.i("TableStringWidget", "onFocusChange text:" + s);
                if (formEntryPrompt.isEncrypt()) {
                    AesUtilsIOS.getInstance().encrypt2(s);
                }

                if (bEncryptedDisplay) {
                    Log.i(LOG_TAG, "onFocusChange TRUE set text empty due to viewEncryptedField false");
                    setText("");
                } else {
                    setText(s);
                    setSelection(s.length());
                }
                if (mListener != null) {
                    mListener.onFocusChanged(questionView, hasFocus);
                } else {
                    Log.i("TableStringWidget", "onFocusChange clearFocus mListener=null");
                    v.clearFocus();
                }
            }
        }
    };

    /**
     * Order matters: mListener and mInstancePath must be set before buildView, which reads both.
     * questionView is assigned only afterwards, so it is still null during buildView. listener
     * must not be null because it is dereferenced below.
     */
    public StringWidget(Context context, FormEntryPrompt formEntryPrompt, QuestionView questionView,
                        QuestionView.OnQuestionViewChangeListener listener, String instancePath) {
        this(context, null);
        this.mListener = listener;
        this.mInstancePath = instancePath;

        buildView(formEntryPrompt);
        this.questionView = questionView;
        questionView.setFormEntryPrompt(formEntryPrompt);
        setOnFocusChangeListener(mFocusChangeListener);
        this.mListener.setOnEditorActionListener(this.questionView,this);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(LOG_TAG, "onClick , isFocused()" + isFocused());
                if (StringWidget.this.mListener != null) {
                    StringWidget.this.mListener.onClick(StringWidget.this.questionView,
                            StringWidget.this);
                }
            }
        });

        // Replaces the border background from the two-argument constructor with the focus-only
        // shading background, then widens the left and right padding.
        StringWidget.this.setShadingBackground(getContext(), formEntryPrompt, this);
        StringWidget.this.setShadingLRPadding(getContext(), this);
    }

    public boolean isEncrypted(String displayTxt) {
        // True when decrypt2 returns something that differs from the input and is not empty.
        String decryptedTxt = AesUtilsIOS.getInstance().decrypt2(displayTxt);
        return !decryptedTxt.equals(displayTxt) && !decryptedTxt.equals("");
    }

    @Override
    public void setReadOnly(boolean isReadOnly) {
        // Turning read-only off also restores focus in touch mode, so a tap focuses the field.
        if (isReadOnly) {
            setFocusable(false);
            setClickable(false);
            setLongClickable(false);
        } else {
            setFocusable(true);
            setClickable(true);
            setLongClickable(true);
            setFocusableInTouchMode(true);
        }
    }

    /**
     * The negative format is a bit set: bit 1 wraps negatives in parentheses and bit 2 colours
     * them red. The number comes from BigDecimal, Long or String answer data. A String that does
     * not parse leaves it null, and null counts as non-negative. Example: format 3 with shown
     * "-12.5" gives a red "(-12.5)". A non-negative value loses its parentheses and returns to
     * black, or to the calculate colour.
     */
    protected void formatNegativeNumber(FormEntryPrompt formEntryPrompt) {
        if (formEntryPrompt != null && formEntryPrompt.getNegativeNumberFormat() > 0) {
            BigDecimal number = null;
            if (formEntryPrompt.getAnswerValue() instanceof BigDecimalData) {
                number =
                        ((BigDecimalData) formEntryPrompt.getAnswerValue()).getValue();
            } else if (formEntryPrompt.getAnswerValue() instanceof LongData) {
                number =
                        new BigDecimal(((Long) ((LongData) formEntryPrompt.getAnswerValue()).getValue())
                                .longValue());
            } else if (formEntryPrompt.getAnswerValue() instanceof StringData) {
                try {
                    String valueT = formEntryPrompt.getAnswerText();
                    // java.lang.NumberFormatException: Invalid BigDecimal representation
                    MathContext mc = new MathContext(100,RoundingMode.HALF_EVEN);
                    // The context keeps up to 100 significant digits with half-even rounding, so
                    // very long text is rounded rather than kept exactly.
                    number = new BigDecimal(valueT, mc);
                } catch (Exception e) {
                }
            }
            String shownText = getText().toString();
            int formatCondition = formEntryPrompt.getNegativeNumberFormat();

            if (number != null && number.doubleValue() < 0) {
                if ((formatCondition & 1) == 1) {
                    setText("(" + shownText.replace("(", "").replace(")", "") + ")");
                }
                if ((formatCondition & 2) == 2) {
                    setTextColor(Color.RED);
                }
            } else {
                setText(shownText.replace("(", "").replace(")", ""));
                int black_color = Color.BLACK;
                if (formEntryPrompt.isCalculate()) {
                    black_color = getResources().getColor(R.color.calculate_text_color);
                }
                int[][] states = new int[][] {new int[] {-android.R.attr.state_enabled}, // disabled
                        new int[] {android.R.attr.state_enabled}, // enabled
                };
                int[] colors = new int[] {black_color, black_color};
                ColorStateList myList = new ColorStateList(states, colors);
                setTextColor(formEntryPrompt.getAnswerTextColor(getContext(), myList));
            }
        }
    }

    @Override
    public void setShadedTextColor(ColorStateList color) {
        setTextColor(color);
    }

    @Override
    public void setBinaryData(Object answer, String instancePath) {
         // The answer must be a String, otherwise the cast throws ClassCastException. The listener
         // is told because this edit bypasses the focus-loss path.
         setText((String) answer);
        if (mListener != null) {
            mListener.onEditTextChanged(questionView);
        }
    }

    /**
     * Tapping the popup copies the widget's whole text to the clipboard and closes it. Its
     * background uses the pressed colour while pressed and the other colour in any other state.
     */
    void createCopyPopup() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.copy_popup, null, false);
        mCopyPopup = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        mCopyPopup.setOutsideTouchable(true);
        mCopyPopup.setFocusable(true);
        popupView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(LOG_TAG, "PopupWindow onClick ");
                ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(
                        Context.CLIPBOARD_SERVICE);
                clipboard.setText(getText());
                mCopyPopup.dismiss();
            }
        });
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[] { android.R.attr.state_pressed },
                new ColorDrawable(getContext().getResources().getColor(R.color.new_style_button_pressed_color)));
        states.addState(new int[] { },
                new ColorDrawable(getContext().getResources().getColor(R.drawable.white)));
        popupView.setBackgroundDrawable(states);
    }

	/**
	 * Keeps the symbol at the start. Text without it gets the symbol added after the listed
	 * characters are removed and ".." is collapsed; for example "12" becomes "$12" when mSymbol is
	 * "$". A symbol found later in the text is moved to the front. A field holding only the symbol
	 * is emptied. Text that already starts with the symbol is left alone.
	 */
	public class CurrencyTextWatcher implements TextWatcher {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			if (!s.toString().contains(mSymbol)) {
				removeTextChangedListener(this);

				if (s.toString().equals("")) {
					setText("");
				} else {
					setText((mSymbol + s.toString()
							.replace("p", "").replace("R", "")
							.replace("$", "").replace("Z", ""))
							.replace("..", "."));
				}

				setSelection(getText().length());
				addTextChangedListener(this);
			} else if (s.toString().indexOf(mSymbol) > 0) {
				removeTextChangedListener(this);

				setText(mSymbol + s.toString().replace(mSymbol, ""));
				setSelection(mSymbol.length());
				addTextChangedListener(this);

			} else if (s.toString().equals(mSymbol)) {
				removeTextChangedListener(this);

				setText("");
				setSelection(getText().length());
				addTextChangedListener(this);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public synchronized void afterTextChanged(Editable editable) {
			
		}
	}
 
	/**
	 * Reformats the whole text on every change and moves the cursor to the end, so an edit in the
	 * middle leaves the cursor at the end.
	 */
	public class PhoneTextWatcher implements TextWatcher {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
            removeTextChangedListener(this);
			if (s != null && !s.toString().equals("")) {
				setText(StringUtils.formatPhoneNumber(s.toString(),
						formEntryPrompt.getPhoneFormat()));
			} else {
				setText("");
			}
			setSelection(getText().length());
			addTextChangedListener(this);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable editable) {

		}
	}

	/**
	 * Text longer than maxLen is cut to its first maxLen characters, with a toast showing the
	 * limit; for example, pasting "abcdefg" with maxLen 5 leaves "abcde".
	 */
	public class CustomTextWatcher implements TextWatcher {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			removeTextChangedListener(this);
					
			int maxLen = formEntryPrompt.getMaxLen();
			if (maxLen > 0 && s!= null && s.length() > maxLen) {
					CharSequence newS = s.subSequence(0, maxLen);
					setText(newS);
					setSelection(getText().length());	
					CommonUtils.getInstance().showCustomToast(
							context,
							getResources().getString(
									R.string.max_length_message, maxLen),
							1000, null);
				
			}
			addTextChangedListener(this);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable editable) {

		}
	}

    /**
     * Checks each keystroke against the custom format. beforeTextChanged stores the prior text, so
     * a rejected keystroke can restore it. Because the watcher is removed during its own setText,
     * that stored text is not overwritten then.
     */
    public class CustomFormatTextWatcher implements TextWatcher {
        private String beforeChangedText = "";

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // For growth, the format character at the new last position decides the case. A number
            // placeholder needs a digit and a text placeholder needs a letter. For a literal that
            // the typed character does not match, the next format character's rule applies. A
            // failed check restores the previous text. Example with format "###-####" and "#" as
            // the number placeholder: a fourth "5" passes against the next "#" and is reformatted,
            // while "a" is rejected.
            try {
                removeTextChangedListener(this);
                boolean allowToForward = true;
                String newValue = s.toString();
                int oldTextLen = beforeChangedText.length();
                int newTextLen = newValue.length();
                // On a shrink, the slice of the old text from the new length to one before the old
                // end is compared with the two placeholder characters. A match allows
                // reformatting; anything else leaves the text as it is.
                if (oldTextLen > newTextLen) {
                    String removeStr = beforeChangedText.substring(newTextLen, oldTextLen - 1);
                    if (formEntryPrompt.getCustomFormatNumChar().equals(removeStr)
                            || formEntryPrompt.getCustomFormatNumChar().equals(removeStr)
                            || formEntryPrompt.getCustomFormatTextChar().equals(removeStr)
                            || formEntryPrompt.getCustomFormatTextChar().equals(removeStr)) {
                        allowToForward = true;
                    } else {
                        allowToForward = false;
                    }
                } else if (newTextLen > oldTextLen) {
                    if (formEntryPrompt.getCustomFormat().length() >= newTextLen) {
                        String currentChar =
                                String.valueOf(formEntryPrompt.getCustomFormat().charAt(
                                        newTextLen - 1));
                        if (currentChar.equals(formEntryPrompt.getCustomFormatNumChar())) {
                            if (!Character.isDigit(newValue.charAt(newTextLen - 1))) {
                                allowToForward = false;
                                setText(beforeChangedText);
                            }
                        } else if (currentChar.equals(formEntryPrompt.getCustomFormatTextChar())) {
                            if (!Character.isLetter(newValue.charAt(newTextLen - 1))) {
                                allowToForward = false;
                                setText(beforeChangedText);
                            }
                        } else if (!String.valueOf(newValue.charAt(newTextLen - 1)).equals(currentChar)) {
                            if (formEntryPrompt.getCustomFormat().length() > newTextLen) {
                                String nextChar =
                                        String.valueOf(formEntryPrompt.getCustomFormat().charAt(newTextLen));
                                if (nextChar.equals(formEntryPrompt.getCustomFormatNumChar())) {
                                    if (!Character.isDigit(newValue.charAt(newTextLen - 1))) {
                                        allowToForward = false;
                                        setText(beforeChangedText);
                                    }
                                } else if (nextChar.equals(formEntryPrompt.getCustomFormatTextChar())) {
                                    if (!Character.isLetter(newValue.charAt(newTextLen - 1))) {
                                        allowToForward = false;
                                        setText(beforeChangedText);
                                    }
                                }
                            }
                        } else {
                            // The typed character equals the format's literal, so the text is kept
                            // as typed, without reformatting.
                            allowToForward = false;
                        }
                    }

                } else {
                    // A change that keeps the same length, such as a same-size replacement, is
                    // never reformatted.
                    allowToForward = false;
                }

                if (allowToForward) {
                    setText(StringUtils.formatText(s.toString(),
                            formEntryPrompt.getCustomFormat(),
                            formEntryPrompt.getCustomFormatNumChar(),
                            formEntryPrompt.getCustomFormatTextChar()));
                }
                setSelection(getText().length());
                addTextChangedListener(this);
            } catch (Exception e) {
                Log.d("CustomFormatTextWatcher", "onTextChanged: " + e.getMessage());
                e.printStackTrace();
            }

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            beforeChangedText = s.toString();
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }

    }

	/**
	 * Same pattern as the phone watcher: each change is passed whole through
	 * formatSocialSecurityNumber, and the cursor moves to the end.
	 */
	public class SSNTextWatcher implements TextWatcher {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			removeTextChangedListener(this);

			if (s != null && !s.toString().equals("")) {
				setText(StringUtils.formatSocialSecurityNumber(s.toString()));
			} else {
				setText("");
			}
			setSelection(getText().length());
			addTextChangedListener(this);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable editable) {

		}
	}

	/**
	 * Replaces all filters, including the XML serializer filter. Social security gets an
	 * 11-character limit. Non-fax phone formats 0 and 1 get 14, format 2 gets 12 and format 3 gets
	 * 15; other formats and fax fields keep their current filters. A phone watcher is still added
	 * in every phone case.
	 */
	private void initializeForFormat() {
		setInputType(InputType.TYPE_CLASS_NUMBER);
		if (formEntryPrompt.isSocialFormat()) {
			setFilters(new InputFilter[] { new InputFilter.LengthFilter(11) });
			addTextChangedListener(new SSNTextWatcher());

		} else if (formEntryPrompt.isPhoneFormat()) {
            if (!formEntryPrompt.isFaxWidget()) {
                switch (formEntryPrompt.getPhoneFormat()) {
                    case 0:
                        setFilters(new InputFilter[] { new InputFilter.LengthFilter(14) });
                        break;
                    case 1:
                        setFilters(new InputFilter[] { new InputFilter.LengthFilter(14) });
                        break;
                    case 2:
                        setFilters(new InputFilter[] { new InputFilter.LengthFilter(12) });
                        break;
                    case 3:
                        setFilters(new InputFilter[] { new InputFilter.LengthFilter(15) });
                        break;
                }
            }
			addTextChangedListener(new PhoneTextWatcher());
		}
	}

}
