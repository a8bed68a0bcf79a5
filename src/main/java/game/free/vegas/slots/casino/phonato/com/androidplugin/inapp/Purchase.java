/*
 * Parses the store's purchase JSON once, in the constructor, and keeps the exact signed string and
 * its signature next to the order id, SKU and token read from it. Malformed JSON throws
 * JSONException. A missing field becomes an empty string through optString.
 */
package game.free.vegas.slots.casino.phonato.com.androidplugin.inapp;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One in-app purchase as the store signs it: the purchase JSON and its signature.
 */
public class Purchase {
    /**
     * Kept as received, because the signature covers exactly this string.
     */
    private final String mOriginalJson;
    private final String mSignature;
    private final String mOrderId;
    private final String mSku;
    private final String mToken;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        JSONObject json = new JSONObject(jsonPurchaseInfo);
        mOrderId = json.optString("orderId");
        mSku = json.optString("productId");
        mToken = json.optString("purchaseToken");
    }

    public String getSku() {
        return mSku;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getToken() {
        return mToken;
    }
}
