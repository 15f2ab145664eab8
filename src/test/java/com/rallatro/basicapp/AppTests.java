package com.rallatro.basicapp;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;

/**
 * What the tests share: starting the app, waiting for server answers, the clock's hour, the verses.
 */
class AppTests {

    static MainActivity start() {
        MainActivity.AD_CURRENTLY_SHOWN = false;
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Runs the main looper until the condition holds (callbacks of background threads arrive there). */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("timed out");
    }

    /** Picks a default time zone in which the local time now is the given hour; returns that zone. */
    static ZoneOffset localHour(int hour) {
        int offset = Math.floorMod(hour - ZonedDateTime.now(ZoneOffset.UTC).getHour(), 24);
        ZoneOffset zone = ZoneOffset.ofHours(offset > 12 ? offset - 24 : offset);
        TimeZone.setDefault(TimeZone.getTimeZone(zone));
        return zone;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** One row of the app's copy of bible_db: the named column where the other one equals value. */
    static String verses(Activity activity, String column, String where, String value) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(activity.getDatabasePath("bible_db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor cursor = db.rawQuery("SELECT " + column + " FROM Quotes WHERE " + where + " = ?", new String[]{value});
        String result = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        db.close();
        return result;
    }

    static boolean tracked(String event) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Analytics")) {
            if (item.msg.contains(event)) {
                return true;
            }
        }
        return false;
    }
}
