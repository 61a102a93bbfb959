/*
 * Stand-in for Stripe's Android SDK (com.stripe:stripe-android): the Google Pay tokenization
 * specification that names Stripe as the gateway for a publishable key.
 */
package com.stripe.android;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

public class GooglePayConfig {
    private final String publishableKey;

    public GooglePayConfig(@NonNull String publishableKey) {
        this.publishableKey = publishableKey;
    }

    @NonNull
    public JSONObject getTokenizationSpecification() throws JSONException {
        return new JSONObject()
                .put("type", "PAYMENT_GATEWAY")
                .put("parameters", new JSONObject()
                        .put("gateway", "stripe")
                        .put("stripe:version", "2019-09-09")
                        .put("stripe:publishableKey", publishableKey));
    }
}
