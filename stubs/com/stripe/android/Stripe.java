/*
 * Stand-in for Stripe's Android SDK (com.stripe:stripe-android), a payment service that can't be had
 * here: it takes the card like the real one, answers on the main thread, and declines every card.
 */
package com.stripe.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.stripe.android.model.Card;
import com.stripe.android.model.Token;

public class Stripe {
    private final String publishableKey;

    public Stripe(@NonNull Context context, @NonNull String publishableKey) {
        this.publishableKey = publishableKey;
    }

    public void createCardToken(@NonNull Card card, @NonNull final ApiResultCallback<Token> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onError(new Exception("Your card was declined."));
            }
        });
    }
}
