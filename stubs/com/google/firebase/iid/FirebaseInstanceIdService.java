/*
 * Stand-in for Firebase's FirebaseInstanceIdService (com.google.firebase.iid). The served
 * firebase-iid 20.0.1, the one firebase-messaging 20.0.1 is built on, no longer has it; 21.1.0 has
 * it but cannot take 20.0.1's place beside messaging 20.0.1 (it lacks the iid classes messaging
 * calls and needs newer firebase-common and firebase-installations). So this one class stands in,
 * in the package of the real firebase-iid 20.0.1 on the class path.
 * A service that hands an instance ID token refresh event on to onTokenRefresh.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {
    // The event Firebase sends when the instance ID token changes.
    private static final String ACTION_INSTANCE_ID_EVENT = "com.google.firebase.INSTANCE_ID_EVENT";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_INSTANCE_ID_EVENT.equals(intent.getAction())) {
            onTokenRefresh();
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    public void onTokenRefresh() {
    }
}
