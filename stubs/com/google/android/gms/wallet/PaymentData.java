/*
 * Stand-in for Google Pay (com.google.android.gms:play-services-wallet, not served): the payment data
 * JSON a finished payment sheet puts in its result intent.
 */
package com.google.android.gms.wallet;

import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class PaymentData {
    static final String EXTRA = "com.google.android.gms.wallet.PaymentData";
    private final String json;

    private PaymentData(String json) {
        this.json = json;
    }

    @Nullable
    public static PaymentData getFromIntent(@NonNull Intent data) {
        String json = data.getStringExtra(EXTRA);
        return json != null ? new PaymentData(json) : null;
    }

    @NonNull
    public String toJson() {
        return json;
    }
}
