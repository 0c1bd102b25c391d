/*
 * Turns a single-line, non-editable text box into a dropdown. A click shows a PopupWindow anchored
 * under the box, holding a ListView. Picking a row closes the popup, writes the row's text into
 * the box and passes the click on to an optional listener. The popup and list are built once and
 * reused. They are dropped when the view is disabled and rebuilt when it is enabled again. Before
 * Android 7.0 the popup starts at a fixed maximum height and is shrunk to the list's real height
 * after the adapter changes.
 */
package org.raltalor.collect.android.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.powereqmobile.android.R;

import org.elrovex.form.api.FormEntryPrompt;

/**
 * Touches between setAdapter and the next click share listChanged, and the user click listener
 * shares cancelPopup with the internal click handler.
 */
public class SelectDropdown extends TextView implements AdapterView.OnItemClickListener {

    private static final String TAG = SelectDropdown.class.getSimpleName();
    /**
     * Reused across popup rebuilds, so its adapter survives a disable and enable cycle. It stays
     * null if the view was disabled when createDropdown first ran, and setAdapter needs it to
     * exist.
     */
    private ListView list;
    private AdapterView.OnItemClickListener onItemClickListener;
    private View.OnClickListener clickListener; //Save the registered click listener for individual use
    private PopupWindow mPopup;
    private boolean cancelPopup = false;
    private boolean listChanged = false; //Trigger whether list changed or not
    private int popupMaxHeight;

