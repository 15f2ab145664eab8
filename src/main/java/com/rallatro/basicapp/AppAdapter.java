/*
 * Turns a list of AppModel entries into grid cells. getView reuses a recycled cell or inflates
 * row_app, fills in the app name, and attaches a click listener. That listener logs an ad click
 * and then opens the app's appUri with ACTION_VIEW. The adapter keeps the caller's list by
 * reference, so getCount and getItem always reflect that list as it currently is.
 */
package com.rallatro.basicapp;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Backs the info screen's grid of promoted apps: a cell shows the app's name, and a tap opens its
 * store page.
 */
public class AppAdapter extends BaseAdapter {
    /**
     * Used both to inflate cells and to start activities; the click handler casts it to Activity
     * to get the tracker, so it has to be an Activity.
     */
    private Context mContext;
    private ArrayList<AppModel> mApps;

    public AppAdapter(Context context, ArrayList<AppModel> apps) {
        mContext = context;
        mApps = apps;
    }

    public int getCount() {
        return mApps.size();
    }

    public Object getItem(int position) {
        return mApps.get(position);
    }

    public long getItemId(int position) {
        // The id is simply the position, since the list has no ids of its own.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.row_app, null);
        }

        final AppModel app = (AppModel) getItem(position);
        ((TextView) convertView.findViewById(R.id.app_name_text)).setText(app.appName);
        // The listener is set again on every call because a recycled cell may have shown a
        // different position; the final app captured here ties the tap to this position's entry.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String appCode = Uri.parse(app.appUri).getQueryParameter("id");
                Utilities.getTracker((Activity) mContext).adClicked(appCode, app.appName, "info");
                // The click is already tracked at this point; if no app can handle the URI, the
                // exception is only printed and the tap has no other effect.
                try {
                    mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(app.appUri)));
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });
        return convertView;
    }
}
