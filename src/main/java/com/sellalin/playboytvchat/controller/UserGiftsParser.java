package com.sellalin.playboytvchat.controller;

import com.sellalin.common.response.ElementHandler;
import com.sellalin.playboytvchat.gifts.GiftModel;
import com.sellalin.playboytvchat.gifts.GiftsModel;
import com.sellalin.playboytvchat.model.DataModel;
import com.sellalin.playboytvchat.model.UserModel;

public class UserGiftsParser extends DataConfigParser implements UserParser.UserListener
{
	private UserModel user;
	private GiftsModel gifts;
	private GiftModel gift;

	public UserGiftsParser( DataModel model, UserModel user, boolean isNotMyPage )
	{
		super( model );
		this.user = user;
		gifts = new GiftsModel();
		this.user.setUpdatePhotoGallery( false );
		addChild( new UserParser( this.user, isNotMyPage ) );
		addChild( createGiftsParser() );
		addChild( createVodStreamElement() );
	}

	private ElementHandler createVodStreamElement()
	{
		ElementHandler matchElement = new ElementHandler( "match" )
		{
			@Override
			public void onElementStart()
			{
				user.setLiked( getIntAttribute( "liked" ) );
			}
		};
		return matchElement;
	}

	private ElementHandler createGiftsParser()
	{
		ElementHandler giftsElem = new ElementHandler( "gifts" )
		{
			@Override
			public void onElementEnd()
			{
				user.setGiftsModel( gifts );
			}
		};

		ElementHandler giftElem = new ElementHandler( "gift" )
		{
			@Override
			public void onElementStart()
			{
				gift = new GiftModel();
				gift.setId( getLongAttribute( "id" ) );
				gift.setPath( getAttributeValue( "path" ) );
				gift.setCount( getIntAttribute( "count" ) );
				user.setLastUpdated( System.currentTimeMillis() );
			}

			@Override
			public void onText( String value )
			{
				if( value != null )
				{
					String desc = value.trim();

					gift.setDescription( desc );
				}
			}

			@Override
			public void onElementEnd()
			{
				gifts.addGift( gift );
			}
		};

		giftsElem.addChild( giftElem );
		return giftsElem;
	}

	@Override
	public void onUserParsed( UserModel model )
	{
		// nothing to do here
	}
}
