/*
 * Stand-in for Firebase Instance ID (push registration). The served firebase-iid needs a Play services
 * base that clashes with the Analytics 8.4.0 one, and a push service is not rebuilt here: a token can
 * only come from Google's servers, so asking for one fails as it does on a device without them.
 */
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public Task<Object> getInstanceId() {
        return Tasks.forException(new IOException("SERVICE_NOT_AVAILABLE"));
    }
}
