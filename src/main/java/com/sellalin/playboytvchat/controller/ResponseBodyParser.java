package com.sellalin.playboytvchat.controller;

import com.sellalin.common.response.ElementHandler;
import com.sellalin.playboytvchat.model.ApplicationModel;

public class ResponseBodyParser extends ElementHandler
{
	public ResponseBodyParser( )
	{
		super( "response_body" );

		ElementHandler statusElt = new ElementHandler( "status" );
		addChild( statusElt );

		// inbox messages
		statusElt.addChild( new ElementHandler( "messages" )
		{
			@Override
			public void onElementStart()
			{
				ApplicationModel.getInstance().setNewMessages( getIntAttribute( "new" ) );
			}
		} );

		// user
		statusElt.addChild( new ElementHandler( "user" )
		{
			@Override
			public void onElementStart()
			{
				ApplicationModel.getInstance().getLoginModel().getUserModel().setWalletBalance( getIntAttribute( "balance" ) );
			}
		} );
	}
}