    public SelectDropdown(Context context, AttributeSet attrs, FormEntryPrompt prompt) {
        super(context, attrs);
        setSingleLine();
        setEllipsize(TextUtils.TruncateAt.END);
        setHorizontallyScrolling(false);
        // TYPE_NULL keeps the soft keyboard from editing the text, so it only changes through
        // onItemClick or setText.
        setInputType(InputType.TYPE_NULL);

        setBackgroundResource(android.R.drawable.edit_text);
        //Add Dropdown button
        setCompoundDrawablesWithIntrinsicBounds(
                0,
                0,
                android.R.drawable.arrow_down_float,
                0
        );

        //Initialize popup max height
        popupMaxHeight = CommonUtils.getInstance().getBoxSize(context);

        //Create dropdown list popup
        mPopup = createDropdown(context);

        // Justification codes 0, 1 and 2 map to left, center and right; any other code, or a null
        // prompt, keeps the default gravity.
        if (prompt != null && prompt.hasJustification()) {
            if(prompt.getAnswerJustification() == 0) {
                this.setGravity(Gravity.LEFT);
            } else if(prompt.getAnswerJustification() == 1) {
                this.setGravity(Gravity.CENTER);
            } else if(prompt.getAnswerJustification() == 2) {
                this.setGravity(Gravity.RIGHT);
            }
        }

        //Internal click handler; the user registered listener is kept in clickListener
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Reset before the user listener runs, so that listener can call
                // temporaryHidePopup during this click to stop the popup from showing.
                cancelPopup = false;

                //Trigger the individually user registered listener first
                if (clickListener != null) {
                    clickListener.onClick(v);
                }

                Log.d(TAG, String.format("OnClick - cancelPopup:%1$s Popup:%2$s", cancelPopup, mPopup));
                if (!cancelPopup && mPopup != null && !mPopup.isShowing()) {
                    Log.d(TAG, "OnClick - showing popup... verOS:" + Build.VERSION.SDK_INT);

                    mPopup.showAsDropDown(v);

                    //Update list height after a little delay if list items have changed (pre Android 7.0 only)
                    if(listChanged && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        // The list has no measured height until the popup is laid out, so the
                        // height is read after a 150 ms delay.
                        v.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Log.d(TAG, "List has changed! Updating list height...");
                                try {
                                    int height = list.getHeight();

                                    //Assure list height does not exceed its container
                                    if(popupMaxHeight < height) {
                                        height = popupMaxHeight;
                                    }

                                    mPopup.update(mPopup.getWidth(), height);

                                    //Change triggered form list change should only be calculated once
                                    listChanged = false;
                                } catch(Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }, 150);
                    }

                }
            }
        });
    }

    public SelectDropdown(Context context) {
        // A null prompt is skipped by the justification check in the main constructor.
        this(context, null, null);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        Log.d(TAG, String.format("onSizeChanged : %1$d->%2$d %3$d->%4$d", oldw, w, oldh, h ));
        super.onSizeChanged(w, h, oldw, oldh);

        //When this view size changed ==> adjust popup size too
        if(mPopup != null) {
            // A width of 0 is skipped so a view not yet laid out doesn't collapse the popup. A
            // showing popup is resized in place and keeps its current height.
            if (w > 0) {
                if (!mPopup.isShowing()) {
                    mPopup.setWidth(w);
                } else {
                    mPopup.update(w, mPopup.getHeight());
                }
                Log.d(TAG, "onSizeChanged popupHeight:" + mPopup.getHeight());
            }
        }
    }

    public void dismissDropdown() {
        if(mPopup != null) {
            mPopup.dismiss();
        }
    }

    private PopupWindow createDropdown(Context context) {

         // Called from the constructor and from setEnabled(true). A disabled view gets no popup
         // and, on the first call, no list either.
         if(!isEnabled()) {
             return null;
         }

        Resources res = context.getResources();
        //Create dropdown list view
        if (list == null) {
            list = new ListView(context);
            list.setOnItemClickListener(this);

            int padding = res.getDimensionPixelSize(R.dimen.dim_unit);
            // The negative top padding pulls the first row up against the box's lower edge.
            list.setPadding(padding, -padding, padding, padding);
            list.setBackgroundResource(R.drawable.selectone_dropdown_border);
            list.setCacheColorHint(Color.TRANSPARENT);
        }

        //Already attached, so need to remove before adding
        ViewParent parentView = list.getParent();
        // A view can have only one parent, so on a rebuild the list is detached from the previous
        // popup body before it is added to the new one.
        if(parentView != null) {
            ((ViewGroup)parentView).removeView(list);
        }

        LinearLayout popupBody = new LinearLayout(context);
        popupBody.addView(list);

        //Ensure the child view's width to be MATCH_PARENT
        list.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;

        PopupWindow popup = new PopupWindow(context);
        popup.setContentView(popupBody);
        popup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));

        //Update later when user click on box
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            // Before Android 7.0 the popup starts at the maximum height. The click handler shrinks
            // it later if the list changed.
            popup.setHeight(popupMaxHeight);
        }

        // A focusable popup receives the list's touch and key events.
        popup.setFocusable(true);

        return popup;
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        // Only stores the listener. The internal handler from the constructor calls it on each
        // click, before deciding whether to show the popup.
        this.clickListener = l;
    }

    public ListAdapter getAdapter() {
        if (list == null) {
            return null;
        }
        return list.getAdapter();
    }

    public void setDropdownBackground(int color) {
    }

    public void setAdapter(ListAdapter adapter) {
        list.setAdapter(adapter);
        // Makes the next click on pre-7.0 devices re-measure the popup height once.
        listChanged = true; //Trigger changed popup height calculation here
    }

    //Temporary hidden popup on click
    public void temporaryHidePopup() {
        this.cancelPopup = true;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        //Hide popup on disabled as well!
        if(!enabled) {
            if(mPopup != null) {
                mPopup.dismiss();
            }
            // Dropping the popup stops clicks from showing it while disabled, because the click
            // handler checks for null.
            mPopup = null; //Clear
        } else if(mPopup == null) {
            mPopup = createDropdown(getContext());
            // onSizeChanged may not fire again for a rebuilt popup, so the current width is copied
            // in here.
            if(mPopup != null && getWidth() > 0) {
                mPopup.setWidth(getWidth());
            }
        }
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        mPopup.dismiss();
        // The box text comes from the item's toString, so adapter items should render as their
        // display label.
        setText(parent.getItemAtPosition(position).toString());
        if (null != onItemClickListener) {
            onItemClickListener.onItemClick(parent, view, position, id);
        }
    }
}
