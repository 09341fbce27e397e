/*
 * Stand-in for the softphone's event listener of the IAX2 VoIP engine (obfuscated name kept, as the
 * app calls it): the engine's library is not in the tree and no registry serves it. The engine
 * (com.quatavex.android.iax.a_2) tells its listener here.
 */
package com.quatavex.softphone;

public interface c {

    /** Call status: 1 hung up, 2 answered, 3 ringing; the text says why or is null. */
    void a(int status, String text);

    /** The call or the registration failed; the text is the cause. */
    void a(String cause);

    /** A text message came in on the call. */
    void b(String text);
}
