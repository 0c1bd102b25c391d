/*
 * Provides a free-text answer field with a suggestion dropdown, where picking an entry calls that
 * entry's own populate method. Either setPopulateData or setPopulateTreeElement installs the
 * adapter and the item handler, and whichever runs last wins. The tap-to-open handler from
 * setPopulateData stays in place either way. buildView applies text style, the prompt's current
 * answer, read-only state and justification, and getAnswer returns the trimmed text as string
 * data.
 */
package org.raltalor.collect.android.widgets;

import android.content.Context;
import android.text.method.TextKeyListener;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import com.renvorio.doforms.android.logic.AutoCompleteTextElement;

import java.util.ArrayList;
import java.util.List;

import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.StringData;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.form.api.FormEntryPrompt;

public class AutoCompleteStringWidget extends AutoCompleteTextView implements IQuestionWidget {
    /**
     * Only stored and returned here; setPopulateTreeElement replaces the list reference, not its
     * contents.
     */
    List<TreeElement> populateTreeElement = new ArrayList<TreeElement>();

    public AutoCompleteStringWidget(Context context) {
        super(context, null);
    }

    public AutoCompleteStringWidget(Context context, AttributeSet attrs,
                                            int defStyle) {
        super(context, attrs, defStyle);
    }

    public List<TreeElement> getPopulateTreeElement() {
        return populateTreeElement;
    }

    public void setPopulateData(List<AutoCompleteTextElement> objects) {
        this.setAdapter(new ArrayAdapter<AutoCompleteTextElement>(this.getContext(), android.R.layout.simple_dropdown_item_1line, objects));
        // A threshold of 1 starts suggesting after one typed character, and a tap opens the list
        // without typing.
        this.setThreshold(1);
        this.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDropDown();
            }
        });
        this.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int i, long l) {
                ((AutoCompleteTextElement) parent.getItemAtPosition(i)).populate();
                Log.i("AutoCompleteStringWidget", "onItemClick, selected item: " + parent.getItemAtPosition(i));
            }
        });
    }

    public void setPopulateTreeElement(List<TreeElement> populateTreeElement) {
        this.populateTreeElement = populateTreeElement;
        List<AutoCompleteTextElement> objects = new ArrayList<AutoCompleteTextElement>();
        // The adapter wraps the list created just above, and no tap handler or threshold is set
        // here.
        this.setAdapter(new ArrayAdapter<AutoCompleteTextElement>(this.getContext(), android.R.layout.simple_dropdown_item_1line, objects));
        this.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int i, long l) {
                ((AutoCompleteTextElement) parent.getItemAtPosition(i)).populate2();
                Log.i("AutoCompleteStringWidget", "onItemClick, selected item: " + parent.getItemAtPosition(i));
            }
        });
    }

    @Override
    public void clearAnswer() {
        setText(null);
    }

    @Override
    public IAnswerData getAnswer() {
        String s = getText().toString();
        // Whitespace-only text counts as no answer; otherwise the value is trimmed, so "  abc "
        // becomes "abc".
        if (s == null || s.trim().equals("")) {
            return null;
        } else {
            return new StringData(s.trim());
        }
    }

    @Override
    public void buildView(FormEntryPrompt prompt) {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 23);
        // Capitalizes sentences with auto-text off. With single-line off and no horizontal
        // scrolling, long answers wrap onto several lines.
        setKeyListener(new TextKeyListener(TextKeyListener.Capitalize.SENTENCES, false));
        setHorizontallyScrolling(false);
        setSingleLine(false);

        Log.e("alex", "is prompt null here? " + (prompt == null));


        String s = prompt.getAnswerText();

        // Only a non-null answer overwrites the text, so with no stored answer the field keeps
        // what it already shows.
        if (s != null) {
            setText(s);
        }

        // Read-only drops the edit background and stops focus and clicks; setFocus then hides the
        // keyboard instead of showing it.
        if (prompt.isReadOnly()) {
            setBackgroundDrawable(null);
            setFocusable(false);
            setClickable(false);
        }

        if (prompt.hasJustification()) {
            // 0, 1 and 2 map to left, center and right; any other value leaves the current
            // gravity.
            int just = prompt.getAnswerJustification();
            if (just == 0) {
                setGravity(Gravity.LEFT);
            }
            if (just == 1) {
                setGravity(Gravity.CENTER_HORIZONTAL);
            }
            if (just == 2) {
                setGravity(Gravity.RIGHT);
            }
        }
    }

    @Override
    public void setFocus(Context context) {
        // Focus is requested even for a non-focusable widget; the focusable check only decides
        // whether the soft keyboard is shown or hidden.
        requestFocus();
        if (this.isFocusable()) {
            // Show soft keyboard for EditText
            InputMethodManager inputMethodManager = (InputMethodManager)
                    context.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.showSoftInput(this, 0);
        } else {
            InputMethodManager inputManager = (InputMethodManager)
                    context.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(
                    this.getWindowToken(), 0);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }
}
