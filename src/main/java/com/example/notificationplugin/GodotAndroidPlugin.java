/*
 * Exposes notification calls to Godot scripts and keeps their settings in static fields mirrored
 * to SharedPreferences, so the alarm receiver can rebuild them in its own entry point. A script
 * calls initialize first, which stores icons, heading and interval, empties the content set and
 * schedules the repeating alarm; addContent then grows the stored set. Each alarm tick reaches
 * showNotificationStatic, which reloads the preferences, decodes the Base64 icons and posts a
 * notification with a random content entry. showNotification does the same for a one-off
 * notification whose text, channel and id the script supplies. Instance methods use the activity
 * captured in onMainCreate, so that must run first.
 */
package com.example.notificationplugin;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.util.Log;
import android.view.View;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.UsedByGodot;

public class GodotAndroidPlugin extends GodotPlugin {

    private final String tag = "NOTIFICATION_PLUGIN";
    /**
     * Channel and notification id used for alarm-driven notifications; AlarmReceiver reads both.
     */
    static String CHANNEL_ID = "default";
    static int NOTIFICATION_ID = 1;
    /**
     * Static state shared with AlarmReceiver and showNotificationStatic; loadVariables overwrites
     * all of it from preferences, so any value not yet saved is lost on the next load.
     */
    public static Set<String> contentList;
    public static Integer hours;
    public static String smallBase64;
    public static String largeBase64;
    /**
     * Set in onMainCreate; every instance method reaches the application context through it.
     */
    public static Activity activity;
    public static String head;

    /**
     * saveVariables and loadVariables must use the same file and keys, or loads fall back to their
     * defaults.
     */
    private static final String PREFS_NAME = "NotificationPluginPrefs";
    private static final String LARGE_ICON_KEY = "largeBase64";
    private static final String SMALL_ICON_KEY = "smallBase64";
    private static final String HEAD_KEY = "head";
    private static final String HOURS_KEY = "hours";
    private static final String CONTENT_LIST_KEY = "contentList";

    public GodotAndroidPlugin(Godot godot) {
        super(godot);
    }

    @Override
    public View onMainCreate(Activity activity) {
        // The this. prefix still assigns the static field, so the activity is shared by every
        // instance.
        this.activity = activity;
        return super.onMainCreate(activity);
    }
    @Override
    public String getPluginName() {
        return "NotificationPlugin";
    }

    /**
     * Copies the set into a list so an element can be picked by index; for three strings
     * nextInt(3) returns 0, 1 or 2 with equal chance. An empty set returns the fixed text instead
     * of calling nextInt(0), which would throw.
     */
    public static String getRandomStringFromSet(Set<String> set) {
        if (set.size()==0){return "list is empty";
        }
        List<String> list = new ArrayList<>(set);

        int randomIndex = new Random().nextInt(list.size());

        return list.get(randomIndex);
    }

    /**
     * Called from Godot before the other methods. hours arrives as text, so "6" schedules a
     * six-hour repeat and "0" falls back to the scheduler's 12 hours; non-numeric text throws
     * NumberFormatException before anything is saved. Every call replaces the content set with an
     * empty one, dropping earlier addContent entries.
     */
    @UsedByGodot
    private void initialize(String largeBase64, String smallBase64, String head, String hours) {
        Log.e(tag, "init called!");
        contentList  = new HashSet<>();
        this.largeBase64 = largeBase64;
        this.smallBase64 = smallBase64;
        this.head = head;
        this.hours = Integer.parseInt(hours);
        // apply() writes to disk asynchronously, while the static fields already hold the new
        // values.
        saveVariables(this.activity.getApplicationContext(),this.largeBase64,this.smallBase64,this.head,contentList,this.hours);
        AlarmScheduler.scheduleRepeatingAlarm(this.activity.getApplicationContext(),this.hours);
    }

    /**
     * Reloads from preferences first so the set includes entries saved earlier, even before a
     * restart, then writes every field back. A duplicate string is stored once because the content
     * is a set.
     */
    @UsedByGodot
    private void addContent(String content) {
        Log.e(tag, "addContent called!");
        loadVariables(this.activity.getApplicationContext());
        // Copy the stored set so the change is detected and persisted
        contentList = contentList == null ? new HashSet<>() : new HashSet<>(contentList);
        contentList.add(content);
        saveVariables(this.activity.getApplicationContext(),this.largeBase64,this.smallBase64,this.head,contentList,this.hours);

    }

