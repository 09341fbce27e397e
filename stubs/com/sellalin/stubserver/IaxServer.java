/*
 * Stand-in for the VoIP service's IAX2 exchange (the host sip.voip-service.example that
 * VoipPhoneActivity names, which can't be had; a hosts file given to the JVM with
 * -Djdk.net.hosts.file points that name at this machine). A small IAX2 (RFC 5456) peer on UDP
 * 127.0.0.1:4569, started with the replacement server, built on the first commit's frames
 * (com.quatavex.android.iax.frames): it asks for an MD5 answer to a challenge and checks it against
 * the member's services/voip credentials (REGREQ -> REGAUTH -> REGACK/REGREJ, NEW -> AUTHREQ ->
 * AUTHREP -> ACCEPT/REJECT), takes a call to a VoIP extension of the NAS feed (followed by a host's
 * live code, if any) while the caller's wallet holds a minute, rings, answers after RING_MS, keeps
 * the DTMF digits of the call and hangs up when the caller does, taking the connected minutes'
 * points from the caller's wallet. It sends no voice.
 */
package com.sellalin.stubserver;

import static com.quatavex.android.iax.a_2.ie;
import static com.quatavex.android.iax.a_2.md5;
import static com.quatavex.android.iax.a_2.parseIes;

import com.quatavex.android.iax.frames.DtmfFrame;
import com.quatavex.android.iax.frames.Frame;
import com.quatavex.android.iax.frames.FrameType;
import com.quatavex.android.iax.frames.FullFrame;
import com.sellalin.stubserver.StubServer.Member;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

class IaxServer {

    static final int PORT = 4569;
    /** How long a call rings before the host answers. */
    static final long RING_MS = 1500;

    static final int IAX_NEW = 1, IAX_PING = 2, IAX_PONG = 3, IAX_ACK = 4, IAX_HANGUP = 5, IAX_REJECT = 6,
            IAX_ACCEPT = 7, IAX_AUTHREQ = 8, IAX_AUTHREP = 9, IAX_LAGRQ = 11, IAX_LAGRP = 12, IAX_REGREQ = 13,
            IAX_REGAUTH = 14, IAX_REGACK = 15, IAX_REGREJ = 16;
    static final int CONTROL_RINGING = 3, CONTROL_ANSWER = 4;
    static final int IE_CALLED_NUMBER = 1, IE_CALLING_NUMBER = 2, IE_USERNAME = 6, IE_CAPABILITY = 8, IE_FORMAT = 9,
            IE_AUTHMETHODS = 14, IE_CHALLENGE = 15, IE_MD5_RESULT = 16, IE_REFRESH = 19, IE_CAUSE = 22;
    static final int AUTH_MD5 = 2, FORMAT_ULAW = 4;

    /** One exchange a process: each new replacement server hands it its phone area. */
    private static IaxServer instance;

