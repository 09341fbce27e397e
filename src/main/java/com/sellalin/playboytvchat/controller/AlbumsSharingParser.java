package com.sellalin.playboytvchat.controller;

import android.util.Log;

import com.sellalin.common.response.ElementHandler;
import com.sellalin.playboytvchat.model.AlbumsSharingModel;
import com.sellalin.playboytvchat.model.UserModel;

public class AlbumsSharingParser extends DataConfigParser
{
	private AlbumsSharingModel sharingModel = null;
	private boolean shared = false;
	
	public AlbumsSharingParser( AlbumsSharingModel model, boolean userShared )
	{
		super( model );
		sharingModel = model;
		shared = userShared;
		sharingModel.reset();
		addChild( new UsersParser() );
		addChild( new UsersPendingParser( "users_pending" ) );
	}
	
	class UsersParser extends ElementHandler implements UserParser.UserListener
	{
		public UsersParser()
		{
			super( "users" );
			UserParser userParser = new UserParser ( this, "user" );
			addChild( userParser );
		}
        
        @Override
        public void onElementStart()
        {
            Log.d( "AlbumsSharingParser", "parsing user" );
        }
		
		@Override
		public void onUserParsed( UserModel user )
		{
			if ( shared )
			    sharingModel.addAlbumShared( user );
            else
                sharingModel.addAlbumGranted( user );
		}
	}
	
	class UsersPendingParser extends ElementHandler implements UserParser.UserListener
	{
        public UsersPendingParser( String name )
        {
            super( name );
            UserParser userParser = new UserParser ( this, "user" );
            addChild( userParser );
        }
        
        @Override
        public void onElementStart()
        {
            Log.d( "AlbumsSharingParser", "parsing user" );
        }
        
        @Override
        public void onUserParsed( UserModel user )
        {
            sharingModel.addAlbumSharePending( user );
        }
	}


}
