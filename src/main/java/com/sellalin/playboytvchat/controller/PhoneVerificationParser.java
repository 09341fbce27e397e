package com.sellalin.playboytvchat.controller;

import android.util.Log;

import com.sellalin.common.response.ElementHandler;
import com.sellalin.playboytvchat.model.PhoneVerificationModel;

public class PhoneVerificationParser extends ElementHandler
{	
	private PhoneVerificationModel phoneVerification = null;
	
	public PhoneVerificationParser( PhoneVerificationModel model )
	{
		super ( "response" );
		phoneVerification = model;
		addChild ( new ElementHandler ( "call" )
        {
            @Override
            public void onElementStart()
            {
                phoneVerification.getDialLine().setAccessCode( getAttributeValue( "access_code" ) );
                phoneVerification.getDialLine().setNumber( getAttributeValue( "number" ) );
                phoneVerification.getDialLine().setTariffName( getAttributeValue( "tariff_name" ) );
            }
        } );
		addChild ( new ElementHandler ( "text" )
        {
            @Override
            public void onElementStart()
            {
                phoneVerification.getTextLine().setAccessCode( getAttributeValue( "access_code" ) );
                phoneVerification.getTextLine().setNumber( getAttributeValue( "number" ) );
                phoneVerification.getTextLine().setTariffName( getAttributeValue( "tariff_name" ) );
                phoneVerification.getTextLine().setKeyword( getAttributeValue( "keyword" ) );
            }
        } );
	}
	
    @Override
	public void onElementStart()
	{
	    Log.d( "PhoneVerificationParser", "handleStartElement()" );
	    phoneVerification.getDefaultDialLine().setAccessCode( getAttributeValue( "access_code" ) );
        phoneVerification.getDefaultDialLine().setNumber( getAttributeValue( "number" ) );
        phoneVerification.getDefaultDialLine().setTariffName( getAttributeValue( "tariff_name" ) );
	}
}
