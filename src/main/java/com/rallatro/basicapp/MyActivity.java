package com.rallatro.basicapp;

import android.support.v7.app.ActionBarActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

/**
 * Base of the app's ad-showing activities.
 */
public class MyActivity extends ActionBarActivity {

    /**
     * Loads a banner into the layout's adView.
     */
    protected void loadBannerAd() {
        AdView adView = (AdView) findViewById(R.id.adView);
        adView.loadAd(new AdRequest.Builder().build());
    }
}
