package com.sellalin.playboytvchat.controller;

import com.sellalin.common.response.ElementHandler;
import com.sellalin.playboytvchat.model.ApplicationModel;
import com.sellalin.playboytvchat.model.MyUserPhotoModel;
import com.sellalin.playboytvchat.model.MyUserPhotosModel;

public class MyPhotosParser extends ElementHandler
{
	private MyUserPhotosModel myPhotos;
	private String tag = null;

	public MyPhotosParser()
	{
		super( "my_photos" );
		addChild( createPhotoParser() );
	}

	public MyPhotosParser( String tag )
	{
		super( tag );
        this.tag = tag;
        ElementHandler myPhotoElem = new ElementHandler( "my_photos" )
        {
            @Override
            public void onElementStart()
            {
                ApplicationModel.getInstance().getMyUserPhotosModel().reset();
                myPhotos = ApplicationModel.getInstance().getMyUserPhotosModel();
                myPhotos.setMaxPhotos( getIntAttribute( "max_photos" ) );
                myPhotos.setAllPhotos( getIntAttribute( "all_photos" ) );
                myPhotos.setPhotosInModeration( getIntAttribute( "in_moderation" ) );
            }
        };
        myPhotoElem.addChild( createPhotoParser() );
        addChild( myPhotoElem );
	}
	
	@Override
	public void onElementStart()
	{
	    if ( tag != null )
	    {
	        if ( tag.equals( "data" ) )
	        {
	            myPhotos = ApplicationModel.getInstance().getMyUserPhotosModel();
	            myPhotos.setPathPhotos( getAttributeValue( "path_photos" ) );
	        }
	    }
	    else
	    {
	        ApplicationModel.getInstance().getMyUserPhotosModel().reset();
	        myPhotos = ApplicationModel.getInstance().getMyUserPhotosModel();
	        myPhotos.setMaxPhotos( getIntAttribute( "max_photos" ) );
	        myPhotos.setAllPhotos( getIntAttribute( "all_photos" ) );
	        myPhotos.setPhotosInModeration( getIntAttribute( "in_moderation" ) );
	    }
	}

	private ElementHandler createPhotoParser()
	{
		ElementHandler thumbElt = new ElementHandler( "photo" )
        {
            @Override
            public void onElementStart()
            {
                MyUserPhotoModel photoModel = new MyUserPhotoModel();
                photoModel.setPhotoId( getLongAttribute( "id" ) );
                photoModel.setMainPhoto( getIntAttribute( "main" ) );
                photoModel.setApproved( getIntAttribute( "approved" ) );
                photoModel.setSmall( getAttributeValue( "small" ) );
                photoModel.setMedium( getAttributeValue( "medium" ) );
                photoModel.setLarge( getAttributeValue( "large" ) );
                photoModel.setXLarge( getAttributeValue( "extra_large" ) );
                
                myPhotos.addPhoto( photoModel );
            }
        };
        return thumbElt;
	}
}
