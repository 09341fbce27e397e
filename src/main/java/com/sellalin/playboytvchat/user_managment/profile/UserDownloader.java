/*
 * Fetches full details for one UserModel and reports the result through a Callback. download picks
 * the endpoint from the new-API setting and passes this object as the DocumentCallback. It also
 * passes a MemberParser built from a fresh MemberModel and the same user object. onDocumentReady
 * hands that same user instance back, and onDocumentError passes the exception on.
 */
package com.sellalin.playboytvchat.user_managment.profile;

import android.content.Context;
import android.util.Log;

import com.sellalin.playboytvchat.controller.DocumentCallback;
import com.sellalin.playboytvchat.controller.DocumentController;
import com.sellalin.playboytvchat.controller.FlirtController;
import com.sellalin.playboytvchat.controller.MemberParser;
import com.sellalin.playboytvchat.model.MemberModel;
import com.sellalin.playboytvchat.model.SettingsHolder;
import com.sellalin.playboytvchat.model.UserModel;

public class UserDownloader implements DocumentCallback {

    /**
     * May be null, in which case both results are dropped silently.
     */
    private Callback callback;
    private UserModel user;

    public UserDownloader( UserModel user,  Callback callback ) {
        this.user = user;
        this.callback = callback;
    }

    public void download( Context context ) {

        // getProfileName is called before any request, so user must be non-null when download
        // runs.
        Log.e( "UserDetailsDownloader", "downloadUser: " + user.getProfileName() );

        // The new API requests "user/<id>", the old path "users/details?User=<id>"; both fill the
        // given user.
        if (SettingsHolder.Companion.getInstance( context ).isNewApiEnabled()) {
            DocumentController documentController = DocumentController.newInstance();
            documentController.parseDocument(
                    context,
                    this,
                    "user/" + user.getId(),
                    new MemberParser( new MemberModel(), user, true ) );
        } else {

            FlirtController flirtController = FlirtController.newInstance();
            flirtController.loadDocument(
                    context,
                    this, "users/details?User=" + user.getId(),
                    new MemberParser( new MemberModel(), user, true ) );

        }
    }

    /**
     * Forwards the exception unchanged; the url argument is not used by either handler.
     */
    @Override
    public void onDocumentError( String url, Exception e ) {

        if ( callback != null ) {
            callback.onDownloadFailed( e );
        }
    }

    @Override
    public void onDocumentReady( String url ) {

        if ( callback != null ) {
            callback.onUserLoaded( user );
        }
    }

    public static interface Callback {

        void onUserLoaded( UserModel user );
        void onDownloadFailed( Exception e );
    }
}
