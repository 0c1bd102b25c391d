/*
 * Shows search choices whose items are string vectors: each row puts the display text from index
 * TEXT in text1 and, when the row layout also has a text2 view, the lookup value from index VALUE.
 */
package com.renvorio.doforms.android.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Vector;

/**
 * Adapter to handle search selections in the list. Each item holds the lookup value and the display text.
 */
public class SearchAdapter extends ArrayAdapter<Vector<String>> {
    /**
     * Positions inside each item vector; VALUE holds the lookup value and TEXT the label shown.
     */
    public static final int VALUE = 0;
    public static final int TEXT = 1;

    public SearchAdapter(Context context, int resource, int textViewResourceId, List<Vector<String>> objects) {
        super(context, resource, textViewResourceId, objects);
    }

    public SearchAdapter(Context context, int resource, List<Vector<String>> objects) {
        super(context, resource, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // super.getView inflates or reuses the row and binds the item's toString text, which the
        // lines below then overwrite.
        View v = super.getView(position, convertView, parent);
        Vector<String> item = getItem(position);
        ((TextView) v.findViewById(android.R.id.text1)).setText(item.get(TEXT));
        if (v.findViewById(android.R.id.text2) != null) {
            ((TextView) v.findViewById(android.R.id.text2)).setText(item.get(VALUE));
        }
        return v;
    }
}
