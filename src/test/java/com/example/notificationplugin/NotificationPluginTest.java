/*
 * Exercises the plugin through the same host steps as GodotHostExample: each test starts a fresh
 * plugin, calls its script methods by name, then reads back the saved preferences, the alarm
 * Robolectric recorded and any posted notification. Notifications are posted from another thread,
 * so tests poll with awaitNotification, allowing 5000 ms when one is expected and 1000 ms when the
 * test expects null. Alarm tests call initialize before fireAlarm, because fireAlarm sends the
 * operation of the next scheduled alarm.
 */
package com.example.notificationplugin;

import static com.example.notificationplugin.GodotHostExample.alarms;
import static com.example.notificationplugin.GodotHostExample.awaitNotification;
import static com.example.notificationplugin.GodotHostExample.call;
import static com.example.notificationplugin.GodotHostExample.context;
import static com.example.notificationplugin.GodotHostExample.fireAlarm;
import static com.example.notificationplugin.GodotHostExample.iconBase64;
import static com.example.notificationplugin.GodotHostExample.startPlugin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.UsedByGodot;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowBitmapFactory;

@RunWith(RobolectricTestRunner.class)
public class NotificationPluginTest {
    /**
     * Milliseconds per hour, so an interval is checked as hours times HOUR; for example, 6 hours
     * gives 21,600,000.
     */
    private static final long HOUR = 3_600_000L;
    private GodotPlugin plugin;

    @Before
    public void start() throws Exception {
        // startPlugin also registers the launcher activity that the alarm's tap intent opens,
        // which lets the contentIntent check below pass.
        plugin = startPlugin();
        // As on a device, data that is not an image decodes to null.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
    }

    /**
     * Hours go in as a string, as a script passes them. The two colours keep the large and small
     * icons distinguishable when read back from preferences.
     */
    private void initialize(String hours) throws Exception {
        call(plugin, "initialize", iconBase64(0x3366CC), iconBase64(0xFFFFFF), "Daily reward", hours);
    }

    /**
     * Opens the preferences file by the name the plugin writes to, so the keys read in these tests
     * must match the plugin's keys.
     */
    private static SharedPreferences prefs() {
        return context().getSharedPreferences("NotificationPluginPrefs", Context.MODE_PRIVATE);
    }

    /**
     * String.valueOf turns a missing extra into "null" instead of throwing, so assertEquals fails
     * with a readable value.
     */
    private static String extra(Notification notification, String key) {
        return String.valueOf(notification.extras.getCharSequence(key));
    }

    @Test
    public void startLoadsThePluginFromTheManifestWithItsScriptMethods() throws Exception {
        // startPlugin created the class that the manifest's meta-data names.
        assertEquals(GodotAndroidPlugin.class, plugin.getClass());
        assertEquals("NotificationPlugin", plugin.getPluginName());
        Set<String> scriptMethods = new HashSet<>();
        for (Method method : plugin.getClass().getDeclaredMethods()) {
            if (method.isAnnotationPresent(UsedByGodot.class)) {
                scriptMethods.add(method.getName());
            }
        }
        // The check compares exact set equality, so adding, removing or renaming any @UsedByGodot
        // method fails this test.
        assertEquals(Set.of("initialize", "addContent", "showNotification"), scriptMethods);
    }

    @Test
    public void initializeSavesTheSettingsAndSchedulesTheAlarm() throws Exception {
        initialize("6");
        assertEquals(iconBase64(0x3366CC), prefs().getString("largeBase64", null));
        assertEquals(iconBase64(0xFFFFFF), prefs().getString("smallBase64", null));
        assertEquals("Daily reward", prefs().getString("head", null));
        assertEquals(6, prefs().getInt("hours", 0));
        // After initialize, the text set must exist and be empty, not absent.
        assertTrue(prefs().getStringSet("contentList", null).isEmpty());
        // Exactly one alarm, repeating at the parsed interval of 6 hours.
        assertEquals(1, alarms().getScheduledAlarms().size());
        ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
        assertEquals(6 * HOUR, alarm.interval);
    }

