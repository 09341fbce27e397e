package com.sellalin.playboytvchat.controller;

import android.util.Log;

import com.sellalin.common.response.ElementHandler;
import com.sellalin.playboytvchat.model.PrivateVideoModel;
import com.sellalin.playboytvchat.model.PrivateVideosModel;

public class PrivateVideosParser extends DataConfigParser
{
	private PrivateVideosModel privateVideos;

	public PrivateVideosParser( PrivateVideosModel model, boolean isNotMyPage )
	{
		super( model, isNotMyPage );
		privateVideos = model;
		privateVideos.reset();
		addChild( createVodStreamElement() );
	}

	private ElementHandler createVodStreamElement()
	{
		ElementHandler videosElement = new ElementHandler( "videos" )
		{
			@Override
			public void onElementStart()
			{
				Log.i( "PrivateVideosParser", "handleStartElement" );
				privateVideos.setAlbumId( getLongAttribute( "album_id" ) );
		           Log.e( "PrivateVideosParser", "TEST Handle " + privateVideos.getAlbumId() );
				privateVideos.setMaxVideos( getIntAttribute( "max_videos" ) );
				privateVideos.setAllVideos( getIntAttribute( "all_videos" ) );
				privateVideos.setAllVipVideos( getIntAttribute( "all_vip_videos" ) );
			}
		};

		ElementHandler videoElt = new ElementHandler( "video" )
		{
			@Override
			public void onElementStart()
			{
				Log.i( "PrivateVideosParser", "handleStartElement" );
				PrivateVideoModel videoModel = new PrivateVideoModel();
				videoModel.setVideoId( getLongAttribute( "video_id" ) );
				videoModel.setAlbumId( getLongAttribute( "album_id" ) );
				videoModel.setUploadDate( getDateAttribute( "date" ) );
				videoModel.setVideoPath( getAttributeValue( "path" ) );
				videoModel.setConverted( getIntAttribute( "converted" ) );
				privateVideos.addVideo( videoModel );
			}
		};
		videosElement.addChild( videoElt );
		return videosElement;
	}
}
