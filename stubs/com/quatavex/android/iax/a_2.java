/*
 * Stand-in for the VoIP engine's IAX2 client (obfuscated names kept, as the app calls them): the
 * engine's library is not in the tree and no registry serves it. A plain IAX2 (RFC 5456) client over
 * UDP port 4569 that builds and reads its frames with the first commit's frames
 * (com.quatavex.android.iax.frames) and codes audio with the codecs of the registry it is given:
 * a(server), b(user), c(password), a(listener), a() starts and registers, a(codecs), a(number,
 * callerId, context) dials, b() answers a call that came in, c() hangs up and stops, d() tells if a
 * call is on, d(digits) sends DTMF. The listener hears 3 ringing, 2 answered and 1 hung up.
 * Lost frames are not sent again.
 */
package com.quatavex.android.iax;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;

import com.quatavex.android.bits.Logger;
import com.quatavex.android.codec.MediaFormat;
import com.quatavex.android.iax.frames.DtmfFrame;
import com.quatavex.android.iax.frames.Frame;
import com.quatavex.android.iax.frames.FrameType;
import com.quatavex.android.iax.frames.FullFrame;
import com.quatavex.android.iax.frames.MiniFrame;
import com.quatavex.android.iax.frames.TextFrame;
import com.quatavex.android.iax.frames.VoiceFrame;
import com.quatavex.softphone.c;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class a_2 {

    public static final int PORT = 4569;

    public static final int STATUS_HUNG_UP = 1;
    public static final int STATUS_ANSWERED = 2;
    public static final int STATUS_RINGING = 3;

    // IAX frame subclasses
    static final int IAX_NEW = 1, IAX_PING = 2, IAX_PONG = 3, IAX_ACK = 4, IAX_HANGUP = 5,
            IAX_REJECT = 6, IAX_ACCEPT = 7, IAX_AUTHREQ = 8, IAX_AUTHREP = 9, IAX_LAGRQ = 11,
            IAX_LAGRP = 12, IAX_REGREQ = 13, IAX_REGAUTH = 14, IAX_REGACK = 15, IAX_REGREJ = 16;
    // control frame subclasses
    static final int CONTROL_HANGUP = 1, CONTROL_RINGING = 3, CONTROL_ANSWER = 4, CONTROL_BUSY = 5,
            CONTROL_CONGESTION = 8;
    // information elements
    static final int IE_CALLED_NUMBER = 1, IE_CALLING_NUMBER = 2, IE_CALLED_CONTEXT = 5,
            IE_USERNAME = 6, IE_CAPABILITY = 8, IE_FORMAT = 9, IE_VERSION = 11, IE_CHALLENGE = 15,
            IE_MD5_RESULT = 16, IE_REFRESH = 19, IE_CAUSE = 22;

    private static final int SAMPLE_RATE = 8000;
    private static final int FRAME_SAMPLES = 160;

    private String server;
    private String user;
    private String password;
    private c listener;
    private com.quatavex.android.a.a codecs;

    private DatagramSocket socket;
    /** Sends go out on one thread of their own: the screen hangs up and dials DTMF on the main thread. */
    private final ExecutorService sender = Executors.newSingleThreadExecutor();
    private InetAddress address;
    private Thread receiver;
    private volatile boolean running;
    private short nextCallNumber = 1;

    private Leg registration;
    private Leg call;
    private boolean incoming;
    private volatile MediaFormat format;

    private Thread audio;
    private AudioTrack player;

    /** One IAX2 call leg: its call numbers, sequence numbers and start time. */
    static class Leg {
        final short source;
        short destination;
        short oSeqNo;
        short iSeqNo;
        final long started = System.currentTimeMillis();
        boolean answered;
        boolean firstVoiceSent;

        Leg(short source) {
            this.source = source;
        }

        long timestamp() {
            return System.currentTimeMillis() - started;
        }
    }

    /** A full frame of any type, made here to be sent. */
    static class OutFrame extends FullFrame {
        OutFrame(short source, FrameType type, int subclass) {
            super(source);
            setFrameType(type);
            setExtendedTimestamp(subclass);
        }
    }

    public void a(String server) {
        this.server = server;
    }

    public void b(String user) {
        this.user = user;
    }

    public void c(String password) {
        this.password = password;
    }

    public void a(c listener) {
        this.listener = listener;
    }

    public void a(com.quatavex.android.a.a codecs) {
        this.codecs = codecs;
    }

    /**
     * Opens the socket, starts reading and registers the user with the server. Blocks while the
     * server name is looked up: call it off the main thread.
     */
    public synchronized void a() {
        if (running) {
            return;
        }
        try {
            address = InetAddress.getByName(server);
            socket = new DatagramSocket();
        } catch (IOException e) {
            Logger.getInstance().log("IAX: cannot reach " + server + ": " + e);
            fail("cannot reach " + server);
            return;
        }
        running = true;
        receiver = new Thread(new Runnable() {
            public void run() {
                receive();
            }
        }, "iax-receiver");
        receiver.start();

        registration = new Leg(nextCallNumber());
        sendIax(registration, IAX_REGREQ, ie(IE_USERNAME, user), ie(IE_REFRESH, shortBytes(60)));
    }

    /** Dials number on the server; callerId is sent as the calling number. */
    public synchronized void a(String number, String callerId, String context) {
        if (!running) {
            fail("not started");
            return;
        }
        call = new Leg(nextCallNumber());
        incoming = false;
        MediaFormat preferred = (codecs != null && codecs.getPreferred() != null)
                ? codecs.getPreferred().getFormat() : MediaFormat.ULAW;
        int capability = (codecs != null) ? codecs.getCapability() : MediaFormat.ULAW.getValue();
        sendIax(call, IAX_NEW,
                ie(IE_VERSION, shortBytes(2)),
                ie(IE_CALLED_NUMBER, number),
                ie(IE_CALLING_NUMBER, callerId),
                ie(IE_USERNAME, user),
                ie(IE_FORMAT, intBytes(preferred.getValue())),
                ie(IE_CAPABILITY, intBytes(capability)),
                (context != null && context.length() > 0) ? ie(IE_CALLED_CONTEXT, context) : null);
    }

    /** Answers a call that came in (NEW from the server). */
    public synchronized void b() {
        if (call == null || !incoming || call.answered) {
            return;
        }
        if (format == null) {
            format = (codecs != null && codecs.getPreferred() != null)
                    ? codecs.getPreferred().getFormat() : MediaFormat.ULAW;
        }
        sendIax(call, IAX_ACCEPT, ie(IE_FORMAT, intBytes(format.getValue())));
        send(call, new OutFrame(call.source, FrameType.CONTROL, CONTROL_ANSWER));
        answered();
    }

    /** Hangs up the call, if any, and stops the client. */
    public void c() {
        Leg ended;
        synchronized (this) {
            ended = call;
            if (ended != null) {
                sendIax(ended, IAX_HANGUP, ie(IE_CAUSE, "Normal clearing"));
                call = null;
            }
            running = false;
            final DatagramSocket closing = socket;
            if (closing != null && !sender.isShutdown()) {
                sender.execute(new Runnable() {
                    public void run() {
                        closing.close();
                    }
                });
            }
            sender.shutdown();
        }
        stopAudio();
        if (ended != null) {
            status(STATUS_HUNG_UP, null);
        }
    }

    public synchronized boolean d() {
        return call != null;
    }

    /** Sends each digit of digits as a DTMF frame on the call. */
    public synchronized void d(String digits) {
        if (call == null || digits == null) {
            return;
        }
        for (int i = 0; i < digits.length(); i++) {
            DtmfFrame frame = new DtmfFrame(call.source);
            frame.setDigit(digits.charAt(i));
            send(call, frame);
        }
    }

    private short nextCallNumber() {
        short number = nextCallNumber;
        nextCallNumber = (short) (nextCallNumber % 0x7FFF + 1);
        return number;
    }

    // ---- sending

    private void sendIax(Leg leg, int subclass, byte[]... ies) {
        OutFrame frame = new OutFrame(leg.source, FrameType.IAX, subclass);
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        for (byte[] ie : ies) {
            if (ie != null) {
                payload.write(ie, 0, ie.length);
            }
        }
        if (payload.size() > 0) {
            frame.setPayload(payload.toByteArray());
        }
        send(leg, frame);
    }

    /** Sends a full frame on the leg; every frame but an ACK takes the next outbound number. */
    private void send(Leg leg, FullFrame frame) {
        frame.setDestinationCallNumber(leg.destination);
        frame.setTimestamp(leg.timestamp());
        frame.setOSeqNo(leg.oSeqNo);
        frame.setISeqNo(leg.iSeqNo);
        boolean ack = frame.getFrameType() == FrameType.IAX && frame.getExtendedTimestamp() == IAX_ACK;
        if (!ack) {
            leg.oSeqNo = (short) ((leg.oSeqNo + 1) & 0xFF);
        }
        sendBytes(frame.toBytes());
    }

    private void sendBytes(final byte[] bytes) {
        final DatagramSocket s = socket;
        if (s == null || sender.isShutdown()) {
            return;
        }
        sender.execute(new Runnable() {
            public void run() {
                if (s.isClosed()) {
                    return;
                }
                try {
                    s.send(new DatagramPacket(bytes, bytes.length, address, PORT));
                } catch (IOException e) {
                    Logger.getInstance().log("IAX: send failed: " + e);
                }
            }
        });
    }

    // ---- receiving

    private void receive() {
        byte[] buffer = new byte[2048];
        while (running) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
            } catch (IOException e) {
                break;
            }
            byte[] data = new byte[packet.getLength()];
            System.arraycopy(buffer, 0, data, 0, data.length);
            Frame frame = Frame.parse(data);
            if (frame instanceof FullFrame) {
                handleFull((FullFrame) frame);
            } else if (frame instanceof MiniFrame) {
                play(format, frame.getPayload());
            }
        }
    }

    synchronized void handleFull(FullFrame frame) {
        Leg leg = legFor(frame);
        int subclass = (int) frame.getExtendedTimestamp();
        boolean isAck = frame.getFrameType() == FrameType.IAX && subclass == IAX_ACK;
        if (leg == null) {
            if (frame.getFrameType() == FrameType.IAX && subclass == IAX_NEW) {
                incomingCall(frame);
            }
            return;
        }
        if (leg.destination == 0) {
            leg.destination = frame.getSourceCallNumber();
        }
        if (!isAck) {
            leg.iSeqNo = (short) ((frame.getOSeqNo() + 1) & 0xFF);
            OutFrame ack = new OutFrame(leg.source, FrameType.IAX, IAX_ACK);
            ack.setDestinationCallNumber(leg.destination);
            ack.setTimestamp(frame.getTimestamp());
            ack.setOSeqNo(leg.oSeqNo);
            ack.setISeqNo(leg.iSeqNo);
            sendBytes(ack.toBytes());
        }
        switch (frame.getFrameType()) {
            case IAX:
                handleIax(leg, subclass, parseIes(frame.getPayload()));
                break;
            case CONTROL:
                handleControl(leg, subclass);
                break;
            case VOICE:
                MediaFormat voiceFormat = VoiceFrame.findFormat(frame.getExtendedTimestamp());
                play(voiceFormat != null ? voiceFormat : format, frame.getPayload());
                break;
            case TEXT:
                if (listener != null && ((TextFrame) frame).getText() != null) {
                    listener.b(((TextFrame) frame).getText());
                }
                break;
            default:
        }
    }

    private Leg legFor(FullFrame frame) {
        short destination = frame.getDestinationCallNumber();
        if (call != null && call.source == destination) {
            return call;
        }
        if (registration != null && registration.source == destination) {
            return registration;
        }
        return null;
    }

    private void incomingCall(FullFrame frame) {
        if (call != null) {
            return;
        }
        call = new Leg(nextCallNumber());
        call.destination = frame.getSourceCallNumber();
        call.iSeqNo = (short) ((frame.getOSeqNo() + 1) & 0xFF);
        incoming = true;
        Map<Integer, byte[]> ies = parseIes(frame.getPayload());
        if (ies.containsKey(IE_FORMAT)) {
            format = findFormat(toInt(ies.get(IE_FORMAT)));
        }
        status(STATUS_RINGING, null);
    }

    private void handleIax(Leg leg, int subclass, Map<Integer, byte[]> ies) {
        switch (subclass) {
            case IAX_PING:
                sendIax(leg, IAX_PONG);
                break;
            case IAX_LAGRQ:
                sendIax(leg, IAX_LAGRP);
                break;
            case IAX_AUTHREQ:
                sendIax(leg, IAX_AUTHREP, ie(IE_MD5_RESULT, md5(text(ies.get(IE_CHALLENGE)) + password)));
                break;
            case IAX_REGAUTH:
                sendIax(leg, IAX_REGREQ, ie(IE_USERNAME, user),
                        ie(IE_MD5_RESULT, md5(text(ies.get(IE_CHALLENGE)) + password)),
                        ie(IE_REFRESH, shortBytes(60)));
                break;
            case IAX_REGACK:
                Logger.getInstance().log("IAX: registered " + user);
                break;
            case IAX_REGREJ:
                fail("registration refused: " + text(ies.get(IE_CAUSE)));
                break;
            case IAX_ACCEPT:
                if (ies.containsKey(IE_FORMAT)) {
                    format = findFormat(toInt(ies.get(IE_FORMAT)));
                }
                break;
            case IAX_HANGUP:
            case IAX_REJECT:
                if (leg == call) {
                    if (subclass == IAX_REJECT && listener != null) {
                        listener.a(text(ies.get(IE_CAUSE)));
                    }
                    remoteHangup();
                }
                break;
            default:
        }
    }

    private void handleControl(Leg leg, int subclass) {
        if (leg != call) {
            return;
        }
        switch (subclass) {
            case CONTROL_RINGING:
                status(STATUS_RINGING, null);
                break;
            case CONTROL_ANSWER:
                answered();
                break;
            case CONTROL_HANGUP:
            case CONTROL_BUSY:
            case CONTROL_CONGESTION:
                remoteHangup();
                break;
            default:
        }
    }

    private void answered() {
        if (call == null || call.answered) {
            return;
        }
        call.answered = true;
        startAudio();
        status(STATUS_ANSWERED, null);
    }

    private void remoteHangup() {
        call = null;
        stopAudioLater();
        status(STATUS_HUNG_UP, null);
    }

    private void status(int code, String text) {
        if (listener != null) {
            listener.a(code, text);
        }
    }

    private void fail(String cause) {
        if (listener != null) {
            listener.a(cause);
            listener.a(STATUS_HUNG_UP, cause);
        }
    }

    // ---- audio: 20 ms frames of 160 samples at 8 kHz

    private void startAudio() {
        if (codecs == null || audio != null) {
            return;
        }
        audio = new Thread(new Runnable() {
            public void run() {
                record();
            }
        }, "iax-audio");
        audio.start();
    }

    private void record() {
        int size = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT), FRAME_SAMPLES * 2 * 4);
        AudioRecord recorder;
        try {
            recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
            recorder.startRecording();
        } catch (RuntimeException e) {
            Logger.getInstance().log("IAX: no microphone: " + e);
            return;
        }
        short[] pcm = new short[FRAME_SAMPLES];
        long due = System.nanoTime();
        while (!Thread.currentThread().isInterrupted()) {
            int read = recorder.read(pcm, 0, FRAME_SAMPLES);
            if (read <= 0) {
                break;
            }
            sendVoice(pcm);
            // a frame each 20 ms, as a microphone gives them (a recorder that answers at once is paced here)
            due += FRAME_SAMPLES * 1000000000L / SAMPLE_RATE;
            long wait = due - System.nanoTime();
            if (wait > 0) {
                try {
                    Thread.sleep(wait / 1000000L, (int) (wait % 1000000L));
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
        recorder.stop();
        recorder.release();
    }

    /** The first voice frame is a full frame naming the format, the rest are mini frames. */
    synchronized void sendVoice(short[] pcm) {
        MediaFormat current = format;
        if (call == null || current == null) {
            return;
        }
        com.quatavex.android.codec.a_2 codec = codecs.getCodec(current);
        byte[] coded = (codec != null) ? codec.encode(pcm) : null;
        if (coded == null) {
            return;
        }
        if (!call.firstVoiceSent) {
            VoiceFrame frame = new VoiceFrame(call.source, current);
            frame.setPayload(coded);
            send(call, frame);
            call.firstVoiceSent = true;
        } else {
            MiniFrame frame = new MiniFrame(call.source);
            frame.setTimestamp(call.timestamp() & 0xFFFF);
            frame.setPayload(coded);
            sendBytes(frame.toBytes());
        }
    }

    private void play(MediaFormat frameFormat, byte[] coded) {
        if (codecs == null || frameFormat == null || coded == null) {
            return;
        }
        com.quatavex.android.codec.a_2 codec = codecs.getCodec(frameFormat);
        short[] pcm = (codec != null) ? codec.decode(coded) : null;
        if (pcm == null) {
            return;
        }
        if (player == null) {
            int size = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            player = new AudioTrack(AudioManager.STREAM_VOICE_CALL, SAMPLE_RATE,
                    AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    Math.max(size, FRAME_SAMPLES * 2 * 4), AudioTrack.MODE_STREAM);
            player.play();
        }
        player.write(pcm, 0, pcm.length);
    }

    private void stopAudioLater() {
        if (audio != null) {
            audio.interrupt();
            audio = null;
        }
    }

    private void stopAudio() {
        stopAudioLater();
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
    }

    // ---- information elements

    public static byte[] ie(int id, String value) {
        return ie(id, value != null ? value.getBytes(Charset.forName("UTF-8")) : new byte[0]);
    }

    public static byte[] ie(int id, byte[] value) {
        byte[] out = new byte[2 + value.length];
        out[0] = (byte) id;
        out[1] = (byte) value.length;
        System.arraycopy(value, 0, out, 2, value.length);
        return out;
    }

    public static Map<Integer, byte[]> parseIes(byte[] payload) {
        Map<Integer, byte[]> ies = new HashMap<Integer, byte[]>();
        int pos = 0;
        while (payload != null && pos + 2 <= payload.length) {
            int id = payload[pos] & 0xFF;
            int length = payload[pos + 1] & 0xFF;
            if (pos + 2 + length > payload.length) {
                break;
            }
            byte[] value = new byte[length];
            System.arraycopy(payload, pos + 2, value, 0, length);
            ies.put(id, value);
            pos += 2 + length;
        }
        return ies;
    }

    static byte[] shortBytes(int value) {
        return new byte[] {(byte) (value >> 8), (byte) value};
    }

    static byte[] intBytes(int value) {
        return new byte[] {(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    static int toInt(byte[] value) {
        int result = 0;
        for (byte b : value) {
            result = (result << 8) | (b & 0xFF);
        }
        return result;
    }

    static String text(byte[] value) {
        return value != null ? new String(value, Charset.forName("UTF-8")) : "";
    }

    static MediaFormat findFormat(int bits) {
        for (MediaFormat format : MediaFormat.values()) {
            if ((bits & format.getValue()) != 0) {
                return format;
            }
        }
        return null;
    }

    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(Charset.forName("UTF-8")));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xFF));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
