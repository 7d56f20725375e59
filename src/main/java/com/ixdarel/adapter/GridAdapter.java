/*
 * Supplies the twelve keys of a PIN pad as centered white MyTextViews, with getItem giving each
 * position's label: digits for the first nine positions, then the exit word, 0 and the delete
 * word.
 */
package com.ixdarel.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.ixdarel.applock.MyTextView;
import com.ixdarel.applock.R;

/**
 * The 12 keys of the PIN pad: positions 0-8 are 1-9, 9 is exit, 10 is 0 and 11 is delete.
 */
public class GridAdapter extends BaseAdapter {

    private final Context context;

    public GridAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return 12;
    }

    @Override
    public Object getItem(int position) {
        if (position < 9) {
            return String.valueOf(position + 1);
        } else if (position == 9) {
            return context.getString(R.string.keypad_exit);
        } else if (position == 10) {
            return "0";
        }
        return context.getString(R.string.keypad_delete);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused only if it is a MyTextView; anything else is replaced by a new
        // key.
        MyTextView key = convertView instanceof MyTextView ? (MyTextView) convertView : new MyTextView(context);
        key.setGravity(Gravity.CENTER);
        // These padding values are raw pixels, not dp.
        key.setPadding(0, 24, 0, 24);
        key.setTextColor(Color.WHITE);
        // Positions 9 and 11 hold the word labels, so they use smaller text than the digits.
        key.setTextSize(position == 9 || position == 11 ? 16 : 26);
        key.setText((String) getItem(position));
        return key;
    }
}