    @UsedByGodot
    private void showNotification(String content, String subText, String channelID, int notificationId) {
        Log.e(tag, "showNotification called");
        Icon smallIcon;
        // decodeByteArray returns null when nothing can be decoded, so both bitmaps stay null
        // unless the Base64 decoding below succeeds.
        Bitmap smallIconBitmap = BitmapFactory.decodeByteArray(new byte[0], 0, 0);
        Bitmap largeIconBitmap = BitmapFactory.decodeByteArray(new byte[0], 0, 0);
        loadVariables(this.activity.getApplicationContext());
        if (largeBase64 != null && smallBase64 != null) {
            byte[] decodedLargeBytes;
            byte[] decodedSmallBytes;

            // java.util.Base64 exists only from API 26, so on older devices the bitmaps remain
            // null and nothing is posted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    // Malformed Base64 throws IllegalArgumentException, caught below; valid Base64
                    // that is not an image gives a null bitmap instead.
                    decodedLargeBytes = Base64.getDecoder().decode(largeBase64);
                    decodedSmallBytes = Base64.getDecoder().decode(smallBase64);

                    largeIconBitmap = BitmapFactory.decodeByteArray(decodedLargeBytes, 0, decodedLargeBytes.length);
                    smallIconBitmap = BitmapFactory.decodeByteArray(decodedSmallBytes, 0, decodedSmallBytes.length);
                    if (largeIconBitmap != null && smallIconBitmap != null) {
                        Log.d(tag, "Bitmap created successfully");
                    } else {
                        Log.e(tag, "Failed to decode image: Bitmap is null");
                    }
                } catch (
                        IllegalArgumentException e) {
                    Log.e(tag, "Base64 decoding failed", e);
                } catch (Exception e) {
                    Log.e(tag, "Unexpected error", e);
                }
            }
            if (smallIconBitmap == null) {
                Log.e(tag, "Small icon bitmap is null");
                return;
            }

            smallIcon = Icon.createWithBitmap(smallIconBitmap);

