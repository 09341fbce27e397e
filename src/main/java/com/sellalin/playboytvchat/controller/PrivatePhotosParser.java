package com.sellalin.playboytvchat.controller;

import android.util.Log;

import com.sellalin.common.response.ElementHandler;
import com.sellalin.playboytvchat.model.PhotosModel;
import com.sellalin.playboytvchat.model.PrivatePhotosModel;

public class PrivatePhotosParser extends DataConfigParser
{
	private PrivatePhotosModel privatePhotos;

	public PrivatePhotosParser( PrivatePhotosModel model )
	{
		super( model, true );
		privatePhotos = model;
		privatePhotos.reset();
		addChild( createVodStreamElement() );
	}

	private ElementHandler createVodStreamElement()
	{
		ElementHandler photosElement = new ElementHandler( "photos" )
		{
			@Override
			public void onElementStart()
			{
				Log.e( "PrivatePhotosParser", "handleStartElement" );
				privatePhotos.setAlbumId( getLongAttribute( "album_id" ) );
				privatePhotos.setAllPhotos( getIntAttribute( "all_photos" ) );
				privatePhotos.setMaxPhotos( getIntAttribute( "max_photos" ) );
				privatePhotos.setAllVipPhotos( getIntAttribute( "all_vip_photos" ) );
			}
		};

		ElementHandler photoElt = new ElementHandler( "photo" )
		{
			@Override
			public void onElementStart()
			{
				PhotosModel photoModel = new PhotosModel();
				photoModel.setPhotoId( getLongAttribute( "id" ) );
				photoModel.setApproved( 1 );
				photoModel.setSmall( getAttributeValue( "small" ) );
				photoModel.setMedium( getAttributeValue( "medium" ) );
				photoModel.setLarge( getAttributeValue( "large" ) );
				photoModel.setXLarge( getAttributeValue( "extra_large" ) );
				privatePhotos.addPhoto( photoModel );
				Log.e( "PrivatePhotosParser", "private photo added" );
			}
		};
		
		photosElement.addChild( photoElt );
		return photosElement;
	}
}
