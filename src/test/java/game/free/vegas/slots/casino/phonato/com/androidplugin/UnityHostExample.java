/*
 * Runs the game end to end under Robolectric and prints each step with a "===" prefix, so a reader
 * can follow the output. It launches MainActivity, registers UnpaidPlayStore as the device's
 * store, and calls PluginClass the way Unity's scripts would. The scheduled reward notification is
 * fired, posted and tapped, then a chips purchase runs until the store's unpaid answer finishes
 * InappActivity. Nothing is asserted; a missing notification or started activity shows up as an
 * exception.
 */
package game.free.vegas.slots.casino.phonato.com.androidplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.android.vending.billing.UnpaidPlayStore;

import game.free.vegas.slots.casino.phonato.com.androidplugin.activities.InappActivity;
import game.free.vegas.slots.casino.phonato.com.androidplugin.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays the host's part: Android starts the game, and the game's scripts call PluginClass as
 * Unity would. Run it with: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void playTheGame() throws Exception {
        // Sends android.util.Log output to stdout, so the plugin's log lines appear between the
        // "===" lines.
        ShadowLog.stream = System.out;
        say("Android starts the game");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity game = controller.get();
        // The store must be registered before the purchase at the later step; it is installed
        // after setup, so the game's start runs without it.
        PlayStoreOnDevice.install(app, new UnpaidPlayStore());

        say("Unity: initializeFireBase and registerUserNotifications");
        PluginClass.initializeFireBase(game);
        PluginClass.registerUserNotifications(game);
        // Runs the work those two calls posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();

        say("Unity: scheduleNotification for a reward of 500 coins in an hour");
        PluginClass.scheduleNotification(game, 3600, "Daily", "Daily bonus", "Your bonus is ready!!", "500", true);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        say("the hour passes: the alarm fires");
        // Fires the alarm's PendingIntent directly instead of advancing the clock by 3600 seconds.
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        // Reads back notification id 1598; if nothing was posted under it, shown is null and the
        // next line throws.
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1598);
        say("notification posted: id 1598 on " + shown.getChannelId() + ", layout "
                + app.getResources().getResourceEntryName(shown.contentView.getLayoutId()));

        say("the player taps it: the game comes back");
        // Delivers the intent the notification would send on a tap to the already running
        // MainActivity.
        controller.newIntent(shadowOf(shown.contentIntent).getSavedIntent());

        say("Unity: purchaseProductWithIdentifier chips_1");
        PluginClass.purchaseProductWithIdentifier(game, "chips_1");
        InappActivity buy = Robolectric.buildActivity(InappActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
        // Waits at most 500 rounds of 10 ms, about 5 seconds plus idling, for the purchase flow to
        // finish the activity.
        for (int i = 0; i < 500 && !buy.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        say("purchase ended: the store answered unpaid, InappActivity finishing = " + buy.isFinishing());

        say("stored prefs: " + app.getSharedPreferences(app.getPackageName() + ".v2.playerprefs", Context.MODE_PRIVATE).getAll());
    }

    private static void say(String line) {
        System.out.println("=== " + line);
    }
}
