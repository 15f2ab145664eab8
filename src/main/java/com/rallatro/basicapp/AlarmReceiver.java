/*
 * Posts a notification each time the alarm broadcast arrives, and re-arms a daily 7:00 alarm that
 * sends the next broadcast back to this same receiver. onReceive calls setAlarm first, then builds
 * a notification whose tap opens MainActivity with the extra "type" set to "notif". setAlarm keeps
 * a single repeating alarm by cancelling the matching pending broadcast before setting it again.
 */
package com.rallatro.basicapp;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.util.Calendar;

public class AlarmReceiver extends BroadcastReceiver {

    /**
     * Id passed to notify and incremented after each post; posting with an id that is already on
     * screen replaces that notification.
     */
    int MID = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        // schedule the next local notification for next morning 7:00am
        setAlarm(context);

        long when = System.currentTimeMillis();

        NotificationManager notifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent notificationIntent = new Intent(context,MainActivity.class);
        notificationIntent.putExtra("type", "notif");


        // If MainActivity is already in the task, the activities above it are cleared, so the tap
        // returns to that instance.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and refreshes its
        // extras instead of creating another.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mNotifyBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(context.getResources().getString(R.string.app_name))
                .setContentText(context.getResources().getString(R.string.notification_message))
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS)
                .setAutoCancel(true)
                .setWhen(when)
                .setContentIntent(contentIntent);

        // Display notification
        notifyMgr.notify(MID, mNotifyBuilder.build());

        MID++;
    }


    private void setAlarm(Context ctx) {
        Calendar cal = Calendar.getInstance();

        int currentHour = cal.get(Calendar.HOUR_OF_DAY);

        // Hours 7 through 23 move the target to tomorrow. At 06:30 the alarm is today at 7:00, and
        // at 07:15 it is tomorrow at 7:00.
        if (currentHour > 6) {
            cal.add(Calendar.DAY_OF_WEEK, 1);
        }

        // start 7am
        cal.set(Calendar.HOUR_OF_DAY, 7);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);

        PendingIntent pi = PendingIntent.getBroadcast(ctx, 0,
                new Intent(ctx, AlarmReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        // The pending broadcast is built the same way on every call, so cancel clears the earlier
        // alarm before the new one is set.
        am.cancel(pi);

        am.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), AlarmManager.INTERVAL_DAY,
                pi);
    }
}
