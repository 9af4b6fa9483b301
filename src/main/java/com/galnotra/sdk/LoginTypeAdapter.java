/*
 * Adapter that draws each AccountItem as a text row with its icon.
 */
package com.galnotra.sdk;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Rows of third-party logins; each row's tag is its login type value.
 */
public class LoginTypeAdapter extends BaseAdapter {
    public final Activity activity;
    public final ArrayList<AccountItem> items;

    public LoginTypeAdapter(Activity activity, ArrayList<AccountItem> items) {
        this.activity = activity;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, so ids shift whenever the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused only when it is a TextView; anything else is replaced.
        TextView row = convertView instanceof TextView ? (TextView) convertView : new TextView(activity);
        AccountItem item = items.get(position);
        row.setText(item.title);
        // The icon is the drawable whose name equals the item's sp key. getIdentifier returns 0
        // when none exists, and 0 leaves the row with text only.
        int icon = activity.getResources().getIdentifier(item.getSpKey(), "drawable", activity.getPackageName());
        row.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
        // A click handler can read the login type from the row's tag.
        row.setTag(item.getLoginType());
        return row;
    }
}
