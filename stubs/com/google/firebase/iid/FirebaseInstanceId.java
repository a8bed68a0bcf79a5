/*
 * Stand-in for the Firebase SDK's FirebaseInstanceId, which registers the device for push
 * messages with Google's servers. Here the registration task completes by itself on the main
 * thread: with a token made once for this install, or with a failure when the device has no
 * connected network.
 */
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.Callable;

public class FirebaseInstanceId {

    private final Context context;

    private FirebaseInstanceId(Context context) {
        this.context = context;
    }

    public static FirebaseInstanceId getInstance() {
        return new FirebaseInstanceId(FirebaseApp.getInstance().getApplicationContext());
    }

    public Task<InstanceIdResult> getInstanceId() {
        return Tasks.call(new Callable<InstanceIdResult>() {
            @Override
            public InstanceIdResult call() throws IOException {
                ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo network = connectivity.getActiveNetworkInfo();
                if (network == null || !network.isConnected()) {
                    throw new IOException("SERVICE_NOT_AVAILABLE");
                }
                SharedPreferences prefs = context.getSharedPreferences("firebase_instance_id", Context.MODE_PRIVATE);
                String stored = prefs.getString("token", null);
                if (stored == null) {
                    stored = UUID.randomUUID().toString().replace("-", "");
                    prefs.edit().putString("token", stored).commit();
                }
                final String token = stored;
                return new InstanceIdResult() {
                    @Override
                    public String getToken() {
                        return token;
                    }
                };
            }
        });
    }
}
