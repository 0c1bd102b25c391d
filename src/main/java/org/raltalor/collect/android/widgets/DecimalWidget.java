/*
 * Shows and edits a decimal form answer in a text field. While the field is unfocused it shows a
 * formatted value with a currency symbol, a percent sign or commas; while focused it shows a plain
 * number. buildView and setAnswer write the prompt's BigDecimal into the text. The focus listener
 * set up by the five-argument constructor reformats the text when focus leaves and strips the
 * formatting when focus arrives. getAnswer parses the text back into a BigDecimalData. Percent
 * answers are stored as fractions and shown multiplied by 100. Once buildView has set
 * bEncryptedDisplay, the value can be masked as "******".
 */
package org.raltalor.collect.android.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.InputFilter;
import android.text.method.DigitsKeyListener;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import com.renvorio.doforms.android.utilities.AesUtilsIOS;
import com.renvorio.doforms.android.utilities.CommonConsts;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.utilities.StringUtils;
import com.renvorio.powereqmobile.android.R;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import org.elrovex.core.model.data.BigDecimalData;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.views.QuestionView;

/**
 * DecimalWidget is the widget that allows the user to enter decimal numbers. The widget prevents non numeric
 * entries.
 */
public class DecimalWidget extends StringWidget implements IQuestionWidget, IFormViewQuestionWidget {

     /**
      * Tag used for every Log call in this widget.
      */
     private static final String LOG_TAG = "DecimalWidget";

     /**
      * The five-argument constructor delegates here before it wires up listeners.
      */
     public DecimalWidget(Context context) {
          super(context);
     }

     public DecimalWidget(Context context, AttributeSet attrs, int defStyle) {
          super(context, attrs, defStyle);
     }

