/*
 * Binds a list of AppInfo rows to the app_row layout, showing each row's name, its icon and a
 * locked or unlocked image. Type 0 rows show the Drawable they carry. Other rows get their icon
 * from one shared Picasso instance, whose AppIconLoader handler resolves the package-name URI that
 * AppIconLoader.buildUri makes.
 */
package com.ixdarel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.c.AppIconLoader;
import com.ixdarel.applock.R;
import com.ixdarel.model.AppInfo;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Rows of icon, name and lock state; launcher apps' icons come through Picasso.
 */
public class AppListAdapter extends BaseAdapter {

    /**
     * Static, so every adapter shares one Picasso; the first adapter constructed builds it from
     * the application context.
     */
    private static Picasso picasso;

    private final Context context;
    private final ArrayList<AppInfo> apps;

    public AppListAdapter(Context context, ArrayList<AppInfo> apps) {
        this.context = context;
        this.apps = apps;
        if (picasso == null) {
            Context appContext = context.getApplicationContext();
            picasso = new Picasso.Builder(appContext).addRequestHandler(new AppIconLoader(appContext)).build();
        }
    }

    @Override
    public int getCount() {
        return apps.size();
    }

    @Override
    public Object getItem(int position) {
        return apps.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.app_row, parent, false);
        AppInfo app = apps.get(position);

        ((TextView) row.findViewById(R.id.app_name)).setText(app.getAppName());
        ImageView icon = (ImageView) row.findViewById(R.id.app_icon);
        if (app.getType() == 0) {
            // A recycled row may still have a Picasso load pending for another package; cancelling
            // it stops that load from replacing the icon set below.
            picasso.cancelRequest(icon);
            icon.setImageDrawable(app.getIcon());
        } else {
            picasso.load(AppIconLoader.buildUri(app.getPackageName())).into(icon);
        }
        ((ImageView) row.findViewById(R.id.lockUnlockImage))
                .setImageResource(app.isLocked() ? R.drawable.locked : R.drawable.unlocked);
        return row;
    }
}
