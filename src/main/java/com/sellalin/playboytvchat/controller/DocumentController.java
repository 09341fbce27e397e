/*
 * Fetches and parses server documents and supplies the parameters for requests. parseDocument
 * starts a ResponseTransaction for a URL and routes its outcome to the caller's DocumentCallback.
 * When the file cache reports a cached file, that file is parsed on a new thread with the same
 * callback and root handler. handler, rootElement and currentUrl belong to the latest
 * parseDocument call, so a newer request takes over the callbacks of older ones. The base URL is
 * built from string resources, the locale and a five-character key taken from the login token or
 * kept in a private file. setActivity must be called before any method that reads resources, files
 * or system services.
 */
package com.sellalin.playboytvchat.controller;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.sellalin.common.filecache.FileObjectCache;
import com.sellalin.common.filecache.FileObjectListener;
import com.sellalin.common.response.ElementHandler;
import com.sellalin.common.response.XmlParser;
import com.sellalin.playboytvchat.model.ApplicationModel;
import com.sellalin.playboytvchat.network.ResponseTransaction;
import com.sellalin.xpandedlibrary.R;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.ProtocolException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Locale;

import org.xml.sax.SAXException;

public class DocumentController implements FileObjectListener {
		
	/**
	 * Created on the first getInstance call; newInstance instead returns separate controllers that
	 * do not share this state.
	 */
	private static DocumentController instance	= null;
	
	/**
	 * Set by the latest parseDocument call and used both by its transaction callbacks and by the
	 * background parse of cached files.
	 */
	private DocumentCallback  			handler 	= null;
	private ElementHandler   			rootElement = null;

	private String						currentUrl	= null;
	
	private Activity activity;

	private DocumentController() {
		
	}

	/******************** Basic getters, setters and singleton implementation **********************/

	public void setActivity(Activity activity)
	{
		this.activity = activity;
	}

	public static DocumentController newInstance() {
		return new DocumentController();
	}
	
	public static DocumentController getInstance() {
		if(instance == null) {
			instance = new DocumentController();
		}

		return instance;
	}

	/** The shared controller, under the name the Kotlin callers use. */
	public static DocumentController getController() {
		return getInstance();
	}
	
	
	public String getSupportedLanguage() {
		// The device language is cut to two letters and checked against the comma-separated
		// supported_languages resource. Entries are compared exactly, so with a list "en,de" a
		// device language "fr" falls back to the language resource.
		String supportedLanguage = Locale.getDefault().getLanguage();
		
		if(supportedLanguage.length() > 2) {
			supportedLanguage = supportedLanguage.substring(0, 2);
		}

		String supportedLanguages = activity.getString(R.string.supported_languages);

		if(Arrays.asList(supportedLanguages.split(",")).contains(supportedLanguage) == false) {
			supportedLanguage = activity.getString(R.string.language);
		}
		
		return supportedLanguage;
	}

	
	public String getLanguageCode() {
		String lang = Locale.getDefault().getLanguage();
		if(lang != null) {
			// An empty language becomes "en"; any other value is returned as given, without the
			// two-letter cut used above.
			if(lang.length() == 0) {
				lang = "en";
			}
		}
		return lang;
	}

	public String getCountryCode() {
		String nwkCountryCode = null;		
		// Tries the SIM country, then the network country, then the configured locale, and returns
		// the first non-empty one in upper case, or "ZZ" if all are empty.
		TelephonyManager mTM = (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);

		nwkCountryCode = mTM.getSimCountryIso();
		if(nwkCountryCode != null && nwkCountryCode.length() > 0) {
			return nwkCountryCode.toUpperCase();
		}
		
		nwkCountryCode = mTM.getNetworkCountryIso();
		if(nwkCountryCode != null && nwkCountryCode.length() > 0) {
			return nwkCountryCode.toUpperCase();
		}

		nwkCountryCode = activity.getResources().getConfiguration().locale.getCountry();
		if(nwkCountryCode != null && nwkCountryCode.length() > 0) {
			return nwkCountryCode.toUpperCase();
		}

		return "ZZ";
	}

	/******************** Support the http requests: get, download etc **********************/

