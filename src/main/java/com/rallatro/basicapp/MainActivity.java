/*
 * Runs the app's main screen, which shows a quote with previous and next stepping and sharing, a
 * side drawer of links, an optional banner ad, and a blinking, rotating banner that promotes
 * fetched apps not yet installed. onCreate wires the views, sets a daily 7:00 broadcast alarm,
 * starts the remote status check and the app fetch, starts the blink loop and then prepares the
 * quote view. The status check and the fetch report back through listeners, and each delayed or
 * repeating callback checks the destroyed flag before it changes the screen. The newApps list is
 * shared by the fetch, the promo banner, the screenshot, the info screen and the back-press
 * prompt.
 */
package com.rallatro.basicapp;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;

public class MainActivity extends MyActivity {

    public static boolean AD_CURRENTLY_SHOWN = false;
    private TextView display;
    private TextView author;
    private Quotes mQuote;
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private ListView mDrawerList;
    private MenuAdapter mAdapter;
    private SessionManager mSessionManager;
    /**
     * Records that this instance has already shown the back-press promo dialog, so if the stored
     * counter reaches 2 again, back is handled normally instead of prompting a second time.
     */
    private boolean backPressed;
    private RelativeLayout appLyt;
    private ScrollView mScrollView;
    private TextView mAppTextView;
    /**
     * Colour resource id of the banner's current background; promoteApp always picks a different
     * one. It starts at 0, which is never a generated resource id, so the first pick is always
     * accepted.
     */
    private int currentPromoColor;
    private TextView mInfoText;
    private AdView mAdView;
    private LinearLayout buttonLyt;
    private AlertDialog mAlertDialog;
    private ImageButton mPreviousButton;
    private ImageButton mNextButton;
    /**
     * Apps the promo banner offers, with already-installed ones removed when the fetch completes.
     * It starts empty, so the screenshot and back-press code treat the banner as absent until a
     * fetch fills it.
     */
    private ArrayList<AppModel> newApps;
    /**
     * Checked by every posted or delayed runnable in this class, so none of them acts on the
     * screen once the activity is gone.
     */
    private boolean destroyed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        backPressed = false;
        // The share and rate prompts are scheduled only when a connection is available, run 15 s
        // after launch, and are skipped if the activity has been destroyed by then.
        if (Utilities.checkInternetConnection(this)) {
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (destroyed) {
                        return;
                    }
                    AppSharer.app_launched(MainActivity.this);
                    AppRater.app_launched(MainActivity.this);
                }
            }, 15000);
        }

        // A failure while starting the status check is logged and ignored, so the screen still
        // loads without the remote config.
        try {
            checkAppStatus();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        setContentView(R.layout.activity_main);
        backPressed = false;
        // Launches with no "type" extra are reported to the tracker as "normal".
        String launchType = getIntent().getStringExtra("type");
        if (launchType == null) {
            launchType = "normal";
        }
        mSessionManager = new SessionManager(this);
        Utilities.getTracker(this).appLaunched(launchType);
        appLyt = (RelativeLayout) findViewById(R.id.app_lyt);
        mScrollView = (ScrollView) findViewById(R.id.scroll_view);
        mAppTextView = (TextView) findViewById(R.id.download_text);
        mInfoText = (TextView) findViewById(R.id.textview2);

        mAdView = (AdView) findViewById(R.id.adView);
        buttonLyt = (LinearLayout) findViewById(R.id.fullscreen_content_controls);
        mNextButton = (ImageButton) findViewById(R.id.next_button);
        mPreviousButton = (ImageButton) findViewById(R.id.previous_button);

        mSessionManager = new SessionManager(this);

        Utilities.getTracker(this).viewShowed("First Page", "");

        // The flag is stored through SessionManager and set right after the tracker call, so later
        // launches skip the call.
        if (!mSessionManager.getEmailSent()) {
            Utilities.getTracker(this).sendEmail(Utilities.getEmailAddress(this));//Send the email address once to the tracker
            mSessionManager.setEmailSent(true);
        }

        mDrawerList = (ListView) findViewById(R.id.navList);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        // Runs on every create; setAlarm cancels any earlier alarm for the same PendingIntent
        // first, so repeated launches leave one daily alarm.
        setAlarm();

        // The home button then toggles the drawer, because onOptionsItemSelected hands it to
        // mDrawerToggle.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        addDrawerItems();
        // Creates mDrawerToggle, which onPostCreate, onConfigurationChanged and
        // onOptionsItemSelected all use, so it must exist before onCreate returns.
        setupDrawer();

        // newApps must exist before getApps, whose listener clears it, and before prepareView's
        // info button passes it on.
        newApps = new ArrayList<>();
        getApps();
        // Blinking starts at once, even while the banner is still hidden waiting for the fetch.
        blink();
        prepareView();
    }

    /**
     * Loads today's quote and wires the arrow, share and info buttons. If DataBaseHelper cannot be
     * constructed, the IOException is logged and none of the quote views or buttons are set up, so
     * display and author stay null.
     */
    private void prepareView() {
        DataBaseHelper myDbHelper = null;
        try {
            myDbHelper = new DataBaseHelper(this);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (myDbHelper != null) {
            mQuote = myDbHelper.getTodaysQuote();
            display = (TextView) findViewById(R.id.fullscreen_content);
            display.setText(mQuote.getQuote());
            author = (TextView) findViewById(R.id.textView1);
            author.setText("-" + mQuote.getAuthor());
            Utilities.getTracker(this).viewShowed("Quote View", "QuoteID: " + mQuote.getId());

            // A final copy lets the click listeners keep using this same helper for later quote
            // lookups.
            final DataBaseHelper dbHelper = myDbHelper;
            // One listener serves both arrows: the clicked view chooses the step, 1 for the next
            // button and -1 for the previous one. With the current quote id 10, a tap on previous
            // calls getNextQuote(10, -1) and shows whatever quote it returns.
            View.OnClickListener stepListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mQuote = dbHelper.getNextQuote(mQuote.getId(), v == mNextButton ? 1 : -1);
                    display.setText(mQuote.getQuote());
                    author.setText("-" + mQuote.getAuthor());
                }
            };
            mNextButton.setOnClickListener(stepListener);
            mPreviousButton.setOnClickListener(stepListener);

            // The share button's label is read at click time and sent to the tracker along with
            // the current quote id.
            Button shareButton = (Button) findViewById(R.id.dummy_button);
            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utilities.getTracker(MainActivity.this).buttonClicked("Quote " + shareButton.getText().toString(), "Shared QuoteID: " + mQuote.getId());
                    shareIt();
                }

                // Builds an ACTION_SEND intent whose text holds the quote, its author and the
                // app's store link, and tries to attach a cropped screenshot of the quote. The
                // type starts as image/png and drops to text/plain if the screenshot throws, in
                // which case no stream is attached.
                private void shareIt() {
                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                    sharingIntent.setType("image/png");
                    String shareBody = mQuote.getQuote() + "\n-" + mQuote.getAuthor() + "\n\nDownload " + getResources().getString(R.string.app_name) + " app here: " + getResources().getString(R.string.shortened_play_uri);
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                    Uri imageUri = null;
                    try {
                        imageUri = takeScreenshotWithUri();
                    } catch (Exception ex) {
                        sharingIntent.setType("text/plain");
                        ex.printStackTrace();
                    }
                    if (imageUri != null) {
                        sharingIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
                    }
                    // The chooser lets the user pick the target app each time instead of using a
                    // saved default.
                    startActivity(Intent.createChooser(sharingIntent, "Share via"));
                }
            });

            Button infoButton = (Button) findViewById(R.id.button4);
            infoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utilities.getTracker(MainActivity.this).buttonClicked(infoButton.getText().toString(), "");
                    Intent intent = new Intent(MainActivity.this, InfoActivity.class);
                    // The apps list is stored with IntentHelper under the key "apps" before
                    // InfoActivity is started, not put on the intent as an extra.
                    IntentHelper.addObjectForKey(newApps, "apps");
                    startActivity(intent);
                }
            });
        }
    }

    /**
     * Captures the whole window from the drawing cache, crops it to the quote and author text,
     * writes the crop as a PNG in the public Pictures directory and returns a file URI to it. The
     * ad, info text, buttons and, when shown, the promo banner are hidden while the cache is built
     * and restored right after, so they stay out of the image.
     */
    private Uri takeScreenshotWithUri() throws Exception {
        View contentView = appLyt.getRootView();
        // An ad that is GONE is left GONE both here and on restore, so the screenshot never makes
        // a disabled banner appear.
        if (mAdView.getVisibility() != View.GONE) {
            mAdView.setVisibility(View.INVISIBLE);
        }
        mInfoText.setVisibility(View.INVISIBLE);
        buttonLyt.setVisibility(View.INVISIBLE);
        // The banner is hidden only when apps exist, matching getApps, which leaves it GONE when
        // there are none.
        if (newApps.size() > 0) {
            appLyt.setVisibility(View.INVISIBLE);
        }

        contentView.setDrawingCacheEnabled(true);
        Bitmap bm = contentView.getDrawingCache();
        if (mAdView.getVisibility() != View.GONE) {
            mAdView.setVisibility(View.VISIBLE);
        }
        mInfoText.setVisibility(View.VISIBLE);
        buttonLyt.setVisibility(View.VISIBLE);
        if (newApps.size() > 0) {
            appLyt.setVisibility(View.VISIBLE);
        }

        // Calculate the scaling width and height
        int[] quoteXY = new int[2];
        // The crop starts at the quote's screen position, used as a coordinate in the window
        // bitmap, with the quote's width and a height that covers the quote, the author line and
        // 16 px more. For a quote at (40, 300) that is 600 px wide and 200 px high, with a 50 px
        // author line, the crop is 600 x 266 from (40, 300). If that rectangle falls outside the
        // bitmap, createBitmap throws and shareIt shares text only.
        display.getLocationOnScreen(quoteXY);
        int width = display.getMeasuredWidth();
        int height = author.getMeasuredHeight() + display.getMeasuredHeight() + 16;

        // Create a new Bitmap from the view
        Bitmap resizedBitmap =
                Bitmap.createBitmap(bm,
                        quoteXY[0],
                        quoteXY[1],
                        width,
                        height);
        File path = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);
        // The file name is fixed, so each share overwrites the image from the previous one.
        File imageFile = new File(path, "DBVShared.png");

        // A failed write is passed on, so shareIt shares the text without an image.
        try (FileOutputStream fileOutPutStream = new FileOutputStream(imageFile)) {
            // PNG is lossless, so the quality value 80 does not change the output.
            resizedBitmap.compress(Bitmap.CompressFormat.PNG, 80,
                    fileOutPutStream);
            fileOutPutStream.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            throw e;
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            // The cache is released only after the crop has been written out, or has failed to be.
            contentView.setDrawingCacheEnabled(false);
        }
        // The returned URI uses the file scheme with the image's absolute path.
        return (Uri.parse("file://" + imageFile.getAbsolutePath()));
    }

    /**
     * Fetches the remote config and, in the listener, shows at most one of three dialogs in
     * priority order: app moved, then compulsory update when this build is below the minimum
     * version, then optional update when it is below the current one. It then shows or hides the
     * banner ad from the same config. An error, a null config or a destroyed activity skips
     * everything, including the ad setting.
     */
    private void checkAppStatus() {
        DataManager.checkStatus(this, new DataManager.OnCheckStatusCompleteListener() {
            @Override
            public void OnCheckStatusComplete(final Config config, ServiceException ex) {
                if (ex == null && config != null && !destroyed) {
                    // app_ver is a string resource parsed as an int and compared with the config's
                    // long values. With app_ver 12, minimum 14 and current 15, the compulsory
                    // branch runs; with app_ver 14 the optional one runs; with app_ver 15 or more
                    // no dialog is shown.
                    int appVer = Integer.parseInt(getResources().getString(R.string.app_ver));
                    // The moved branch needs a non-empty URI whose "id" query parameter names the
                    // new package; without that parameter the listener returns early and the ad
                    // visibility is never set.
                    if (config.appMoved.boolValue && config.movedUri.stringValue != null && !config.movedUri.stringValue.equals("")) {
                        final Uri newUri = Uri.parse(config.movedUri.stringValue);
                        final String appCode = newUri.getQueryParameter("id");
                        if (appCode == null) {
                            return;
                        }
                        // Whether the new package is installed decides both the default message
                        // and what the positive button does: open it or view its URI.
                        final boolean isAppInstalled = Utilities.appInstalled(MainActivity.this, appCode);
                        String message = "The app is permanently moved. " + ((isAppInstalled) ? "Do you want to open our new app?" : "Do you want to install our new app?");
                        String title = "New App Available";
                        // Config titles and messages replace the built-in texts only when they are
                        // non-empty; null or empty values keep the defaults.
                        if (config.movedAlertTitle.stringValue != null && !config.movedAlertTitle.stringValue.equals(""))
                            title = config.movedAlertTitle.stringValue;
                        if (config.movedAlertMessage.stringValue != null && !config.movedAlertMessage.stringValue.equals(""))
                            message = config.movedAlertMessage.stringValue;

                        // Not cancelable, so the user must pick a button; both buttons finish the
                        // activity and end the process with System.exit, the positive one after
                        // opening or viewing the new app.
                        new AlertDialog.Builder(MainActivity.this)
                                .setTitle(title)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (isAppInstalled) {
                                            Intent launchIntent = getPackageManager().getLaunchIntentForPackage(appCode);
                                            startActivity(launchIntent);
                                        } else {
                                            Intent intent = new Intent(Intent.ACTION_VIEW, newUri);
                                            try {
                                                startActivity(intent);
                                            } catch (ActivityNotFoundException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        finish();
                                        System.exit(0);
                                    }
                                })
                                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                        System.exit(0);
                                    }
                                })
                                .setCancelable(false)
                                .show();
                    } else if (appVer < config.appMinVer.longValue) {
                        // Compulsory update: OK opens this package's store listing and cancel only
                        // exits; both finish and end the process, and the dialog cannot be
                        // dismissed any other way.
                        String title = "Please Update";
                        String message = "You are on an older version. Please update this app.";
                        if (config.compulsoryUpdateAlertTitle.stringValue != null && !config.compulsoryUpdateAlertTitle.stringValue.equals(""))
                            title = config.compulsoryUpdateAlertTitle.stringValue;
                        if (config.compulsoryUpdateAlertMessage.stringValue != null && !config.compulsoryUpdateAlertMessage.stringValue.equals(""))
                            message = config.compulsoryUpdateAlertMessage.stringValue;

                        new AlertDialog.Builder(MainActivity.this)
                                .setTitle(title)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        final String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
                                        try {
                                            // If no app can handle the market link, the error is
                                            // logged and the app still exits.
                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                        } catch (ActivityNotFoundException e) {
                                            e.printStackTrace();
                                        }
                                        finish();
                                        System.exit(0);
                                    }
                                })
                                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                        System.exit(0);
                                    }
                                })
                                .setCancelable(false)
                                .show();
                    } else if (appVer < config.appCurrVer.longValue) {
                        // Optional update: this dialog can be cancelled and neither button
                        // finishes the activity, so the user stays on the screen; yes opens the
                        // store listing.
                        String title = "Update Available";
                        String message = "New update for the app is available. Would you like to update?";
                        if (config.optionalUpdateAlertTitle.stringValue != null && !config.optionalUpdateAlertTitle.stringValue.equals(""))
                            title = config.optionalUpdateAlertTitle.stringValue;
                        if (config.optionalUpdateAlertMessage.stringValue != null && !config.optionalUpdateAlertMessage.stringValue.equals(""))
                            message = config.optionalUpdateAlertMessage.stringValue;

                        new AlertDialog.Builder(MainActivity.this)
                                .setTitle(title)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        final String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
                                        try {
                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                        } catch (ActivityNotFoundException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                })
                                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // do nothing.
                                    }
                                })
                                .setCancelable(true)
                                .show();
                    }
                    // The ad setting is applied right after whichever dialog was shown, since
                    // those dialogs act only when a button is pressed.
                    if(config.showBannerAd.boolValue){
                        mAdView.setVisibility(View.VISIBLE);
                        loadBannerAd();
                    }else{
                        mAdView.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Aligns the drawer indicator with the drawer's open or closed state once onCreate and any
        // state restore have run.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Passes the new configuration to the toggle so its indicator stays in step with the
        // drawer.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The toggle consumes home button presses to open or close the drawer; other items go to
        // the superclass.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Drawer positions map to fixed actions: 0 opens the more-apps link, 1 the rate dialog, 2
     * shares the store link, 3 and 4 open the fb_uri and twitter_uri links; other positions do
     * nothing. The item's title is sent to the tracker first, and the drawer closes after any
     * item.
     */
    private void addDrawerItems() {
        mAdapter = new MenuAdapter(this);
        mDrawerList.setAdapter(mAdapter);
        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The clicked position's adapter item is cast to MenuAdapter.Menu to read its
                // title.
                String iconText = ((MenuAdapter.Menu) mAdapter.getItem(position)).title;
                Utilities.getTracker(MainActivity.this).buttonClicked(iconText, "Drawer Menu");
                switch (position) {
                    case 0:
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.more_apps_uri)));
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 1:
                        AppRater.showRateDialog(MainActivity.this, false);
                        break;
                    case 2:
                        final String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
                        // The shared text is share_body followed, on its own line, by the https
                        // store page for this package.
                        String url = "https://play.google.com/store/apps/details?id=" + appPackageName;
                        String shareBody = getResources().getString(R.string.share_body) + "\n" + url;
                        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                        sharingIntent.setType("text/plain");
                        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                        startActivity(Intent.createChooser(sharingIntent, "Share via"));
                        break;
                    case 3:
                        Intent fbIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.fb_uri)));
                        startActivity(fbIntent);
                        break;
                    case 4:
                        Intent twitterIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.twitter_uri)));
                        startActivity(twitterIntent);
                        break;
                    default:
                        break;
                }
                mDrawerLayout.closeDrawer(GravityCompat.START);
            }
        });
    }

    /**
     * Creates the toggle that ties the action bar's home icon to the drawer and registers it as
     * the drawer listener; opening and closing invalidate the options menu so it is rebuilt for
     * the new state.
     */
    private void setupDrawer() {
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                supportInvalidateOptionsMenu();
            }
        };
        mDrawerToggle.setDrawerIndicatorEnabled(true);
        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }

    private void setAlarm() {
        /* Set the alarm to start at 7:00 a.m. */
        Calendar calendar = Calendar.getInstance();
        // From 7:00 onward the start moves one day ahead: at 06:30 the alarm first fires today at
        // 7:00, at 07:10 it first fires tomorrow at 7:00.
        if (calendar.get(Calendar.HOUR_OF_DAY) > 6) {
            calendar.add(Calendar.DAY_OF_WEEK, 1);
        }
        calendar.set(Calendar.HOUR_OF_DAY, 7);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);

        /* Retrieve a PendingIntent that will perform a broadcast */
        Intent intent = new Intent(this, AlarmReceiver.class);
        // Request code 0 and the same intent give the same PendingIntent on every call, so cancel
        // removes the alarm set by an earlier launch before the new repeating one is set.
        PendingIntent pi = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        am.cancel(pi);
        am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pi);
    }

    /**
     * Hides the promo banner and fetches the app list. On success it removes apps already
     * installed and, if any remain, shows the banner, starts the promo rotation and, 15 s later,
     * hands one random app to AppCrosser. On an error the banner stays hidden and newApps keeps
     * its old contents.
     */
    private void getApps() {
        appLyt.setVisibility(View.GONE);
        DataManager.fetchApps(this, new DataManager.OnAppsFetchCompleteListener() {

            @Override
            public void OnAppsFetchComplete(ArrayList<AppModel> apps, ServiceException e) {
                if (e == null) {
                    // newApps is cleared even when every fetched app proves to be installed,
                    // leaving the banner hidden and the back-press prompt off.
                    newApps.clear();
                    int index = 0;
                    // After a removal, stepping index back by one keeps the next app from being
                    // skipped. With [A, B, C] and A installed, A is removed at 0, index goes to -1
                    // and then 0, so B, now at 0, is checked next.
                    while (index < apps.size()) {
                        AppModel pick = apps.get(index);
                        // Each app's package name is the "id" query parameter of its store URI.
                        String appCode = Uri.parse(pick.appUri).getQueryParameter("id");
                        boolean appInstalled = Utilities.appInstalled(MainActivity.this, appCode);
                        if (appInstalled) {
                            apps.remove(index);
                            index--;
                        }
                        index++;
                    }
                    if (apps.size() > 0) {
                        // From here newApps refers to the fetched list itself, with installed apps
                        // already removed.
                        newApps = apps;
                        MainActivity.this.appLyt.setVisibility(View.VISIBLE);
                        // A delay of 0 shows the first promo at once; each update then schedules
                        // the next 60 s later.
                        promoteApp(0);
                        Random r = new Random();
                        // The size is above zero here, as nextInt requires.
                        index = r.nextInt(newApps.size());
                        final AppModel myApp = newApps.get(index);
                        final Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (destroyed) {
                                    return;
                                }
                                AppCrosser.app_launched(MainActivity.this, myApp);
                            }
                        }, 15000);
                    }
                }
            }
        });
    }

    /**
     * Sleeps on a worker thread, then updates the banner through a Handler made on the calling
     * thread. Each update schedules the next one 60 s later, until the activity is destroyed.
     */
    private void promoteApp(final int time) {
        final Handler handler = new Handler();
        (new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // An interrupted sleep is ignored and the update simply runs early.
                    Thread.sleep(time);
                } catch (Exception e) {
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (destroyed) {
                            return;
                        }
                        // Picks one of four backgrounds and redraws until it differs from the
                        // current one, so consecutive updates never repeat a colour.
                        int[] colors = new int[]{R.color.banner_promo_bg_1, R.color.banner_promo_bg_2, R.color.banner_promo_bg_3, R.color.banner_promo_bg_4};
                        int count = MainActivity.this.newApps.size();
                        Random r = new Random();
                        int pos = r.nextInt(colors.length);
                        int newColor = colors[pos];
                        while (newColor == currentPromoColor) {
                            pos = r.nextInt(colors.length);
                            newColor = colors[pos];
                        }
                        MainActivity.this.appLyt.setBackgroundColor(getResources().getColor(newColor));
                        currentPromoColor = newColor;
                        // nextInt needs a non-zero count; getApps starts this chain only when
                        // newApps holds at least one app.
                        int index = r.nextInt(count);
                        final AppModel app = newApps.get(index);
                        final String appCode = Uri.parse(app.appUri).getQueryParameter("id");
                        // Installation is rechecked on each update because the list was filtered
                        // only at fetch time; an app installed since then is marked and offered as
                        // open instead of install.
                        boolean appInstalled = Utilities.appInstalled(MainActivity.this, appCode);
                        if (appInstalled) {
                            mAppTextView.setText(Html.fromHtml("Click here to open <b><i>" + app.appName + "</i></b>"));
                            app.installed = true;
                        } else {
                            mAppTextView.setText(Html.fromHtml("Click here to install <b><i>" + app.appName + "</i></b> for <b>FREE</b>"));
                        }
                        Utilities.getTracker(MainActivity.this).adViewed(appCode, app.appName, "banner");
                        // The click listener is replaced on every update, so a tap always acts on
                        // the app currently shown.
                        appLyt.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (app.installed) {
                                    // An installed app that fails to launch falls back to its
                                    // store URI and is counted as an ad click; a successful direct
                                    // launch is not counted.
                                    try {
                                        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(appCode);
                                        startActivity(launchIntent);
                                    } catch (Exception e1) {
                                        e1.printStackTrace();
                                        Utilities.getTracker(MainActivity.this).adClicked(appCode, app.appName, "banner");
                                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(app.appUri));
                                        try {
                                            startActivity(intent);
                                        } catch (ActivityNotFoundException e2) {
                                            e2.printStackTrace();
                                        }
                                    }
                                } else {
                                    Utilities.getTracker(MainActivity.this).adClicked(appCode, app.appName, "banner");
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(app.appUri));
                                    try {
                                        startActivity(intent);
                                    } catch (ActivityNotFoundException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
                        // The next update is scheduled only from inside this one, so the rotation
                        // goes on one step at a time until the activity is destroyed.
                        promoteApp(60000);
                    }
                });
            }
        })).start();
    }

    /**
     * Toggles the banner text until the activity is destroyed, staying visible for 2 s and hidden
     * for 0.5 s. Each toggle starts a new thread for the next one.
     */
    private void blink() {
        final Handler handler = new Handler();
        (new Thread(new Runnable() {
            @Override
            public void run() {
                int timeToBlink;
                // Visibility is read on the worker thread to choose the wait before the next
                // toggle.
                if (mAppTextView.getVisibility() == View.VISIBLE) {
                    timeToBlink = 2000;
                } else {
                    timeToBlink = 500;
                }
                try {
                    Thread.sleep(timeToBlink);
                } catch (Exception e) {
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (destroyed) {
                            return;
                        }
                        if (mAppTextView.getVisibility() == View.VISIBLE) {
                            mAppTextView.setVisibility(View.INVISIBLE);
                        } else {
                            mAppTextView.setVisibility(View.VISIBLE);
                        }
                        // Calling blink from the main-thread runnable starts the next cycle only
                        // after this toggle has been applied.
                        blink();
                    }
                });
            }
        })).start();
    }

    @Override
    protected void onDestroy() {
        // Ends the banner's promo and blink chains, and keeps the later prompts and the status
        // dialog off this screen.
        destroyed = true;
        super.onDestroy();
    }

    /**
     * Uses a back-press counter stored through SessionManager. Below 2 it is incremented and back
     * is handled normally; at 2, with apps to promote and no prompt yet from this instance, the
     * counter goes back to 0 and an install dialog for a random app is shown instead of leaving.
     * Starting from 0: the first press makes it 1 and leaves, the second makes it 2 and leaves,
     * and a press at 2 shows the dialog. Every press is sent to the tracker.
     */
    @Override
    public void onBackPressed() {
        if (mSessionManager.getBackButtonCounter() == 2) {
            // With no apps to promote the counter stays at 2, so each later press goes straight to
            // the default handling.
            if (newApps == null || newApps.size() == 0) {
                super.onBackPressed();
            } else {
                if (!backPressed) {
                    mSessionManager.setBackButtonCounter(0);
                    backPressed = true;
                    Random r = new Random();
                    int index = r.nextInt(newApps.size());
                    final AppModel app = newApps.get(index);
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                    alertDialogBuilder.setTitle(app.appName);
                    final String appCode = Uri.parse(app.appUri).getQueryParameter("id");
                    // Install opens the app's store URI and counts as an ad click; Exit finishes
                    // the activity. The key listener consumes every key, and for back it dismisses
                    // the dialog and finishes, so back on the dialog leaves the screen.
                    alertDialogBuilder.setMessage("Install " + app.appName + " for FREE!").setCancelable(true).setPositiveButton("Install", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            Utilities.getTracker(MainActivity.this).adClicked(appCode, app.appName, "back");
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(app.appUri));
                            try {
                                startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    }).setNegativeButton("Exit", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            finish();
                        }
                    }).setOnKeyListener(new DialogInterface.OnKeyListener() {

                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            if (keyCode == KeyEvent.KEYCODE_BACK) {
                                dialog.dismiss();
                                finish();
                            }
                            return true;
                        }
                    });
                    mAlertDialog = alertDialogBuilder.create();

                    // show it
                    mAlertDialog.show();
                    // The ad view is reported only after the dialog is showing, once per dialog
                    // shown.
                    Utilities.getTracker(this).adViewed(appCode, app.appName, "back");
                } else {
                    super.onBackPressed();
                }
            }
        } else {
            mSessionManager.setBackButtonCounter(mSessionManager.getBackButtonCounter() + 1);
            super.onBackPressed();
        }
        Utilities.getTracker(this).buttonClicked("Back", "From first view");
    }
}
