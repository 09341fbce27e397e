/*
 * Stand-in for the OpenTok Android SDK's PublisherKit (com.opentok.android; see Session.java):
 * sends a stream into the session it is published to. No camera or microphone can be had here,
 * so its view is a plain View and no frames are drawn.
 */
package com.opentok.android;

import android.content.Context;
import android.view.View;

public class PublisherKit {

    public interface PublisherListener {
        void onStreamCreated(PublisherKit publisher, Stream stream);

        void onStreamDestroyed(PublisherKit publisher, Stream stream);

        void onError(PublisherKit publisher, OpentokError error);
    }

    private View view;
    private PublisherListener publisherListener;
    private boolean publishAudio = true;
    private boolean publishVideo = true;
    // The stream while published; set by the session.
    Stream stream;

    protected PublisherKit(Context context, String name) {
        view = new View(context);
    }

    public void setPublisherListener(PublisherListener listener) {
        publisherListener = listener;
    }

    public void setPublishAudio(boolean publishAudio) {
        this.publishAudio = publishAudio;
    }

    public boolean getPublishAudio() {
        return publishAudio;
    }

    public void setPublishVideo(boolean publishVideo) {
        this.publishVideo = publishVideo;
    }

    public boolean getPublishVideo() {
        return publishVideo;
    }

    /**
     * Takes a renderer style (BaseVideoRenderer.STYLE_*); with no frames to draw it changes nothing.
     */
    public void setStyle(String key, String value) {
    }

    public View getView() {
        return view;
    }

    /**
     * Ends the stream of a published publisher and lets go of its view.
     */
    public void destroy() {
        final Stream published = stream;
        if (published != null) {
            published.session.post(() -> published.session.unpublish(published));
        }
        view = null;
    }

    void notifyStreamCreated(Stream s) {
        if (publisherListener != null) {
            publisherListener.onStreamCreated(this, s);
        }
    }

    void notifyStreamDestroyed(Stream s) {
        if (publisherListener != null) {
            publisherListener.onStreamDestroyed(this, s);
        }
    }

    void notifyError(OpentokError error) {
        if (publisherListener != null) {
            publisherListener.onError(this, error);
        }
    }
}
