/*
 * Robolectric tests that call PluginClass's static entry points with a freshly launched
 * MainActivity or with the application. Each test then reads the outcome from shadows: permission
 * requests, dialogs, alarms, started activities, preferences, and what the UnityConsole rule
 * reports through heard. The preferences read in prefs are the file the plugin writes.
 */
package game.free.vegas.slots.casino.phonato.com.androidplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Build;

import com.appsflyer.AppsFlyerConversionListener;
import com.google.firebase.FirebaseApp;

import game.free.vegas.slots.casino.phonato.com.androidplugin.activities.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The jobs that Unity's scripts start by calling PluginClass with the game's activity.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginClassTest {
    /**
     * Stored as the token when registration runs offline. It is also the default for getString, so
     * an unchanged value shows that nothing else was stored.
     */
    private static final String PLACEHOLDER = "LocalNotificationnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnn";
    private final Application app = RuntimeEnvironment.getApplication();
    @Rule
    public final UnityConsole unity = new UnityConsole();

    /**
     * Three stages. A first request asks directly. After a refusal, a dialog explains first and
     * asks only when its positive button is clicked. Once the permission is granted, nothing is
     * asked.
     */
    @Test
    public void storagePermissionIsAskedWithAnExplanationAfterARefusal() {
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        MainActivity game = launchGame();
        PluginClass.checkForPermission(game);
        assertArrayEquals(storage, shadowOf(game).getLastRequestedPermission().requestedPermissions);

        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(storage[0], true);
        game = launchGame();
        PluginClass.checkForPermission(game);
        // With the rationale flag set, no request is made until the dialog is answered.
        assertNull(shadowOf(game).getLastRequestedPermission());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(storage, shadowOf(game).getLastRequestedPermission().requestedPermissions);

        // Each stage launches a new activity, so the last recorded request starts empty.
        shadowOf(app).grantPermissions(storage);
        game = launchGame();
        PluginClass.checkForPermission(game);
        assertNull(shadowOf(game).getLastRequestedPermission());
    }

    @Test
    public void initializeFireBaseMakesTheAppOfThisGame() {
        PluginClass.initializeFireBase(launchGame());
        assertSame(app, FirebaseApp.getInstance().getApplicationContext());
    }

    @Test
    public void pushRegistrationStoresAndSendsTheTokenOrThePlaceholderOffline() {
        MainActivity game = launchGame();
        PluginClass.registerUserNotifications(game);
        shadowOf(Looper.getMainLooper()).idle();
        // The placeholder default makes assertFalse prove that a real token was stored. The same
        // token must reach GameManager.
        String token = prefs().getString("IOSDeviceToken", PLACEHOLDER);
        assertFalse(token.equals(PLACEHOLDER));
        assertTrue(unity.heard("GameManager", "didRegisterForRemoteNotificationsWithDeviceToken", token));

        // No active network counts as offline, so the placeholder is stored instead of a token.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        PluginClass.registerUserNotifications(game);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PLACEHOLDER, prefs().getString("IOSDeviceToken", null));
    }

    @Test
    public void remindersAreScheduledInWholeMinutesAndListed() {
        // Delays are in seconds and rounded down to whole minutes. 150 becomes 2 minutes, which is
        // 120_000 ms after now, and 59 becomes 0, so that alarm is due now. Both are checked
        // within 2 seconds.
        long now = System.currentTimeMillis();
        PluginClass.scheduleNotification(app, 150, "Daily", "Bonus", "Collect it", "250", true);
        PluginClass.scheduleNotification(app, 59, "Daily", "Bonus", "Collect it", "250", true);
        List<ShadowAlarmManager.ScheduledAlarm> alarms = alarms().getScheduledAlarms();
        assertEquals(2, alarms.size());
        // The alarm order is not assumed, so the two are sorted by trigger time.
        ShadowAlarmManager.ScheduledAlarm later = alarms.get(0).triggerAtTime > alarms.get(1).triggerAtTime ? alarms.get(0) : alarms.get(1);
        ShadowAlarmManager.ScheduledAlarm sooner = later == alarms.get(0) ? alarms.get(1) : alarms.get(0);
        assertEquals(now + 120_000, later.triggerAtTime, 2_000);
        assertEquals(now, sooner.triggerAtTime, 2_000);
        assertTrue(later.allowWhileIdle);
        int first = shadowOf(later.operation).getRequestCode();
        // Codes rise by one in scheduling order and are stored as a JSON array.
        assertEquals(first + 1, shadowOf(sooner.operation).getRequestCode());
        assertEquals("[" + first + "," + (first + 1) + "]", prefs().getString("notification_request_codes", null));
        Intent reminder = shadowOf(later.operation).getSavedIntent();
        assertEquals("250", reminder.getStringExtra("notification_reward_coins"));
        // Each alarm's intent carries its own request code, which is what lets a fired reminder
        // remove itself from the list.
        assertEquals(first, reminder.getIntExtra("notification_request_code", 0));
    }

    @Test
    public void cancellingRemindersCancelsEveryAlarmAndRestartsTheCodes() {
        PluginClass.scheduleNotification(app, 60, "Daily", "Bonus", "Collect it", "250", true);
        PluginClass.scheduleNotification(app, 120, "Daily", "Bonus", "Collect it", "250", true);
        // Every scheduled alarm's PendingIntent is cancelled and the list is emptied. The next
        // code is then 1001.
        PluginClass.cancelAllNotifications(app);
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            assertTrue(shadowOf(alarm.operation).isCanceled());
        }
        assertEquals("[]", prefs().getString("notification_request_codes", null));
        PluginClass.scheduleNotification(app, 60, "Daily", "Bonus", "Collect it", "250", true);
        assertEquals("[1001]", prefs().getString("notification_request_codes", null));

        // After a restart the counter is back at 1000 while an earlier run's alarm is still listed.
        PluginClass.cancelAllNotifications(app);
        // A stored list left from an earlier run.
        prefs().edit().putString("notification_request_codes", "[1001]").commit();
        PluginClass.scheduleNotification(app, 60, "Daily", "Bonus", "Collect it", "250", true);
        // The new code does not repeat the listed 1001, and the old entry is kept.
        assertEquals("[1001,1002]", prefs().getString("notification_request_codes", null));
    }

    /**
     * instrumentedPackages lets Robolectric apply the shadow to this non-SDK library class.
     */
    @Test
    @Config(shadows = AppsFlyerCalls.class, instrumentedPackages = "com.appsflyer")
    public void analyticsEventReachesAppsFlyerWithItsPair() {
        PluginClass.trackAppsFlyerEventsAndroid(launchGame(), "af_purchase_chips", "chips", "chips_3");
        // The conversion listener is registered as part of the call, along with the event and its
        // single key-value pair.
        assertNotNull(AppsFlyerCalls.conversionListener);
        assertEquals("af_purchase_chips", AppsFlyerCalls.eventName);
        assertEquals(Collections.singletonMap("chips", "chips_3"), AppsFlyerCalls.eventValues);
    }

    /** Records what the game hands to the AppsFlyer SDK. */
    @Implements(className = "com.appsflyer.AppsFlyerLibCore", isInAndroidSdk = false)
    public static class AppsFlyerCalls {
        /**
         * Static, so each shadowed call overwrites what the previous one recorded.
         */
        static AppsFlyerConversionListener conversionListener;
        static String eventName;
        static Map<String, Object> eventValues;

        @Implementation
        protected void registerConversionListener(Context context, AppsFlyerConversionListener listener) {
            conversionListener = listener;
        }

        @Implementation
        protected void trackEvent(Context context, String name, Map<String, Object> values) {
            eventName = name;
            eventValues = values;
        }
    }

    @Test
    public void firstStoredDeviceIdWins() {
        // The second id is ignored because one is already stored.
        MainActivity game = launchGame();
        assertEquals("first-id", PluginClass.GetSetUDIDToKeychain(game, "first-id"));
        assertEquals("first-id", PluginClass.GetSetUDIDToKeychain(game, "second-id"));
    }

    @Test
    public void deviceFactsNameMakerAndModel() {
        // A lowercase maker is capitalised and joined with the model. A model that already starts
        // with the maker, ignoring case, is used alone and capitalised.
        ShadowBuild.setManufacturer("samsung");
        ShadowBuild.setModel("SM-G960F");
        assertEquals("Samsung SM-G960F", PluginClass.GetDeviceSystemName());
        assertEquals("SM-G960F", PluginClass.GetDeviceModel());
        assertEquals(Build.VERSION.RELEASE, PluginClass.GetDeviceOSVersion());
        ShadowBuild.setManufacturer("Google");
        ShadowBuild.setModel("google Pixel");
        assertEquals("Google Pixel", PluginClass.GetDeviceSystemName());
    }

    @Test
    public void ratingOpensTheStoreAppOrElseTheWebPage() {
        MainActivity game = launchGame();
        // With no activity for the market link, the web page is opened.
        PluginClass.RedirectToAppStoreRatingPage(game);
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=" + app.getPackageName()), shadowOf(game).getNextStartedActivity().getData());

        Uri store = Uri.parse("market://details?id=" + app.getPackageName());
        ResolveInfo storeApp = new ResolveInfo();
        storeApp.activityInfo = new ActivityInfo();
        storeApp.activityInfo.packageName = "com.android.vending";
        storeApp.activityInfo.name = "StoreActivity";
        // Once an activity resolves the market intent, the market link itself is opened.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, store), storeApp);
        PluginClass.RedirectToAppStoreRatingPage(game);
        assertEquals(store, shadowOf(game).getNextStartedActivity().getData());
    }

    @Test
    public void deleteLocalNotificationKeyForgetsTheReward() {
        // Only the local record is removed, and the remote one stays.
        prefs().edit().putString("LocalNotificationUserInfo", "{}").putString("RemoteNotificationUserInfo", "{}").commit();
        PluginClass.deleteLocalNotificationKey(launchGame());
        assertFalse(prefs().contains("LocalNotificationUserInfo"));
        assertTrue(prefs().contains("RemoteNotificationUserInfo"));
    }

    @Test
    public void onlineCheckFollowsTheNetwork() {
        MainActivity game = launchGame();
        assertTrue(PluginClass.isInternetAvailableNative(game));
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(PluginClass.isInternetAvailableNative(game));
    }

    /**
     * setup drives a new activity through create, start and resume.
     */
    private MainActivity launchGame() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences(app.getPackageName() + ".v2.playerprefs", Context.MODE_PRIVATE);
    }
}
