/*
 * Stand-in for Stripe's Android SDK (com.stripe:stripe-android): a token Stripe hands back for a card
 * (none here: the stand-in declines every card).
 */
package com.stripe.android.model;

import androidx.annotation.NonNull;

public class Token {
    private final String id;

    private Token(@NonNull String id) {
        this.id = id;
    }

    @NonNull
    public String getId() {
        return id;
    }
}
