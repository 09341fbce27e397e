/*
 * Stand-in for the OpenTok Android SDK's Stream (com.opentok.android; see Session.java): what one
 * publisher sends into a session.
 */
package com.opentok.android;

public class Stream {
    final Session session;
    final PublisherKit publisher;

    Stream(Session session, PublisherKit publisher) {
        this.session = session;
        this.publisher = publisher;
    }
}
