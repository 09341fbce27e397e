/*
 * Sets out how a call screen and its presenter talk. VoipView lists what the screen can ask for:
 * credentials, dialing, DTMF, answering and hanging up. CallStateListener is how registration and
 * call progress are reported back.
 */
package com.sellalin.common.voip;

public interface VoipContract {
    interface CallStateListener {
        void onRegistered();
        void onUnregistered();
        void onRinging();
        void onAnswered();
        void onHangUp();
    }

    interface VoipView {
        void setCredentials(String server, String username, String password, String number);
        void start();
        void disconnect();
        void call(String sipNumberToDial);
        void sendDtmf(String tone);
        void answer();
        boolean isCallActive();
        void cancel();
    }
}
