/*
 * Stand-in for Stripe's Android SDK (com.stripe:stripe-android): the callback a Stripe request
 * answers through.
 */
package com.stripe.android;

import androidx.annotation.NonNull;

public interface ApiResultCallback<ResultType> {
    void onSuccess(@NonNull ResultType result);

    void onError(@NonNull Exception e);
}
