/*
 * Stand-in for the VoIP engine's logger (obfuscated name kept, as the app calls it). It is the same
 * role as the first commit's com.quatavex.android.bits.Logger, so it hands on to that one logger:
 * a(tag) names the messages, a(level) sets the Logger's level (Android's numbers: 4 is info),
 * e(message) writes one message.
 */
package com.quatavex.android;

import com.quatavex.android.bits.Logger;

public class a_2 {

    private static final a_2 INSTANCE = new a_2();

    private String tag = "VoIP";

    public static a_2 a() {
        return INSTANCE;
    }

    public void a(String tag) {
        this.tag = tag;
    }

    public void a(int level) {
        Logger.getInstance().setLevel(level);
    }

    public void e(String message) {
        Logger.getInstance().info(tag + ": " + message);
    }
}
