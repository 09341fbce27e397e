/*
 * Loads server XML documents and manages the device's bckey identifier. loadDocument builds an
 * XmlHttpTransaction for a key, attaches the caller's root handler and reports completion or
 * failure to one DocumentCallback; listener, root handler and pending key are shared fields, so
 * each call replaces the previous ones. As a FileObjectListener it also parses cached files on a
 * background thread with the last root handler given. URL building fills placeholders from string
 * resources and needs setActivity to have been called first.
 */
package com.sellalin.playboytvchat.controller;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.sellalin.common.filecache.FileObjectCache;
import com.sellalin.common.filecache.FileObjectListener;
import com.sellalin.common.response.ElementHandler;
import com.sellalin.common.response.XmlParser;
import com.sellalin.playboytvchat.model.ApplicationModel;
import com.sellalin.playboytvchat.network.XmlHttpTransaction;
import com.sellalin.xpandedlibrary.R;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.xml.sax.SAXException;

public class FlirtController implements FileObjectListener {
	
	/**
	 * Created on the first getInstance call; newInstance instead returns an independent controller
	 * whose shared fields do not clash with the singleton's.
	 */
	private static FlirtController instance;
	private Activity activity;
	
	private DocumentCallback listener = null;
	
	/**
	 * Read timeout in milliseconds (60 s) applied by both loadDocument overloads; loadDocumentOnce
	 * does not set one.
	 */
	public static int defaultTimeoutMs = 60000;
	
	private ElementHandler rootElement = null;
	/**
	 * Key of the latest loadDocument call; successes for any other key are dropped.
	 */
	private String pendingKey = null;
	
	private FlirtController() {}
	
	public static FlirtController getInstance() {
		if(instance == null) {
			instance = new FlirtController();
		}
		return instance;
	}
	
	public static FlirtController newInstance() {
		return new FlirtController();
	}
	
	public void setActivity(Activity a) {
		activity = a;
	}
	
	public String getLanguage2() {
		// Example: a three-letter code such as "fil" becomes "fi"; if that is not in the
		// comma-separated supported list, the app's default language resource is used instead.
		String l = Locale.getDefault().getLanguage(); // ISO 639 alpha-2 or alpha-3 language code
		if (l.length() > 2) {
			l = l.substring(0, 2);
		}

		List<String> supportedLanguages = Arrays.asList(activity.getString(R.string.supported_languages).split(","));
		if (!supportedLanguages.contains(l)) {
			l = activity.getString(R.string.language);
		}
		return l;
	}
	
	public String getBaseUrl() {
		String baseUrl = activity.getString(R.string.base_url);
		// replaceFirst treats the placeholder as a regular expression and the value as a
		// replacement string, so a '$' or '\' in a resource value would be interpreted; only the
		// first occurrence of each placeholder is filled.
		baseUrl = baseUrl.replaceFirst("--release--", activity.getString(R.string.platform));
		baseUrl = baseUrl.replaceFirst("--language--", getLanguage2());
		baseUrl = baseUrl.replaceFirst("--family--", activity.getString(R.string.family));
		// readBcKey may create and save a new key as a side effect of building the URL.
		baseUrl = baseUrl.replaceFirst("--bckey--", readBcKey());
		baseUrl = baseUrl.replaceFirst("--versioncode--", activity.getString(R.string.version_code));
		Log.d("FlirtController", "baseUrl()");
		return baseUrl;
	}
	
	public String getPsychicBaseUrl() {
		String baseUrl = activity.getString(R.string.psychic_base_url);
		baseUrl = baseUrl.replaceFirst("--release--", activity.getString(R.string.platform));
		baseUrl = baseUrl.replaceFirst("--language--", getLanguage2());
		baseUrl = baseUrl.replaceFirst("--family--", activity.getString(R.string.family));
		baseUrl = baseUrl.replaceFirst("--bckey--", readBcKey());
		baseUrl = baseUrl.replaceFirst("--versioncode--", activity.getString(R.string.version_code));
		Log.d("FlirtController", "psychicBaseUrl()");
		return baseUrl;
	}
	
	/**
	 * Fills only the first --release-- placeholder in the given URL with the platform resource.
	 */
	public String resolveReleasePlatform(Context c, String url) {
		if (url.contains("--release--")) {
			url = url.replaceFirst("--release--", c.getString(R.string.platform));
		}
		return url;
	}
	
