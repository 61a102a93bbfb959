/*
 * Stand-in for Google Play services' Tasks API (play-services-tasks, not served with a basement that
 * fits the Analytics 8.4.0 one): makes finished tasks.
 */
package com.google.android.gms.tasks;

import androidx.annotation.NonNull;

public final class Tasks {
    private Tasks() {
    }

    @NonNull
    public static <TResult> Task<TResult> forException(@NonNull Exception exception) {
        return new Task<>(exception);
    }
}
