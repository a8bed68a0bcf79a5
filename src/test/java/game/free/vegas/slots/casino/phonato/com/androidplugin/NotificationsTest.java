/*
 * Robolectric tests that start each notification path the way the system would, then read the
 * posted notification, its channel, its custom layout and the reward record written to the game's
 * preferences. The main looper is idled after each trigger so that queued broadcasts and posted
 * work run before the asserts. The notification ids, channel names and JSON records are compared
 * literally with what the production code writes.
 */
package game.free.vegas.slots.casino.phonato.com.androidplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import game.free.vegas.slots.casino.phonato.com.androidplugin.NotificationLocal.LocalNotificationService;
import game.free.vegas.slots.casino.phonato.com.androidplugin.NotificationRemote.RemoteNotificationRegistration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;
import java.util.List;

/**
 * The notification jobs, each started as Android starts it: the alarm's broadcast, the service,
 * a Firebase push and a c2dm broadcast.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Test
    public void reminderAlarmPostsTheNotificationAndStoresTheReward() throws Exception {
        // Two reminders that differ in coins and sound: "250" with sound and "abc" without.
        PluginClass.scheduleNotification(app, 150, "Daily", "Bonus", "Collect it", "250", true);
        PluginClass.scheduleNotification(app, 300, "Weekly", "Quiet", "No sound", "abc", false);
        List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
        // Read before any alarm fires, because after the first fires the stored list should hold
        // only this second code.
        int silentCode = shadowOf(alarms.get(1).operation).getRequestCode();

        // send fires the alarm's PendingIntent, delivering the same broadcast the alarm would.
        alarms.get(0).operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        // Both reminders use id 1598, so the second getNotification(1598) below reads the
        // replacement.
        Notification shown = shadowOf(notifications).getNotification(1598);
        assertEquals("7HCAD_channel_1", shown.getChannelId());
        assertCustomLayout(shown);
        assertEquals("{\"identifier\":\"phonato12345\",\"type\":\"Daily\",\"coins\":\"250\"}", prefs().getString("LocalNotificationUserInfo", null));
        // Firing removed the fired alarm's own code from the list and left the other.
        assertEquals("[" + silentCode + "]", prefs().getString("notification_request_codes", null));

        // Coins that are not a number post the reminder but store no reward record.
        prefs().edit().remove("LocalNotificationUserInfo").commit();
        alarms.get(1).operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        // The silent reminder is posted on a different channel from the one with sound.
        assertEquals("7HCAD_channel_2", shadowOf(notifications).getNotification(1598).getChannelId());
        assertNull(prefs().getString("LocalNotificationUserInfo", null));
        // After the second alarm fires, neither code remains listed.
        assertEquals("[]", prefs().getString("notification_request_codes", null));
    }

    @Test
    public void reminderServicePostsUnlessNotificationsAreOffAndStopsItself() {
        Intent reminder = new Intent(app, LocalNotificationService.class)
                .putExtra("notification_title", "Bonus").putExtra("notification_message", "Collect it")
                .putExtra("notification_reward_coins", "100").putExtra("notification_type", "Daily");
        // The service is created and started directly with the reminder's extras, start id 1.
        ServiceController<LocalNotificationService> service = Robolectric.buildService(LocalNotificationService.class, reminder).create().startCommand(0, 1);
        Notification shown = shadowOf(notifications).getNotification(1234);
        // No sound extra: the reminder is silent, so its channel has no sound.
        assertEquals("my_channel_02", shown.getChannelId());
        assertNull(notifications.getNotificationChannel(shown.getChannelId()).getSound());
        assertCustomLayout(shown);
        assertTrue(prefs().getString("LocalNotificationUserInfo", "").contains("\"coins\":\"100\""));
        // The service does not stop at once. It stops itself only after 1.5 seconds of main-looper
        // time have passed.
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        notifications.cancelAll();
        // With this flag false, nothing is posted, yet the service still stops itself.
        prefs().edit().putBoolean("is_notifications_enabled", false).commit();
        service = Robolectric.buildService(LocalNotificationService.class, reminder).create().startCommand(0, 2);
        assertEquals(0, shadowOf(notifications).size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void firebasePushPostsTheNotificationAndStoresTheReward() {
        // Extras named as in a push payload: title, body and coins.
        Intent push = new Intent(app, RemoteNotificationRegistration.class)
                .putExtra("title", "Gift").putExtra("body", "Free coins").putExtra("coins", "500");
        Robolectric.buildService(RemoteNotificationRegistration.class, push).create().startCommand(0, 1);
        Notification shown = shadowOf(notifications).getNotification(1234);
        assertEquals("7HCAD_channel_3", shown.getChannelId());
        assertEquals("Gift", shadowOf(shown).getContentTitle().toString());
        assertEquals("Free coins", shadowOf(shown).getContentText().toString());
        assertCustomLayout(shown);
        // Pushes are recorded under their own key with type "Remote", apart from the local record.
        assertEquals("{\"identifier\":\"phonato12345\",\"type\":\"Remote\",\"coins\":\"500\"}", prefs().getString("RemoteNotificationUserInfo", null));
    }

    @Test
    public void legacyPushBroadcastPostsTheMessageOnlyWhenItHasOne() {
        // Has coins in "value" but no "message", so nothing may be posted.
        Intent broadcast = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName()).putExtra("value", "500");
        app.sendBroadcast(broadcast);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(notifications).size());

        // putExtra changes the same intent, so the second broadcast also carries "value" 500,
        // which ends up in the record.
        app.sendBroadcast(broadcast.putExtra("message", "Bonus"));
        shadowOf(Looper.getMainLooper()).idle();
        assertCustomLayout(shadowOf(notifications).getNotification(1234));
        assertEquals("{\"identifier\":\"phonato12345\",\"type\":\"Remote\",\"coins\":\"500\"}", prefs().getString("RemoteNotificationUserInfo", null));
    }

    /**
     * Resource ids are looked up by name, so the check needs no generated R class. Both the
     * content view's layout and the small icon must match.
     */
    private void assertCustomLayout(Notification shown) {
        assertEquals(app.getResources().getIdentifier("custom_notification", "layout", app.getPackageName()), shown.contentView.getLayoutId());
        assertEquals(app.getResources().getIdentifier("app_icon_silhoutte", "drawable", app.getPackageName()), shown.getSmallIcon().getResId());
    }

    /**
     * The preferences file that the plugin writes its records and lists to.
     */
    private SharedPreferences prefs() {
        return app.getSharedPreferences(app.getPackageName() + ".v2.playerprefs", Context.MODE_PRIVATE);
    }
}
