package com.android.billingclient.api;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import e.a.a.a.d_2;
import e.a.a.a.o;
import e.a.a.a.q;
import e.a.a.a.s;

/**
 * Stand-in for the billing service's client (no store can be reached here). Its connection
 * succeeds and its purchases query answers with no purchase: the app stays unpaid. Only a test's
 * own call adds a purchase or makes the setup fail; the connection then stays open until the app
 * ends it.
 */
public class BillingClientImpl extends d_2 {

    public static final List<s> purchases = new ArrayList<>();
    public static int setupResponseCode = 0;

    public boolean connected;

    public BillingClientImpl(Context context) {
    }

    @Override
    public void startConnection(o listener) {
        connected = true;
        q.b_2 builder = q.newBuilder();
        builder.a = setupResponseCode;
        // Calls back at once on the calling thread with the preset code, unlike the real client,
        // which binds to the Play service asynchronously.
        listener.onBillingSetupFinished(builder.build());
    }

    @Override
    public void endConnection() {
        connected = false;
    }

    @Override
    public s.a_2 queryPurchases(String skuType) {
        return new s.a_2(connected ? 0 : -1, new ArrayList<>(purchases));
    }
}
