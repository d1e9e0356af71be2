/*
 * Schedules the repeating alarm that makes AlarmReceiver post notifications every given number of
 * hours.
 */
package com.example.notificationplugin;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

public class AlarmScheduler {
    public static void scheduleRepeatingAlarm(Context context,Integer hours) {
        // Set up the AlarmManager
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Create an intent for the BroadcastReceiver
        Intent intent = new Intent(context, AlarmReceiver.class);
        // The same context, request code 0 and intent give back the same PendingIntent on every
        // call, so a new schedule replaces the earlier alarm instead of adding one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context,
                0,
                intent,
                PendingIntent.FLAG_IMMUTABLE
        );

        // Zero picks the 12-hour default, giving 43,200,000 ms; hours 6 gives 21,600,000 ms.
        int repeatIntervalHours = 12;
        if (hours!=0){
            repeatIntervalHours = hours;
        }
        long triggerTime = SystemClock.elapsedRealtime(); // Now; the first alarm fires one interval later
        long intervalMillis = 1000 * 60 * 60 * (long) repeatIntervalHours; // n hours in milliseconds

        // ELAPSED_REALTIME_WAKEUP counts from boot and wakes the device; inexact repeating lets
        // the system batch deliveries, so ticks may drift.
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerTime + intervalMillis, intervalMillis, pendingIntent);
    }
}
