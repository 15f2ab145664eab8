/*
 * Tests the navigation drawer and the three prompts with Robolectric. The drawer tests cover its
 * rows and the pages each row opens. The rate tests cover star ratings, feedback and the store,
 * and the auto-prompt tests cover rate, share and cross-promotion timing. Session counters are
 * preset through SessionManager, and the shadow clock is moved forward to pass the day thresholds.
 * Each test then idles the main looper so that work posted there, including the prompts that
 * arrive after 15 seconds, actually runs.
 */
package com.rallatro.basicapp;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import statusserver.StatusServer;

import static com.rallatro.basicapp.AppTests.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PromptsTest {

    private static View latestDialogView() {
        // The rate and feedback dialogs use a custom view, which holds their buttons and text
        // fields.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
    }

    private static void click(View view) {
        view.performClick();
        // Idling after the click runs work posted to the main looper, such as a dismiss or the
        // next dialog.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void drawerRowsOpenTheirPages() {
        MainActivity activity = start();
        shadowOf(activity).clickMenuItem(android.R.id.home);
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        // Home starts the drawer's opening animation; idling a second and calling computeScroll
        // lets it settle so isDrawerOpen reports true.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        drawer.computeScroll();
        ShadowLooper.idleMainLooper();
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));

        ListView list = (ListView) activity.findViewById(R.id.navList);
        assertEquals(5, list.getAdapter().getCount());
        View row = list.getAdapter().getView(4, null, list);
        assertEquals("Follow Us", ((TextView) row.findViewById(R.id.title_text)).getText());
        assertEquals(R.drawable.ico_follow_us, shadowOf(((ImageView) row.findViewById(R.id.icon_image_view)).getDrawable()).getCreatedFromResId());

        // Indexed by row position; rows 1 and 2 open no URI, so only rows 0, 3 and 4 are checked
        // against their strings.
        int[] uris = {R.string.more_apps_uri, 0, 0, R.string.fb_uri, R.string.twitter_uri};
        for (int position : new int[]{0, 3, 4}) {
            shadowOf(list).performItemClick(position);
            assertEquals(activity.getString(uris[position]), shadowOf(activity).getNextStartedActivity().getDataString());
        }
        // With no handler for the more-apps URI, tapping row 0 must not throw.
        shadowOf(activity.getApplication()).checkActivities(true);
        shadowOf(list).performItemClick(0);
        shadowOf(activity.getApplication()).checkActivities(false);
        // Row 2 shares through a chooser, and row 1 opens the rate dialog.
        shadowOf(list).performItemClick(2);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
        shadowOf(list).performItemClick(1);
        assertEquals("Rate Today's Verse", ((TextView) latestDialogView().findViewById(R.id.title_text)).getText());
    }

    @Test
    public void rateDialogSendsLowRatingsToFeedbackAndHighOnesToTheStore() {
        MainActivity activity = start();
        AppRater.showRateDialog(activity, false);
        View rate = latestDialogView();
        Button submit = (Button) rate.findViewById(R.id.submit_button);
        // Before any star is picked, the submit button reads Cancel.
        assertEquals("Cancel", submit.getText());
        // Tapping the third star fills stars one to three yellow and leaves four and five gray.
        click(rate.findViewById(R.id.star_button_3));
        int[] stars = {R.id.star_button_1, R.id.star_button_2, R.id.star_button_3, R.id.star_button_4, R.id.star_button_5};
        for (int i = 0; i < 5; i++) {
            assertEquals(i < 3 ? R.drawable.ico_yellow_star : R.drawable.ico_gray_star,
                    shadowOf(((ImageButton) rate.findViewById(stars[i])).getDrawable()).getCreatedFromResId());
        }
        // Submitting three stars leads to the feedback dialog instead of the store.
        click(submit);

        View feedback = latestDialogView();
        ((TextView) feedback.findViewById(R.id.update_text)).setText("More psalms, please");
        ((TextView) feedback.findViewById(R.id.email_text)).setText("reader@example.com");
        click(feedback.findViewById(R.id.done_button));
        // The feedback is tracked as the text and the email joined by " | ", and a thank-you toast
        // follows.
        assertTrue(tracked("sendFeedback: More psalms, please | reader@example.com"));
        assertEquals("Thank you, We have received your feedback", ShadowToast.getTextOfLatestToast());

        AppRater.showRateDialog(activity, false);
        rate = latestDialogView();
        // Once a rating has been given, the dialog's title asks whether to redo it.
        assertEquals("You have already rated this app! Do you want to redo it?", ((TextView) rate.findViewById(R.id.title_text)).getText());
        // Four stars send the user to the market page of this app's package.
        click(rate.findViewById(R.id.star_button_4));
        click(rate.findViewById(R.id.submit_button));
        assertEquals("market://details?id=com.rallatro.basicapp", shadowOf(activity).getNextStartedActivity().getDataString());

        // a phone with no store: the dialog still closes
        shadowOf(activity.getApplication()).checkActivities(true);
        // On a phone with no store, submitting five stars must still close the dialog.
        AppRater.showRateDialog(activity, false);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        click(latestDialogView().findViewById(R.id.star_button_5));
        click(latestDialogView().findViewById(R.id.submit_button));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void emptyFeedbackClosesWithoutSending() {
        MainActivity activity = start();
        AppRater.showUnlikeDialog(activity);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // With both fields empty, Done only closes the dialog: nothing is tracked and no toast
        // appears.
        click(latestDialogView().findViewById(R.id.done_button));
        assertFalse(dialog.isShowing());
        assertFalse(tracked("sendFeedback"));
        assertEquals(null, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aStartPastTheThresholdsShowsOnlyTheSharePromptUntilShared() {
        SessionManager session = new SessionManager(RuntimeEnvironment.getApplication());
        // Share count 4 and rate count 2 with epochs at 1 ms, four days back, so this start puts
        // both prompts past their thresholds.
        session.setShareLaunchCount(4);
        session.setShareLaunchEpoch(1);
        session.setLaunchCount(2);
        session.setFirstLaunchEpoch(1);
        ShadowSystemClock.advanceBy(Duration.ofDays(4));

        MainActivity activity = start();
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        // Only one dialog appears, because the first prompt to show sets the shared flag; the rate
        // count still rises to 3.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Share Today's Verse", shadowOf(dialog).getTitle());
        assertEquals(3, session.getLaunchCount());

        // Tapping Share sets the shared flag and opens the chooser.
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(activity.getString(R.string.share_body) + "\n" + activity.getString(R.string.playstore_uri), share.getStringExtra(Intent.EXTRA_TEXT));

        // Even with a count of 10 and the flag cleared, app_launched returns early once shared, so
        // no new dialog replaces the old one.
        session.setShareLaunchCount(10);
        MainActivity.AD_CURRENTLY_SHOWN = false;
        AppSharer.app_launched(activity);
        assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void ratePromptNeedsThreeLaunchesAndThreeDays() {
        MainActivity activity = start();
        // Three launches with no time passed meet the launch threshold but not the three days.
        for (int launch = 1; launch <= 3; launch++) {
            AppRater.app_launched(activity);
        }
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

        SessionManager session = new SessionManager(activity);
        // Epoch 1 ms and four days later: the next call makes the count 2, still short; the call
        // after that makes it 3 and shows the prompt.
        session.setFirstLaunchEpoch(1);
        session.setLaunchCount(1);
        ShadowSystemClock.advanceBy(Duration.ofDays(4));
        AppRater.app_launched(activity);
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        AppRater.app_launched(activity);
        // The automatic prompt's submit button reads Not Now, not the Cancel of the manual one.
        assertEquals("Not Now", ((Button) latestDialogView().findViewById(R.id.submit_button)).getText());
    }

    @Test
    public void crossPromptPromotesAFetchedApp() throws Exception {
        SessionManager session = new SessionManager(RuntimeEnvironment.getApplication());
        // Count 1 and epoch 1 ms, two days back, so this start makes the count 2 past a full day.
        session.setCrossLaunchCount(1);
        session.setCrossLaunchEpoch(1);
        ShadowSystemClock.advanceBy(Duration.ofDays(2));
        StatusServer.start();
        try {
            MainActivity activity = start();
            // Waits for the server answer, so that the fetched apps exist before the 15 s prompts
            // run.
            await(() -> text(activity, R.id.download_text).length() > 0);
            ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            String name = shadowOf(dialog).getTitle().toString();
            assertEquals("Install " + name + " for FREE!", shadowOf(dialog).getMessage());

            click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
            assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith("market://details?id=com.example."));
            assertTrue(tracked("adClicked: ") && tracked(name + " | cross"));
            shadowOf(activity.getApplication()).checkActivities(true);
            // With activity checking on, a second Install tap must not throw, since the dialog
            // catches the missing store.
            click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        } finally {
            StatusServer.stop();
        }
    }
}
