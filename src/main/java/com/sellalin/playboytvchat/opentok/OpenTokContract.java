/*
 * Declares, as the nested View2 interface, the callbacks a call screen must implement. They come
 * mostly in start/stop pairs: model loaded or updated, user loaded or changed, call started or
 * ended, publisher stream created or destroyed, connection created or destroyed, and stream
 * received or dropped. Frame, refresh and private-session notices are added on top.
 */
package com.sellalin.playboytvchat.opentok;

import com.sellalin.playboytvchat.base.ActivityHost;
import com.sellalin.playboytvchat.model.OpenTokModel;
import com.opentok.android.Connection;
import com.opentok.android.PublisherKit;
import com.opentok.android.Session;
import com.opentok.android.Stream;
import com.opentok.android.SubscriberKit;

public interface OpenTokContract {
  /**
   * Because View2 extends ActivityHost, an implementer must also meet that interface's contract.
   */
  interface View2 extends ActivityHost {

    void onStart();
    void onModelLoaded(OpenTokModel model);
    void onUserLoaded(OpenTokUser caller);

    void onCallStarted(OpenTokUser callee, boolean isCallerAction);
    /**
     * These methods take the OpenTok SDK's PublisherKit, Stream, Session, Connection and
     * SubscriberKit types directly, so implementers depend on that SDK.
     */
    void onPublisherStreamCreated(PublisherKit publisherKit, Stream stream);
    void onSessionConnected(Session session);
    void onConnectionCreated(Session session, Connection connection);
    void onStreamReceived(Session session, Stream stream);
    void onVideoFrameReceived(SubscriberKit subscriberKit);

    void onStop();
    void onModelUpdated(OpenTokModel model);
    void onUserChanged(OpenTokUser caller);

    void onCallEnded(OpenTokUser caller, boolean isCallerAction);
    void onPublisherStreamDestroyed(PublisherKit publisherKit, Stream stream);
    void onConnectionDestroyed(Session session, Connection connection);
    void onStreamDropped(Session session, Stream stream);
    void onRefresh();
    void onPrivateSessionCreated(OpenTokUser caller);
    void onPrivateSessionDownloaded(OpenTokUser caller);
  }
}
