package com.rallatro.basicapp;

import android.app.Application;

import com.mocanalytics.Analytics;

/*
 * Example setup of Moc Analytics for the whole application.
 */
public class App extends Application {

    private Analytics mTracker = null;


    @Override
    public void onCreate() {
        super.onCreate();
        // Called here so the tracker exists before any activity asks for it.
        getTracker();
    }


    /**
     * Lazily sets up the tracker once per process. It is synchronized so concurrent first calls
     * cannot run setUpTracker twice.
     */
    synchronized Analytics getTracker() {
        if (mTracker == null) {

            /******GLOBAL_TRACKER Api details*****/

            // @first parameter -- application context
            // @second String -- string name to differentiate the apps
            // @third String-- App KEY
            Analytics.setUpTracker(getApplicationContext(), "mocdash", "YOUR_APP_KEY", "mocdash");

            mTracker = Analytics.getTracker();
        }
        return mTracker;
    }

}
