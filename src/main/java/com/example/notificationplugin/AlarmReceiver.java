/*
 * Handles each alarm tick: reloads the saved settings into the plugin's static fields, because the
 * process may have started just for this broadcast, then posts the notification.
 */
package com.example.notificationplugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e("ALARM_RECEIVER", "received");
        GodotAndroidPlugin.loadVariables(context);
        GodotAndroidPlugin.showNotificationStatic(context,GodotAndroidPlugin.CHANNEL_ID,GodotAndroidPlugin.NOTIFICATION_ID);
    }
}
