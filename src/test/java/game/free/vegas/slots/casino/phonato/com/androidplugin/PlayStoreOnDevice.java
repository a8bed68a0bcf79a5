/*
 * Makes Robolectric's package manager and application answer the billing bind intent exactly as
 * IabHelper.startSetup sends it. The resolve entry lets its queryIntentServices check find a
 * service, and the bind hands back the given stub, so tests drive billing through their own
 * IInAppBillingService.
 */
package game.free.vegas.slots.casino.phonato.com.androidplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

import com.android.vending.billing.IInAppBillingService;

/**
 * The device's part of the Play Store: installed, with its billing service ready to be bound.
 */
public class PlayStoreOnDevice {

    public static void install(Application app, IInAppBillingService.Stub store) {
        // The same action and package as IabHelper's intent. Any other intent would not match
        // these registrations.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ResolveInfo service = new ResolveInfo();
        service.serviceInfo = new ServiceInfo();
        service.serviceInfo.packageName = "com.android.vending";
        service.serviceInfo.name = "BillingService";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, service);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName("com.android.vending", "BillingService"), store);
    }
}
