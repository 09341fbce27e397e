/*
 * Declares the callbacks a screen implements to follow both video chat sessions; every method
 * returns void, so the senders only notify. Connect, disconnect and connection-destroyed events
 * have separate public and private methods. Stream, publisher, subscriber and connection-created
 * events come through one method each, so an implementer tells the sessions apart by the Session
 * or PublisherKit argument. The call-flow and status events carry the OpenTokUser concerned rather
 * than SDK objects.
 */
package com.sellalin.playboytvchat.billing;

import com.opentok.android.Connection;
import com.opentok.android.PublisherKit;
import com.opentok.android.Session;
import com.opentok.android.Stream;
import com.opentok.android.SubscriberKit;
import com.sellalin.playboytvchat.opentok.OpenTokUser;

/**
 * The video chat events: the public session (online status room, signals between members) from
 * OpenTokSessionManager, and the private call session and the token downloads from OpenTokFlow.
 */
public interface SessionListener {

    void onPublicSessionConnected(Session session);

    void onPublicSessionDisconnected(Session session);

    void onPrivateSessionConnected(Session session);

    void onPrivateSessionDisconnected(Session session);

    void onStreamReceived(Session session, Stream stream);

    void onStreamDropped(Session session, Stream stream);

    void onPublisherStreamCreated(PublisherKit publisher, Stream stream);

    void onPublisherStreamDestroyed(PublisherKit publisher, Stream stream);

    void onSubscriberConnected(SubscriberKit subscriber);

    /**
     * A single connection-created callback serves both sessions, unlike the two destroyed
     * callbacks below, so the session argument is the only way to tell which session gained the
     * connection.
     */
    void onConnectionCreated(Session session, Connection connection);

    void onPublicConnectionDestroyed(Session session, Connection connection);

    void onPrivateConnectionDestroyed(Session session, Connection connection);

    void onCleanup();

    void onPublicTokenReceived(boolean success);

    void onPublicTokenError(Exception e);

    void onPrivateTokenReceived(boolean success, boolean startCall);

    void onOpenTokDetailsReceived(String reference, String profileId);

    void onIncomingCallRequest(OpenTokUser user, boolean video);

    void onCallAccepted(OpenTokUser user);

    void onCallRejected(OpenTokUser user);

    void onCallAttemptEnded(OpenTokUser user);

    void onUserRejectedBusy(OpenTokUser user);

    void onUserAway(OpenTokUser user);

    void onErrorConnecting(OpenTokUser user);

    void onUserStatusUpdated(OpenTokUser user, boolean available);
}
