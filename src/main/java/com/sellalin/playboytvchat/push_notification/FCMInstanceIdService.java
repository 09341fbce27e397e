package com.sellalin.playboytvchat.push_notification;

import android.util.Log;

import com.sellalin.playboytvchat.base.BaseActivity;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

/**
 * Receives refreshed FCM instance ID tokens.
 */
public class FCMInstanceIdService extends FirebaseInstanceIdService {

    /**
     * Called by Firebase when the instance ID token changes; the new token is stored and push
     * registration restarted.
     */
    @Override
    public void onTokenRefresh() {

        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.e("FCMInstanceIdService", "Refreshed token: " + refreshedToken);

        storeToken(refreshedToken);
    }

    /**
     * Saves the token locally and hands it on to BaseActivity.
     *
     * @param token The new token.
     */
    private void storeToken(String token) {
        // commit() writes synchronously, so the token is saved before the background registration
        // is started.
        FCMUtils.saveFcmToken(this, token);
        BaseActivity.registerPushInBackground(this);
    }
}
