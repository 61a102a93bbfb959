/*
 * Runs two calls to the bound billing service on a background thread. First getSkuDetails looks up
 * the single SKU from the BillingParameters, then getPurchases checks whether that SKU is among
 * the owned in-app items. doInBackground returns the product's details JSON and stores the
 * ownership verdict in the statusCode field, so onPostExecute can pass both to the delegate on the
 * main thread. A non-OK response code, a missing product or a thrown exception each yield null and
 * leave statusCode at STATUS_ERROR.
 */
package com.android.vending.billing;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONObject;

/* Asks Play Billing (API 3) for an in-app product's details (title, description, price) and whether the
   user owns it; the delegate gets STATUS_PURCHASED or STATUS_NOT_PURCHASED with the details, or
   STATUS_ERROR with null. */
public class QueryBillingTask extends AsyncTask<BillingParameters, Void, JSONObject> {
    public interface QueryBillingDelegate {
        void queryComplete(Integer statusCode, JSONObject json);
    }

    public static final int STATUS_ERROR = 0;
    public static final int STATUS_NOT_PURCHASED = 1;
    public static final int STATUS_PURCHASED = 2;
    public static final int BILLING_API_VERSION = 3;
    public static final int BILLING_RESPONSE_RESULT_OK = 0;

    private QueryBillingDelegate delegate;
    /**
     * Starts as STATUS_ERROR and changes only after both service calls succeed, so every early
     * return reports an error; an AsyncTask runs once, so it is never reset.
     */
    private int statusCode = STATUS_ERROR;

    public QueryBillingTask(QueryBillingDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    protected JSONObject doInBackground(BillingParameters... params) {
        // Only the first BillingParameters passed to execute() is read.
        BillingParameters billing = params[0];
        try {
            ArrayList<String> skuList = new ArrayList<String>();
            skuList.add(billing.getSku());
            Bundle querySkus = new Bundle();
            querySkus.putStringArrayList("ITEM_ID_LIST", skuList);

            Bundle skuDetails = billing.getService().getSkuDetails(BILLING_API_VERSION, billing.getPackageName(), "inapp", querySkus);
            if (skuDetails.getInt("RESPONSE_CODE") != BILLING_RESPONSE_RESULT_OK) {
                Log.i(getClass().getSimpleName(), "getSkuDetails failed: " + skuDetails.getInt("RESPONSE_CODE"));
                return null;
            }

            JSONObject json = null;
            // If several entries carry the requested productId, the last one wins; entries for
            // other SKUs are skipped, and a missing list throws and ends in the catch below.
            for (String details : skuDetails.getStringArrayList("DETAILS_LIST")) {
                JSONObject product = new JSONObject(details);
                if (billing.getSku().equals(product.getString("productId"))) {
                    json = product;
                }
            }
            if (json == null) {
                Log.i(getClass().getSimpleName(), "Unknown product: " + billing.getSku());
                return null;
            }

            Bundle ownedItems = billing.getService().getPurchases(BILLING_API_VERSION, billing.getPackageName(), "inapp", null);
            if (ownedItems.getInt("RESPONSE_CODE") != BILLING_RESPONSE_RESULT_OK) {
                Log.i(getClass().getSimpleName(), "getPurchases failed: " + ownedItems.getInt("RESPONSE_CODE"));
                return null;
            }
            ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
            // A null owned-item list counts as not purchased rather than as an error.
            statusCode = ownedSkus != null && ownedSkus.contains(billing.getSku()) ? STATUS_PURCHASED : STATUS_NOT_PURCHASED;
            return json;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(JSONObject json) {
        // Without a delegate the result is dropped.
        if (delegate != null) {
            delegate.queryComplete(statusCode, json);
        }
    }
}
