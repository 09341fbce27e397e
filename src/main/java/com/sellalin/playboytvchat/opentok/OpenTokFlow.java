/*
 * Keeps one process-wide OpenTok Session and relays its SDK events to a single SessionListener,
 * logging every event whether or not it is forwarded. It also fetches session credentials from the
 * server into the public or private OpenTokModel held by ApplicationModel, and reports each
 * outcome to the same listener. connectSession builds a Session from a session id and token only
 * when none is held. cleanup discards it so the next connect starts fresh. The event handlers read
 * shared state held here: the listener, the held session, the stream list and the profile name.
 */
package com.sellalin.playboytvchat.opentok;

import android.content.Context;
import android.util.Log;

import com.sellalin.playboytvchat.base.BaseActivity;
import com.sellalin.playboytvchat.billing.SessionListener;
import com.sellalin.playboytvchat.controller.OpenTokErrorParser;
import com.sellalin.playboytvchat.controller.OpenTokParser;
import com.sellalin.playboytvchat.model.ApplicationModel;
import com.sellalin.playboytvchat.model.OpenTokModel;
import com.sellalin.playboytvchat.network.ResponseTransaction;
import com.opentok.android.Connection;
import com.opentok.android.OpentokError;
import com.opentok.android.PublisherKit;
import com.opentok.android.Session;
import com.opentok.android.Stream;
import com.opentok.android.SubscriberKit;

import java.util.ArrayList;

/**
 * Singleton that manages the OpenTok session and forwards its events to a callback.
 */
