/*
 * Stand-in for Google Pay (com.google.android.gms:play-services-wallet, not served): Google Pay can't
 * be had here, so every call fails with "paying is not available".
 */
package com.google.android.gms.wallet;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class PaymentsClient {
    PaymentsClient() {
    }

    @NonNull
    public Task<Boolean> isReadyToPay(@NonNull IsReadyToPayRequest request) {
        return Tasks.forException(notAvailable());
    }

    @NonNull
    public Task<PaymentData> loadPaymentData(@NonNull PaymentDataRequest request) {
        return Tasks.forException(notAvailable());
    }

    private static Exception notAvailable() {
        return new IllegalStateException("Google Pay is not available on this device");
    }
}
