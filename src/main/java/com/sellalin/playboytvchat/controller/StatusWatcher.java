package com.sellalin.playboytvchat.controller;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import com.sellalin.common.http.XmlHttpTransaction;
import com.sellalin.playboytvchat.model.ApplicationModel;

import java.io.IOException;

public class StatusWatcher
{

	private static StatusWatcher instance = null;
	private Thread thread = null;
	private Context context = null;
	private int messageCount = 0;
	private long lastUpdate;

	public interface StatusCallback
	{
		void onUnreadChanged( int newMessageCount );
	}

	private StatusWatcher()
	{
		thread = new Thread( new Runnable()
		{
			@Override
			public void run() {
				idle();
			}
		} );
		thread.start();
	}

	public static StatusWatcher getInstance()
	{
		if( instance == null )
			instance = new StatusWatcher();
		return instance;
	}

	public void setLastUpdate( long timeInMillis )
	{
		lastUpdate = timeInMillis;
	}
	
	public void refresh( Context context, final StatusCallback callback )
	{
		final long timeNow = System.currentTimeMillis();
		if( ( timeNow - lastUpdate ) < 2 * 60 * 1000 ) // 2 minute
		{
			Log.i( "StatusWatcher", "Status already up to date" );
			return;
		}
		Log.i( "StatusWatcher", "updateStatus" );

		String url = FlirtController.getInstance().getBaseUrl() + "mypage/status";
		XmlHttpTransaction xht = new XmlHttpTransaction( context, false )
		{
			@Override
			protected void onTransactionCompleted( int responseCode )
			{
				notifyIfChanged( callback );
				lastUpdate = System.currentTimeMillis();
			}
		};
		xht.setXmlHandler( new ResponseBodyParser() );
		xht.setUrl( url );
		xht.start();
	}

	private void notifyIfChanged( StatusCallback callback )
	{
		if( ApplicationModel.getInstance().getNewMessages() != messageCount )
		{
			if( ApplicationModel.getInstance().getNewMessages() > messageCount )
				playAlert();
			messageCount = ApplicationModel.getInstance().getNewMessages();

			if( callback != null )
				callback.onUnreadChanged( messageCount );
		}
	}

	private void playAlert()
	{
		Uri notificaitonAlert = RingtoneManager.getDefaultUri( RingtoneManager.TYPE_NOTIFICATION );
		MediaPlayer mediaPlayer = new MediaPlayer();
		try
		{
			mediaPlayer.setDataSource( context, notificaitonAlert );
			final AudioManager amanager = (AudioManager)( context.getSystemService( Context.AUDIO_SERVICE ) );
			if( amanager.getStreamVolume( AudioManager.STREAM_ALARM ) != 0 )
			{
				mediaPlayer.setAudioStreamType( AudioManager.STREAM_ALARM );
				mediaPlayer.setLooping( false );
				mediaPlayer.setOnCompletionListener( new MediaPlayer.OnCompletionListener()
				{
					@Override
					public void onCompletion( MediaPlayer mp )
					{
						mp.release();
					}
				} );
				mediaPlayer.prepare();
				mediaPlayer.start();
			}
			else
				mediaPlayer.release();
		}
		catch( IOException e )
		{
			mediaPlayer.release();
		}
	}

	private void idle() {

	}

	public void setContext(Context context) {
		this.context = context;
	}
}
