/*
 * Stand-in for the OpenTok Android SDK's Subscriber (com.opentok.android; see Session.java and
 * SubscriberKit.java).
 */
package com.opentok.android;

import android.content.Context;

public class Subscriber extends SubscriberKit {

    public Subscriber(Context context, Stream stream) {
        super(context, stream);
    }
}