     /**
      * Sets appearance, input rules and the first text from the prompt, and stores the prompt in
      * formEntryPrompt for getAnswer and the focus listener. It also sets bEncryptedDisplay, which
      * every later method reads.
      */
     @Override
     public void buildView(FormEntryPrompt prompt) {
          this.formEntryPrompt = prompt;

          // The five-argument constructor assigns mListener before calling this method, so that
          // path always takes the styled branch. Without a listener the text only gets a fixed
          // 23sp size.
          if ( mListener == null ) {
              setTextSize(TypedValue.COMPLEX_UNIT_SP, 23);
          }
          else {
              setTextAppearance(getContext(), R.style.TabletStringWidgetText);
              setTextColor(prompt.getAnswerTextColor(this.getContext(), getTextColors()));
          }

          setShadingBackground(getContext(), prompt, this);
          setShadingLRPadding(getContext(), this);
          setFormViewPadding(getContext(), this);

          setHorizontallyScrolling(false);
          setSingleLine(false);

          // only allows signed decimal numbers
          setKeyListener(new DigitsKeyListener(true, true));

          // Caps typed input at 300 characters.
          setFilters(new InputFilter[] { new InputFilter.LengthFilter(300) });
          BigDecimal bd = null;
          if (prompt.getAnswerValue() != null) {
               // The value is cast without a type check, unlike setAnswer, which checks instanceof
               // first.
               bd = (BigDecimal) prompt.getAnswerValue().getValue();
          }
          NumberFormat nf = NumberFormat.getNumberInstance();
          if(!prompt.isDecPlaceNull()) {

            nf.setMaximumFractionDigits(prompt.getDecPlace());
            nf.setMinimumFractionDigits(prompt.isDecPlaceNull() ? 0 : prompt.getDecPlace());

          } else {
            nf.setMaximumFractionDigits(6);
          }
          nf.setGroupingUsed(false);
          if (prompt.isUseCurrencySymbol()) {
            mSymbol = prompt.getCurrencySymbol();
          }
          if (bd != null) {
              if ( !hasFocus() ) {
                  // The pattern groups thousands and keeps two to six fraction digits. For
                  // example, 1234.5 becomes "1,234.50" and 0.1234567 becomes "0.123457".
                  DecimalFormat decimalFormatText = new DecimalFormat("#,###,##0.00####");
                  String strTxt = decimalFormatText.format(bd);
                  if (prompt.isShowComma()) {
                      strTxt = CommonUtils.getInstance().addCommaToText(strTxt);
                  }

                  // When a currency symbol and percent are both set, the currency branch wins.
                  if (prompt.isUseCurrencySymbol()) {
                      setText(mSymbol + strTxt);
                  } else if (prompt.isPercent()) {
                      // The stored value is a fraction, so 0.25 is shown as 25 followed by "%".
                      BigDecimal conDecimal = bd.multiply(new BigDecimal(100));
                      strTxt = CommonUtils.getInstance().percentFormatText(conDecimal);
                      if (prompt.isShowComma()) {
                          strTxt = CommonUtils.getInstance().addCommaToText(strTxt);
                      }
                      setText(strTxt + "%");
                  } else {
                      setText(strTxt);
                  }
              }
              else {
                  // While focused the text carries no symbol or sign, so the user edits the bare
                  // number.
                  if ( prompt.isPercent() ) {
                      BigDecimal conDecimal = bd.multiply(new BigDecimal(100));
                      setText(CommonUtils.getInstance().percentFormatText(conDecimal));
                  }
                  else {
                      setText(CommonUtils.getInstance().decimalFormatText(bd));
                  }
              }
              // Runs only when an answer exists, after the text has been set.
              formatNegativeNumber(prompt);
          }
          // Turning off focus and clicks also keeps the focus listener from ever switching a
          // read-only field into edit mode.
          if (prompt.isReadOnly()) {
               setBackgroundDrawable(null);
               setFocusable(false);
               setClickable(false);
               setLongClickable(false);

               setTextColor(getContext().getResources().getColor(R.color.readonly_text_color));
          }

          // Stops the input method from opening its full-screen extract editor.
          setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

          if (prompt.hasJustification()) {
               // Codes 0, 1 and 2 map to left, center and right; any other code leaves the gravity
               // unchanged.
               if (prompt.getAnswerJustification() == 0)
                    setGravity(Gravity.LEFT);
               else if (prompt.getAnswerJustification() == 1)
                    setGravity(Gravity.CENTER);
               else if (prompt.getAnswerJustification() == 2)
                    setGravity(Gravity.RIGHT);
          }

          if(prompt.isGrayCaptionText()) {

            // A hint only shows while the text is empty, so the caption disappears once a value is
            // present.
            setHint(prompt.getLongText());
            setHintTextColor(Color.GRAY);

          }

          if (prompt.isEncrypt() && AesUtilsIOS.getInstance().isFieldEncryption(getContext(), CommonUtils.getInstance().getMdtAccount(getContext()))) {
              int height = (int) this.getResources().getDimension(R.dimen.table_row_min_height);
              // The icon is a square that fits the row height minus vertical padding. For example,
              // a 48px row with 8px top and bottom padding gives a 32x32 icon, drawn on the right.
              int width = height - (this.getPaddingTop() + this.getPaddingBottom());
              Drawable encryptIcon = getResources().getDrawable(R.drawable.encrypt_icon);
              encryptIcon.setBounds(0, 0, width, width);

              setCompoundDrawables(null, null, encryptIcon, null);
          }

          if (prompt.isEncrypt() && prompt.getAnswerValue() != null) {
              AesUtilsIOS.getInstance().encrypt2(prompt.getAnswerValue().getDisplayText());
          }
          // Computed once here; setAnswer, getAnswer and the focus listener all read this flag.
          bEncryptedDisplay = isEncryptedDisplay(prompt);
          if(bEncryptedDisplay && prompt.getAnswerValue() != null ) {
              // With a listener the field shows the mask, which getAnswer recognises as "keep the
              // stored answer"; without a listener the field is left empty instead.
              if ( mListener != null ) {
                  Log.i(LOG_TAG,"buildView set encryption text:"+"******");
                  setText("******");
              }
              else {
                  Log.i(LOG_TAG,"buildView set empty text due to QV");
                  setText("");
              }
          }
     }

