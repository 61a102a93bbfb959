/*
 * Stand-in for Google Play Billing's AIDL interface (In-app Billing API 3), served by the Play Store app,
 * which isn't here. Stub.asInterface hands back the bound service's own interface when there is one and
 * otherwise this stand-in store: it knows the in-app products listed in inapp-products.json beside this
 * file (Play Console's catalogue) and answers that nothing was bought; it sells nothing
 * (getBuyIntent answers BILLING_UNAVAILABLE). Only a test's own recordPurchase call makes a product owned.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public interface IInAppBillingService extends IInterface {
    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {
        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
        private static final int BILLING_RESPONSE_RESULT_OK = 0;
        private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
        private static final int BILLING_RESPONSE_RESULT_ERROR = 6;
        private static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
        private static final String CATALOGUE = System.getProperty("playstore.catalogue",
                "stubs/com/android/vending/billing/inapp-products.json");
        private static final Map<String, Set<String>> purchases = new HashMap<>();
        private static final IInAppBillingService STORE = new Stub() {
        };

        /**
         * An AIDL-generated Stub.asInterface gives null for a null binder and a proxy for a remote
         * one; this stub gives its in-process store in both cases.
         */
        public static IInAppBillingService asInterface(IBinder obj) {
            IInterface local = obj == null ? null : obj.queryLocalInterface(DESCRIPTOR);
            return local instanceof IInAppBillingService ? (IInAppBillingService) local : STORE;
        }

        /** For tests only: the user of packageName now owns sku. */
        public static synchronized void recordPurchase(String packageName, String sku) {
            purchases.computeIfAbsent(packageName, p -> new HashSet<>()).add(sku);
        }

        /** For tests only: nothing is owned any more. */
        public static synchronized void clearPurchases() {
            purchases.clear();
        }

        private static synchronized boolean owned(String packageName, String sku) {
            return purchases.getOrDefault(packageName, new HashSet<>()).contains(sku);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            Bundle answer = new Bundle();
            ArrayList<String> details = new ArrayList<>();
            try {
                JSONObject catalogue = new JSONObject(new String(Files.readAllBytes(Paths.get(CATALOGUE)), StandardCharsets.UTF_8));
                JSONArray products = catalogue.optJSONArray(packageName);
                for (int i = 0; products != null && i < products.length(); i++) {
                    JSONObject product = products.getJSONObject(i);
                    if (product.getString("type").equals(type) && skusBundle.getStringArrayList("ITEM_ID_LIST").contains(product.getString("productId")))
                        details.add(product.toString());
                }
            } catch (Exception e) {
                answer.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_ERROR);
                return answer;
            }
            answer.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
            answer.putStringArrayList("DETAILS_LIST", details);
            return answer;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Bundle answer = new Bundle();
            answer.putInt("RESPONSE_CODE", owned(packageName, sku) ? BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED
                    : BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE);
            return answer;
        }

        /**
         * The real service also returns INAPP_PURCHASE_DATA_LIST and INAPP_DATA_SIGNATURE_LIST and
         * can page with INAPP_CONTINUATION_TOKEN; this stub returns only the owned SKUs and
         * ignores type and continuationToken.
         */
        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            Bundle answer = new Bundle();
            synchronized (Stub.class) {
                answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(purchases.getOrDefault(packageName, new HashSet<>())));
            }
            answer.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
            return answer;
        }
    }
}
