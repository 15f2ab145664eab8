/*
 * Shows the about screen: a shuffled grid of other apps, HTML info text and a share button. The
 * app list is taken from IntentHelper under the key apps, not from the launching Intent. The grid
 * is hidden when that list is null or empty. The action bar's up arrow behaves like the back
 * button.
 */
package com.rallatro.basicapp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

public class InfoActivity extends ActionBarActivity {
	
	private GridView mAppsList;
	private AppAdapter mAdapter;
	private ArrayList<AppModel> mApps;
	private ScrollView mScrollView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_info);
		Utilities.getTracker(this).viewShowed("Info View", ""); 
		mAppsList = (GridView) findViewById(R.id.apps_list);
		mScrollView = (ScrollView) findViewById(R.id.scroll_view);
		
		// Unchecked cast of the stored object; a null or empty result hides the grid below.
		mApps = (ArrayList<AppModel>) IntentHelper.getObjectForKey("apps");
		if((mApps != null) && (mApps.size() > 0)) {
			// Seeding with nanoTime gives a different order on each visit.
			Collections.shuffle(mApps, new Random(System.nanoTime()));
			
			mAppsList.setVisibility(View.VISIBLE);
			mAdapter = new AppAdapter(this, mApps);
			mAppsList.setAdapter(mAdapter);
			Utilities.getListViewSize(mAppsList);
			// Returns the scroll view to the top once the grid content is set.
			mScrollView.smoothScrollTo(0, 0);
		}
		else {
			// GONE rather than INVISIBLE, so the hidden grid takes no space.
			mAppsList.setVisibility(View.GONE);
		}
		
		TextView mTextView = (TextView) findViewById(R.id.info_text);
		// The info string resource holds HTML markup, which is rendered as styled text.
		mTextView.setText(Html.fromHtml(getString(R.string.info)));
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		
		ImageButton shareButton=(ImageButton)findViewById(R.id.imageButton2);
		shareButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Utilities.getTracker(InfoActivity.this).buttonClicked("Share App", "From info view");
				shareIt();
			}
			
		// Sends a plain-text message with the app name and the store link from resources, and lets
		// the user pick the target app through a chooser.
		private void shareIt() {
			Intent sharingIntent = new Intent(Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");
			String shareBody = "Checkout " + getResources().getString(R.string.app_name) + " App.\n" + getResources().getString(R.string.playstore_uri);
			sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
			startActivity(Intent.createChooser(sharingIntent, "Share via"));
		}
	});
	}
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	@Override
     public boolean onOptionsItemSelected(MenuItem item) {
          switch (item.getItemId()) {
               // The home id is the up arrow enabled in onCreate; after going back, control falls
               // through to the superclass.
               case android.R.id.home:
                    onBackPressed();
                    break;
          }
          return super.onOptionsItemSelected(item);
     }
}