    @Override
    public void clearAnswer() {
        // Also clears the compound drawables, which removes the encryption icon.
        super.clearAnswer();

        setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
    }

     @Override
     public IAnswerData getAnswer() {
          // Empty text returns null, meaning no answer.
          String s = getText().toString();
          if (s == null || s.equals("")) {
               return null;

          } else if (bEncryptedDisplay && s.equals("******") && formEntryPrompt != null) {
               // The mask is not a number, so the prompt's existing answer is returned unchanged.
               return formEntryPrompt.getAnswerValue();
          } else {
              try {

                  // disp2Number turns the displayed text into a string that BigDecimal can parse.
                  String value = disp2Number(s);

                  BigDecimal val = new BigDecimal(value);

                  // Passing the value through decimalFormatText and parsing it again makes the
                  // stored value match the display formatting.
                  BigDecimal val1 = new BigDecimal(CommonUtils.getInstance().decimalFormatText(val));
                  if(CommonConsts.IMPROVED_SPEED_TRACE_LOG_FLAG)
                      Log.i(LOG_TAG,"***** Input Data = " +CommonUtils.getInstance().decimalFormatText(val1));

                  if( formEntryPrompt != null && formEntryPrompt.isPercent() ) {
                      // Typed 25 becomes 0.25. BigDecimal.divide without a MathContext throws on
                      // results that never end, but dividing by 100 always ends.
                      BigDecimal val2 = val1.divide(new BigDecimal(100));
                      return new BigDecimalData(val2);
                  }else {
                      return new BigDecimalData(val1);
                  }

              } catch(Exception NumberFormatException) {
                  // Any exception, such as text that is only "-" or ".", makes the answer null
                  // rather than failing.
                  return null;
              }

          }
     }


