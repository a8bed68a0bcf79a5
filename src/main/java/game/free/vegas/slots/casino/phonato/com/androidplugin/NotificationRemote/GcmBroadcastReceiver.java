/*
 * Shows a broadcast carrying message and value string extras as a notification. onReceive keeps
 * the context in a field and passes the intent to sendNotification. sendNotification ignores
 * intents without a message and parses value as an int. A positive value is recorded as a remote
 * reward in the player preferences. It then posts a custom-layout notification with the default
 * sound that opens MainActivity when tapped.
 */
package game.free.vegas.slots.casino.phonato.com.androidplugin.NotificationRemote;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import game.free.vegas.slots.casino.phonato.com.androidplugin.activities.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class GcmBroadcastReceiver extends BroadcastReceiver {
    final static String TAG = "RemoteNotifi receiver";
    /**
     * This field is set at the start of onReceive and read by sendNotification for the pending
     * intent, so it must be assigned before that call.
     */
    private Context mContext;

    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;
        sendNotification(intent, context);
        // RESULT_OK reports success to the sender when the broadcast is ordered.
        setResultCode(Activity.RESULT_OK);
    }

    private void sendNotification(Intent intent, final Context context) {
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + ".v2.playerprefs", Context.MODE_PRIVATE);

        Resources res = context.getResources();
        
        // Intents without a message extra stop here, before any preferences write or notification.
        if(intent.getStringExtra("message") == null){
            return;
        }
        final String message = intent.getStringExtra("message");
        // value arrives as text; for example, "300" becomes 300, which enables the reward record
        // below.
        final int value = Integer.parseInt(intent.getStringExtra("value"));
        Log.e(TAG, "message  " + message);
        Log.e(TAG, "value  " + value);

        Intent notifyIntent = new Intent(mContext, MainActivity.class);
        PendingIntent mPendingIntent;

        // Request code 1 with FLAG_CANCEL_CURRENT replaces any earlier pending intent for
        // MainActivity with that code, including the one made by RemoteNotificationRegistration.
        mPendingIntent = PendingIntent.getActivity(mContext, 1, notifyIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        if (value > 0) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("identifier", "phonato12345");
                jsonObject.put("type", "Remote");
                // The coins are written as the decimal text of the parsed int, so "0300" is stored
                // as "300".
                jsonObject.put("coins", value + "");

                // This key is separate from the local reminder key and shared with
                // RemoteNotificationRegistration; commit makes the last remote reward written win.
                prefs.edit().putString("RemoteNotificationUserInfo", jsonObject.toString()).commit();
                System.out.println("7Heart Casino Remote startNotification jsonObject : " + jsonObject.toString());

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        int icon = res.getIdentifier("app_icon_silhoutte", "drawable", context.getPackageName());
        int customLayout = res.getIdentifier("custom_notification", "layout", context.getPackageName());
        int title = res.getIdentifier("title", "id", context.getPackageName());
        int text = res.getIdentifier("text", "id", context.getPackageName());
        RemoteViews customView = new RemoteViews(context.getPackageName(), customLayout);
        // The title text is fixed, and only the body comes from the broadcast.
        customView.setTextViewText(title, "7Heart Casino");
        customView.setTextViewText(text, message);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "")
                .setSmallIcon(icon)
                .setContent(customView);

        mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

        mBuilder.setNumber(1);
        Notification notification = mBuilder.build();
        notification.contentIntent = mPendingIntent;
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        // setNumber(1) followed by this increment leaves the posted count at 2.
        notification.number += 1;
        notification.when = System.currentTimeMillis();


        // Id 1234 matches the other remote handler and the local service, so whichever posts last
        // replaces the one showing.
        notificationManager.notify(1234, notification);

    }


}
