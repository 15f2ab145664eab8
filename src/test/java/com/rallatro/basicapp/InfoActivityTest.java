package com.rallatro.basicapp;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import statusserver.StatusServer;

import static com.rallatro.basicapp.AppTests.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InfoActivityTest {

    @Test
    public void infoButtonShowsTheInfoAndThePromoApps() throws Exception {
        StatusServer.start();
        try {
            MainActivity activity = start();
            // Runs the main looper, where server callbacks arrive, until download_text has text,
            // and only then presses Info.
            await(() -> text(activity, R.id.download_text).length() > 0);
            activity.findViewById(R.id.button4).performClick();
            assertTrue(tracked("buttonClicked: Info |"));

            Intent intent = shadowOf(activity).getNextStartedActivity();
            // The screen is built from the exact intent the Info button started, so whatever that
            // intent carries reaches it as it would on a phone.
            InfoActivity info = Robolectric.buildActivity(InfoActivity.class, intent).setup().get();
            assertTrue(text(info, R.id.info_text).startsWith("A verse a day"));
            GridView grid = (GridView) info.findViewById(R.id.apps_list);
            assertEquals(View.VISIBLE, grid.getVisibility());
            assertEquals(2, grid.getAdapter().getCount());

            AppModel app = (AppModel) grid.getAdapter().getItem(1);
            // Passing a null convertView makes the adapter inflate a fresh cell, and clicking that
            // cell must start its appUri.
            grid.getAdapter().getView(1, null, grid).performClick();
            assertEquals(app.appUri, shadowOf(info).getNextStartedActivity().getDataString());
            // With activity checking on, starting an intent that nothing handles throws
            // ActivityNotFoundException; the second click passes only because the adapter catches
            // it.
            shadowOf(info.getApplication()).checkActivities(true);
            grid.getAdapter().getView(1, null, grid).performClick();
            shadowOf(info.getApplication()).checkActivities(false);

            info.findViewById(R.id.imageButton2).performClick();
            // The share button starts a chooser whose wrapped send intent carries the text.
            Intent share = shadowOf(info).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals("Checkout Today's Verse App.\n" + info.getString(R.string.playstore_uri), share.getStringExtra(Intent.EXTRA_TEXT));

            // The home item finishes the screen rather than opening another one.
            shadowOf(info).clickMenuItem(android.R.id.home);
            assertTrue(info.isFinishing());
        } finally {
            StatusServer.stop();
        }
    }

    @Test
    public void withNoPromoAppsTheGridIsGone() {
        // The activity is built without an intent, so the grid's contents come only from this
        // empty list.
        IntentHelper.addObjectForKey(new ArrayList<AppModel>(), "apps");
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class).setup().get();
        assertEquals(View.GONE, info.findViewById(R.id.apps_list).getVisibility());
    }
}