            // The same manager is passed to getNotification, which registers the channel through
            // it.
            NotificationManager notificationManager = ContextCompat.getSystemService(this.activity.getApplicationContext(), NotificationManager.class);
            Notification notification = getNotification(content, subText, channelID, largeIconBitmap, smallIcon, notificationManager);
            // notify runs on a new thread, so this method returns before the notification is
            // posted.
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    notificationManager.notify(notificationId, notification);
                }
            });
            thread.start();
        } else {
            Log.e("NotificationPlugin", "Base64 strings are null");
        }

    }

    /**
     * Builds the one-off notification without a content intent, so tapping it does not open the
     * app. On API 26 and later the channel id is set and a high-importance channel is registered
     * under it; registering an id that already exists does not add a second channel.
     */
    private Notification getNotification(String content, String subText, String channelID, Bitmap largeIconBitmap, Icon smallIcon, NotificationManager notificationManager) {
        Notification notification;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notification = new Notification.Builder(this.activity.getApplicationContext())
                    .setContentText(content)
                    .setLargeIcon(largeIconBitmap)
                    .setSmallIcon(smallIcon)
                    .setSubText(subText)
                    .setChannelId(channelID)
                    .build();
            NotificationChannel notificationChannel = new NotificationChannel(channelID, "New channel", NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(notificationChannel);
        } else {
            notification = new Notification.Builder(this.activity.getApplicationContext())
                    .setContentText(content)
                    .setLargeIcon(largeIconBitmap)
                    .setSmallIcon(smallIcon)
                    .setSubText(subText)
                    .build();
        }
        return notification;
    }
    /**
     * Writes every setting through one editor; putInt unboxes hours, so it must be non-null here,
     * and a null string removes its key.
     */
    private void saveVariables(Context context, String largeBase64, String smallBase64, String head, Set<String> contentList, Integer hours) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(LARGE_ICON_KEY, largeBase64);
        editor.putString(SMALL_ICON_KEY, smallBase64);
        editor.putString(HEAD_KEY, head);
        editor.putInt(HOURS_KEY, hours);
        editor.putStringSet(CONTENT_LIST_KEY, contentList);
        editor.apply();

    }
    /**
     * Package-visible so AlarmReceiver can refill the static fields where initialize never ran.
     * Missing keys yield null, except hours, which defaults to 12. The returned string set belongs
     * to the preferences, which is why addContent copies it before adding.
     */
    static void loadVariables(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        largeBase64 = prefs.getString(LARGE_ICON_KEY, null);
        smallBase64 = prefs.getString(SMALL_ICON_KEY, null);
        head = prefs.getString(HEAD_KEY, null);
        contentList = prefs.getStringSet(CONTENT_LIST_KEY, null);
        hours = prefs.getInt(HOURS_KEY, 12);
    }
    /**
     * Alarm entry point: unlike showNotification, its text is a random entry of the stored set,
     * head is the sub text, and a tap intent opens the app.
     */
    public static void showNotificationStatic(Context context, String channelID, int notificationId) {
        Icon smallIcon;

        Bitmap smallIconBitmap = BitmapFactory.decodeByteArray(new byte[0], 0, 0);
        Bitmap largeIconBitmap = BitmapFactory.decodeByteArray(new byte[0], 0, 0);
        loadVariables(context);
        // Missing or undecodable icons stop the method; a null head or content set is only logged.
        if (largeBase64 == null || smallBase64 == null) {
            Log.e("NOTIFICATION_PLUGIN", "Base64 strings are null");
            return;
        }
            if (head  == null) {
            Log.e("NOTIFICATION_PLUGIN", "Head is null");
        }

        if (contentList == null) {
            Log.e("NOTIFICATION_PLUGIN", "contentList is null");
        }

        byte[] decodedLargeBytes;
        byte[] decodedSmallBytes;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                decodedLargeBytes = Base64.getDecoder().decode(largeBase64);
                decodedSmallBytes = Base64.getDecoder().decode(smallBase64);

                largeIconBitmap = BitmapFactory.decodeByteArray(decodedLargeBytes, 0, decodedLargeBytes.length);

                smallIconBitmap = BitmapFactory.decodeByteArray(decodedSmallBytes, 0, decodedSmallBytes.length);

                if (largeIconBitmap != null && smallIconBitmap != null) {
                    Log.d("NOTIFICATION_PLUGIN", "Bitmap created successfully");
                } else {
                    Log.e("NOTIFICATION_PLUGIN", "Failed to decode image: Bitmap is null");
                }
            } catch (IllegalArgumentException e) {
                Log.e("NOTIFICATION_PLUGIN", "Base64 decoding failed", e);
            } catch (Exception e) {
                Log.e("NOTIFICATION_PLUGIN", "Unexpected error", e);
            }
        }
        if (smallIconBitmap == null) {
            Log.e("NOTIFICATION_PLUGIN", "Small icon bitmap is null");
            return;
        }
        smallIcon = Icon.createWithBitmap(smallIconBitmap);
        NotificationManager notificationManager = ContextCompat.getSystemService(context, NotificationManager.class);
        // Launch intent for this app's own package; NEW_TASK is needed because the context may not
        // be an activity, and CLEAR_TASK starts a fresh task on tap. FLAG_IMMUTABLE is required
        // for PendingIntents from API 31.
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_IMMUTABLE);

        Notification notification;

        // With the set {"a","b"} each alarm shows either string; an empty set shows "list is
        // empty".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notification = new Notification.Builder(context)
                    .setContentText(getRandomStringFromSet(contentList))
                    .setLargeIcon(largeIconBitmap)
                    .setSmallIcon(smallIcon)
                    .setSubText(head)
                    .setChannelId(CHANNEL_ID)
                    .setContentIntent(pendingIntent)
                    .build();
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, "New channel", NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(notificationChannel);
        } else {
            notification = new Notification.Builder(context)
                    .setContentText(getRandomStringFromSet(contentList))
                    .setLargeIcon(largeIconBitmap)
                    .setSmallIcon(smallIcon)
                    .setSubText(head)
                    .setContentIntent(pendingIntent)
                    .build();
        }

        // Posting runs on a separate thread and the receiver returns without waiting for it.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                notificationManager.notify(NOTIFICATION_ID, notification);
            }
        });
        thread.start();
    }
}
