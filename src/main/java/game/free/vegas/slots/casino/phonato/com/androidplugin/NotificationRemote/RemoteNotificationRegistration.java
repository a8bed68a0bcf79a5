/*
 * Receives push messages through Firebase Cloud Messaging and shows each one as a notification.
 * onMessageReceived reads title, body and coins from the message's data map and records a positive
 * coin count as a remote reward in the player preferences. From API 26 it ensures a
 * high-importance channel exists, then posts a custom-layout notification with the default sound
 * that opens MainActivity. onNewToken only logs the new registration token.
 */
package game.free.vegas.slots.casino.phonato.com.androidplugin.NotificationRemote;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import game.free.vegas.slots.casino.phonato.com.androidplugin.activities.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteNotificationRegistration extends FirebaseMessagingService {
    public static final String REG_ID = "regId";

    public RemoteNotificationRegistration() {
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.e("NEW_TOKEN", token);
    }


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        System.out.println("onMessageReceived......");
        // Only the data map is read; each key is looked up by name and yields null when absent,
        // and a null title or body shows as empty text.
        String title = remoteMessage.getData().get("title");
        String message = remoteMessage.getData().get("body");

        long remote_reward = 0;
        try {
            // A missing coins entry gives null, which parseLong rejects with
            // NumberFormatException, so remote_reward stays 0; for example, "120" gives 120.
            remote_reward = Long.parseLong(remoteMessage.getData().get("coins"));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        System.out.println("7Heart Casino title : " + title + " message : " + message + "Remote Message : " + remoteMessage.getData().get("coins"));

        System.out.println("Package Name : " + getPackageName());


        // This is the same preferences file the local notification classes use.
        SharedPreferences prefs = getSharedPreferences(getPackageName() + ".v2.playerprefs", MODE_PRIVATE);

        Resources res = getResources();

        Intent notifyIntent = new Intent(this, MainActivity.class);
        PendingIntent mPendingIntent;
        // Request code 1 is shared with GcmBroadcastReceiver, so FLAG_CANCEL_CURRENT here cancels
        // the pending intent made there.
        mPendingIntent = PendingIntent.getActivity(this, 1, notifyIntent, PendingIntent.FLAG_CANCEL_CURRENT);


        if (remote_reward > 0) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("identifier", "phonato12345");
                jsonObject.put("type", "Remote");
                // The coins are stored as the decimal text of the parsed long, so "0120" becomes
                // "120".
                jsonObject.put("coins", remote_reward + "");

                // This key is shared with GcmBroadcastReceiver, so the most recent remote reward
                // written overwrites any earlier one.
                prefs.edit().putString("RemoteNotificationUserInfo", jsonObject.toString()).commit();
                System.out.println("7Heart Casino Remote startNotification jsonObject : " + jsonObject.toString());

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        // This id matches the other remote handler and the local service, so a new push replaces
        // whichever of their notifications is showing.
        int notificationId = 1234;
        // One channel serves every push and, unlike the local reminders, has no silent twin; the
        // channel's sound is left at its default.
        String channelId = "7HCAD_channel_3";
        String channelName = "7Heart Casino";


        // getIdentifier returns 0 for unknown names, so these resources must exist under exactly
        // these names.
        int icon = res.getIdentifier("app_icon_silhoutte", "drawable", getPackageName());
        int customLayout = res.getIdentifier("custom_notification", "layout", getPackageName());
        int titleViewId = res.getIdentifier("title", "id", getPackageName());
        int text = res.getIdentifier("text", "id", getPackageName());
        RemoteViews customView = new RemoteViews(getPackageName(), customLayout);
        customView.setTextViewText(titleViewId, title);
        customView.setTextViewText(text, message);

        NotificationManager notificationManager;
        // The class-based getSystemService overload exists only from API 23.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            notificationManager = getSystemService(NotificationManager.class);
        } else {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setShowBadge(true);
            notificationChannel.setLightColor(Color.BLUE);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        System.out.println("Icon Silhotte : " + icon);

        // The same pending intent is set here and assigned again to contentIntent after build, so
        // both paths open MainActivity.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(icon)
                .setContent(customView)
                .setContentIntent(mPendingIntent)
                .setContentTitle(title)
                .setContentText(message)
                .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
                .setSound(null)
                .setChannelId(channelId);

        // The builder's sound is first cleared and then set to the default tone, which is the
        // sound used below API 26.
        mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));


        mBuilder.setNumber(1);
        Notification notification = mBuilder.build();
        notification.contentIntent = mPendingIntent;
        // FLAG_AUTO_CANCEL removes the notification once it is tapped.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.when = System.currentTimeMillis();

        notificationManager.notify(notificationId, notification);

    }


}
