/*
 * Tests MainActivity's start, return and quit behaviour through Robolectric, reading and writing
 * the game's preference files directly. On start the activity is expected to copy values from the
 * old prefs file into the current one, but only when the old file marks an existing user, and only
 * once. It must send stored notification rewards to Unity's GameManager and clear posted
 * notifications. UnityConsole captures the messages sent to Unity, and ShadowAlertDialog exposes
 * the quit dialog.
 */
package game.free.vegas.slots.casino.phonato.com.androidplugin.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Window;

import game.free.vegas.slots.casino.phonato.com.androidplugin.UnityConsole;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Game start, back to the running game, and quit on Back.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Reward JSON that is stored in prefs and must come back unchanged in GameManager's message.
     */
    private static final String REWARD = "{\"identifier\":\"phonato12345\",\"type\":\"Daily\",\"coins\":\"250\"}";
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    @Rule
    public final UnityConsole unity = new UnityConsole();

    @Test
    public void gameStartMigratesOldPrefsSendsTheRewardsAndClearsNotifications() {
        // Old values in their old types: coins as a string, spending as a float and the buyer flag
        // as a boolean; newUser false marks a user to migrate.
        oldPrefs().edit().putBoolean("newUser", false).putString("total_coins", "1200").putFloat("total_dollar_spent", 19.99f)
                .putBoolean("is_buyer", true).putInt("level", 7).putString("unique_id", "abc").commit();
        prefs().edit().putString("LocalNotificationUserInfo", REWARD).commit();
        postNotification();

        MainActivity game = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertTrue(game.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        // The string "1200" must arrive as the float 1200.
        assertEquals(1200f, prefs().getFloat("total_value", 0), 0);
        // 19.99 must be stored as the int 19, so the fraction is dropped rather than rounded.
        assertEquals(19, prefs().getInt("total_dollars_spent_3", 0));
        assertEquals(1, prefs().getInt("isbuyer", 0));
        assertEquals(7, prefs().getInt("level", 0));
        assertEquals("abc", prefs().getString("uniqueCode", null));
        assertEquals(1, prefs().getInt("everUsed", 0));
        // After migration the old file is marked newUser true, which is what stops a second run.
        assertTrue(oldPrefs().getBoolean("newUser", false));
        assertTrue(unity.heard("GameManager", "didReceiveLocalNotification", REWARD));
        // An empty remote reward still sends a message; heard matches the line ending right after
        // " : ".
        assertTrue(unity.heard("GameManager", "didReceiveRemoteNotification", ""));
        // The notification posted before start must be cleared.
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void migrationRunsOnlyForAnOldUserAndOnlyOnce() {
        // Without newUser false the old values are not copied.
        oldPrefs().edit().putString("total_coins", "1200").commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertFalse(prefs().contains("total_value"));

        oldPrefs().edit().putBoolean("newUser", false).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        // Changed after the first migration; the third launch must leave total_value at 1200, not
        // 9999.
        oldPrefs().edit().putString("total_coins", "9999").commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(1200f, prefs().getFloat("total_value", 0), 0);
    }

    @Test
    public void tappedNotificationResendsBothRewardsToTheRunningGame() {
        ActivityController<MainActivity> game = Robolectric.buildActivity(MainActivity.class).setup();
        prefs().edit().putString("RemoteNotificationUserInfo", REWARD).commit();
        postNotification();

        // A new intent to the running game stands for a tapped notification.
        game.newIntent(new Intent(app, MainActivity.class));

        assertTrue(unity.heard("GameManager", "didReceiveRemoteNotification", REWARD));
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void backAsksBeforeQuittingAndOnlyYesFinishes() {
        MainActivity game = Robolectric.buildActivity(MainActivity.class).setup().get();
        pressBack(game);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to quit the game?", shadowOf(dialog).getMessage().toString());
        // Choosing No must close the dialog and leave the game running.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(game.isFinishing());

        pressBack(game);
        // Choosing Yes must finish the activity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(game.isFinishing());
    }

    private void pressBack(MainActivity game) {
        // Both down and up are sent, so handling on either key phase is covered.
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void postNotification() {
        // The tests only count notifications, so the content is minimal; id 1598 is the one the
        // game is expected to clear.
        notifications.notify(1598, new Notification.Builder(app, "any").setSmallIcon(android.R.drawable.star_on).build());
    }

    private SharedPreferences oldPrefs() {
        // The old preferences file that migration reads from.
        return app.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);
    }

    private SharedPreferences prefs() {
        // The current preferences file the game writes; the same name UnityHostExample prints.
        return app.getSharedPreferences(app.getPackageName() + ".v2.playerprefs", Context.MODE_PRIVATE);
    }
}