	public String   getBaseUrl() {
		// Each --name-- placeholder is replaced once, at its first occurrence. replaceFirst treats
		// the replacement as a regex replacement, so '$' or '\' in a value has special meaning.
		// getBcKey may create and write the key file as a side effect.
		String url = activity.getString(R.string.base_url);
		url = url.replaceFirst("--release--", activity.getString(R.string.platform));
		url = url.replaceFirst("--language--", getSupportedLanguage());
		url = url.replaceFirst("--family--", activity.getString(R.string.family));
		url = url.replaceFirst("--bckey--",  getBcKey());
		url = url.replaceFirst("--versioncode--", activity.getString(R.string.version_code));
		Log.d("MaleforceController", "baseUrl()");
		return url;
	}

	public ResponseTransaction parseDocument(
			Context context, 
			final DocumentCallback  handler,
			String    url, 
			final ElementHandler  rootElement)
	{
		// These fields are overwritten on every call, which makes url the current one for
		// isCurrentUrl.
		this.handler = handler;
		this.rootElement = rootElement;
		this.currentUrl = url;
		
		ResponseTransaction transaction = new ResponseTransaction(context) {

			@Override
			protected void notifySuccess(int responseCode) 
			{
				Log.d("MaleforceController","***********  " +
						" handleDocParsed - "+ url+
						"  mCurrentUrl: "+currentUrl+
						" ErrorId: "+errorCode );
				
				// Only a response for the latest URL is reported; responses for older URLs are
				// dropped. A reply with an <error> does not come here but to notifyError.
				if(isCurrentUrl(url) == true)
				{
					// A non-null errorCode other than AUTHORISATION_REQUIRED is still reported as
					// a ready document.
					if(errorCode != null) {
						/* Authorization failed */
						if(errorCode.equalsIgnoreCase("AUTHORISATION_REQUIRED")) {
							Log.e("MaleforceController", "Authorization Exception");
							DocumentController.this.handler.onDocumentError(url, new AuthenticationException());
						} else {
							DocumentController.this.handler.onDocumentReady(url);
						}
					} else {
						DocumentController.this.handler.onDocumentReady(url);
					}
				}
			}

			@Override
			protected void notifyError(Exception exception) 
			{
				// AUTHORISATION_REQUIRED is reported as an AuthenticationException, so that the
				// callers log in again. A redirect failure is reported under the transaction's
				// getUrl() instead of the requested url.
				if ("AUTHORISATION_REQUIRED".equalsIgnoreCase(errorCode)) {
					DocumentController.this.handler.onDocumentError(url, new AuthenticationException());
				} else if ((exception instanceof ProtocolException) && (exception.getMessage().equalsIgnoreCase("Redirect not supported")) )
				{
					DocumentController.this.handler.onDocumentError(getUrl(), exception);
				}
				else
				{
					DocumentController.this.handler.onDocumentError(url, exception);
				}
			}

		};
		// The transaction is returned already started, so callers can keep a reference to it.
		transaction.setBaseUrl(url);
		transaction.setResponseHandler(rootElement);
		transaction.start();
		return transaction;
	}

	private boolean isCurrentUrl(String url) {
		// While no request has been made, currentUrl is null and no URL matches.
		return (currentUrl != null) && currentUrl.equals(url);
	}

	// ---------------------------------------- FileObjectListener implementation

	@Override
	public void onDownloadProgress(String url, int progress) {
	}

	@Override
	public void onFileCached(String url) {
		Log.d("MaleforceController","handleFileObjectCached "+url);
		// The cached file is parsed with the rootElement and handler of the latest parseDocument
		// call.
		parseInBackground(url);
	}

	@Override
	public void onFileError(String url, Exception exception) {
		Log.d("MaleforceController","handleFileObjectCacheError "+url, exception);
		handler.onDocumentError(url, exception);
	}

	// ---------------------------------------- Parse in background thread

	private void parseInBackground(final String path) {
		Log.d("MaleforceController","parseDocument");
		// Each cached file gets its own thread named "Controller", and the callback results are
		// delivered on that thread.
		Thread t = new Thread(new Runnable() { public void run() { parseDocumentThread(path); } } );
		t.setName("Controller");
		t.start();
	}
	