	public XmlHttpTransaction loadDocument(Context context, DocumentCallback l, final String key, final ElementHandler rootElement) {
		listener = l;
		this.rootElement = rootElement; // hold on to this, so we can use it again
		pendingKey = key;

		XmlHttpTransaction trans = new XmlHttpTransaction(context) {
			@Override
			protected void onTransactionCompleted(int status) {
				// A newer loadDocument call changes pendingKey, so this older transaction's
				// success is not reported; errors below are reported regardless of key.
				if (isPendingKey(key)) {
					listener.onDocumentReady(key);
				}
			}
			@Override
			protected boolean handleException(Exception e) {
				// The base handler gets the first chance; only when it returns false does the
				// listener hear of the error, and true is returned in either case.
				if (!super.handleException(e)) {
					listener.onDocumentError(key, e);
				}
				return true;
			}
			@Override
			protected void launchErrorActivity(int httpStatusCode, String description) {
				// A 404 reaches the listener as FileNotFoundException instead of going to the base
				// error activity.
				if (httpStatusCode == 404) {
					// report a not found document as a file not found exception
					listener.onDocumentError(key, new FileNotFoundException());
				} else {
					super.launchErrorActivity(httpStatusCode, description);
				}
			}
		};
		trans.withPrefixedUrl(key);
		trans.setXmlHandler(rootElement);
		trans.setReadTimeout(defaultTimeoutMs);
		trans.start();
		return trans;
	}
	
	public XmlHttpTransaction loadDocument(Activity activity, DocumentCallback l, final String key, final ElementHandler rootElement) {
		listener = l;
		this.rootElement = rootElement; // hold on to this, so we can use it again
		pendingKey = key;

		XmlHttpTransaction trans = new XmlHttpTransaction(activity) {
			@Override
			protected void onTransactionCompleted(int status) {
				if (isPendingKey(key)) {
					listener.onDocumentReady(key);
				}
			}
			@Override
			protected boolean handleException(Exception e) {
				if (!super.handleException(e)) {
					listener.onDocumentError(key, e);
				}
				return true;
			}
			@Override
			protected void launchErrorActivity(int httpStatusCode, String description) {
				if (httpStatusCode == 404) {
					// report a not found document as a file not found exception
					listener.onDocumentError(key, new FileNotFoundException());
				} else {
					super.launchErrorActivity(httpStatusCode, description);
				}
			}
		};
		// As the Context overload, the key is a path under the base URL; a whole URL (such as the
		// DATA page of WebviewActivity) is used as it is.
		if (key.startsWith("http")) trans.withRawUrl(key); else trans.withPrefixedUrl(key);
		trans.setXmlHandler(rootElement);
		trans.setReadTimeout(defaultTimeoutMs);
		trans.start();
		return trans;
	}	
	
	/**
	 * Unlike loadDocument this leaves pendingKey alone and reports success without a key check, so
	 * it neither cancels nor is cancelled by a pending loadDocument; it uses withServerUrl, sets
	 * no read timeout and has no 404 handling.
	 */
	public XmlHttpTransaction loadDocumentOnce(Activity activity, DocumentCallback l, final String key, final ElementHandler rootElement) {
		listener = l;
		this.rootElement = rootElement; // hold on to this, so we can use it again
		XmlHttpTransaction trans = new XmlHttpTransaction(activity) {
			@Override
			protected void onTransactionCompleted(int status) {
				listener.onDocumentReady(key);
			}
			
			@Override
			protected boolean handleException(Exception e) {
				if (!super.handleException(e)) {
					listener.onDocumentError(key, e);
				}
				return true;
			}
		};
		trans.withServerUrl(key);
		trans.setXmlHandler(rootElement);
		trans.start();
		return trans;
	}
	
	private boolean isPendingKey(final String key) {
		return pendingKey != null && pendingKey.equals(key);
	}

	@Override
	public void onFileCached(final String key) {

		Log.d("FlirtController", "handleFileObjectCached " + key);
		
		// Parsing runs off the calling thread, so the listener's callbacks arrive on the
		// "Controller" thread.
		parseDocumentAsync(key);
	}
	
	@Override
	public void onDownloadProgress(String key, int totalRead) {
	}
	
	@Override
	public void onFileError(final String key, Exception e) {
		Log.d("FlirtController", "handleFileObjectCacheError " + key, e);
		listener.onDocumentError(key, e);
	}
	
