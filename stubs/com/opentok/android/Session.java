/*
 * Stand-in for the OpenTok Android SDK's Session (com.opentok.android): no registry serves the SDK
 * and no video cloud can be had here. The session connects to nothing, but tells its listeners
 * what the cloud would, on the main thread: sessions with the same session id in this process
 * see each other's connections, streams and signals, as the two ends of a call would.
 */
package com.opentok.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Session {

    public interface SessionListener {
        void onConnected(Session session);

        void onDisconnected(Session session);

        void onStreamReceived(Session session, Stream stream);

        void onStreamDropped(Session session, Stream stream);

        void onError(Session session, OpentokError error);
    }

    public interface ConnectionListener {
        void onConnectionCreated(Session session, Connection connection);

        void onConnectionDestroyed(Session session, Connection connection);
    }

    public interface SignalListener {
        void onSignalReceived(Session session, String type, String data, Connection connection);
    }

    public interface ArchiveListener {
        void onArchiveStarted(Session session, String id, String name);

        void onArchiveStopped(Session session, String id);
    }

    public interface ReconnectionListener {
        void onReconnecting(Session session);

        void onReconnected(Session session);
    }

    // The connected sessions of this process by session id; touched only on the main thread.
    private static final Map<String, List<Session>> ROOMS = new HashMap<>();

    private final String sessionId;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Stream> streams = new ArrayList<>();
    private SessionListener sessionListener;
    private ConnectionListener connectionListener;
    private SignalListener signalListener;
    private ReconnectionListener reconnectionListener;
    private Connection connection;

    public Session(Context context, String apiKey, String sessionId) {
        this.sessionId = sessionId;
    }

    public void setSessionListener(SessionListener listener) {
        sessionListener = listener;
    }

    public void setConnectionListener(ConnectionListener listener) {
        connectionListener = listener;
    }

    public void setSignalListener(SignalListener listener) {
        signalListener = listener;
    }

    // Kept for the caller; with no network there is nothing to reconnect.
    public void setReconnectionListener(ReconnectionListener listener) {
        reconnectionListener = listener;
    }

    public String getSessionId() {
        return sessionId;
    }

    /**
     * The connection of this client, or null while not connected.
     */
    public Connection getConnection() {
        return connection;
    }

    /**
     * Joins the other sessions of this process with the same id: this session hears that it is
     * connected and of each connection and stream already there; the others hear of this
     * connection. The connection carries the data its token was made with.
     */
    public void connect(String token) {
        handler.post(() -> {
            if (connection != null) {
                return;
            }
            if (sessionId == null || sessionId.length() == 0) {
                notifyError(new OpentokError(OpentokError.ErrorCode.InvalidSessionId, "No session id"));
                return;
            }
            if (token == null || token.length() == 0) {
                notifyError(new OpentokError(OpentokError.ErrorCode.AuthorizationFailure, "No token"));
                return;
            }
            connection = new Connection(UUID.randomUUID().toString(), connectionData(token));
            List<Session> others = new ArrayList<>(room());
            room().add(this);
            if (sessionListener != null) {
                sessionListener.onConnected(this);
            }
            for (Session other : others) {
                notifyConnectionCreated(other.connection);
                other.notifyConnectionCreated(connection);
            }
            for (Session other : others) {
                for (Stream stream : new ArrayList<>(other.streams)) {
                    notifyStreamReceived(stream);
                }
            }
        });
    }

    /**
     * Leaves the room: this session's streams and connection go away for the others, and this
     * session hears that it is disconnected.
     */
    public void disconnect() {
        handler.post(() -> {
            if (connection == null) {
                return;
            }
            for (Stream stream : new ArrayList<>(streams)) {
                unpublish(stream);
            }
            room().remove(this);
            for (Session other : new ArrayList<>(room())) {
                other.notifyConnectionDestroyed(connection);
            }
            if (room().isEmpty()) {
                ROOMS.remove(sessionId);
            }
            connection = null;
            if (sessionListener != null) {
                sessionListener.onDisconnected(this);
            }
        });
    }

    /**
     * Sends a signal to every connection of the session, this one included, as coming from this
     * connection.
     */
    public void sendSignal(String type, String data) {
        handler.post(() -> {
            if (connection == null) {
                notifyError(new OpentokError(OpentokError.ErrorCode.SessionNotConnected,
                        "Signal " + type + " not sent: not connected"));
                return;
            }
            Connection from = connection;
            for (Session session : new ArrayList<>(room())) {
                if (session.signalListener != null) {
                    session.signalListener.onSignalReceived(session, type, data, from);
                }
            }
        });
    }

    /**
     * Starts a stream from the publisher: its listener hears the stream was created, the other
     * sessions that they received it.
     */
    public void publish(PublisherKit publisher) {
        handler.post(() -> {
            if (connection == null) {
                publisher.notifyError(new OpentokError(OpentokError.ErrorCode.SessionNotConnected,
                        "Publisher not published: not connected"));
                return;
            }
            if (publisher.stream != null) {
                return;
            }
            Stream stream = new Stream(this, publisher);
            publisher.stream = stream;
            streams.add(stream);
            publisher.notifyStreamCreated(stream);
            for (Session other : new ArrayList<>(room())) {
                if (other != this) {
                    other.notifyStreamReceived(stream);
                }
            }
        });
    }

    /**
     * Watches the subscriber's stream: while it is live and sends video, the subscriber's video
     * listener hears of the first frame.
     */
    public void subscribe(SubscriberKit subscriber) {
        handler.post(() -> {
            Stream stream = subscriber.getStream();
            if (connection == null || stream == null || !stream.session.streams.contains(stream)
                    || !room().contains(stream.session)) {
                return;
            }
            if (subscriber.getSubscribeToVideo() && stream.publisher.getPublishVideo()) {
                subscriber.notifyVideoDataReceived();
            }
        });
    }

    /**
     * Ends a stream of this session (on disconnect, or when its publisher is destroyed).
     */
    void unpublish(Stream stream) {
        if (!streams.remove(stream)) {
            return;
        }
        stream.publisher.stream = null;
        for (Session other : new ArrayList<>(room())) {
            if (other != this) {
                other.notifyStreamDropped(stream);
            }
        }
        stream.publisher.notifyStreamDestroyed(stream);
    }

    void post(Runnable r) {
        handler.post(r);
    }

    private List<Session> room() {
        List<Session> room = ROOMS.get(sessionId);
        if (room == null) {
            room = new ArrayList<>();
            ROOMS.put(sessionId, room);
        }
        return room;
    }

    private void notifyError(OpentokError error) {
        if (sessionListener != null) {
            sessionListener.onError(this, error);
        }
    }

    private void notifyConnectionCreated(Connection c) {
        if (connectionListener != null) {
            connectionListener.onConnectionCreated(this, c);
        }
    }

    private void notifyConnectionDestroyed(Connection c) {
        if (connectionListener != null) {
            connectionListener.onConnectionDestroyed(this, c);
        }
    }

    private void notifyStreamReceived(Stream stream) {
        if (sessionListener != null) {
            sessionListener.onStreamReceived(this, stream);
        }
    }

    private void notifyStreamDropped(Stream stream) {
        if (sessionListener != null) {
            sessionListener.onStreamDropped(this, stream);
        }
    }

    /**
     * The connection data a token was made with: a token is "T1==" and then, in base64, fields
     * "name=value" joined by '&' (and ':'), connection_data URL-encoded among them. A token of
     * another form carries none.
     */
    static String connectionData(String token) {
        if (!token.startsWith("T1==")) {
            return null;
        }
        try {
            String fields = new String(Base64.decode(token.substring(4), Base64.DEFAULT), "UTF-8");
            for (String field : fields.split("[&:]")) {
                if (field.startsWith("connection_data=")) {
                    return URLDecoder.decode(field.substring("connection_data=".length()), "UTF-8");
                }
            }
        } catch (IllegalArgumentException | UnsupportedEncodingException e) {
            return null;
        }
        return null;
    }
}
