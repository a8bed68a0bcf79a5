/*
 * Does the same reminder work as a started service. onStartCommand reads the player preferences
 * and skips everything when notifications are switched off there. Otherwise it copies the intent
 * extras into fields and calls startNotification. In both cases it schedules killService 1.5
 * seconds later. startNotification records a positive reward, posts a custom-layout notification,
 * and drops this request code from the stored JSON list of pending codes.
 */
package game.free.vegas.slots.casino.phonato.com.androidplugin.NotificationLocal;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import game.free.vegas.slots.casino.phonato.com.androidplugin.activities.MainActivity;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Service form of LocalNotificationReceiver. It posts the reminder on the "my_channel_01" channel,
 * or "my_channel_02" when silent, and then stops itself.
 */
public class LocalNotificationService extends Service {
    /**
     * These defaults apply only when the start intent or its extras are null; present extras
     * replace them, with null for any missing string key.
     */
    private String notificationTitle = "7Heart Casino";
    private String notificationMessage = "Your bonus is ready!!";
    private String notificationRewardCoins;
    private String notificationType;
    private boolean notificationSound;
    /**
     * Reloaded from preferences on every call, so it carries nothing between starts that the
     * stored JSON does not.
     */
    private static ArrayList<Integer> notificationRequestCodes;
    private static Gson gson = new Gson();
    private SharedPreferences prefs;
    private int notificationRequestCode;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        prefs = this.getSharedPreferences(
                this.getPackageName() + ".v2.playerprefs", MODE_PRIVATE);

        // A missing is_notifications_enabled key counts as enabled. When it is false, nothing is
        // built, but the delayed stop is still posted.
        if(prefs.getBoolean("is_notifications_enabled",true) == false){
            // new Handler() binds to the calling thread's looper; onStartCommand runs on the main
            // thread, so killService runs there 1500 ms later.
            new Handler().postDelayed(killService,1500);
            return super.onStartCommand(intent, flags, startId);
        }

        if (intent != null && intent.getExtras() != null) {
            notificationTitle = intent.getExtras().getString("notification_title");
            notificationMessage = intent.getExtras().getString("notification_message");
            notificationRewardCoins = intent.getExtras().getString("notification_reward_coins");
            notificationType = intent.getExtras().getString("notification_type");
            notificationSound = intent.getExtras().getBoolean("notification_sound");
            // getBoolean and getInt give false and 0 for absent keys, so such a start is silent
            // and removes code 0.
            notificationRequestCode = intent.getExtras().getInt("notification_request_code");
        }

        // startNotification finishes synchronously before the stop is scheduled, so the
        // notification is posted before stopSelf can run.
        startNotification();
        new Handler().postDelayed(killService,1500);
        return super.onStartCommand(intent, flags, startId);
    }


    private void startNotification() {
        long reward_coins = 0;

        try {
            // A null or non-numeric reward makes parseLong throw NumberFormatException, which
            // leaves reward_coins at 0. For example, "500" gives 500 and null gives 0.
            reward_coins = Long.parseLong(notificationRewardCoins);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        // This uses the same request code 4 and target as LocalNotificationReceiver, so
        // FLAG_CANCEL_CURRENT here also cancels that class's pending intent, and the reverse.
        PendingIntent launchAppIntent = PendingIntent.getActivity(this, 4, new Intent(this, MainActivity.class), PendingIntent.FLAG_CANCEL_CURRENT);


        if (reward_coins > 0) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("identifier", "phonato12345");
                jsonObject.put("type", notificationType);
                // The original string is stored, so "0500" stays "0500".
                jsonObject.put("coins", notificationRewardCoins);

                // commit writes synchronously under the same key LocalNotificationReceiver uses,
                // so the last reward written wins.
                prefs.edit().putString("LocalNotificationUserInfo", jsonObject.toString()).commit();
                System.out.println("7Heart Casino startNotification jsonObject : " + jsonObject.toString());

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        Resources res = getResources();
        // getIdentifier returns 0 for unknown names, so the drawable, the layout and its title and
        // text views must exist under exactly these names.
        int icon = res.getIdentifier("app_icon_silhoutte", "drawable", getPackageName());
        int customLayout = res.getIdentifier("custom_notification", "layout", getPackageName());
        int title = res.getIdentifier("title", "id", getPackageName());
        int text = res.getIdentifier("text", "id", getPackageName());
        RemoteViews customView = new RemoteViews(getPackageName(), customLayout);
        customView.setTextViewText(title, notificationTitle);
        customView.setTextViewText(text, notificationMessage);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // On O and later a channel's sound is fixed once created, so silent reminders get their
        // own channel.
        String channelId = notificationSound ? "my_channel_01" : "my_channel_02";
        // Only the custom view is given; no plain content title or text is set on this builder.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(icon)
                .setContent(customView)
                .setChannelId(channelId);
        // Before O the builder's sound is what plays.
        if (notificationSound) {
            mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // The channel is created on every call with high importance; an existing id does not
            // cause a failure.
            NotificationChannel notificationChannel = new NotificationChannel(channelId, "7Heart Casino", NotificationManager.IMPORTANCE_HIGH);
            if (!notificationSound) {
                notificationChannel.setSound(null, null);
            }
            notificationManager.createNotificationChannel(notificationChannel);
        }
        mBuilder.setNumber(1);
        Notification notification = mBuilder.build();
        notification.contentIntent = launchAppIntent;
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        // setNumber(1) followed by this increment leaves the posted count at 2.
        notification.number += 1;
        notification.when = System.currentTimeMillis();

        // Id 1234 is also used by both remote-message handlers, so a reminder posted here replaces
        // a remote notification still showing, and the reverse.
        notificationManager.notify(1234, notification);

        String notRequestCodesJson = gson.toJson(new ArrayList<Integer>());
        // Get list of notification codes
        Type listType = new TypeToken<ArrayList<Integer>>() {
        }.getType();
        notificationRequestCodes = gson.fromJson(
                prefs.getString("notification_request_codes", notRequestCodesJson),
                listType);


        // Integer boxing selects remove(Object), which deletes the first equal code; for example,
        // [5, 9] with code 9 becomes [5].
        notificationRequestCodes.remove(new Integer(notificationRequestCode));

        String newCodesJson = gson.toJson(notificationRequestCodes);
        prefs.edit().putString("notification_request_codes", newCodesJson).commit();

        System.out.println("7Heart Casino startNotification notification code : " + notificationRequestCodes);
    }

    /**
     * stopSelf without a start id stops the service even if later starts arrived, so each start
     * ends the service after its own 1.5 second delay.
     */
    Runnable killService = new Runnable() {
        @Override
        public void run() {
            stopSelf();
        }
    };
}
