/*
 * Tests the chips purchase flow by starting MainActivity, asking PluginClass to buy "chips_3", and
 * building the InappActivity it starts. Each test registers a different store answer, or none, and
 * idles the main looper until the activity finishes or asks the store to buy. The UnityConsole
 * rule captures stdout, so the tests can check which InAppManager messages reached Unity.
 * SellingStore counts consumes so a test can show that a refused purchase is never consumed.
 */
package game.free.vegas.slots.casino.phonato.com.androidplugin.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;

import com.android.vending.billing.UnpaidPlayStore;

import game.free.vegas.slots.casino.phonato.com.androidplugin.PlayStoreOnDevice;
import game.free.vegas.slots.casino.phonato.com.androidplugin.PluginClass;
import game.free.vegas.slots.casino.phonato.com.androidplugin.UnityConsole;
import game.free.vegas.slots.casino.phonato.com.androidplugin.inapp.IabResult;
import game.free.vegas.slots.casino.phonato.com.androidplugin.inapp.Purchase;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Buying chips: InappActivity as PluginClass starts it, against a store registered on the device.
 */
@RunWith(RobolectricTestRunner.class)
public class InappActivityTest {
    /**
     * Purchase JSON whose orderId "GPA.1" is expected back in onBuyChipsCompletion.
     */
    private static final String CHIPS = "{\"orderId\":\"GPA.1\",\"productId\":\"chips_3\",\"purchaseToken\":\"token-1\"}";
    private final Application app = RuntimeEnvironment.getApplication();
    @Rule
    public final UnityConsole unity = new UnityConsole();

    @Test
    public void unpaidPurchaseFinishesAndUnityHearsNothing() {
        // UnpaidPlayStore answers the buy request with a cancel code, so the flow ends without any
        // purchase to report.
        PlayStoreOnDevice.install(app, new UnpaidPlayStore());
        InappActivity buy = buyChips();
        waitUntilFinishing(buy);
        assertFalse(unity.text().contains("InAppManager"));
    }

    @Test
    public void withoutAStoreOnTheDeviceTheActivityFinishes() {
        // No store is installed, and the activity is still expected to finish, not hang.
        waitUntilFinishing(buyChips());
    }

    @Test
    public void offlineShowsAToastAndFinishes() {
        PlayStoreOnDevice.install(app, new UnpaidPlayStore());
        // A null active network means the device is offline for the activity's check.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        waitUntilFinishing(buyChips());
        assertEquals("Please Check your internet connection", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void purchaseWhoseSignatureDoesNotVerifyIsRefused() {
        SellingStore store = new SellingStore();
        PlayStoreOnDevice.install(app, store);
        InappActivity buy = buyChipsUntilTheStoreAsks();
        // Builds the answer a buy screen would return: response code 0, the purchase data and a
        // signature this test expects to be refused.
        Intent answer = new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", CHIPS).putExtra("INAPP_DATA_SIGNATURE", "c2lnbmVkIGJ5IG5vYm9keQ==");
        // Calls the result handler directly with the request code the test passes, skipping a real
        // buy screen.
        buy.onActivityResult(101010, Activity.RESULT_OK, answer);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(buy.isFinishing());
        // Zero consumes shows the purchase was dropped before it reached the store.
        assertEquals(0, store.consumed);
        assertFalse(unity.text().contains("InAppManager"));
    }

    @Test
    public void consumedPurchaseIsReportedToUnityAndAFailedConsumeShowsAToast() throws Exception {
        PlayStoreOnDevice.install(app, new SellingStore());
        InappActivity buy = buyChipsUntilTheStoreAsks();
        // Invokes the consume listener directly with a success result, so no store consume is
        // needed for the Unity messages.
        buy.mConsumeFinishedListener.onConsumeFinished(new Purchase(CHIPS, "signature"), new IabResult(0, "consumed"));
        assertTrue(unity.heard("InAppManager", "setReceiptData", CHIPS));
        assertTrue(unity.heard("InAppManager", "setSignature", "signature"));
        assertTrue(unity.heard("InAppManager", "onBuyChipsCompletion", "GPA.1"));
        assertTrue(buy.isFinishing());

        // Starts a second purchase so the failure path can be checked on a fresh activity.
        buy = buyChipsUntilTheStoreAsks();
        // A nonzero result code must produce the connectivity toast and still finish the activity.
        buy.mConsumeFinishedListener.onConsumeFinished(new Purchase(CHIPS, "signature"), new IabResult(6, "error"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Please Check internet connectivity"));
        assertTrue(buy.isFinishing());
    }

    /** A store that hands out a buy intent, as the Play Store does for a paying player. */
    private class SellingStore extends UnpaidPlayStore {
        /**
         * Number of consumePurchase calls this store received.
         */
        int consumed;

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Bundle answer = new Bundle();
            answer.putInt("RESPONSE_CODE", 0);
            // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later; the action
            // only makes the intent distinct.
            answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(app, 0, new Intent("buy " + sku), PendingIntent.FLAG_IMMUTABLE));
            return answer;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            consumed++;
            return 0;
        }
    }

    private InappActivity buyChips() {
        MainActivity game = Robolectric.buildActivity(MainActivity.class).setup().get();
        PluginClass.purchaseProductWithIdentifier(game, "chips_3");
        Intent started = shadowOf(game).getNextStartedActivity();
        // Fails early if PluginClass started something other than InappActivity.
        assertEquals(InappActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(InappActivity.class, started).setup().get();
    }

    private InappActivity buyChipsUntilTheStoreAsks() {
        InappActivity buy = buyChips();
        // Waits until the activity has launched the store's buy intent for a result, which only a
        // store returning BUY_INTENT leads to.
        for (int i = 0; i < 500 && shadowOf(buy).getLastIntentSenderRequest() == null; i++) {
            idleAWhile();
        }
        assertNotNull(shadowOf(buy).getLastIntentSenderRequest());
        // An activity that finished while waiting would make the later result calls meaningless.
        assertFalse(buy.isFinishing());
        return buy;
    }

    private void waitUntilFinishing(InappActivity buy) {
        // Bounded to 500 rounds of about 10 ms each, so a stuck flow fails the assertion instead
        // of hanging the test.
        for (int i = 0; i < 500 && !buy.isFinishing(); i++) {
            idleAWhile();
        }
        assertTrue(buy.isFinishing());
    }

    private void idleAWhile() {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            // The sleep gives work running off the main thread time to post back to the looper.
            Thread.sleep(10);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can still see it.
            Thread.currentThread().interrupt();
        }
    }
}
