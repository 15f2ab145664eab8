/*
 * Tests the main screen with Robolectric. It covers today's verse, including the rule that the
 * quote day changes at six in the morning. It also covers previous and next steps that wrap around
 * 60 verses, sharing with and without the picture, and the daily alarm and its notification. Tests
 * that need a particular local hour call localHour, which moves the default time zone; the @After
 * hook restores it.
 */
package com.rallatro.basicapp;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.TimeZone;

import static com.rallatro.basicapp.AppTests.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @After
    public void restoreTimeZone() {
        // Passing null makes the JVM fall back to the system zone, undoing any localHour call so
        // later tests see real local time.
        TimeZone.setDefault(null);
    }

    @Test
    public void startShowsTodaysVerseAllQuoteDay() {
        MainActivity activity = start();
        // textView1 shows "-" followed by the reference, so substring(1) drops the dash before
        // looking the reference up in the Quotes table.
        String reference = text(activity, R.id.textView1).substring(1);
        assertEquals(verses(activity, "quoteVal", "quoteAuth", reference), text(activity, R.id.fullscreen_content));

        // A second start on the same quote day must show the same verse again.
        MainActivity again = start();
        assertEquals("-" + reference, text(again, R.id.textView1));
    }

    @Test
    public void quoteDayStartsAtSixInTheMorning() throws Exception {
        // At 8 o'clock local time the quote day is already today, so today's verse must be stored
        // with today's local midnight.
        ZoneOffset zone = localHour(8);
        Context context = start();
        int today = new DataBaseHelper(context).getTodaysQuote().getId();
        long midnight = LocalDate.now(zone).atStartOfDay(zone).toInstant().toEpochMilli();
        // The date column holds the local midnight in epoch milliseconds, written as a string.
        assertEquals(String.valueOf(midnight), verses(start(), "date", "_id", String.valueOf(today)));

        // At 3 o'clock, before six, the quote day is still yesterday: the verse's date must be
        // yesterday's midnight, and asking again must return the same verse.
        zone = localHour(3);
        Quotes beforeSix = new DataBaseHelper(context).getTodaysQuote();
        midnight = LocalDate.now(zone).minusDays(1).atStartOfDay(zone).toInstant().toEpochMilli();
        assertEquals(String.valueOf(midnight), verses(start(), "date", "_id", String.valueOf(beforeSix.getId())));
        assertEquals(beforeSix.getId(), new DataBaseHelper(context).getTodaysQuote().getId());
    }

    @Test
    public void previousAndNextShowTheNeighbouringVerses() {
        MainActivity activity = start();
        int id = Integer.parseInt(verses(activity, "_id", "quoteAuth", text(activity, R.id.textView1).substring(1)));

        activity.findViewById(R.id.next_button).performClick();
        // Ids run from 1 to 60 and wrap around, so id % 60 + 1 maps 5 to 6 and 60 to 1.
        String next = String.valueOf(id % 60 + 1);
        assertEquals("-" + verses(activity, "quoteAuth", "_id", next), text(activity, R.id.textView1));
        assertEquals(verses(activity, "quoteVal", "_id", next), text(activity, R.id.fullscreen_content));

        activity.findViewById(R.id.previous_button).performClick();
        // The first Previous returns to the starting id, and the second goes one before it, which
        // is 60 when the start was 1.
        activity.findViewById(R.id.previous_button).performClick();
        assertEquals("-" + verses(activity, "quoteAuth", "_id", String.valueOf(id == 1 ? 60 : id - 1)), text(activity, R.id.textView1));
    }

    @Test
    public void stepsWrapAtBothEnds() throws Exception {
        DataBaseHelper db = new DataBaseHelper(start());
        // Stepping +1 from 60 gives 1, and stepping -1 from 1 gives 60.
        assertEquals(1, db.getNextQuote(60, 1).getId());
        assertEquals(60, db.getNextQuote(1, -1).getId());
    }

    @Test
    public void shareOffersTheVerseInAChooser() {
        MainActivity activity = start();
        activity.findViewById(R.id.dummy_button).performClick();

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The send intent carries the verse picture as a file URI, and the file must be non-empty.
        File image = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertTrue(image.length() > 0);
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        // The text is the verse, a newline, then the reference, and it ends with the store URI.
        assertTrue(text, text.startsWith(text(activity, R.id.fullscreen_content) + "\n" + text(activity, R.id.textView1)));
        assertTrue(text, text.endsWith(activity.getString(R.string.playstore_uri)));

        // a picture that can't be written: the text alone is shared
        assertTrue(image.delete() && image.mkdir());
        // The picture's path is now a directory, so writing the picture fails and the share falls
        // back to text/plain with no stream but the same text.
        activity.findViewById(R.id.dummy_button).performClick();
        send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        assertNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(text, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void dailyNotificationOpensTheAppAndSetsTheNextAlarm() {
        MainActivity activity = start();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The alarm repeats daily.
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());

        // Firing the alarm and idling the looper lets its receiver post the notification.
        alarms.fireAlarm(alarm);
        ShadowLooper.idleMainLooper();

        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(activity.getString(R.string.app_name), shadowOf(notification).getContentTitle());
        assertEquals(activity.getString(R.string.notification_message), shadowOf(notification).getContentText());
        // The notification's intent reopens MainActivity with type "notif".
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("notif", open.getStringExtra("type"));
        // After firing, exactly one alarm is scheduled, not two.
        assertEquals(1, alarms.getScheduledAlarms().size());
    }

    @Test
    public void alarmIsSetForTheNextSevenOClock() {
        ZoneOffset zone = localHour(5);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) start().getSystemService(Context.ALARM_SERVICE));
        // The trigger time is compared in whole seconds. At 5 o'clock the next seven o'clock is
        // today, and at 10 o'clock it is tomorrow.
        assertEquals(LocalDate.now(zone).atTime(7, 0).toInstant(zone).toEpochMilli() / 1000,
                alarms.peekNextScheduledAlarm().getTriggerAtMs() / 1000);

        zone = localHour(10);
        alarms = shadowOf((AlarmManager) start().getSystemService(Context.ALARM_SERVICE));
        assertEquals(LocalDate.now(zone).plusDays(1).atTime(7, 0).toInstant(zone).toEpochMilli() / 1000,
                alarms.peekNextScheduledAlarm().getTriggerAtMs() / 1000);
    }
}
