/*
 * Fetches a URL through the shared FileObjectCache and, once the file is cached, parses it on a
 * new worker thread with the handler tree set beforehand. Both setHandler and setUrl must be
 * called before start(). After a parse ends, success or reported error, both fields are cleared,
 * so a reused instance needs them set again. Subclasses learn the outcome through onSuccess or
 * onError, which for parse results run on that worker thread.
 */
package com.sellalin.playboytvchat.controller;

import android.util.Log;

import com.sellalin.common.filecache.FileObjectCache;
import com.sellalin.common.filecache.FileObjectListener;
import com.sellalin.common.response.ElementHandler;
import com.sellalin.common.response.XmlParser;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public abstract class CachedXmlTransaction implements FileObjectListener {
	private ElementHandler handler = null;
	private String url = null;
	
	public final void onDownloadProgress(String downloadId, int pct) {}
	
	/**
	 * @see FileObjectListener#onFileCached(String)
	 */
	public void onFileCached(final String path) {
		Log.d("CachedXmlHttpTransaction", "handleFileObjectCached");
		
		Thread thread = new Thread(new Runnable() {
			public void run() {
				parseDocument(path);
			}
		});
		thread.setName("CachedXmlHttpTransaction");
		thread.start();
	}
	
	/**
	 * @see FileObjectListener#onFileError(String, Exception)
	 */
	public final void onFileError(String downloadId, Exception exception) {
		// An exception thrown by the subclass's onError is swallowed here, so it does not
		// propagate back to the caller of onFileError.
		try {
			onError(exception);
		} catch(Exception ex2) {
		}
	}
	
	/**
	 * Parses the XML document
	 * @param path
	 */
	private void parseDocument(String path) {
		Log.d("CachedXmlHttpTransaction", "threadedParseDocument");
		
		try {
			XmlParser parser = new XmlParser();
			parser.setHandler(handler);
			
			FileInputStream fis = FileObjectCache.getInstance().openStream(path);
			BufferedInputStream bis = new BufferedInputStream(fis, 2048);
			InputStreamReader isr = new InputStreamReader(bis);
			
			try {
				parser.parse(isr);
			} catch(Exception ex) {
				// On a parse failure the streams are closed and the cached file is removed before
				// rethrowing, so the outer catch logs and reports the error.
				isr.close();
				bis.close();
				fis.close();
				
				FileObjectCache.getInstance().removeCached(path);
				throw ex;
			}
			
			isr.close();
			bis.close();
			fis.close();
			
			// The status is always 1, and this is reached only when parsing and all three closes
			// succeeded.
			onSuccess(1);
		} catch(Exception ex) {
			Log.e("CachedXmlHttpTransaction", "parseDocument", ex);
			onError(ex);
		}
		
		url = null;
		handler = null;
	}
	
	public CachedXmlTransaction setHandler(ElementHandler handler) {
		this.handler = handler;
		return this;
	}
	
	public CachedXmlTransaction setUrl(String url) {
		this.url = url;
		return this;
	}

	public void start() {
		Log.d("CachedXmlHttpTransaction", "start() " + url);
		
		FileObjectCache.getInstance().enqueue(url, this, true);
	}
	
	protected abstract void onSuccess(int status);
	protected abstract void onError(Exception exception);
}