    @Test
    public void addContentStoresTheTexts() throws Exception {
        initialize("6");
        call(plugin, "addContent", "a");
        call(plugin, "addContent", "b");
        // Texts are stored as a set, so the order of the addContent calls does not matter.
        assertEquals(Set.of("a", "b"), prefs().getStringSet("contentList", null));
    }

    @Test
    public void showNotificationPostsInAHighImportanceChannel() throws Exception {
        initialize("6");
        call(plugin, "showNotification", "Level 3 unlocked", "News", "events", 7);
        Notification notification = awaitNotification(7, 5000);
        assertNotNull(notification);
        assertEquals("Level 3 unlocked", extra(notification, Notification.EXTRA_TEXT));
        assertEquals("News", extra(notification, Notification.EXTRA_SUB_TEXT));
        assertEquals("events", notification.getChannelId());
        NotificationManager manager = context().getSystemService(NotificationManager.class);
        // The channel named in the call must be created with high importance.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel("events").getImportance());
    }

    @Test
    public void alarmTickPostsAStoredTextWithTheHeading() throws Exception {
        initialize("6");
        call(plugin, "addContent", "a");
        call(plugin, "addContent", "b");
        fireAlarm();
        Notification notification = awaitNotification(1, 5000);
        assertNotNull(notification);
        // An alarm tick posts id 1 on the "default" channel. The heading becomes the sub text, and
        // either stored text may be chosen.
        assertEquals("default", notification.getChannelId());
        assertTrue(Set.of("a", "b").contains(extra(notification, Notification.EXTRA_TEXT)));
        assertEquals("Daily reward", extra(notification, Notification.EXTRA_SUB_TEXT));
        assertNotNull(notification.contentIntent);
    }

    @Test
    public void hoursZeroMeansTwelveAndTextIsRefused() throws Exception {
        // Text that is not a number throws before anything is saved or scheduled; the two checks
        // after it prove that order.
        assertThrows(NumberFormatException.class, () -> initialize("abc"));
        assertTrue(prefs().getAll().isEmpty());
        assertTrue(alarms().getScheduledAlarms().isEmpty());

        initialize("0");
        // The test expects zero to map to 12 hours, that is 43,200,000 ms.
        assertEquals(12 * HOUR, alarms().peekNextScheduledAlarm().interval);
    }

    @Test
    public void initializeAgainEmptiesTheSetAndKeepsOneAlarm() throws Exception {
        initialize("6");
        call(plugin, "addContent", "a");
        // Adding a duplicate text collapses into one entry.
        call(plugin, "addContent", "a");
        assertEquals(Set.of("a"), prefs().getStringSet("contentList", null));

        // Calling initialize again empties the set and replaces the alarm rather than adding a
        // second one.
        initialize("6");
        assertTrue(prefs().getStringSet("contentList", null).isEmpty());
        assertEquals(1, alarms().getScheduledAlarms().size());
    }

    @Test
    public void showNotificationBeforeInitializeOrWithBadIconsPostsNothing() throws Exception {
        // Before initialize, showNotification must not throw (call rethrows the cause) and must
        // post nothing.
        call(plugin, "showNotification", "Level 3 unlocked", "News", "events", 7);
        assertNull(awaitNotification(7, 1000));

        // These strings do not decode to images, and with invalid image data disallowed the decode
        // yields null, so nothing is posted.
        call(plugin, "initialize", "not an icon", "not an icon", "Daily reward", "6");
        call(plugin, "showNotification", "Level 3 unlocked", "News", "events", 7);
        assertNull(awaitNotification(7, 1000));
    }

    @Test
    public void alarmTickWithEmptySetOrNoOrBadIcons() throws Exception {
        initialize("6");
        fireAlarm();
        assertEquals("list is empty", extra(awaitNotification(1, 5000), Notification.EXTRA_TEXT));

        // Clears notification 1 from the first tick so the later null checks cannot see it.
        context().getSystemService(NotificationManager.class).cancelAll();
        // With null icons, an alarm tick is expected to post nothing.
        call(plugin, "initialize", null, null, "Daily reward", "6");
        fireAlarm();
        assertNull(awaitNotification(1, 1000));

        call(plugin, "initialize", "not an icon", "not an icon", "Daily reward", "6");
        fireAlarm();
        assertNull(awaitNotification(1, 1000));
    }
}