    private volatile PhoneArea area;
    private final DatagramSocket socket;
    private final SecureRandom random = new SecureRandom();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "IaxServer-timer");
        t.setDaemon(true);
        return t;
    });
    private final Map<String, Leg> legs = new ConcurrentHashMap<>();
    private short nextCallNumber = 1;

    /** A registration or a call: the peer's and our call numbers, sequence numbers, the member. */
    static class Leg {
        SocketAddress peer;
        short remote, local, oSeqNo, iSeqNo;
        final long started = System.currentTimeMillis();
        long answeredAt;
        String user, challenge, number;
        Member member;
        boolean call, answered, ended;
        final StringBuffer digits = new StringBuffer();
    }

    /** A full frame made here to be sent. */
    static class Out extends FullFrame {
        Out(short source, FrameType type, int subclass) {
            super(source);
            setFrameType(type);
            setExtendedTimestamp(subclass);
        }
    }

    private IaxServer() throws Exception {
        socket = new DatagramSocket(PORT, InetAddress.getByName("127.0.0.1"));
        Thread receiver = new Thread(this::receive, "IaxServer");
        receiver.setDaemon(true);
        receiver.start();
    }

    /** Starts the exchange (once a process) for the area's members and credentials. */
    static synchronized void serve(PhoneArea area) {
        try {
            if (instance == null) instance = new IaxServer();
            instance.area = area;
        } catch (Exception e) {
            System.out.println("IaxServer: cannot listen on UDP " + PORT + ": " + e);
        }
    }

    private void receive() {
        byte[] buffer = new byte[2048];
        while (true) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
                byte[] data = new byte[packet.getLength()];
                System.arraycopy(buffer, 0, data, 0, data.length);
                Frame frame = Frame.parse(data);
                if (frame instanceof FullFrame) handle((FullFrame) frame, packet.getSocketAddress());
            } catch (Exception e) {
                if (socket.isClosed()) return;
                e.printStackTrace();
            }
        }
    }

    private synchronized void handle(FullFrame frame, SocketAddress peer) throws Exception {
        int subclass = (int) frame.getExtendedTimestamp();
        boolean iax = frame.getFrameType() == FrameType.IAX;
        String key = peer + "/" + frame.getSourceCallNumber();
        Leg leg = legs.get(key);
        if (leg == null) {
            if (!iax || (subclass != IAX_NEW && subclass != IAX_REGREQ)) return;
            leg = new Leg();
            leg.peer = peer;
            leg.remote = frame.getSourceCallNumber();
            leg.local = nextCallNumber;
            nextCallNumber = (short) (nextCallNumber % 0x7FFF + 1);
            legs.put(key, leg);
        }
        if (iax && subclass == IAX_ACK) return;
        leg.iSeqNo = (short) ((frame.getOSeqNo() + 1) & 0xFF);
        Out ack = new Out(leg.local, FrameType.IAX, IAX_ACK);
        ack.setDestinationCallNumber(leg.remote);
        ack.setTimestamp(frame.getTimestamp());
        ack.setOSeqNo(leg.oSeqNo);
        ack.setISeqNo(leg.iSeqNo);
        sendBytes(ack.toBytes(), peer);

        if (frame.getFrameType() == FrameType.DTMF) {
            leg.digits.append(((DtmfFrame) frame).getDigit());
            return;
        }
        if (!iax) return;
        Map<Integer, byte[]> ies = parseIes(frame.getPayload());
        switch (subclass) {
            case IAX_REGREQ:
                leg.user = text(ies.get(IE_USERNAME));
                if (!ies.containsKey(IE_MD5_RESULT)) {
                    leg.challenge = Long.toString(random.nextLong() & Long.MAX_VALUE);
                    send(leg, IAX_REGAUTH, ie(IE_AUTHMETHODS, new byte[] { 0, AUTH_MD5 }), ie(IE_USERNAME, leg.user),
                            ie(IE_CHALLENGE, leg.challenge));
                } else if (authentic(leg, ies)) {
                    send(leg, IAX_REGACK, ie(IE_USERNAME, leg.user), ie(IE_REFRESH, new byte[] { 0, 60 }));
                    legs.remove(key);
                } else {
                    send(leg, IAX_REGREJ, ie(IE_CAUSE, "Registration refused"));
                    legs.remove(key);
                }
                break;
            case IAX_NEW:
                leg.call = true;
                leg.user = text(ies.get(IE_USERNAME));
                leg.number = text(ies.get(IE_CALLED_NUMBER));
                leg.challenge = Long.toString(random.nextLong() & Long.MAX_VALUE);
                send(leg, IAX_AUTHREQ, ie(IE_AUTHMETHODS, new byte[] { 0, AUTH_MD5 }), ie(IE_USERNAME, leg.user),
                        ie(IE_CHALLENGE, leg.challenge));
                break;
            case IAX_AUTHREP:
                String refusal = !authentic(leg, ies) ? "Authentication failed" : route(leg);
                if (refusal != null) {
                    send(leg, IAX_REJECT, ie(IE_CAUSE, refusal));
                    legs.remove(key);
                    break;
                }
                area.calls.add(leg);
                send(leg, IAX_ACCEPT, ie(IE_FORMAT, new byte[] { 0, 0, 0, FORMAT_ULAW }));
                send(leg, new Out(leg.local, FrameType.CONTROL, CONTROL_RINGING));
                final Leg ringing = leg;
                timer.schedule(() -> answer(ringing), RING_MS, TimeUnit.MILLISECONDS);
                break;
            case IAX_PING:
                send(leg, IAX_PONG);
                break;
            case IAX_LAGRQ:
                send(leg, IAX_LAGRP);
                break;
            case IAX_HANGUP:
            case IAX_REJECT:
                charge(leg);
                leg.ended = true;
                legs.remove(key);
                break;
            default:
        }
    }

    /** Null when the call may go through, else the cause of its refusal. */
    private String route(Leg leg) {
        Member m = leg.member;
        for (String code : PhoneArea.CODES) {
            if (!PhoneArea.voip(code)) continue;
            String extension = PhoneArea.extension(code);
            if (leg.number == null || !leg.number.startsWith(extension)) continue;
            String host = leg.number.substring(extension.length());
            if (!host.isEmpty() && area.host(host) == null) return "No such host";
            if (m.balance < PhoneArea.VOIP_COST * PhoneArea.MIN_MINUTES) return "Not enough points";
            return null;
        }
        return "No such number";
    }

    private synchronized void answer(Leg leg) {
        if (leg.ended) return;
        leg.answered = true;
        leg.answeredAt = System.currentTimeMillis();
        send(leg, new Out(leg.local, FrameType.CONTROL, CONTROL_ANSWER));
    }

    /**
     * At a call's end: its connected minutes (each begun one; a call lasts one minute at least and
     * an hour at most, as services/voip states) at the minute's cost, from the caller's wallet.
     */
    private void charge(Leg leg) {
        if (!leg.answered || leg.ended) return;
        long minutes = (System.currentTimeMillis() - leg.answeredAt + 59999) / 60000;
        minutes = Math.max(PhoneArea.MIN_MINUTES, Math.min(PhoneArea.MAX_MINUTES, minutes));
        leg.member.balance -= Math.min(leg.member.balance, (int) minutes * PhoneArea.VOIP_COST);
    }

    /** The MD5 of challenge and password matches for the member of the user name. */
    private boolean authentic(Leg leg, Map<Integer, byte[]> ies) {
        PhoneArea phone = area;
        Member m = leg.user == null ? null : phone.memberOfVoipUser(leg.user);
        String password = m == null ? null : phone.voipPasswords.get(m.id);
        if (password == null || leg.challenge == null) return false;
        leg.member = m;
        return md5(leg.challenge + password).equals(text(ies.get(IE_MD5_RESULT)));
    }

    private void send(Leg leg, int subclass, byte[]... ies) {
        Out frame = new Out(leg.local, FrameType.IAX, subclass);
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        for (byte[] ie : ies) payload.write(ie, 0, ie.length);
        if (payload.size() > 0) frame.setPayload(payload.toByteArray());
        send(leg, frame);
    }

    private void send(Leg leg, FullFrame frame) {
        frame.setDestinationCallNumber(leg.remote);
        frame.setTimestamp(System.currentTimeMillis() - leg.started);
        frame.setOSeqNo(leg.oSeqNo);
        frame.setISeqNo(leg.iSeqNo);
        leg.oSeqNo = (short) ((leg.oSeqNo + 1) & 0xFF);
        sendBytes(frame.toBytes(), leg.peer);
    }

    private void sendBytes(byte[] bytes, SocketAddress peer) {
        try {
            socket.send(new DatagramPacket(bytes, bytes.length, peer));
        } catch (Exception e) {
            System.out.println("IaxServer: send failed: " + e);
        }
    }

    static String text(byte[] value) {
        return value == null ? null : new String(value, StandardCharsets.UTF_8);
    }
}
