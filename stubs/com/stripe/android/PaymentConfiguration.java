/*
 * Stand-in for Stripe's Android SDK (com.stripe:stripe-android): holds the publishable key the app
 * sets up with init().
 */
package com.stripe.android;

import android.content.Context;

import androidx.annotation.NonNull;

public class PaymentConfiguration {
    private static PaymentConfiguration instance;
    private final String publishableKey;

    private PaymentConfiguration(String publishableKey) {
        this.publishableKey = publishableKey;
    }

    /**
     * The context is ignored and the key lives only in this static field, unlike Stripe's, which
     * also stores it in shared preferences.
     */
    public static void init(@NonNull Context context, @NonNull String publishableKey) {
        instance = new PaymentConfiguration(publishableKey);
    }

    @NonNull
    public static PaymentConfiguration getInstance(@NonNull Context context) {
        if (instance == null) {
            throw new IllegalStateException("PaymentConfiguration was not initialized. Call PaymentConfiguration.init().");
        }
        return instance;
    }

    @NonNull
    public String getPublishableKey() {
        return publishableKey;
    }
}
