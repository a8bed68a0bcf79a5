/*
 * Turns a scheduled broadcast into a visible reminder. onReceive copies the intent extras into
 * fields, then startNotification works only from those fields. If the reward parses above zero, it
 * stores a reward record in the player preferences. It then posts a custom-layout notification on
 * a sounding or a silent channel. Last, it removes this broadcast's request code from the JSON
 * list of pending codes kept in the same preferences.
 */
package game.free.vegas.slots.casino.phonato.com.androidplugin.NotificationLocal;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import game.free.vegas.slots.casino.phonato.com.androidplugin.activities.MainActivity;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalNotificationReceiver extends BroadcastReceiver {
    /**
     * These defaults apply only when the intent or its extras are null; once extras exist, a
     * missing string key overwrites them with null.
     */
    private String notificationTitle = "7Heart Casino";
    private String notificationMessage = "Your bonus is ready!!";
    private String notificationRewardCoins;
    private String notificationType;
    private boolean notificationSound;
    /**
     * Reloaded from preferences on every notification, so the stored JSON, not this static field,
     * is what carries the codes between calls.
     */
    private static ArrayList<Integer> notificationRequestCodes;
    private static Gson gson = new Gson();
    private SharedPreferences prefs;
    private int notificationRequestCode;

    @Override
    public void onReceive(Context context, Intent intent) {
        System.out.println("Local Notificartion Service....");
        // This is the same preferences file the other notification classes use, named after the
        // package plus a fixed suffix.
        prefs = context.getSharedPreferences(
                context.getPackageName() + ".v2.playerprefs", Context.MODE_PRIVATE);

        if (intent != null && intent.getExtras() != null) {
            notificationTitle = intent.getExtras().getString("notification_title");
            notificationMessage = intent.getExtras().getString("notification_message");
            notificationRewardCoins = intent.getExtras().getString("notification_reward_coins");
            notificationType = intent.getExtras().getString("notification_type");
            // getBoolean and getInt give false and 0 for absent keys, so a broadcast without them
            // is silent and uses request code 0.
            notificationSound = intent.getExtras().getBoolean("notification_sound");
            notificationRequestCode = intent.getExtras().getInt("notification_request_code");

        }

        startNotification(context);

    }

    private void startNotification(Context context) {
        long reward_coins=0;

        try {
            // Long.parseLong throws NumberFormatException for null as well as for non-numeric
            // text, so a missing or bad reward leaves reward_coins at 0 and skips the record. For
            // example, "250" gives 250 and "abc" gives 0.
            reward_coins = Long.parseLong(notificationRewardCoins);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        // Request code 4 with FLAG_CANCEL_CURRENT cancels any earlier pending intent with the same
        // code and target before this one is created.
        PendingIntent launchAppIntent = PendingIntent.getActivity(context, 4, new Intent(context, MainActivity.class), PendingIntent.FLAG_CANCEL_CURRENT);


        if (reward_coins > 0) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("identifier", "phonato12345");
                jsonObject.put("type", notificationType);
                // The original string is stored, not the parsed number, so "0250" is kept as
                // "0250".
                jsonObject.put("coins", notificationRewardCoins);

                // commit writes synchronously, so the record exists before the notification
                // appears; a later reward overwrites it under the same key.
                prefs.edit().putString("LocalNotificationUserInfo", jsonObject.toString()).commit();
                System.out.println("7Heart Casino startNotification jsonObject : " + jsonObject.toString());

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        Resources res = context.getResources();
        // Resources are resolved by name at runtime, and getIdentifier returns 0 for an unknown
        // name. The package must therefore ship this drawable and layout, and the layout needs
        // views with ids title and text.
        int icon = res.getIdentifier("app_icon_silhoutte", "drawable", context.getPackageName());
        int customLayout = res.getIdentifier("custom_notification", "layout", context.getPackageName());
        int title = res.getIdentifier("title", "id", context.getPackageName());
        int text = res.getIdentifier("text", "id", context.getPackageName());
        RemoteViews customView = new RemoteViews(context.getPackageName(), customLayout);
        customView.setTextViewText(title, notificationTitle);
        customView.setTextViewText(text, notificationMessage);

        NotificationManager notificationManager;


        // The class-based getSystemService overload exists only from API 23, hence the split.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            notificationManager = context.getSystemService(NotificationManager.class);
        } else {
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }


        String channelId;

        // Two channel ids keep sounding and silent reminders apart, because from API 26 the sound
        // belongs to the channel.
        if (notificationSound) {
            channelId = "7HCAD_channel_1";
        } else {
            channelId = "7HCAD_channel_2";
        }
        System.out.println("Notification : " + notificationSound);

        // Create channel to show notifications.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

            NotificationChannel notificationChannel = new NotificationChannel(channelId, "7Heart Casino", NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setShowBadge(true);
            notificationChannel.setLightColor(Color.BLUE);


            if (!notificationSound) {
                notificationChannel.setSound(null, null);
            }

            // Creating a channel that already exists does not fail, so this can run on every
            // broadcast.
            notificationManager.createNotificationChannel(notificationChannel);
        }

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(icon)
                .setContent(customView)
                .setContentTitle(notificationTitle)
                .setContentText(notificationMessage)
                .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
                .setSound(null)
                .setChannelId(channelId);

        // Only sounding reminders get the default tone on the builder, which is the sound used
        // below API 26.
        if (notificationSound) {
            mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        }


        mBuilder.setNumber(1);
        Notification notification = mBuilder.build();
        notification.contentIntent = launchAppIntent;
        // FLAG_AUTO_CANCEL removes the notification from the shade once it is tapped.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.when = System.currentTimeMillis();

        // The fixed id 1598 makes each new reminder from this receiver replace the one still
        // showing instead of stacking.
        notificationManager.notify(1598, notification);


        // An empty list serialised as JSON is the fallback when no codes have been stored yet.
        String notRequestCodesJson = gson.toJson(new ArrayList<Integer>());
        // Get list of notification codes
        Type listType = new TypeToken<ArrayList<Integer>>() {
        }.getType();
        notificationRequestCodes = gson.fromJson(
                prefs.getString("notification_request_codes", notRequestCodesJson),
                listType);


        // Wrapping the code in Integer selects List.remove(Object), which deletes the first equal
        // element; remove(int) would delete by position instead. With stored [3, 7, 3] and code 3,
        // the list becomes [7, 3]. A code that is not present leaves the list unchanged.
        notificationRequestCodes.remove(new Integer(notificationRequestCode));

        String newCodesJson = gson.toJson(notificationRequestCodes);
        // Writing the trimmed list back keeps the pending codes in step with the reminders already
        // shown.
        prefs.edit().putString("notification_request_codes", newCodesJson).commit();

        System.out.println("7Heart Casino startNotification notification code : " + notificationRequestCodes);
    }

}
