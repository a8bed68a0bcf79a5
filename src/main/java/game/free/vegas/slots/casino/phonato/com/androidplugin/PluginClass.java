/*
 * Bridges a Unity game to Android services through static methods that schedule and cancel local
 * alarm notifications, fetch a Firebase messaging token, log AppsFlyer events, request storage
 * permission, start an in-app purchase screen and read or store device details. Several methods
 * reopen the same "<package>.v2.playerprefs" preferences file and keep it in the shared prefs
 * field. Alarm request codes are kept as a JSON list under "notification_request_codes":
 * scheduleNotification adds to it and cancelAllNotifications reads and clears it. Results go back
 * to Unity either as return values or through UnitySendMessage.
 */
package game.free.vegas.slots.casino.phonato.com.androidplugin;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.unity3d.player.UnityPlayer;

import game.free.vegas.slots.casino.phonato.com.androidplugin.NotificationLocal.LocalNotificationReceiver;
import game.free.vegas.slots.casino.phonato.com.androidplugin.Utils.Utilities;
import game.free.vegas.slots.casino.phonato.com.androidplugin.activities.InappActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class PluginClass {

    /**
     * Reassigned by every method that touches preferences; the token listeners in
     * registerUserNotifications read it later, which works because that method sets it before
     * registering them.
     */
    private static SharedPreferences prefs = null;

    /**
     * Base for alarm request codes. It lives only in memory, so it returns to 1000 on each process
     * start and on cancelAllNotifications; scheduling skips the codes still in the stored list.
     */
    private static int requestCode = 1000;
    /**
     * In-memory copy of the stored code list, reloaded from preferences at the start of
     * scheduleNotification and cancelAllNotifications, so the stored JSON is what counts between
     * calls.
     */
    private static ArrayList<Integer> notificationRequestCodes;
    private static Gson gson = new Gson();

    /**
     * The product id is passed through a static field on InappActivity rather than as an intent
     * extra, and it is set before the activity is started.
     */
    public static void purchaseProductWithIdentifier(Context context, final String identifier) {
        System.out.println("XXX Buy Item button Id : "+identifier);
        InappActivity.item = identifier;
        Intent intent = new Intent(context, InappActivity.class);
        context.startActivity(intent);
    }

    /**
     * The OK button makes the same request as checkForPermission with request code 0, so the
     * answer comes back to the activity's permission callback under 0; cancelling the dialog makes
     * no request at all.
     */
    private static void showExternalStoragePermissionPopup(final Activity unityActivity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(unityActivity);
        builder.setMessage("7Heart Casino requires access to your external storage so that it can save downloaded games (and shorten loading times). Give 7Heart Casino permission to continue.");
        builder.setCancelable(true);
        builder.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id){
                ActivityCompat.requestPermissions(unityActivity,new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
                dialog.cancel();
            }
        });
        AlertDialog alertDialog=builder.create();
        alertDialog.show();
    }

    /**
     * Runs only on API 23 and up, where storage permission is granted at runtime; if it is already
     * granted nothing happens.
     */
    public static void checkForPermission(final Activity unityPlayerActivity) {
        // Check if we have write permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheck = ContextCompat.checkSelfPermission(unityPlayerActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                // Should we show an explanation to the user?
                if (ActivityCompat.shouldShowRequestPermissionRationale(unityPlayerActivity,Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    System.out.println( "7Heart Casino show an expansion.");
                    showExternalStoragePermissionPopup(unityPlayerActivity);
                } else {
                    ActivityCompat.requestPermissions(unityPlayerActivity, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 0);
                }
            }
        }
    }

    public static void initializeFireBase(Activity unityActivity) {
        FirebaseApp.initializeApp(unityActivity.getApplicationContext());
    }

    public static void registerUserNotifications(Activity unityActivity) {

        System.out.println("7Heart Casino registerUserNotifications");
        // Set first because the success and failure listeners below write through this shared
        // field.
        prefs = unityActivity.getSharedPreferences(unityActivity.getPackageName() + ".v2.playerprefs", Context.MODE_PRIVATE);

        try
        {
            FirebaseMessaging firebaseMessaging;
            firebaseMessaging = FirebaseMessaging.getInstance();
            firebaseMessaging.setAutoInitEnabled(true);

            FirebaseApp.initializeApp(unityActivity.getApplicationContext());

            // On success the token is saved and also handed to the Unity object "GameManager" so
            // the game gets it without polling.
            FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(unityActivity, new OnSuccessListener<InstanceIdResult>() {
                @Override
                public void onSuccess(InstanceIdResult instanceIdResult) {
                    String newToken = instanceIdResult.getToken();
                    System.out.println("7Heart Casino New Token : "+newToken);
                    prefs.edit().putString("IOSDeviceToken", newToken).commit();
                    UnityPlayer.UnitySendMessage("GameManager", "didRegisterForRemoteNotificationsWithDeviceToken", newToken);
                }
            });
            // A second getInstanceId call carries the failure listener; both listeners are tied to
            // the activity, so the Task API drops them if the activity stops first.
            FirebaseInstanceId.getInstance().getInstanceId().addOnFailureListener(unityActivity, new OnFailureListener()
            {
                @Override
                public void onFailure(@NonNull Exception e)
                {
                    // On failure a fixed placeholder is stored under the token key so it is not
                    // left unset; Unity gets no message in this case.
                    prefs.edit().putString("IOSDeviceToken", "LocalNotificationnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnn").commit();
                }
            });
        }
        catch (Exception ex)
        {
            // Same placeholder when setting up messaging throws before any task is returned.
            prefs.edit().putString("IOSDeviceToken", "LocalNotificationnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnn").commit();
            System.out.println( "7Heart Casino fcm exception : "+ex);
        }
    }

    public static void scheduleNotification(Context context,long scheduleTimeSecond,String type,String title, String message, String reward_coins,boolean isSound) {
        // Seconds become whole minutes by integer division, so 150 gives 2 and anything under 60
        // gives 0, an alarm due about now.
        int scheduleTimeMin = (int) scheduleTimeSecond / 60;

        // Each alarm needs its own code. Reusing a code that is still pending replaces that alarm,
        // because the PendingIntent matches, instead of adding a new one: listed codes are skipped.
        requestCode++ ;
        prefs = context.getSharedPreferences(context.getPackageName() + ".v2.playerprefs", Context.MODE_PRIVATE);

        // The default is "[]", so the first call ever parses to an empty list rather than null.
        String emptyCodesJson = gson.toJson(new ArrayList<Integer>());
        notificationRequestCodes = gson.fromJson(prefs.getString("notification_request_codes", emptyCodesJson),
                new TypeToken<ArrayList<Integer>>(){}.getType());
        // Example: counter at 1000 with stored list [1001, 1002]; the increment gives 1001, the
        // loop moves past 1001 and 1002, and 1003 is used and appended.
        while (notificationRequestCodes.contains(requestCode)) {
            requestCode++;
        }
        // The code is saved before the alarm is set, and taken off the list again if setting the
        // alarm throws below.
        notificationRequestCodes.add(requestCode);

        String jsonnotificationRequestCodes = gson.toJson(notificationRequestCodes);
        // commit writes synchronously, so the updated list is on disk before the alarm is set.
        prefs.edit().putString("notification_request_codes", jsonnotificationRequestCodes).commit();

        System.out.println("7Heart Casino scheduleNotification notification code : "+notificationRequestCodes);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE); // Get system Time & added with notification after specific minutes
        Calendar currentTime = Calendar.getInstance();
        currentTime.setTime((new Date()));
        currentTime.set(Calendar.HOUR_OF_DAY, currentTime.get(Calendar.HOUR_OF_DAY));
        currentTime.set(Calendar.MINUTE, currentTime.get(Calendar.MINUTE));
        currentTime.set(Calendar.SECOND, currentTime.get(Calendar.SECOND));

        // Fire time is the current wall-clock time plus the whole minutes from above.
        currentTime.add(Calendar.MINUTE, scheduleTimeMin);
        // These extras are what LocalNotificationReceiver gets, including the code this alarm was
        // scheduled under.
        Intent intent = new Intent(context, LocalNotificationReceiver.class);
        intent.putExtra("notification_title", title);
        intent.putExtra("notification_message", message);
        intent.putExtra("notification_reward_coins", reward_coins);
        intent.putExtra("notification_type",type);
        intent.putExtra("notification_sound", isSound);
        intent.putExtra("notification_request_code", requestCode);

        // FLAG_UPDATE_CURRENT replaces the extras if a PendingIntent with this code and intent
        // already exists; because listed codes are skipped, this usually creates a new one.
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        try
        {
            // API 23+ uses an exact alarm that may fire in Doze, API 19 to 22 uses setExact, and
            // older versions use set, which was already exact there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, currentTime.getTimeInMillis(), pendingIntent);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, currentTime.getTimeInMillis(), pendingIntent);
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, currentTime.getTimeInMillis(), pendingIntent);
            }
        }
        catch (Exception ex)
        {
            // Integer.valueOf makes this remove(Object) and not remove by index, which could drop
            // the wrong entry or throw.
            notificationRequestCodes.remove(Integer.valueOf(requestCode));
            prefs.edit().putString("notification_request_codes", gson.toJson(notificationRequestCodes)).commit();
            System.out.println("7Heart Casino scheduleNotification exception : "+ex);
        }
        System.out.println("Type : "+type  + "Minutes : "+scheduleTimeMin);
    }

    /**
     * Cancels every alarm whose code is in the stored list, then empties the list and resets the
     * counter so codes start again from 1001.
     */
    public static void cancelAllNotifications(Context context) {
        prefs = context.getSharedPreferences(context.getPackageName() + ".v2.playerprefs", Context.MODE_PRIVATE);

        String emptyCodesJson = gson.toJson(new ArrayList<Integer>());
        notificationRequestCodes = gson.fromJson(prefs.getString("notification_request_codes", emptyCodesJson),
                new TypeToken<ArrayList<Integer>>(){}.getType());
        for (int i = 0; i < notificationRequestCodes.size(); i++) {
            // Must match the intent used when scheduling so the pending alarm is cancelled
            Intent intent = new Intent(context, LocalNotificationReceiver.class);

            // Intent matching ignores extras, so a bare intent to the receiver with the same
            // request code finds the PendingIntent made in scheduleNotification.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                    notificationRequestCodes.get(i),
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            // Cancelling the PendingIntent itself makes it invalid, so the alarm holding it no
            // longer delivers to the receiver.
            pendingIntent.cancel();
        }

        notificationRequestCodes.clear();
        String jsonRequestCodes = gson.toJson(notificationRequestCodes);
        prefs.edit().putString("notification_request_codes", jsonRequestCodes).commit();
        // Safe to restart at 1000 only because the stored list was cleared just above.
        requestCode = 1000;

        System.out.println("7Heart Casino cancelAllNotifications notification code : "+notificationRequestCodes);
    }

    /**
     * Registers the conversion listener again on each call before logging; the event payload is a
     * map with the single given key and value.
     */
    public static void trackAppsFlyerEventsAndroid(Activity context,String EVENT_NAME,String key,String value)
    {
        registerAppsFlyerConversionData(context);

        Map<String, Object> eventValue = new HashMap<String, Object>();
        eventValue.put(key, value);

        AppsFlyerLib.getInstance().trackEvent(context, EVENT_NAME, eventValue);
    }

    /**
     * Each callback only logs to standard output; no result is passed on to Unity.
     */
    private static void registerAppsFlyerConversionData(Activity context) {
        AppsFlyerLib.getInstance().registerConversionListener(context, new AppsFlyerConversionListener() {
            @Override
            public void onConversionDataSuccess(Map<String, Object> conversionData) {
                System.out.println("AppsFlyer conversion data : " + conversionData);
            }

            @Override
            public void onConversionDataFail(String errorMessage) {
                System.out.println("AppsFlyer conversion data failed : " + errorMessage);
            }

            @Override
            public void onAppOpenAttribution(Map<String, String> attributionData) {
                System.out.println("AppsFlyer app open attribution : " + attributionData);
            }

            @Override
            public void onAttributionFailure(String errorMessage) {
                System.out.println("AppsFlyer attribution failed : " + errorMessage);
            }
        });
    }

    /**
     * Returns the first id ever stored: if "MyDeviceID" holds a non-empty value it is returned and
     * the argument is ignored; otherwise the argument is saved and returned. Example: first call
     * with "abc" stores and returns "abc", a later call with "xyz" still returns "abc".
     */
    public static String GetSetUDIDToKeychain(Activity context,String DeviceIdentifer)
    {
        prefs = context.getSharedPreferences(context.getPackageName() + ".v2.playerprefs", Context.MODE_PRIVATE);
        String DeviceUniqueID = prefs.getString("MyDeviceID", "");

        System.out.println("AppDefault MyDeviceID GetSetUDIDToKeychain : " + DeviceUniqueID);

        if (!DeviceUniqueID.equalsIgnoreCase(""))
        {
            System.out.println("AppDefault MyDeviceID GetSetUDIDToKeychain not null : " + DeviceUniqueID);
            return DeviceUniqueID;
        }
        // Storing a null argument with putString acts as a removal, so the next call would find
        // the key empty again.
        prefs.edit().putString("MyDeviceID", DeviceIdentifer).commit();
        System.out.println("AppDefault MyDeviceID GetSetUDIDToKeychain final : " + DeviceUniqueID);
        return DeviceIdentifer;
    }

    public static String GetDeviceSystemName() {
        // Delegates to Utilities; the string it builds comes from there.
        return Utilities.getDeviceName();
    }

    public static String GetDeviceModel() {
        // Build.MODEL is the end-user-visible model name set by the device maker.
        return Build.MODEL;
    }

    /**
     * Release string such as "10", not the API level number.
     */
    public static  String GetDeviceOSVersion() {return Build.VERSION.RELEASE;}

    public static void RedirectToAppStoreRatingPage(Activity context) {
        final String my_package_name = context.getPackageName();
        System.out.println("7Heart Casino RedirectToAppStoreRatingPage : "+my_package_name);
        // Passes the game's own package name to Utilities, which decides how the store page or app
        // is opened.
        Utilities.openAppIfInstalled(context, my_package_name);
    }

    public static void deleteLocalNotificationKey(Activity context)
    {
        prefs = context.getSharedPreferences(context.getPackageName() + ".v2.playerprefs", Context.MODE_PRIVATE);
        // Removing a missing key is a no-op, so this can be called repeatedly.
        prefs.edit().remove("LocalNotificationUserInfo").commit();
    }

    public static boolean isInternetAvailableNative(Activity context)
    {
        // Returns whatever Utilities.isOnline reports for this activity's context.
        return Utilities.isOnline(context);
    }
}
