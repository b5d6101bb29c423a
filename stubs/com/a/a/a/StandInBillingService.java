/*
 * Stand-in for the app store's billing service, which is not rebuilt here. It always answers
 * unpaid: a buy request carries no BUY_INTENT, and the owned items are those that a test recorded
 * itself with recordOwned; nothing else records a purchase.
 */
package com.a.a.a;

import android.os.Bundle;

import java.util.ArrayList;

public class StandInBillingService extends a.a_2 {
    private final ArrayList<String> owned = new ArrayList<>();
    private int buyRequests;

    /** For tests only: the store reports this SKU as owned. */
    public void recordOwned(String sku) {
        owned.add(sku);
    }

    /** How many buy requests have come in. */
    public int getBuyRequests() {
        return buyRequests;
    }

    @Override
    public Bundle a(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        buyRequests++;
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        return bundle;
    }

    @Override
    public Bundle a(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(owned));
        return bundle;
    }
}
