/*
 * Runs at each launch and decides whether to ask the user to share the app. It uses
 * SessionManager's share counters and the shared MainActivity.AD_CURRENTLY_SHOWN flag, following
 * the same steps as the cross promotion. Tapping Share sets the shared flag, which makes
 * app_launched return at once on every later launch. It then offers a text/plain message made of
 * the share_body and playstore_uri strings through a chooser. Tapping Not Now only logs the
 * choice, so the prompt can come back once the thresholds are met again.
 */
package com.rallatro.basicapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

/*
 * Asks the user to share the app, on the pattern of AppRater
 */
public class AppSharer {
    /**
     * Two days is 2 * 86,400,000 = 172,800,000 ms, which still fits in the int product used in the
     * condition below.
     */
    private final static int DAYS_UNTIL_PROMPT = 2;//Min number of days
    private final static int LAUNCHES_UNTIL_PROMPT = 5;//Min number of launches

    /**
     * Counts launches and shows the share prompt once at least 5 launches and 2 days have passed
     * since the stored epoch. It does nothing after the user has shared the app from it.
     */
    public static void app_launched(Context mContext) {

        SessionManager sessionManager = new SessionManager(mContext);

        // Returning before the counting step leaves the share count and epoch frozen once the user
        // has shared the app.
        if (sessionManager.sharedFlag()) {
            return;
        }

        // Example: with a stored count of 4 and an epoch of 1 ms, a launch four days later makes
        // the count 5, and both thresholds are met, so the dialog shows.
        long launch_count = sessionManager.getShareLaunchCount() + 1;
        sessionManager.setShareLaunchCount(launch_count);

        long date_firstLaunch = sessionManager.getShareLaunchEpoch();
        // A stored 0 means no window has started yet.
        if (date_firstLaunch == 0L) {
            date_firstLaunch = System.currentTimeMillis();
            sessionManager.setShareLaunchEpoch(date_firstLaunch);
        }

        // Share popup shown only when no other prompt is up
        if (!MainActivity.AD_CURRENTLY_SHOWN && launch_count >= LAUNCHES_UNTIL_PROMPT
                && System.currentTimeMillis() >= date_firstLaunch + (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000)) {
            MainActivity.AD_CURRENTLY_SHOWN = true;
            showShareDialog(mContext);
            // After a prompt, five more launches and two more days are needed before the next one.
            sessionManager.setShareLaunchEpoch(System.currentTimeMillis());
            sessionManager.setShareLaunchCount(0L);
        }
    }

    private static void showShareDialog(final Context mContext) {
        final String appName = mContext.getResources().getString(R.string.app_name);
        new AlertDialog.Builder(mContext)
                .setTitle("Share " + appName)
                .setMessage("Enjoying " + appName + "? Share it with your friends!")
                .setPositiveButton("Share", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Utilities.getTracker((Activity) mContext).buttonClicked("Share", "Inside share alert box");
                        // The flag is saved as soon as Share is tapped, before the chooser opens,
                        // so the prompt stops even if the user then cancels the chooser.
                        new SessionManager(mContext).setSharedFlag(true);
                        String shareBody = mContext.getResources().getString(R.string.share_body) + "\n" + mContext.getResources().getString(R.string.playstore_uri);
                        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                        sharingIntent.setType("text/plain");
                        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                        // The chooser wraps the send intent under Intent.EXTRA_INTENT, which is
                        // where the tests read the shared text.
                        mContext.startActivity(Intent.createChooser(sharingIntent, "Share via"));
                    }
                })
                .setNegativeButton("Not Now", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Not Now leaves the shared flag unset, so the prompt stays armed for the
                        // next cycle.
                        Utilities.getTracker((Activity) mContext).buttonClicked("Not Now", "Inside share alert box");
                    }
                })
                .show();
        // The logged label includes the threshold, for example "Auto alert after 5 launches".
        Utilities.getTracker((Activity) mContext).viewShowed("Share Alert", "Auto alert after " + LAUNCHES_UNTIL_PROMPT + " launches");
    }
}
