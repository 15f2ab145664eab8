/*
 * Stand-in for the Moc Analytics tracker, whose service can't be had here. It keeps only the calls
 * the app makes, and each call writes its event to the log under the tag "Analytics", so a run
 * shows what was tracked.
 */
package com.mocanalytics;

import android.content.Context;
import android.util.Log;

public class Analytics {

    private static Analytics sTracker;
    private final String mAppName;

    private Analytics(String appName) {
        mAppName = appName;
    }

    public static void setUpTracker(Context context, String appName, String appKey, String appId) {
        sTracker = new Analytics(appName);
        sTracker.track("setUpTracker", context.getPackageName());
    }

    public static Analytics getTracker() {
        return sTracker;
    }

    private void track(String event, String... values) {
        Log.i("Analytics", mAppName + " " + event + ": " + String.join(" | ", values));
    }

    public void appLaunched(String launchType) {
        track("appLaunched", launchType);
    }

    public void viewShowed(String view, String detail) {
        track("viewShowed", view, detail);
    }

    public void buttonClicked(String button, String detail) {
        track("buttonClicked", button, detail);
    }

    public void sendEmail(String email) {
        track("sendEmail", email);
    }

    public void sendFeedback(String feedback, String email) {
        track("sendFeedback", feedback, email);
    }

    public void adViewed(String appId, String appName, String place) {
        track("adViewed", appId, appName, place);
    }

    public void adClicked(String appId, String appName, String place) {
        track("adClicked", appId, appName, place);
    }
}
