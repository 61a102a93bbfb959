/*
 * Stand-in for Google Play services' Tasks API (play-services-tasks, not served with a basement that
 * fits the Analytics 8.4.0 one): told when a Task is done.
 */
package com.google.android.gms.tasks;

import androidx.annotation.NonNull;

public interface OnCompleteListener<TResult> {
    void onComplete(@NonNull Task<TResult> task);
}
