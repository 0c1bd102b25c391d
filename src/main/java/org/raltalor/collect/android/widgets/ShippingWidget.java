/*
 * Shows shipping rates for a form question in a rate table. Each purchase button in the table
 * carries its Rate as a tag. A click first asks the question-view listener whether to proceed,
 * then opens a confirmation dialog. Pressing OK hands the rate to the FormEntryActivity for
 * purchase. The saved answer text is kept in mAnswer and returned as the question's answer. The
 * rate container is hidden while there is nothing to list.
 */
package org.raltalor.collect.android.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.google.gson.internal.LinkedTreeMap;
import com.renvorio.doforms.android.utilities.StringUtils;
import com.renvorio.doforms.android.views.ShippingRateTable;
import com.renvorio.powereqmobile.android.R;
import com.shippo.model.Rate;

import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.StringData;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.activities.FormEntryActivity;
import org.raltalor.collect.android.views.QuestionView;

public class ShippingWidget extends ActionWidget {
    private static final String TAG = ShippingWidget.class.getSimpleName();
    /**
     * Created on the first purchase click and reused afterwards. Its buttons are replaced on each
     * call so they refer to the latest rate.
     */
    AlertDialog mShippingRateDialog;
    /**
     * Starts empty, so getAnswer returns null until a saved answer is loaded.
     */
    String mAnswer = "";

    public ShippingWidget(Context context) {
        super(context);
    }

    public ShippingWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShippingWidget(Context context, FormEntryPrompt formEntryPrompt, QuestionView qw,
            QuestionView.OnQuestionViewChangeListener listener) {
        super(context, formEntryPrompt, qw, listener);

        //Shipping always show when enter screen
        buildView(context, formEntryPrompt, qw, listener, "");
    }

    public ShippingWidget(Context context, FormEntryPrompt formEntryPrompt, QuestionView qw,
                          QuestionView.OnQuestionViewChangeListener listener, String answerData, boolean blockChange) {
        super(context, formEntryPrompt, qw, listener, blockChange);

        //Shipping always show when enter screen
        buildView(context, formEntryPrompt, qw, listener, "");
    }

    public void showPurchaseItemDialog(Context ctx, Rate rate) {
        // A dialog left open from an earlier click is closed before it is reused for the new rate.
        if (mShippingRateDialog != null && mShippingRateDialog.isShowing()) {
            try {
                mShippingRateDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        DialogInterface.OnClickListener onClickListener = (new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int i) {
                // Only OK acts. Cancel just lets the dialog close, and the purchase is skipped
                // when the context isn't a FormEntryActivity.
                if (i == DialogInterface.BUTTON_POSITIVE) {

                    if (ctx instanceof FormEntryActivity) {
                        ((FormEntryActivity) ctx).purchaseRate(rate, formEntryPrompt);
                    }
                }
            }
        });
        if (mShippingRateDialog == null) {
            mShippingRateDialog = new AlertDialog.Builder(ctx).create();

            // The title is fixed when the dialog is first built. It falls back to the default
            // purchase label when the prompt gives no text.
            String purchaseBtnText = getQuesionView().getFormEntryPrompt().getPurchaseBtnText();
            if (StringUtils.isNullOrEmpty(purchaseBtnText)) {
                purchaseBtnText = getResources().getString(R.string.shipping_purchase);
            }
            //Simple update title!
            mShippingRateDialog.setTitle(purchaseBtnText);
            mShippingRateDialog.setCanceledOnTouchOutside(true);
            mShippingRateDialog.setCancelable(false);
        }

        // setButton fills the positive slot and setButton2 the negative one, which is how the
        // listener tells OK from Cancel.
        mShippingRateDialog.setButton(context.getResources().getString(R.string.ok), onClickListener);
        mShippingRateDialog.setButton2(context.getResources().getString(R.string.cancel), onClickListener);

        // The message joins provider, service-level name, amount and currency. The service level
        // is read as a parsed JSON map, so its "name" entry must be present.
        mShippingRateDialog.setMessage(String.format("%s %s %s %s                         ",
                rate.getProvider(),
                ((LinkedTreeMap) rate.getServicelevel()).get("name").toString(),
                rate.getAmount().toString(),
                rate.getCurrency().toString()
        ));

        mShippingRateDialog.show();
    }

    public void buildView(final Context context, final FormEntryPrompt prompt, final QuestionView qv,
                          final QuestionView.OnQuestionViewChangeListener listener, String answerData) {
        // The rate table must already be part of this widget's layout when buildView runs.
        ShippingRateTable rateTable = (ShippingRateTable) findViewById(R.id.rate_table);
        rateTable.init(context, prompt);
        rateTable.setPurchaseButonOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean allowClick = true;

                if (listener != null) {
                    // The listener can veto the purchase, for example when the current answer
                    // can't be saved yet.
                    allowClick = listener.onButtonClicked(qv);
                }

                if (allowClick) {
                    Button clickedButton = ((Button) v);
                    // The table stores each button's Rate in its tag, which is read back here.
                    final Rate rate = (Rate) clickedButton.getTag();

                    showPurchaseItemDialog(context, rate);
                } else {
                    Log.d(TAG, "onClick not act due to saving current answer not valid!");
                }

            }
        });

        // Loads any saved answer so the table shows up right away on entering the screen.
        setAnswer(prompt);
    }

    @Override
    public void setAnswer(FormEntryPrompt formEntryPrompt) {
        ShippingRateTable rateTable = (ShippingRateTable) findViewById(R.id.rate_table);

        //Check whether already saved answer or not
        boolean hasSavedAnswer = !StringUtils.isNullOrEmpty(formEntryPrompt.getAnswerText());
        // With a saved answer the container is shown and the table is rebuilt from the prompt
        // alone, with null answer data.
        if(hasSavedAnswer) {
            findViewById(R.id.rate_container).setVisibility(VISIBLE);

            mAnswer = formEntryPrompt.getAnswerText();

            rateTable.buildRateList(context, formEntryPrompt, null);
        } else {
            findViewById(R.id.rate_container).setVisibility(GONE);
        }
    }

    //Add answerData for updating to current list!
    public void setAnswer(FormEntryPrompt formEntryPrompt, String answerData) {
        ShippingRateTable rateTable = (ShippingRateTable) findViewById(R.id.rate_table);
        // The answer data goes straight to the table to refresh the list. mAnswer is not changed,
        // so getAnswer is unaffected.
        boolean hasAnswer = !StringUtils.isNullOrEmpty(answerData);
        if(hasAnswer) {
            findViewById(R.id.rate_container).setVisibility(VISIBLE);
            rateTable.buildRateList(context, formEntryPrompt, answerData);
        } else {
            findViewById(R.id.rate_container).setVisibility(GONE);
        }
    }

    @Override
    public IAnswerData getAnswer() {
        if(!StringUtils.isNullOrEmpty(mAnswer)) {
            return new StringData(mAnswer);
        } else {
            return null;
        }
    }
}
