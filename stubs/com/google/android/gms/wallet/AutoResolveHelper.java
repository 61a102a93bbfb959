/*
 * Stand-in for Google Pay (com.google.android.gms:play-services-wallet, not served): turns a payments
 * task into an activity result. The tasks here always fail, so the result is RESULT_ERROR with a
 * Status saying that paying is not available.
 */
package com.google.android.gms.wallet;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;

public final class AutoResolveHelper {
    public static final int RESULT_ERROR = 1;
    private static final String EXTRA_STATUS = "com.google.android.gms.common.api.AutoResolveHelper.status";

    private AutoResolveHelper() {
    }

    public static <TResult> void resolveTask(@NonNull Task<TResult> task, @NonNull Activity activity, int requestCode) {
        Intent data = new Intent().putExtra(EXTRA_STATUS, new Status(CommonStatusCodes.API_NOT_CONNECTED, "Google Pay is not available on this device"));
        try {
            activity.createPendingResult(requestCode, data, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE).send(RESULT_ERROR);
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }

    @Nullable
    public static Status getStatusFromIntent(@Nullable Intent data) {
        return data != null ? (Status) data.getParcelableExtra(EXTRA_STATUS) : null;
    }
}
