/*
 * Does Godot's part for the plugin under Robolectric: creates it from the manifest's meta-data,
 * gives it an activity, adds the host app's launcher activity, calls the script methods by name,
 * fires the alarm and prints what was scheduled and posted. Run it with
 * mvn -q test -Dtest=GodotHostExample. The tests use its host steps.
 */
package com.example.notificationplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.UsedByGodot;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class GodotHostExample {
    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Godot's start: the plugin class named in the meta-data, created with a Godot, given an activity. */
    static GodotPlugin startPlugin() throws Exception {
        Context context = context();
        String className = context.getPackageManager()
                .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("org.godotengine.plugin.v2.NotificationPlugin");
        GodotPlugin plugin = (GodotPlugin) Class.forName(className).getConstructor(Godot.class).newInstance(new Godot());
        plugin.onMainCreate(Robolectric.buildActivity(Activity.class).setup().get());
        // The Godot app's launcher activity, which the alarm's tap intent opens.
        ComponentName launcher = new ComponentName(context.getPackageName(), "com.godot.game.GodotApp");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        return plugin;
    }

    /** A script's call: Godot finds the @UsedByGodot method by name and ignores its access. */
    static void call(GodotPlugin plugin, String name, Object... args) throws Exception {
        for (Method method : plugin.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(UsedByGodot.class)) {
                method.setAccessible(true);
                try {
                    method.invoke(plugin, args);
                } catch (InvocationTargetException e) {
                    throw (Exception) e.getCause();
                }
                return;
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** A one-colour PNG icon in Base64, as a script passes it. */
    static String iconBase64(int rgb) throws Exception {
        BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 8; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return Base64.getEncoder().encodeToString(png.toByteArray());
    }

    static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) context().getSystemService(Context.ALARM_SERVICE));
    }

    /** The alarm's tick: its broadcast is delivered to AlarmReceiver. */
    static void fireAlarm() throws Exception {
        alarms().peekNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for a notification posted from another thread; null when none comes in time. */
    static Notification awaitNotification(int id, long millis) throws InterruptedException {
        NotificationManager manager = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        long deadline = System.currentTimeMillis() + millis;
        Notification notification = shadowOf(manager).getNotification(id);
        while (notification == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            notification = shadowOf(manager).getNotification(id);
        }
        return notification;
    }

    static void print(int id, Notification n) {
        System.out.println("notification " + id + ": channel " + n.getChannelId()
                + ", text \"" + n.extras.getCharSequence(Notification.EXTRA_TEXT)
                + "\", sub text \"" + n.extras.getCharSequence(Notification.EXTRA_SUB_TEXT)
                + "\", icons " + (n.getSmallIcon() != null && n.getLargeIcon() != null)
                + ", tap intent " + (n.contentIntent != null));
    }

    @Test
    public void run() throws Exception {
        GodotPlugin plugin = startPlugin();
        System.out.println("plugin: " + plugin.getPluginName());

        call(plugin, "initialize", iconBase64(0x3366CC), iconBase64(0xFFFFFF), "Daily reward", "6");
        call(plugin, "addContent", "Your chest is ready");
        call(plugin, "addContent", "Come back for a bonus");
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        System.out.println("alarm: type " + alarm.type + " (ELAPSED_REALTIME_WAKEUP is "
                + AlarmManager.ELAPSED_REALTIME_WAKEUP + "), every " + alarm.interval / 3_600_000 + " hours");

        call(plugin, "showNotification", "Level 3 unlocked", "News", "events", 7);
        print(7, awaitNotification(7, 5000));

        fireAlarm();
        print(1, awaitNotification(1, 5000));
    }
}
