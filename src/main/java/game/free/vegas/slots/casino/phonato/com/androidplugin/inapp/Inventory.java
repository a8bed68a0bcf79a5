package game.free.vegas.slots.casino.phonato.com.androidplugin.inapp;

import java.util.HashMap;
import java.util.Map;

/**
 * The verified in-app purchases that the store reports as owned, by SKU.
 */
public class Inventory {
    private final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    void addPurchase(Purchase purchase) {
        mPurchaseMap.put(purchase.getSku(), purchase);
    }
}
