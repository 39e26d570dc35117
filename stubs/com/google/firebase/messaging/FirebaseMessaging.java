/*
 * Stand-in for Firebase Cloud Messaging's client, with only what MainActivity calls. The real
 * client needs Google Play services and Google's servers to issue a token; this one gives the
 * installation a random token, made once, and hands it to the listener on the main thread as the
 * real task does.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public final class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private final String token = "stand-in-" + UUID.randomUUID();

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<String> getToken() {
        return Tasks.forResult(token);
    }
}