    /**
     * Order matters here: mListener is set before buildView so the styled branch runs, and
     * questionView is set before the focus listener can use it. The listener must not be null,
     * because setOnEditorActionListener is called on it without a check.
     */
    public DecimalWidget(Context context, final FormEntryPrompt fe, final QuestionView questionView,
            final QuestionView.OnQuestionViewChangeListener listener,  String mInstancePath) {
        this(context);

        mListener = listener;
        this.mInstancePath = mInstancePath;

        buildView(fe);

        this.questionView = questionView;
        this.questionView.setFormEntryPrompt(fe);

        if ( fe.isHideKeyboard() ) {
            // Focusing the field does not open the soft keyboard for prompts that ask to hide it.
            setShowSoftInputOnFocus(false);
        }

        // switch between formatted display and plain editable number on focus change
        this.setOnFocusChangeListener(new OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                // On losing focus the listener is told first, then the text is reformatted; on
                // gaining focus the text is stripped first, then the listener is told.
                Log.i(LOG_TAG,"onFocusChange v:"+v+": focus:"+hasFocus);
                String s = getText().toString();
                if ( !hasFocus ) {
                    setCursorVisible(false);
                    // change mode to non-editing and change display
                    if ( mListener != null )
                        mListener.onEditTextChanged(questionView);
                    if (fe.isEncrypt()) {
                        AesUtilsIOS.getInstance().encrypt2(s);
                    }

                    if(bEncryptedDisplay) {
                        if (s != null && !s.equals("")) {
                            // Masked fields hide any non-empty typed value behind the mask when
                            // focus leaves.
                            setText("******");
                        }
                    }
                    else {

                        // With decPlace 2, both the minimum and maximum fraction digits are 2.
                        // With no decPlace, the maximum is 6 and the minimum stays at
                        // NumberFormat's default. Only these two limits are passed on to
                        // decimalFormatText.
                        NumberFormat nf = NumberFormat.getNumberInstance();
                        if(!fe.isDecPlaceNull()) {

                            nf.setMaximumFractionDigits(fe.getDecPlace());
                            nf.setMinimumFractionDigits(fe.isDecPlaceNull() ? 0 : fe.getDecPlace());

                        } else {
                            nf.setMaximumFractionDigits(6);
                        }
                        nf.setGroupingUsed(false);
                        // Currency is chosen when mSymbol is non-empty, which buildView sets only
                        // for prompts that use a currency symbol.
                        if (!StringUtils.isNullOrEmpty(mSymbol)) {
                            try {
                                // new BigDecimal throws NumberFormatException on partial input; it
                                // is caught here, so the text stays as typed.
                                String strTxt = CommonUtils.getInstance().decimalFormatText(
                                        new BigDecimal(s),
                                        nf.getMinimumFractionDigits(), nf.getMaximumFractionDigits());
                                if (fe.isShowComma())
                                    strTxt = CommonUtils.getInstance().addCommaToText(strTxt);
                                setText(mSymbol + strTxt);
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        } else if (formEntryPrompt.isPercent()) {
                            try {
                                String strTxt = CommonUtils.getInstance().decimalFormatText(
                                        new BigDecimal(s),
                                        nf.getMinimumFractionDigits(), nf.getMaximumFractionDigits());
                                if (fe.isShowComma())
                                    strTxt = CommonUtils.getInstance().addCommaToText(strTxt);
                                setText(strTxt + "%");

                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        } else if (fe.isShowComma()) {
                            try {
                                String strTxt = CommonUtils.getInstance().decimalFormatText(
                                        new BigDecimal(s),
                                        nf.getMinimumFractionDigits(), nf.getMaximumFractionDigits());
                                strTxt = CommonUtils.getInstance().addCommaToText(strTxt);
                                setText(strTxt);
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                        // Runs for every unmasked loss of focus, whichever branch set the text.
                        formatNegativeNumber(fe);

                    }
                }
                else {
                    setCursorVisible(true);
                    // use simple number format
                    if(fe.isEncrypt()) {
                        AesUtilsIOS.getInstance().encrypt2(s);
                    }

                    // The mask is cleared so the user types a fresh value, which getAnswer then
                    // parses.
                    if(bEncryptedDisplay) {
                        Log.i(LOG_TAG,"onFocusChange set text empty due to viewEncryptedField false");
                        setText("");
                    }
                    else {
                        // Strips the formatting and puts the cursor at the end for editing.
                        s = disp2Number(s);
                        Log.i(LOG_TAG,"onFocusChange text:"+s);
                        setText(s);
                        setSelection(s.length());
                    }

                    if ( mListener != null ) {
                        // Only a gain of focus is reported here; a loss of focus goes through
                        // onEditTextChanged instead.
                        mListener.onFocusChanged(questionView, hasFocus);
                    }
                }
            }
        });

        mListener.setOnEditorActionListener(this.questionView, this);

        // Runs after buildView, so bEncryptedDisplay and mSymbol are already set when the text is
        // filled in.
        setAnswer(fe);

        this.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v) {
                Log.i(LOG_TAG, "onClick , isFocused()" + DecimalWidget.this.isFocused());
                if (listener != null){
                    // Clicks are forwarded along with this widget so the listener can act on the
                    // field.
                    listener.onClick(questionView, DecimalWidget.this);
                }
            }
        });
    }

    @Override
    public QuestionView getQuesionView(){
        // Returns the view that the five-argument constructor stored; otherwise the inherited
        // value.
        return questionView;
    }

    @Override
    public void setAnswer(FormEntryPrompt fe) {
        // A value that is not a BigDecimal is logged and treated as no answer, so the text is
        // cleared.
        BigDecimal bd = null;
        if (fe.getAnswerValue() != null) {
            if ( fe.getAnswerValue().getValue() instanceof BigDecimal ) {
                bd = (BigDecimal) fe.getAnswerValue().getValue();
            }
            else {
                Log.i(LOG_TAG,"setAnswer NOT BigDecimal " +fe.getAnswerValue().getValue());
            }
        }
        NumberFormat nf = NumberFormat.getNumberInstance();
        // The same decimal-place limits as the focus listener; here they are used for every
        // unmasked display.
        if(!fe.isDecPlaceNull()) {

            nf.setMaximumFractionDigits(fe.getDecPlace());
            nf.setMinimumFractionDigits(fe.isDecPlaceNull() ? 0 : fe.getDecPlace());

        } else {
            nf.setMaximumFractionDigits(6);
        }
        nf.setGroupingUsed(false);

        if (bd != null) {
            if (fe.isEncrypt() && fe.getAnswerValue() != null) {
                AesUtilsIOS.getInstance().encrypt2(fe.getAnswerValue().getDisplayText() );
            }

            // A masked field shows only "******" and skips the formatting.
            if ( bEncryptedDisplay )
                setText("******");
            else {
                if(CommonConsts.IMPROVED_SPEED_TRACE_LOG_FLAG)
                    Log.i(LOG_TAG,"setAnswer Number Format = " +CommonUtils.getInstance().decimalFormatText(bd));


                if ( !hasFocus() )
                {
                    // Unfocused text matches what the focus listener produces: currency first,
                    // then percent (value times 100), then plain, with commas where the prompt
                    // asks for them.
                    if (fe.isUseCurrencySymbol())
                    {
                        String strTxt = CommonUtils.getInstance().decimalFormatText(bd,
                                nf.getMinimumFractionDigits(), nf.getMaximumFractionDigits() );
                        if (fe.isShowComma()) {
                            strTxt = CommonUtils.getInstance().addCommaToText(strTxt);
                        }

                        setText(mSymbol + strTxt);
                    } else if (fe.isPercent())
                    {
                        BigDecimal conDecimal = bd.multiply(new BigDecimal(100));
                        String strTxt = CommonUtils.getInstance().decimalFormatText(conDecimal,
                                nf.getMinimumFractionDigits(), nf.getMaximumFractionDigits() );
                        if (fe.isShowComma()) {
                            strTxt = CommonUtils.getInstance().addCommaToText(strTxt);
                        }
                        setText(strTxt + "%");
                    } else
                    {
                        String strTxt = CommonUtils.getInstance().decimalFormatText(bd,
                                nf.getMinimumFractionDigits(), nf.getMaximumFractionDigits() );
                        if (fe.isShowComma()) {
                            strTxt = CommonUtils.getInstance().addCommaToText(strTxt);
                        }
                        setText(strTxt);
                    }
                }
                else if(hasFocus() && fe.isPercent()) {
                    // While focused, a percent value is shown as the bare percentage, with no
                    // sign.
                    BigDecimal conDecimal = bd.multiply(new BigDecimal(100));
                    setText(CommonUtils.getInstance().percentFormatText(conDecimal));
                }
                else {
                    setText(CommonUtils.getInstance().decimalFormatText(bd,
                            nf.getMinimumFractionDigits(), nf.getMaximumFractionDigits()) );
                }
                formatNegativeNumber(fe);

                if (getText() != null && getText().length() > 0)
                {
                    // Puts the cursor after the last character so further typing appends.
                    int pos = getText().length();
                    if(CommonConsts.IMPROVED_SPEED_TRACE_LOG_FLAG)
                        Log.i(LOG_TAG,"setAnswer setSelection " +pos);
                    setSelection(pos, pos);
                }
            }
        } else {
            // A missing answer clears the text.
            setText("");
        }
    }


     @Override
     public void cleanUp() {

         // Drops the listener reference; cleanUp does not remove the focus, click or editor action
         // listeners.
         mListener = null;
     }
}
