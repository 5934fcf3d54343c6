package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

/**
 * Stand-in for Firebase's instance id: firebase-iid is served, but it gets the id and the push token
 * from Google's servers, which this machine can't reach. Here both are made on the device, once a
 * process; the app keeps the token it is given (current_firebase_token).
 */
public class FirebaseInstanceId {

    private static FirebaseInstanceId instance;

    private final InstanceIdResult result = new InstanceIdResult(UUID.randomUUID().toString(), UUID.randomUUID().toString());

    /**
     * This stub makes no FirebaseApp check; Firebase's getInstance throws IllegalStateException
     * when the default app is not initialized.
     */
    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) instance = new FirebaseInstanceId();
        return instance;
    }

    /** The device's id and token, as a task that has already succeeded. */
    public Task<InstanceIdResult> getInstanceId() {
        return Tasks.forResult(result);
    }
}
