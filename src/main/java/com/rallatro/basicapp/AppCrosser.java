/*
 * Runs at each launch and decides whether to show a cross-promotion dialog for one app. The launch
 * count and window start are kept in SessionManager's cross counters. The static
 * MainActivity.AD_CURRENTLY_SHOWN flag is shared with the other prompts, so that at most one of
 * them claims a given launch. Once the dialog is shown, the counters are reset, so the next
 * promotion has to meet both thresholds again. The dialog's Install button logs the click and
 * opens the app's store page, and the view itself is logged as soon as the dialog appears.
 */
package com.rallatro.basicapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/*
 * Promotes one of the promo apps, on the pattern of AppRater
 */
public class AppCrosser {
    /**
     * Converted to milliseconds in int arithmetic: 1 * 24 * 60 * 60 * 1000 = 86,400,000, which
     * fits in an int.
     */
    private final static int DAYS_UNTIL_PROMPT = 1;//Min number of days
    private final static int LAUNCHES_UNTIL_PROMPT = 2;//Min number of launches

    /**
     * Counts launches and promotes the app once at least 2 launches and 1 day have passed since
     * the stored epoch.
     */
    public static void app_launched(Context mContext, AppModel app) {

        SessionManager sessionManager = new SessionManager(mContext);

        // The count is incremented and saved before any check, so every call counts toward the
        // threshold even when no dialog comes of it.
        long launch_count = sessionManager.getCrossLaunchCount() + 1;
        sessionManager.setCrossLaunchCount(launch_count);

        long date_firstLaunch = sessionManager.getCrossLaunchEpoch();
        // An epoch of 0 means none is stored; the first call stores the current time, so the first
        // window starts at the first counted launch.
        if (date_firstLaunch == 0L) {
            date_firstLaunch = System.currentTimeMillis();
            sessionManager.setCrossLaunchEpoch(date_firstLaunch);
        }

        // Cross promotion shown only when no other prompt is up
        if (!MainActivity.AD_CURRENTLY_SHOWN && launch_count >= LAUNCHES_UNTIL_PROMPT
                && System.currentTimeMillis() >= date_firstLaunch + (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000)) {
            // The flag is set before the dialog is built, so any prompt that checks it later in
            // the same launch stays silent; nothing in this class clears it.
            MainActivity.AD_CURRENTLY_SHOWN = true;
            showCrossDialog(mContext, app);
            // Resetting restarts the cycle: for example, after a prompt the count is 0, so it
            // becomes 2 on the second launch after that, and that launch must also come at least a
            // day after this moment.
            sessionManager.setCrossLaunchEpoch(System.currentTimeMillis());
            sessionManager.setCrossLaunchCount(0L);
        }
    }

    private static void showCrossDialog(final Context mContext, final AppModel app) {
        // Computed once and shared by the view and click tracking, so both events report the same
        // app code.
        final String appCode = Uri.parse(app.appUri).getQueryParameter("id");
        new AlertDialog.Builder(mContext)
                .setTitle(app.appName)
                .setMessage("Install " + app.appName + " for FREE!")
                .setPositiveButton("Install", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The click is tracked before the store is opened, so it is logged even
                        // when no store app is present.
                        Utilities.getTracker((Activity) mContext).adClicked(appCode, app.appName, "cross");
                        try {
                            mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(app.appUri)));
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                })
                .setNegativeButton("Not Now", null)
                .show();
        // The view is tracked right after show(), before the user makes any choice.
        Utilities.getTracker((Activity) mContext).adViewed(appCode, app.appName, "cross");
    }
}
