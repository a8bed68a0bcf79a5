/*
 * Unity host activity that moves legacy player data into the current preferences file and hands
 * stored notification payloads to Unity's GameManager. onCreate sets a title-less window and a
 * StrictMode VM policy. It then opens the preferences file, migrates values from the old file
 * once, sends both payloads and clears all notifications. onNewIntent repeats the payload hand-off
 * for a running activity. The back key asks before quitting, and two helpers request external
 * storage permission, with an explanation popup when Android calls for one.
 */
package game.free.vegas.slots.casino.phonato.com.androidplugin.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.KeyEvent;
import android.view.Window;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class MainActivity extends UnityPlayerActivity 
{
      /**
       * Player preferences stored under the package name plus .v2.playerprefs; onCreate and
       * onNewIntent both read notification payloads from it.
       */
      private SharedPreferences prefs;

      /**
       * onCreate
       * @param savedInstanceState
       */
	 @Override
    protected void onCreate(Bundle savedInstanceState) 
    { 	 
    	// A window feature only takes effect before a content view exists, so it is requested
    	// ahead of super.onCreate.
    	this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);  
        
        try {
		        // VM policy that logs each violation and then kills the process; any failure while
		        // building it is ignored.
		        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()   
		                .penaltyLog()  
		                .penaltyDeath()  
		                .build());
        }
        catch (Exception e) {
			 
		}
        
        // The file is opened before migration, which writes into it, and before the payloads are
        // read from it.
        prefs = getSharedPreferences(getPackageName()+".v2.playerprefs", Context.MODE_PRIVATE);
        migrateUserPrefData();
        // Empty strings are sent when no payload is stored.
        UnityPlayer.UnitySendMessage("GameManager", "didReceiveLocalNotification", prefs.getString("LocalNotificationUserInfo", "")); // send to Unity
        UnityPlayer.UnitySendMessage("GameManager", "didReceiveRemoteNotification", prefs.getString("RemoteNotificationUserInfo", "")); // send to Unity
	    NotificationManager nmgr = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		// The app's notifications are cleared once their payloads have been handed over.
		nmgr.cancelAll();
		 
    }
    
    
    /**
     * migrateUserPrefData
     */
    private void migrateUserPrefData() {
    	SharedPreferences prefsContainer = getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);
    	
    	// Migration runs only when the old file holds newUser as false; a missing flag counts as
    	// true and skips it.
    	boolean newUser = prefsContainer.getBoolean("newUser", true);
        if (newUser == false){
		 	System.out.println("androidPref" + " - " + "New User : " + newUser);
		 	
		 	String currTotal = prefsContainer.getString("total_coins", "5000");
		 	System.out.println("androidPref" + " - " + "total_value string : " + currTotal);
		 	
		 	float aArearBet = prefsContainer.getFloat("arear_coins", 0f);
		 	System.out.println("androidPref" + " - " + "arear_coins : " + aArearBet);
		 	float totalSpentDollars = prefsContainer.getFloat("total_dollar_spent", 0f);
		 	System.out.println("androidPref" + " - " + "total_dollars_spent : " + totalSpentDollars);
		 	boolean isBuyer = prefsContainer.getBoolean("is_buyer", false);
			System.out.println("androidPref" + " - " + "isbuyer : " + isBuyer);
			int aLevel = prefsContainer.getInt("level", 0);
			System.out.println("androidPref" + " - " + "level : " + aLevel);
			String totalBetPlaced = prefsContainer.getString("totalBetPlaced", "0");
			System.out.println("androidPref" + " - " + "totalBetPlaced : " + totalBetPlaced);
			String uniqueCode = prefsContainer.getString("unique_id", "");
			System.out.println("androidPref" + " - " + "uniqueCode : " + uniqueCode);
	 		
			
            SharedPreferences.Editor ed = prefs.edit();
            
			ed.putInt("everUsed", 1);
			// Stored as a string in the old file and parsed to float here; the default 5000
			// applies only when the key is absent, and a non-numeric value throws
			// NumberFormatException.
			ed.putFloat("total_value", Float.parseFloat(currTotal));
    		ed.putFloat("arear_coins", aArearBet);
			// The cast truncates, so 12.99 dollars becomes 12.
			ed.putInt("total_dollars_spent_3", (int) totalSpentDollars);
			// The boolean becomes 1 or 0 because the new file keeps it as an int.
			ed.putInt("isbuyer", isBuyer ? 1 : 0);
			ed.putInt("level", aLevel);
			ed.putString("totalBetPlaced", totalBetPlaced);
			ed.putString("uniqueCode", uniqueCode);
			
			// New values are committed before the old flag flips, so if the process stops between
			// the two commits the migration runs again on the next start.
			ed.commit();
        
            // Setting newUser to true stops the copy from repeating on later starts.
            prefsContainer.edit().putBoolean("newUser", true).commit();
        }
        
    }

    
    
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        
        System.out.println("Starlight Slots onNewIntent type : ");
        // The intent itself is not read; payloads come from preferences again.
        prefs = getSharedPreferences(getPackageName()+".v2.playerprefs", Context.MODE_PRIVATE);
        UnityPlayer.UnitySendMessage("GameManager", "didReceiveLocalNotification", prefs.getString("LocalNotificationUserInfo", ""));
        UnityPlayer.UnitySendMessage("GameManager", "didReceiveRemoteNotification", prefs.getString("RemoteNotificationUserInfo", ""));
	    NotificationManager nmgr = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
 		nmgr.cancelAll();
 		 
		
    }	
    
    
    private void showExternalStoragePermissionPopup() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
          builder.setMessage("Starlight Slots requires access to your external storage so that it can save downloaded games (and shorten loading times). Give Starlight Slots permission to continue.");
        builder.setCancelable(true);
        // OK asks for WRITE_EXTERNAL_STORAGE with request code 0, the same request
        // checkForPermission makes directly.
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
			public void onClick(DialogInterface dialog, int which) {
                ActivityCompat.requestPermissions(MainActivity.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 0);
                dialog.cancel();
            }
        });
        builder.create().show();
    }
    
    
    private void checkForPermission() {
    	// Runtime permissions apply from API 23 on; older versions skip the check entirely.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
    		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
			{
				// When Android asks for a rationale, as after an earlier denial, the explanation
				// popup comes first; otherwise the request is made directly.
				if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // Explain why the permission is needed before asking again
                    System.out.println("Starlight Slots show an expansion.");
                    showExternalStoragePermissionPopup();
                } else {
                    ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 0);
                }
				
			}
    	}
    }
    
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        // Back shows the quit dialog and the event still passes to the default handling, whose
        // result is returned.
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
        	showGameExitPopup();
        }
        return super.onKeyUp(keyCode, event);
    }
    
    private void showGameExitPopup(){
		
		try {
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Do you want to quit the game?");
	        builder.setCancelable(true);
	        // Yes closes the dialog and finishes the activity; No only closes the dialog.
	        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
	                try {
	                	dialog.cancel();
	                	finish();
					} catch (Exception e) {
						e.printStackTrace();
					}
	            }
	        });
	        
	        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
	                try {
	                	dialog.cancel();
					} catch (Exception e) {
						e.printStackTrace();
					}
	            }
	        });
	        builder.create().show();  
		} catch (Exception e) {
			e.printStackTrace();
		}
        
        
	}
}
