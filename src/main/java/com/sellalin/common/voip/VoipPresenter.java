/*
 * Runs phone calls for one screen through a call client. setCredentials stores the server, the
 * account and a number prefix. Each call() then, on a background thread, releases any previous
 * client, builds a new one with those credentials and a fresh event listener, and dials. The
 * listener turns status codes into CallStateListener callbacks. answer, cancel, sendDtmf and
 * isCallActive act on the current client.
 */
package com.sellalin.common.voip;

import android.os.AsyncTask;
import android.util.Log;

import com.quatavex.android.iax.a_2;
import com.quatavex.softphone.AudioException;

public class VoipPresenter implements VoipContract.VoipView {

	private a_2 iaxClient = null;
	private com.quatavex.softphone.c eventListener = null;
	private CodecRegistry codecRegistry = null;

	private String server = null;
	private String username = null;
	private String password = null;
	/**
	 * The prefix that dialNumber puts before the digits passed to call. It must be set through
	 * setCredentials before call, because dialNumber calls length() on it.
	 */
	private String number 	= null;

	private VoipContract.CallStateListener callListener = null;

	public VoipPresenter(VoipContract.CallStateListener callListener) {
		this.callListener = callListener;
	}

	@Override
	public void setCredentials(String server, String username, String password, String number) {
		this.server = server;
		this.username = username;
		this.password = password;
		this.number = number;
	}

	public void start() {
	}

	private boolean hasCallListener() {
		return (callListener != null) ? true : false;
	}

	public void disconnect() {
		callListener = null;
		releaseClient();
	}

	/** Hangs up and stops the client, and releases the codec registry. */
	private void releaseClient() {
		if (iaxClient != null) {
			iaxClient.c();
		}

		if (codecRegistry != null) {
			try {
				codecRegistry.j();
			} catch (AudioException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Runs startVoipSetup and then dialNumber on an AsyncTask background thread, so call returns
	 * at once. Each call replaces the previous client, because setup releases it first.
	 */
	public void call(String number) {
		new AsyncTask<Void,Void,Void>(){
			@Override
			protected Void doInBackground(Void... params) {
                com.quatavex.android.a_2.a().a("VoipPresenter");
                com.quatavex.android.a_2.a().a(4);
                startVoipSetup();
				dialNumber(number);
				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid) {
				super.onPostExecute(aVoid);
			}
		}.execute();
	}

	/**
	 * Dials the stored number with sipNumberToDial appended: "00" plus "123" dials "00123", and
	 * the stored number stays "00". Username "user_42" gives caller id "42".
	 */
	public void dialNumber(String sipNumberToDial) {
		Log.e("VoipPresenter", "dial " + number);

        // With an empty number, nothing is dialed and no listener is told. When dialNumber is
        // called directly rather than through call, iaxClient must already exist.
        if (number.length() == 0) {
			return;
		}
		
		// caller id is the part of the username after the first '_'
		String callerId = (username.indexOf('_') > -1) ? username.substring(username.indexOf('_')+1): username;
        String numberToDial = number;
        if(sipNumberToDial != null) {
            numberToDial = number + sipNumberToDial;
        }

		Log.e("VoipPresenter", "Users CallingNumber: " + callerId);
        iaxClient.a(numberToDial, callerId, "");

		// onUnregistered is sent just after the dial request is handed to the client.
		VoipContract.CallStateListener unregisteredListener = callListener;
		if (unregisteredListener != null) {
			unregisteredListener.onUnregistered();
		}
	}

	private void startVoipSetup() {
		if (iaxClient != null) {
			// The old client's hang-up must not reach the listener of the new call.
			iaxClient.a((com.quatavex.softphone.c) null);
		}
		releaseClient();

		eventListener = createEventListener();

		Log.e("VoipPresenter", "startVoIpSetup() vu" + username + " " + number);

		iaxClient = new a_2();
		iaxClient.a(server);
		iaxClient.b(username);
		iaxClient.c(password);
		iaxClient.a(eventListener);
		iaxClient.a();
		
		codecRegistry = new CodecRegistry();
		iaxClient.a(codecRegistry);
	}

	public void answer() {
		
		if (iaxClient != null) {
			iaxClient.b();
		}

		// Reports onRegistered here. onAnswered comes only from status code 2 in the event
		// listener.
		if (hasCallListener()) {
			callListener.onRegistered();
		}
	}

	/**
	 * Hangs up the call but keeps the listener, so onHangUp still reaches the view.
	 */
	public void cancel() {
		if (iaxClient != null) {
			iaxClient.c();
		}
	}

	public boolean isCallActive() {
		// Returns false before any call has created a client, without asking the client.
		return ((iaxClient != null) && (iaxClient.d()));
	}

	public void sendDtmf (String d) {
		// Precondition: call must already have created the client.
		iaxClient.d(d);
	}
	
	com.quatavex.softphone.c createEventListener() {
		return new com.quatavex.softphone.c() {
			@Override
			public void a(int wc, String arg1) {
                Log.d("VoipPresenter", "statusChangedEvent - wc:" + wc + " arg1:" + arg1);

				// Codes 1, 2 and 3 map to onHangUp, onAnswered and onRinging; any other code is
				// only logged. Each case copies callListener into a local before the null check,
				// so a disconnect that nulls the field between the check and the callback can't
				// cause a NullPointerException.
				switch (wc) {
				case 1:
					com.quatavex.android.a_2.a().e(getClass().getSimpleName() + ".statusChangedEvent(): hungup");

					VoipContract.CallStateListener hangUpListener = callListener;
					if (hangUpListener != null) {
						hangUpListener.onHangUp();
					}
					break;

				case 2:
					com.quatavex.android.a_2.a().e(getClass().getSimpleName() + ".statusChangedEvent(): answered");

					VoipContract.CallStateListener answeredListener = callListener;
					if (answeredListener != null) {
						answeredListener.onAnswered();
					}
					break;

				case 3:
					com.quatavex.android.a_2.a().e(getClass().getSimpleName() + ".statusChangedEvent(): ringing");

					VoipContract.CallStateListener ringingListener = callListener;
					if (ringingListener != null) {
						ringingListener.onRinging();
					}
					break;
				}
			}

			@Override
			public void a(String cause) {
			}

			@Override
			public void b(String arg0) {
			}
		};
	}

}
