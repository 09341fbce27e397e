/*
 * Stand-in for the VoIP engine's audio exception (the engine's library is not in the tree): thrown
 * when the codecs or the audio devices cannot be set up or released.
 */
package com.quatavex.softphone;

public class AudioException extends Exception {

    private static final long serialVersionUID = 1L;

    public AudioException(String message) {
        super(message);
    }
}