	private void parseDocumentThread(String path) {

		Log.d("MaleforceController","threadedParseDocument *****************************************");

		try {

			XmlParser parser = new XmlParser();

			/* set the root element of the parser before a parse command */

			parser.setHandler(rootElement);
		
			Log.d("MaleforceController","parsing...");

			FileInputStream f = FileObjectCache.getInstance().openStream(path);
			// read the cached file through a buffer
			BufferedInputStream   b = new BufferedInputStream(f, 10240);
			InputStreamReader     i = new InputStreamReader(b);
			
			/* parse it element by element */
			try {
				parser.parse(i);
			} catch(SAXException e) {
				// On malformed XML the streams are closed and the cached copy is removed, then the
				// exception is rethrown to the outer catch, which reports it through
				// onDocumentError.
				i.close();

				b.close(); 
				f.close(); 
				
				FileObjectCache.getInstance().removeCached(path);	// delete the cached file, it may be corrupt
				
				throw e;
			} finally {
				i.close();
			}

			/* don't forget to close! */
			i.close();
			b.close();
			f.close(); 

			Log.e("MaleforceController","document parsed: mParseObserver.handleDocumentParsed");
			
			// Success is reported with the cache path as the document's URL.
			handler.onDocumentReady(path);
		}
		catch (Exception e2) {
			Log.e("MaleforceController", "parseDocument", e2);
			
			handler.onDocumentError(path, e2);
		}
	}

	
	/**
	 * Returns the login token when the login model has one. Otherwise it reads the whole "bckey"
	 * file in 18-character chunks. A missing file, a read error or a length other than 5 all lead
	 * to a freshly generated key, which is then stored.
	 */
	public String getBcKey(){

		if(ApplicationModel.getInstance().getLoginModel() != null && ApplicationModel.getInstance().getLoginModel().hasLoginToken() )
		{
			return ApplicationModel.getInstance().getLoginModel().getLoginToken();
		}

		String bckey = new String();

		try {
			// throws Exception if file does not exist
			FileInputStream    f = activity.openFileInput("bckey");
			InputStreamReader  i = new InputStreamReader(f);
			StringBuffer       b = new StringBuffer();
			char            buffer[] = new char[18];
			int             nbytes;
			while( (nbytes = i.read(buffer)) != -1 )
			{
				b.append(buffer, 0, nbytes);
			}
			i.close();
			f.close();
			bckey = b.toString();

			// a valid key has exactly 5 characters
			if(bckey.length() != 5)
				throw new Exception("Bad BCKey");
		}
		catch (Exception e) {
			bckey = generateBcKey();
			// store the new key
			writeBcKey(bckey);
		}

		return bckey;

	}	  

	/**
	 * Builds five characters, each from 36 symbols: values 0 to 25 map to 'a' to 'z' and 26 to 35
	 * map to '0' to '9', so r = 3 gives 'd' and r = 30 gives '4'. That gives 36^5 = 60,466,176
	 * possible keys.
	 */
	public static String generateBcKey() {
		StringBuffer b = new StringBuffer();
		SecureRandom random = new SecureRandom();
		char c;
		int r;

		for(int i=0; i<5; i++) {

			r = random.nextInt(36);
			if(r<26) {
				c = (char)('a' + r);
			} else {
				c = (char)('0' + (r-26));
			}
			b.append(c);
		}

		return b.toString();
	}

	public void writeBcKey(String newKey){

		Log.d("MaleforceController", "writeBCKey");
		// The old file is deleted first. If the write then fails, the error is swallowed, so the
		// key returned by getBcKey is used only in memory and a new one is generated on the next
		// call.
		deleteBcKey();

		try {
			FileOutputStream   f = activity.openFileOutput("bckey", Context.MODE_PRIVATE);
			f.write(newKey.getBytes());
			f.flush();
			f.close();
		} catch (Exception e) {
			// don't let it crash
		}
	}

	public void deleteBcKey(){
		activity.deleteFile("bckey");
	}

}
