/*
 * Single shared wrapper around one OpenTok Session that is used as a presence and signalling room.
 * connectToSession builds the session and registers this object as its connection, reconnection,
 * session and signal listener. From then on, connection events update a map of online users keyed
 * by profile id, and typed signals are decoded and passed to the one SessionListener set through
 * setListener. The fields session and sessionDisconnected decide whether the next connectToSession
 * call reuses the session or rebuilds it. primaryUser, callingUser and callDetails hold the state
 * of the current call for the presenter to read back. Every event is dropped silently while no
 * listener is set.
 */
package com.sellalin.playboytvchat.opentok;

import android.content.Context;
import android.util.Log;

import com.sellalin.common.locale.StringValidator;
import com.sellalin.playboytvchat.billing.SessionListener;
import com.sellalin.xpandedlibrary.R;
import com.opentok.android.Connection;
import com.opentok.android.OpentokError;
import com.opentok.android.Session;
import com.opentok.android.Stream;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OpenTokSessionManager implements Session.ConnectionListener, Session.ReconnectionListener, Session.SessionListener, Session.SignalListener {

    private static OpenTokSessionManager sharedInstance;
    /**
     * put replaces an existing entry with the same profile id, which is how a status signal
     * re-adds a user with a new state.
     */
    private Map<String, OpenTokUser> onlineUsers;
    private Session session;
    private OpenTokUser primaryUser; //user connecting to the session (* this one)
    private OpenTokUser callingUser; //user calling you
    private SessionListener listener;
    /**
     * Last value passed to sendVideoCallRequest, stored even when no session exists. It is later
     * sent as callerProfileName in the details JSON.
     */
    private String callDetails;
    /**
     * True after disconnectFromSession, onDisconnected or onError, and false again after
     * onConnected. It lets connectToSession rebuild a dead session even though the field is not
     * null.
     */
    private boolean sessionDisconnected;

    public static OpenTokSessionManager getInstance() {
        if (sharedInstance == null) {
            sharedInstance = new OpenTokSessionManager();
        }
        return sharedInstance;
    }

    private OpenTokSessionManager() {
        onlineUsers = new HashMap<>();
    }

    public void addOnlineUser(OpenTokUser user) {
        if (onlineUsers != null) {
            onlineUsers.put(user.getProfileId(), user);
        }
    }

    public void removeOnlineUser(OpenTokUser user) {
        if (onlineUsers != null) {
            onlineUsers.remove(user.getProfileId());
        }
    }

    public boolean hasOnlineUser(String profileId) {
        if (onlineUsers != null) {
            return onlineUsers.containsKey(profileId);
        }
        return false;
    }

    /**
     * Example: a user stored after an UpdateThisUserStatusAsBusy signal is in the map, but this
     * returns false because the state is busy rather than online.
     */
    public boolean isUserOnline(String profileId) {
        if (hasOnlineUser(profileId)) {
            return onlineUsers.get(profileId).getOnlineState() == OpenTokUser.OnlineState.OnlineStateOnline;
        } else {
            return false;
        }
    }

    public void setListener(SessionListener listener) {
        this.listener = listener;
    }

    public OpenTokUser getPrimaryUser() {
        return primaryUser;
    }

    public OpenTokUser getCallingUser() {
        return callingUser;
    }

    public void connectToSession(Context context, String session, String token, boolean newToken) {
        Log.e("OpentokOnlineStatusRoom", " ********** connectToPublishSession *************");
        // A new session is built when there is none, when the last one dropped, or when the caller
        // has a fresh token. In every other case the active session is kept and the token is
        // ignored.
        if ((this.session == null || sessionDisconnected) || newToken) {

            String apiKey = "YOUR_OPENTOK_API_KEY";
            // The key is chosen by substring of the platform resource; "dev" is checked first, so
            // a value containing both "dev" and "test" uses the dev key.
            String platform = context.getString(R.string.platform);
            if (platform.contains("dev")) {
                apiKey = "YOUR_OPENTOK_DEV_API_KEY";
            } else if (platform.contains("test")) {
                apiKey = "YOUR_OPENTOK_TEST_API_KEY";
            }

            if (this.session != null) {
                // The old session's listeners are removed before it disconnects, so its late
                // callbacks, such as onDisconnected setting sessionDisconnected, cannot affect the
                // new session assigned below.
                this.session.setSessionListener(null);
                this.session.setConnectionListener(null);
                this.session.setSignalListener(null);
                this.session.setReconnectionListener(null);
                this.session.disconnect();
            }

            this.session = new Session(context, apiKey, session);
            this.session.setSessionListener(this);
            this.session.setConnectionListener(this);
            this.session.setSignalListener(this);
            this.session.setReconnectionListener(this);
            // Connecting is asynchronous; the result arrives later in onConnected or onError.
            this.session.connect(token);

        } else {
            Log.e("OpentokOnlineStatusRoom", "Session already active");
        }
    }

    public void disconnectFromSession() {
        Log.e("OpentokOnlineStatusRoom", "disconnectFromSession");
        if (session != null) {
            session.disconnect();
            // With the field nulled, sendSignal and sendVideoCallRequest do nothing until a new
            // connectToSession call.
            sessionDisconnected = true;
            session = null;
        }
    }

    public void sendVideoCallRequest(String caller) {
        callDetails = caller;

        if (session != null) {
            session.sendSignal("RequestVideoCallVideo", caller);
        } else {
            Log.e("OpentokOnlineStatusRoom", "PublishSession is NULL");
        }
    }

    public String getCallDetails() {
        return callDetails;
    }

    /**
     * Connection data holds entries separated by ';', each with two comma-separated fields
     * "profileName=..." and "id=..." in either order. Example: "id=42,profileName=Ann" gives id 42
     * and name Ann. Only the first two fields of an entry are read, and an entry with fewer than
     * two fields is logged as malformed.
     */
    private void updateUsersFromConnectionData(String connData, OpenTokUser.OnlineState OnlineState, boolean me, boolean online) {
        if (connData != null) {

            //PROCESS CONN DATA
            String[] datas = connData.split(";");
            String profileName = "";
            String profileId = "";

            for (int i = 0; i < datas.length; i++) {
                String[] data = datas[i].split(",");
                if (data.length > 1) {
                    if (data[0].contains("profileName=")) {
                        profileName = data[0].replace("profileName=", "");
                    }
                    if (data[1].contains("profileName=")) {
                        profileName = data[1].replace("profileName=", "");
                    }
                    if (data[0].contains("id=")) {
                        profileId = data[0].replace("id=", "");
                    }
                    if (data[1].contains("id=")) {
                        profileId = data[1].replace("id=", "");
                    }

                    // A user is recorded only when both the id and the name are non-empty.
                    if (profileId.length() > 0 && profileName.length() > 0) {
                        OpenTokUser currentUser = new OpenTokUser();
                        currentUser.setProfileId(profileId);
                        currentUser.setProfileName(profileName);
                        currentUser.setOnlineState(OnlineState);

                        // Joining adds the user and, for this device's own connection, records it
                        // as primaryUser. Leaving removes the user and reports it to the listener
                        // as not public.
                        if (online) {
                            addOnlineUser(currentUser);
                            if (me) {
                                primaryUser = currentUser;
                            }
                            Log.i("OpentokOnlineStatusRoom", "New OpenTokUser added: " + profileName);
                        } else {
                            removeOnlineUser(currentUser);
                            Log.i("OpentokOnlineStatusRoom", "OpenTokUser removed: " + profileName);
                            if (listener != null) {
                                listener.onUserStatusUpdated(currentUser, false);
                            }
                        }
                    }

                } else {
                    Log.e("OpentokOnlineStatusRoom", "*** Malformed connection data ***");
                }
            }

        } else {
            Log.e("OpentokOnlineStatusRoom", "Connection.Data is NULL");
        }
    }

    public void sendSignal(String type, String data) {
        Log.e("OpentokOnlineStatusRoom", "Send Signal: " + type + " - Data: " + data);
        // Signals are dropped without notice when no session is connected.
        if (session != null) {
            session.sendSignal(type, data);
        }
    }

    @Override
    public void onConnected(Session session) {
        Log.e("OpentokOnlineStatusRoom", "Connected to the session.");
        // Cleared first so that a later connectToSession without a new token keeps this session.
        sessionDisconnected = false;


        if (session != null) {
            // Announces this user as available to the room. Other clients add the user to their
            // map, and this client ignores its own copy through the self check in
            // onSignalReceived.
            session.sendSignal("UpdateThisUserStatusAsAvailable", OpenTokFlow.getInstance().getProfileName());

            Connection connection = session.getConnection();

            if (connection != null && connection.getData() != null) {
                Log.e("OpentokOnlineStatusRoom", "Conn Data: " + connection.getData());
                // me is true here, so the user parsed from this device's own connection data
                // becomes primaryUser.
                updateUsersFromConnectionData(connection.getData(), OpenTokUser.OnlineState.OnlineStateOnline, true, true);
            } else {
                Log.e("OpentokOnlineStatusRoom", "Connection or Data is NULL");
            }

        }


        if (listener != null) {
            listener.onPublicSessionConnected(session);
        }
    }

    @Override
    public void onDisconnected(Session session) {
        Log.i("OpentokOnlineStatusRoom", "Disconnected from the session.");
        sessionDisconnected = true;
        if (listener != null) {
            listener.onPublicSessionDisconnected(session);
        }
    }

    @Override
    public void onError(Session session, OpentokError opentokError) {
        Log.i("OpentokOnlineStatusRoom", "Session exception: " + opentokError.getMessage());
        // Only the flag changes: the listener is not told, but the next connectToSession call will
        // rebuild the session.
        sessionDisconnected = true;
    }

    @Override
    public void onStreamReceived(Session session, Stream stream) {
        Log.i("OpentokOnlineStatusRoom", "onStreamReceived");
        if (listener != null) {
            listener.onStreamReceived(session, stream);
        }
    }

    @Override
    public void onStreamDropped(Session session, Stream stream) {
        Log.i("OpentokOnlineStatusRoom", "onStreamDropped");
        if (listener != null) {
            listener.onStreamDropped(session, stream);
        }
    }

    /**
     * Parses a single "profileName=...,id=..." pair without splitting on ';'. It returns null when
     * the connection, its data, either field or either value is missing.
     */
    public OpenTokUser parseUser(Connection connection) {
        if (connection != null && connection.getData() != null) {
            String connData = connection.getData();
            String profileName = "";
            String profileId = "";

            Log.i("OpentokOnlineStatusRoom", "connData: " + connData);

            String[] data = connData.split(",");

            if (data.length > 1) {
                if (data[0].contains("profileName=")) {
                    profileName = data[0].replace("profileName=", "");
                }
                if (data[1].contains("profileName=")) {
                    profileName = data[1].replace("profileName=", "");
                }
                if (data[0].contains("id=")) {
                    profileId = data[0].replace("id=", "");
                }
                if (data[1].contains("id=")) {
                    profileId = data[1].replace("id=", "");
                }

                if (profileId.length() > 0 && profileName.length() > 0) {
                    OpenTokUser openTokUser = new OpenTokUser();
                    openTokUser.setProfileId(profileId);
                    openTokUser.setProfileName(profileName);
                    openTokUser.setOnlineState(OpenTokUser.OnlineState.OnlineStateOnline);

                    return openTokUser;
                }
            }
        }
        return null;
    }

    @Override
    public void onSignalReceived(Session session, String type, String data, Connection connection) {
        if (data != null) {
            if (data.contains("viewsonic")) {
            }
        }

        // Signals need a type and a sender connection, and they are ignored while this manager has
        // no session.
        if (type != null && connection != null) {

            if (this.session != null) {
                OpenTokUser callerUser = parseUser(connection);

                // A signal is handled when its data equals this user's profile name, ignoring
                // case, or when its type is one of the broadcast types. Example: when B accepts
                // A's call, B sends AcceptingVideoCall with data "A", so only A gets past this
                // test.
                if ((data != null && data.equalsIgnoreCase(OpenTokFlow.getInstance().getProfileName())) || type.equals("UseTheseOpenTokDetails") || type.equals("UpdateThisUserStatusAsAvailable") || type.equals("UpdateThisUserStatusAsBusy") || type.equals("UpdateThisUserStatusAsOffline")) {
                    //there is a signal for me

                    if (callerUser != null && callerUser.getProfileName().equals(OpenTokFlow.getInstance().getProfileName())) {
                        Log.i("OpentokOnlineStatusRoom", "My Own Signal - SKIP");
                        return;
                    }

                    Log.e("OpentokOnlineStatusRoom", "Signal sent for me");

                    if (type.equalsIgnoreCase("RequestVideoCallVideo")) {
                        Log.i("OpentokOnlineStatusRoom", "*** Video request ***");

                        if (callerUser != null) {

                            // Requests that the throttle flags, by current time and caller name,
                            // are dropped before callingUser changes or the listener hears of
                            // them.
                            if (CallRequestThrottle.getInstance().isRepeatedRequest(System.currentTimeMillis(), callerUser.getProfileName())) {
                                Log.i("OpentokOnlineStatusRoom", "*** REPEATED REQUEST BY: " + callerUser.getProfileName());
                                return;
                            }

                            Log.i("OpentokOnlineStatusRoom", callerUser.getProfileName() + " Calling...");
                            // Kept so that sendAcceptCallSignal can address its reply to this
                            // caller.
                            callingUser = callerUser;

                            if (listener != null) {
                                listener.onIncomingCallRequest(callerUser, true);
                            }
                        }

                    } else if (type.equalsIgnoreCase("RequestVideoCallAudio")) {
                        Log.i("OpentokOnlineStatusRoom", "Audio request");

                    } else if (type.equalsIgnoreCase("AcceptingVideoCall")) {
                        Log.e("OpentokOnlineStatusRoom", "Call Accepted");

                        if (callerUser != null) {
                            if (listener != null) {
                                listener.onCallAccepted(callerUser);
                            }
                        }

                    } else if (type.equalsIgnoreCase("RejectingVideoCall")) {
                        Log.i("OpentokOnlineStatusRoom", "Call Rejected");
                        if (callerUser != null) {
                            if (listener != null) {
                                listener.onCallRejected(callerUser);
                            }
                        }

                    } else if (type.equalsIgnoreCase("CallAttemptEnded")) {
                        Log.i("OpentokOnlineStatusRoom", "Call Attempt Ended");
                        if (callerUser != null) {
                            if (listener != null) {
                                listener.onCallAttemptEnded(callerUser);
                            }
                        }

                    } else if (type.equalsIgnoreCase("UpdateThisUserStatusAsAvailable")) {
                        Log.i("OpentokOnlineStatusRoom", "User state available");

                        if (callerUser != null) {
                            callerUser.setOnlineState(OpenTokUser.OnlineState.OnlineStateOnline);

                            addOnlineUser(callerUser);

                            if (listener != null) {
                                listener.onUserStatusUpdated(callerUser, true);
                            }
                        }

                    } else if (type.equalsIgnoreCase("UpdateThisUserStatusAsBusy")) {
                        Log.i("OpentokOnlineStatusRoom", "User state busy");

                        if (callerUser != null) {
                            callerUser.setOnlineState(OpenTokUser.OnlineState.OnlineStateBusy);

                            // Same profile id as the online entry, so the stored user is replaced
                            // with one in the busy state.
                            addOnlineUser(callerUser); //add with new state

                            if (listener != null) {
                                listener.onUserStatusUpdated(callerUser, false);
                            }
                        }

                    } else if (type.equalsIgnoreCase("UpdateThisUserStatusAsOffline")) {
                        Log.i("OpentokOnlineStatusRoom", "User state offline");

                        if (callerUser != null) {
                            removeOnlineUser(callerUser);

                            if (listener != null) {
                                listener.onUserStatusUpdated(callerUser, false);
                            }
                        }

                    } else if (type.equalsIgnoreCase("UserIsAway")) {
                        Log.i("OpentokOnlineStatusRoom", "User Is AWAY");

                        if (callerUser != null) {

                            if (listener != null) {
                                listener.onUserAway(callerUser);
                            }
                        }

                    } else if (type.equalsIgnoreCase("UseTheseOpenTokDetails")) {
                        Log.e("OpentokOnlineStatusRoom", "*** OnSignalReceived: OpenTok Details ***");
                        String reference = null;
                        String profileId = null;
                        String receiver = null;

                        // Keys are read in order and the first missing one throws, which leaves it
                        // and every later value null. Example: without "profileid" the reference
                        // is kept but receiver stays null, so nothing is delivered.
                        try {
                            JSONObject json = new JSONObject(data);
                            reference = json.getString("reference");
                            profileId = json.getString("profileid");
                            receiver = json.getString("callerProfileName");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        Log.e("OpentokOnlineStatusRoom", "Receiver of the OpentokDetails: " + receiver + "\nreference: " + reference + " profileId: " + profileId);

                        // Details are delivered only when callerProfileName equals this user's
                        // profile name, so other clients in the room ignore them.
                        if (listener != null && receiver != null) {
                            if (receiver.equals(OpenTokFlow.getInstance().getProfileName())) {
                                listener.onOpenTokDetailsReceived(reference, profileId);
                            }
                        }

                    } else if (type.equalsIgnoreCase("RejectingVideoCallBusy")) {
                        Log.i("OpentokOnlineStatusRoom", "Reject Busy Signal");

                        if (callerUser != null) {
                            if (listener != null) {
                                listener.onUserRejectedBusy(callerUser);
                            }
                        }
                    }


                    // This check is separate from the else-if chain above, but it still applies
                    // only to signals that passed the address filter.
                    if (type.equalsIgnoreCase("ErrorConnecting")) {
                        Log.i("OpentokOnlineStatusRoom", "ErrorConnecting");

                        if (callerUser != null) {
                            if (listener != null) {
                                listener.onErrorConnecting(callerUser);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onConnectionCreated(Session session, Connection connection) {
        // Both session ids must exist; here they are compared ignoring case.
        if (this.session != null && this.session.getSessionId() != null && session != null && session.getSessionId() != null) {
            if (this.session.getSessionId().equalsIgnoreCase(session.getSessionId())) {
                updateUsersFromConnectionData(connection.getData(), OpenTokUser.OnlineState.OnlineStateOnline, false, true);
            } else {
                Log.i("OpentokOnlineStatusRoom", "Different sessionId");
            }
        } else {
            Log.i("OpentokOnlineStatusRoom", "Different sessionId");
        }

    }

    @Override
    public void onConnectionDestroyed(Session session, Connection connection) {
        if (this.session != null && session != null && connection != null) {
            // Only members leaving this manager's own session are removed from the map. The
            // listener below is notified either way.
            if (isSameSession(this.session.getSessionId(), session.getSessionId())) {
                updateUsersFromConnectionData(connection.getData(), OpenTokUser.OnlineState.OnlineStateOnline, false, false);
            }
        } else {
            Log.i("OpentokOnlineStatusRoom", "Different sessionId");
        }
        // Another member leaving does not end this session, so it stays in use.
        if (listener != null) {
            listener.onPublicConnectionDestroyed(session, connection);
        }
    }

    /**
     * Two ids count as the same only when StringValidator.allNotEmpty accepts both and they match
     * exactly, with case.
     */
    private boolean isSameSession(String sessionId1, String sessionId2) {
        if (StringValidator.allNotEmpty(sessionId1, sessionId2)) {
            return sessionId1.equals(sessionId2);
        }
        return false;
    }

    @Override
    public void onReconnected(Session session) {
        // Reconnection events only log; sessionDisconnected and the online map stay as they were.
        Log.i("OpentokOnlineStatusRoom", "*** onReconnected ***");

    }

    @Override
    public void onReconnecting(Session session) {
        Log.i("OpentokOnlineStatusRoom", "*** onReconnecting ***");

    }
}
