/*
 * Robolectric tests that start MainActivity against the loopback StatusServer and check what the
 * app does with each status or promo-apps reply. Each test gets a freshly started server, and
 * stopping it drops every body set with serve(), so a test sees the data files unless it serves
 * its own JSON first. The tests cover update and moved-app dialogs, banner ad visibility, the
 * promo banner and its store link, the back-press offer, offline error codes, and failures
 * reaching listeners as ServiceException.
 */
package com.rallatro.basicapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.google.gson.JsonElement;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import statusserver.StatusServer;

import static com.rallatro.basicapp.AppTests.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ServerTest {

    /**
     * Path of the status JSON; a body passed to serve() at this path is returned before any data
     * file, so it replaces the default status for the rest of the test.
     */
    private static final String STATUS = "/status/comrallatrobasicapp.json";

    /**
     * Listener results land here; JUnit 4 builds a new instance for each test, so the list starts
     * empty every time and indexes like answer.get(0) count from this test only.
     */
    private final List<Object> answer = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        // StatusServer.start() returns at once if a server is already running, so this call does
        // not rebind the port.
        StatusServer.start();
    }

    @After
    public void stopServer() {
        // stop() also clears served bodies, so overrides from one test never leak into the next.
        StatusServer.stop();
    }

    /**
     * Compares by identity with the latest shadow dialog: passing null waits for the first dialog,
     * and passing the previous one waits until a different dialog is shown.
     */
    private static AlertDialog awaitNewDialog(AlertDialog previous) throws InterruptedException {
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != previous);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void statusAsksForTheOptionalUpdateAndShowsTheBannerAd() throws Exception {
        MainActivity activity = start();
        AlertDialog dialog = awaitNewDialog(null);
        assertEquals("Update Available", shadowOf(dialog).getTitle());
        assertEquals("Version 3 brings new verses. Would you like to update?", shadowOf(dialog).getMessage());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());
        assertEquals("Ad", text(activity, R.id.adView));

        // The click is expected to start a view intent for the store URI; idling the main looper
        // runs any work the click posted before the started activity is read.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("market://details?id=com.rallatro.basicapp", shadowOf(activity).getNextStartedActivity().getDataString());
        // With activity checking on, an intent that resolves to no activity makes startActivity
        // throw; there is no assertion after the second click, so the test only requires that
        // nothing escapes it.
        shadowOf(activity.getApplication()).checkActivities(true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void servedStatusPicksTheDialogAndTheAd() throws Exception {
        // Both appMoved and appMinVer 9 are set; the expected title shows the moved-app dialog
        // wins, and the ad must be GONE because showBannerAd is absent.
        StatusServer.serve(STATUS, "{\"appMoved\": true, \"movedUri\": \"market://details?id=com.example.newapp\", \"appMinVer\": 9}");
        MainActivity activity = start();
        AlertDialog dialog = awaitNewDialog(null);
        assertEquals("New App Available", shadowOf(dialog).getTitle());
        assertEquals("The app is permanently moved. Do you want to install our new app?", shadowOf(dialog).getMessage());
        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());

        StatusServer.serve(STATUS, "{\"appMinVer\": 3, \"appCurrVer\": 4, \"compulsoryUpdateAlertTitle\": \"Too old\", \"showBannerAd\": true}");
        activity = start();
        // The first dialog is still the latest, so waiting on it ensures the compulsory-update
        // dialog is the new one, with its title taken from compulsoryUpdateAlertTitle.
        dialog = awaitNewDialog(dialog);
        assertEquals("Too old", shadowOf(dialog).getTitle());
        assertEquals("You are on an older version. Please update this app.", shadowOf(dialog).getMessage());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());

        StatusServer.serve(STATUS, "{\"appMinVer\": 1, \"appCurrVer\": 2, \"showBannerAd\": true}");
        MainActivity current = start();
        // No dialog is expected for this status, so the test waits on the ad turning VISIBLE and
        // then checks that the latest dialog is still the earlier one.
        await(() -> current.findViewById(R.id.adView).getVisibility() == View.VISIBLE);
        assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void promoBannerShowsAnAppAndOpensItsStorePage() throws Exception {
        MainActivity activity = start();
        await(() -> text(activity, R.id.download_text).length() > 0);
        View banner = activity.findViewById(R.id.app_lyt);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // The banner background must be a ColorDrawable whose colour is one of the four promo
        // colours; any other drawable fails the cast.
        int colour = ((ColorDrawable) banner.getBackground()).getColor();
        List<Integer> colours = new ArrayList<>();
        for (int id : new int[]{R.color.banner_promo_bg_1, R.color.banner_promo_bg_2, R.color.banner_promo_bg_3, R.color.banner_promo_bg_4}) {
            colours.add(activity.getResources().getColor(id));
        }
        assertTrue(colours.contains(colour));

        // If the text does not match the pattern, replaceAll leaves it whole and the next check
        // fails with that text as its message.
        String name = text(activity, R.id.download_text).replaceAll("Click here to install (.*) for FREE", "$1");
        assertTrue(name, Arrays.asList("Daily Psalms", "Morning Prayers").contains(name));
        banner.performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store URI must hold the name lowercased without spaces, e.g. "Daily Psalms" becomes
        // "dailypsalms".
        assertTrue(store.getDataString(), store.getDataString().contains(name.toLowerCase().replace(" ", "")));
        assertTrue(tracked("adClicked"));
        shadowOf(activity.getApplication()).checkActivities(true);
        banner.performClick();
    }

    @Test
    public void bannerStopsBlinkingOnceTheScreenIsDestroyed() throws Exception {
        // setup() drives the activity through create, start and resume before it is torn down.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        View text = controller.get().findViewById(R.id.download_text);
        controller.pause().stop().destroy();
        // Thirty rounds of 100 ms cover about three seconds; the view must read VISIBLE after
        // every looper idle, so any toggle that runs after destroy fails the test.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
            assertEquals(View.VISIBLE, text.getVisibility());
        }
    }

    @Test
    public void promoAppsAreFilteredByTagAndByWhatIsInstalled() throws Exception {
        MainActivity activity = start();
        DataManager.fetchApps(activity, (apps, error) -> answer.add(apps));
        await(() -> !answer.isEmpty());
        List<String> names = new ArrayList<>();
        // Unchecked cast: the first listener result is taken to be the app list.
        for (AppModel app : (ArrayList<AppModel>) answer.get(0)) {
            names.add(app.appName);
        }
        assertEquals(Arrays.asList("Daily Psalms", "Morning Prayers"), names);

        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.morningprayers";
        // Registering this package in the shadow PackageManager means a later activity should drop
        // Morning Prayers and offer Daily Psalms.
        shadowOf(activity.getPackageManager()).installPackage(installed);
        MainActivity next = start();
        await(() -> text(next, R.id.download_text).length() > 0);
        assertTrue(text(next, R.id.download_text).contains("Daily Psalms"));
    }

    @Test
    public void thirdBackPressOffersAPromoApp() throws Exception {
        // Back is pressed on two separate activities first, so the press on the third is the one
        // expected to show the install dialog.
        start().onBackPressed();
        start().onBackPressed();
        MainActivity activity = start();
        await(() -> text(activity, R.id.download_text).length() > 0);

        activity.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Install "));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith("market://details?id=com.example."));
        shadowOf(activity.getApplication()).checkActivities(true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // The same dialog is reused after the positive clicks; its negative button must finish the
        // activity.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void offlineChecksReportNoConnectionAndTheVerseStillShows() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (int type : new int[]{ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
            // Mobile and Wi-Fi are both marked disconnected, so no network counts as connected.
            shadowOf(connectivity).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, false));
        }
        MainActivity activity = start();
        assertTrue(text(activity, R.id.fullscreen_content).length() > 0);

        // No wait follows these calls, so both listeners must run before they return, each with
        // code -1009.
        DataManager.checkStatus(activity, (config, error) -> answer.add(error.getCode()));
        DataManager.fetchApps(activity, (apps, error) -> answer.add(error.getCode()));
        assertEquals(Arrays.asList(-1009, -1009), answer);
        assertEquals(View.GONE, activity.findViewById(R.id.app_lyt).getVisibility());
    }

    @Test
    public void failedCallsReachTheListenerAsServiceExceptions() throws Exception {
        MainActivity activity = start();
        ConnectionManager.onConnectionCompleteListener listener = (JsonElement response, ServiceException error) -> {
            assertNull(response);
            answer.add(error.getCode());
        };
        // Nothing is served at this path, so StatusServer answers 404 and the listener must get
        // that as the error code with a null response.
        new ConnectionManager(activity).createGetConnection(null, "http://localhost:8765/missing.json", listener);
        await(() -> answer.size() == 1);
        assertEquals(404, answer.get(0));

        // The served body is cut-off JSON, so the failure to parse it must reach the listener as a
        // ServiceException.
        StatusServer.serve("/apps.json", "{\"entries\": [");
        DataManager.fetchApps(activity, (apps, error) -> answer.add(error));
        await(() -> answer.size() == 2);
        assertTrue(answer.get(1) instanceof ServiceException);
    }
}