public class OpenTokFlow
    implements PublisherKit.PublisherListener, Session.ArchiveListener, Session.ConnectionListener,
    Session.SessionListener, Session.SignalListener, SubscriberKit.SubscriberListener,
    SubscriberKit.VideoListener {

  /**
   * Created lazily by getInstance, then shared by every caller.
   */
  private static OpenTokFlow instance;
  /**
   * Null means no session. connectSession fills this only while it is null, and cleanup resets it,
   * including when a session error arrives with no connection.
   */
  private Session session;
  /**
   * getStreams hands out this live list. cleanup swaps in a new empty list, so references taken
   * earlier keep the old contents.
   */
  private ArrayList<Stream> streams = new ArrayList<>();
  /**
   * There is only one listener: setCallback replaces it. Every forwarding handler checks for null,
   * so events that arrive before a listener is set are only logged.
   */
  private SessionListener callback;
  private boolean isCaller;
  /**
   * Sent as the reply data to IdentifyYourself signals, and compared case-insensitively with
   * incoming signal data to spot this client's own signals.
   */
  private String profileName;
  private boolean sessionReady;

  /**
   * Private, so the only instance comes from getInstance.
   */
  private OpenTokFlow() {
    streams = new ArrayList<>();
  }

  public static OpenTokFlow getInstance() {
    if (instance == null) {
      instance = new OpenTokFlow();
    }
    return instance;
  }

  /**
   * Only the reference to the Session is dropped; no method is called on it. The listener then
   * learns of the reset through onCleanup.
   */
  public void cleanup() {
    Log.e("OpenTokFlow", "*** cleanup ***");
    session = null;
    streams = new ArrayList<>();
    if (callback != null) {
      callback.onCleanup();
    }
  }

  /**
   * The caller flag is updated even when an existing session makes the rest of the call a no-op,
   * including when sessionId differs from the held one.
   */
  public void connectSession(Context c, String sessionId, String token, boolean isCallee) {
    Log.e("OpenTokFlow", "************ sessionConnect ******************");
    // The flag is stored inverted, so a callee connection records isCaller as false.
    setCaller(!isCallee);
    if (session == null) {
      // The OpenTok API key depends on the platform of the build
      String apiKey = "YOUR_OPENTOK_API_KEY";

      // The dev check runs before the test check. A platform value such as "devtest" therefore
      // selects the dev key, and a value containing neither keeps the default key.
      String platform = c.getString(com.sellalin.xpandedlibrary.R.string.platform);
      if (platform.contains("dev")) {
        apiKey = "YOUR_OPENTOK_DEV_API_KEY";
      } else if (platform.contains("test")) {
        apiKey = "YOUR_OPENTOK_TEST_API_KEY";
      }
      session = new com.opentok.android.Session(c, apiKey, sessionId);
      // The listeners are attached before connect, so the connection outcome is delivered to this
      // object. Only the session, connection and signal listeners are set here.
      session.setSessionListener(this);
      session.setConnectionListener(this);
      session.setSignalListener(this);
      // The connect is asynchronous. Success arrives in onConnected(Session) and failure arrives
      // in onError(Session, OpentokError).
      session.connect(token);
    } else {
      Log.e("OpenTokFlow", "Session already active");
    }
  }

  public String getProfileName() {
    return profileName;
  }

  public void setProfileName(String profileName) {
    this.profileName = profileName;
  }

  public Session getSession() {
    return session;
  }

  /**
   * Returns the live list, not a copy; callers that mutate it change the state shared here.
   */
  public ArrayList<Stream> getStreams() {
    return streams;
  }

  /**
   * No duplicate check: adding the same stream twice stores it twice.
   */
  public void addStream(Stream stream) {
    streams.add(stream);
  }

  public void setCallback(SessionListener callback) {
    this.callback = callback;
    Log.e("OpenTokFlow", "setCallback *****************");
  }

  public void setCaller(boolean isCaller) {
    this.isCaller = isCaller;
    Log.e("OpenTokFlow", "setCaller: " + isCaller);
  }

  public boolean isSessionReady() {
    return sessionReady;
  }

  public void setSessionReady(boolean sessionReady) {
    this.sessionReady = sessionReady;
  }

  // CallBacks below //

  @Override public void onConnected(Session session) {
    Log.e("OpenTokFlow", "Connected to the session.");

    // Every session connect is forwarded under the private-session name, whatever model supplied
    // the credentials.
    if (callback != null) {
      callback.onPrivateSessionConnected(session);
    }
  }

  @Override public void onDisconnected(Session session) {
    Log.i("OpenTokFlow", "Disconnected from the session.");

    if (callback != null) {
      callback.onPrivateSessionDisconnected(session);
    }
  }

  @Override public void onStreamReceived(Session session, Stream stream) {
    Log.i("OpenTokFlow", "onStreamReceived");

    if (callback != null) {
      callback.onStreamReceived(session, stream);
    }
  }

  @Override public void onStreamDropped(Session session, Stream stream) {
    Log.i("OpenTokFlow", "onStreamDropped");
    if (callback != null) {
      callback.onStreamDropped(session, stream);
    }
  }

  @Override public void onVideoDataReceived(SubscriberKit subscriberKit) {
    Log.i("OpenTokFlow", "First frame received");

    // The first decoded frame is reported as onSubscriberConnected. The subscriber's own
    // onConnected event is only logged.
    if (callback != null) {
      callback.onSubscriberConnected(subscriberKit);
    }
  }

  @Override public void onStreamCreated(PublisherKit publisherKit, Stream stream) {
    Log.i("OpenTokFlow", "onStreamCreated");
    if (callback != null) {
      callback.onPublisherStreamCreated(publisherKit, stream);
    }
  }

  @Override public void onStreamDestroyed(PublisherKit publisherKit, Stream stream) {

    Log.i("OpenTokFlow", "onStreamDestroyed");
    if (callback != null) {
      callback.onPublisherStreamDestroyed(publisherKit, stream);
    }
  }

  /**
   * The video quality events below are logged and not forwarded to the listener.
   */
  @Override public void onVideoDisableWarning(SubscriberKit subscriberKit) {
    Log.i("OpenTokFlow", "Video may be disabled soon due to network quality degradation. Add UI "
        + "handling here.");
  }

  @Override public void onVideoDisableWarningLifted(SubscriberKit subscriberKit) {
    Log.i("OpenTokFlow", "Video may no longer be disabled as stream quality improved. Add UI "
        + "handling here.");
  }

  @Override public void onVideoDisabled(SubscriberKit subscriberKit, String s) {
    Log.i("OpenTokFlow", "onVideoDisabled");
  }

  @Override public void onVideoEnabled(SubscriberKit subscriberKit, String s) {
    Log.i("OpenTokFlow", "onVideoEnabled");
  }

  /**
   * Subscriber connect and disconnect reach no listener; only onVideoDataReceived signals
   * subscriber readiness.
   */
  @Override public void onConnected(SubscriberKit subscriberKit) {
    Log.e("OpenTokFlow", "Subscriber: onConnected");
  }

  @Override public void onDisconnected(SubscriberKit subscriberKit) {
    Log.e("OpenTokFlow", "Subscriber: onDisconnected");
  }

  @Override public void onError(SubscriberKit subscriberKit, OpentokError opentokError) {
    Log.e("OpenTokFlow", "Subscriber: onError");
    if (opentokError != null) {

      Log.e("OpenTokFlow", "Subscriber: onError: " + opentokError.getMessage() + " CODE: "
          + opentokError.getErrorCode());
    }
  }

  @Override public void onConnectionCreated(Session session, Connection connection) {
    Log.e("OpenTokFlow",
        "New client connected to the session: " + connection.getConnectionId() + "\n" + connection
            .getData());
    if (callback != null) {
      callback.onConnectionCreated(session, connection);
    }
  }

  /**
   * Forwarded as onPrivateConnectionDestroyed, while creation is forwarded as onConnectionCreated.
   */
  @Override public void onConnectionDestroyed(Session session, Connection connection) {
    Log.i("OpenTokFlow", "onConnectionDestroyed: " + connection.getConnectionId());
    if (callback != null) {
      callback.onPrivateConnectionDestroyed(session, connection);
    }
  }

  /**
   * Archive events are logged only.
   */
  @Override public void onArchiveStarted(Session session, String s, String s1) {
    Log.i("OpenTokFlow", "onArchiveStarted");
  }

  @Override public void onArchiveStopped(Session session, String s) {
    Log.i("OpenTokFlow", "onArchiveStopped");
  }

  /**
   * Publisher errors are logged only and are not forwarded to the callback. A session error
   * while the current session has no connection drops it through cleanup, which tells the callback.
   */
  @Override public void onError(PublisherKit publisherKit, OpentokError opentokError) {
    Log.e("OpenTokFlow", "Publisher exception: " + opentokError.getMessage());
  }

  @Override public void onError(Session session, OpentokError opentokError) {
    Log.e("OpenTokFlow", "Session exception: " + opentokError.getMessage());
    // Here session is the parameter and this.session the field. The identity check stops an error
    // from a stale Session from clearing a newer one.
    if (session != null && session == this.session && session.getConnection() == null) {
      cleanup();
    }
  }

  @Override public void onSignalReceived(Session session, String type, String data,
      Connection from) {
    // A null sender changes only the log line. Processing below does not depend on it.
    if (from != null) {
      Log.e("OpenTokFlow", "onSignalReceived: " + type + " Data: " + data + "\n" + from.getData());
    } else {
      Log.e("OpenTokFlow", "onSignalReceived: " + type + " *****Connection is NULL");
    }
    // Signals are acted on only while the reporting session is connected and this object still
    // holds a session; otherwise they are just logged.
    if (session != null
        && type != null
        && session.getConnection() != null
        && this.session != null) {

      // This check runs before the type checks, so an IdentifyYourself whose data equals
      // profileName gets no reply. A null profileName never matches, because
      // equalsIgnoreCase(null) is false.
      if (data != null && data.equalsIgnoreCase(profileName)) {
        Log.i("OpenTokFlow", "onSignalReceived: Own Signal BY PROFILE_NAME");
      } else if (type.equalsIgnoreCase("IdentifyYourself")) {
        // sendSignal without a target connection goes to every client in the session, this one
        // included.
        session.sendSignal("MyUserNameIs", profileName);
      } else if (type.equalsIgnoreCase("MyUserNameIs")) {
        Log.i("OpenTokFlow", "Incoming call request: " + data);
        if (this.session != null
            && this.session.getSessionId() != null
            && session != null
            && session.getSessionId() != null
            && this.session.getSessionId().equalsIgnoreCase(session.getSessionId())) {

          if (callback != null) {
            if (data != null) {
              data.equalsIgnoreCase(profileName);
            }
          }
        }
      }
    }
  }

  /**
   *   1- DOWNLOAD PUBLIC SESSION CREDENTIALS FROM SERVER
   */
  public void downloadPublicSession(Context context) {
    Log.e("OpenTokFlow", "******* DOWNLOAD PublicSession *******");
    // Without a login no request is made. The listener gets a NotLoggedInException and the method
    // returns.
    if (!BaseActivity.isLoggedIn()) {
      Log.e("OpenTokFlow", "User NOT Logged in");
      if (callback != null) {
        callback.onPublicTokenError(new NotLoggedInException());
      }
      return;
    }

    // Check if current token has expired
    OpenTokModel model = ApplicationModel.getInstance().getOpenTokHolderModel().getPublicModel();
    // A still-valid token skips the network call. The false flag tells the listener that no new
    // credentials were fetched, while a completed fetch passes true.
    if (!model.hasTokenExpired()) {
      Log.i("OpenTokFlow", "******* Current token is still valid");
      if (callback != null) {
        callback.onPublicTokenReceived(false);
      }
      return;
    }
    // The parser and the error-parser handler are both built around the same public model, and
    // notifySuccess later reads the session from that model.
    OpenTokParser parser =
        new OpenTokParser(ApplicationModel.getInstance().getOpenTokHolderModel().getPublicModel());
    ResponseTransaction transaction = new ResponseTransaction(context) {

      @Override protected void notifySuccess(int result) {
        Log.i("OpenTokFlow", "handleTransactionCompleted: " + result);
        // Any non-zero result counts as success, so 1 gives onPublicTokenReceived(true), while 0
        // gives onPublicTokenError(null).
        if (result != 0) {
          Log.d("OpenTokFlow", "Session: " + ApplicationModel.getInstance()
              .getOpenTokHolderModel()
              .getPublicModel()
              .getSession());
          // session credentials have successfully been processed
          if (callback != null) {
            callback.onPublicTokenReceived(true);
          }
        } else {
          if (callback != null) {
            // A zero result is reported with a null exception, so onPublicTokenError must accept null.
            callback.onPublicTokenError((Exception) null);
          }
        }
      }

      @Override protected void notifyError(Exception e) {
        // The base class's error handling runs before the listener is told.
        super.notifyError(e);
        Log.e("OpenTokFlow", "error getting opentok session");
        if (callback != null) {
          callback.onPublicTokenError(e);
        }
      }
    };

    // The URL and handler are set before start, so they are in place when the request runs.
    transaction.setBaseUrl("user/chat/get_session");
    transaction.addHandler(
        new OpenTokErrorParser(parser, ApplicationModel.getInstance()
            .getOpenTokHolderModel()
            .getPublicModel()));
    transaction.start();
  }

  /**
   * Only a non-zero result reaches the listener, as onPrivateTokenReceived(true, false). Zero
   * results and errors are logged only.
   */
  public void createPrivateSession(Context context, OpenTokUser callee) {
    Log.e("OpenTokFlow", "**** createPrivateSession ****");
    // The profile id is concatenated as given; an id of 42 gives
    // user/chat/private/create_session?target_id=42.
    String url = "user/chat/private/create_session?target_id=" + callee.getProfileId();

    // This parser writes into the private model, the same one downloadPrivateSession fills, so
    // whichever request completes last leaves its data there.
    OpenTokParser parser =
        new OpenTokParser(ApplicationModel.getInstance().getOpenTokHolderModel().getPrivateModel());
    ResponseTransaction transaction = new ResponseTransaction(context) {

      @Override protected void notifySuccess(int result) {
        Log.i("OpenTokFlow", "handleTransactionCompleted: " + result);
        if (result != 0) {
          Log.d("OpenTokFlow", "Session: " + ApplicationModel.getInstance()
              .getOpenTokHolderModel()
              .getPrivateModel()
              .getSession());

          // session credentials have successfully been processed
          if (callback != null) {
            callback.onPrivateTokenReceived(true, false);
          }
        }
      }

      @Override protected void notifyError(Exception e) {
        super.notifyError(e);
        Log.e("OpenTokFlow", "error creating private opentok session\n" + e.getMessage());
      }
    };

    transaction.setBaseUrl(url);
    transaction.addHandler(
        new OpenTokErrorParser(parser, ApplicationModel.getInstance()
            .getOpenTokHolderModel()
            .getPrivateModel()));
    transaction.start();
  }

  /**
   * This shares the private model with createPrivateSession. Success is reported as
   * onPrivateTokenReceived(true, true), and the second flag distinguishes a download from a
   * creation.
   */
  public void downloadPrivateSession(Context context, String reference, String ownerId) {
    Log.e("OpenTokFlow", "**** downloadPrivateSession ****");
    // The values are inserted without encoding; reference abc and owner 7 give
    // ...get_session_access?reference_id=abc&owner_id=7, and a null argument becomes the literal
    // text null.
    String url =
        "user/chat/private/get_session_access?reference_id=" + reference + "&owner_id=" + ownerId;
    OpenTokParser parser =
        new OpenTokParser(ApplicationModel.getInstance().getOpenTokHolderModel().getPrivateModel());
    ResponseTransaction transaction = new ResponseTransaction(context) {

      @Override protected void notifySuccess(int result) {
        Log.i("OpenTokFlow", "handleTransactionCompleted: " + result);
        // A zero result, like an error, reaches no listener, so code waiting for
        // onPrivateTokenReceived is never told.
        if (result != 0) {
          // The logged reference comes from the private model, read from the response this
          // transaction just handled.
          Log.d("OpenTokFlow", "Session: " + ApplicationModel.getInstance()
              .getOpenTokHolderModel()
              .getPrivateModel()
              .getSession() + "\nReference: " + ApplicationModel.getInstance()
              .getOpenTokHolderModel()
              .getPrivateModel()
              .getReference());
          // session credentials have successfully been processed
          if (callback != null) {
            callback.onPrivateTokenReceived(true, true);
          }
        }
      }

      @Override protected void notifyError(Exception e) {
        super.notifyError(e);
        Log.e("OpenTokFlow", "error getting opentok session");
      }
    };

    transaction.setBaseUrl(url);
    transaction.addHandler(
        new OpenTokErrorParser(parser, ApplicationModel.getInstance()
            .getOpenTokHolderModel()
            .getPrivateModel()));
    transaction.start();
  }
}