	private void parseDocumentAsync(final String key){
		Log.d("FlirtController", "parseDocument");
		Thread parserThread = new Thread(new Runnable(){
			@Override
			public void run() {
				parseDocument(key);
			}}
		);
		parserThread.setName("Controller");
		parserThread.start();
	}
	
	private void parseDocument(final String key) {
		Log.d("FlirtController", "threadedParseDocument");
		try {
			XmlParser xmlParser = new XmlParser();
			// Uses the root handler from the most recent load call, so the cached file is parsed
			// with that handler.
			xmlParser.setHandler(rootElement);
			
			Log.d("FlirtController", "parsing...");
			FileInputStream fis = FileObjectCache.getInstance().openStream(key);
			BufferedInputStream is = new BufferedInputStream(fis, 10240);
			InputStreamReader reader = new InputStreamReader(is);
			try {
				xmlParser.parse(reader);
			} catch (SAXException e) {
				// The rethrown exception reaches the outer catch below, which reports it through
				// onDocumentError.
				reader.close();
				is.close();
				fis.close();
				
				// the cached file could not be parsed, so delete it from the cache
				FileObjectCache.getInstance().removeCached(key);
				
				throw e;
			} finally {
				reader.close();
			}
			reader.close();
			is.close();
			fis.close();

			listener.onDocumentReady(key);
		} catch (Exception e) {
			Log.e("FlirtController", "parseDocument", e);
			listener.onDocumentError(key, e);
		}
	}
	
	public String readBcKey() {
		// if we have a BCKey in the LoginModel, just use that
		if (ApplicationModel.getInstance().getLoginModel() != null && ApplicationModel.getInstance().getLoginModel().hasLoginToken()) {
			return ApplicationModel.getInstance().getLoginModel().getLoginToken();
		}
		
		// otherwise, see if we have a saved BCKey
		String bckey = new String();
		try {
			FileInputStream fis = activity.openFileInput("bckey");
			InputStreamReader is = new InputStreamReader(fis);
			StringBuffer sb = new StringBuffer();
			char[] b = new char[18];
			int n;
			
			// Read the file
			while ((n = is.read(b)) != -1) {
				sb.append(b, 0, n);
			}
			is.close();
			fis.close();

			// Convert the buffer to a string
			bckey = sb.toString();
			// Only 5-character content counts as a saved key; anything else, like a missing file,
			// falls into the catch and is replaced.
			if(bckey.length() != 5) {
				throw new Exception("Bad BCKey");
			}
			
		} catch (Exception e) {
			// the saved key is missing or invalid, so generate a new one
			bckey = FlirtController.generateBcKey();
			// The new key is saved so later calls return the same value, as long as the write
			// succeeds.
			writeBcKey(bckey);
		}
		return bckey;
	}
	
	public static String generateBcKey() {
		SecureRandom random = new SecureRandom();
		StringBuffer sb = new StringBuffer();
		for(int i = 0; i < 5; i++) {
			// Each of the 5 characters comes from 36 values: 0 to 25 map to 'a' to 'z' (3 gives
			// 'd'), 26 to 35 map to '0' to '9' (30 gives 30 - 26 + 48, which is '4').
			int rand = random.nextInt(36);
			char c;
			if(rand < 26) {
				rand += 97;
				c = (char)rand;
			} else {
				rand -= 26;
				c = (char)(rand+48);
			}
			sb.append(c);
		}
		return sb.toString();
	}
	
	public void writeBcKey(String bckey) {
		Log.d("FlirtController", "writeBCKey");
		// The old file is deleted first and write failures are ignored, leaving no saved key, so
		// the next readBcKey generates another one.
		deleteBcKey();
		try {
			FileOutputStream fos = activity.openFileOutput("bckey", Context.MODE_PRIVATE);
			fos.write(bckey.getBytes());
			fos.flush();
			fos.close();
		} catch (Exception e) {
		}
	}
	
	public void deleteBcKey() {
		activity.deleteFile("bckey");
	}
	
	/**
	 * Like resolveReleasePlatform, but fills the placeholder from the c2dm_platform resource.
	 */
	public String getC2dmSenderId(Context c) {
		String id = c.getString(R.string.c2dm_sender_id);
		if (id.contains("--release--")) {
			id = id.replaceFirst("--release--", c.getString(R.string.c2dm_platform));
		}
		return id;
	}
}
