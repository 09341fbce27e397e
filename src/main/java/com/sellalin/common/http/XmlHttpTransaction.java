/*
 * Parses each HTTP response body as XML with an XmlParser that passes elements to the handler
 * given in setXmlHandler; without a handler the body is ignored. The completion and error
 * callbacks only log, and cancel sets the cancelled flag.
 */
package com.sellalin.common.http;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import com.sellalin.common.response.ElementHandler;
import com.sellalin.common.response.XmlParser;

public class XmlHttpTransaction extends HttpTransaction {

	private XmlParser xmlParser = null;

	/**
	 * Set by onTransactionCanceled on the thread calling cancel; volatile so other threads see the
	 * write.
	 */
	protected volatile boolean cancelled = false;

	public XmlHttpTransaction(Context context) {
		super(context);
	}
	
	public XmlHttpTransaction(Context context, boolean run) {
		super(context, run);
	}


	/**
	 * Builds a new parser on each call; failures are logged, not thrown, so the call chain
	 * continues.
	 */
	public XmlHttpTransaction setXmlHandler(ElementHandler handler) {
		try {
			xmlParser = new XmlParser();
			xmlParser.setHandler(handler); 
			
			
		} catch (Exception e) {
			Log.e("XmlHttpTransaction", "setXmlHandler() FAILED", e);
		}
		return this;
	}


	@Override
	protected void onTransactionCompleted(int responseCode) {
		Log.d("XmlHttpTransaction", "transactionCompleted() " + responseCode);
	}

	@Override
	protected void onTransactionError(Exception e) {
		// Unlike the base class, every error is logged, ModelUpToDateException included.
		Log.e("XmlHttpTransaction", "transactionError()", e);
	}

	@Override
	protected void onTransactionResponse(InputStream responseBody)
			throws IOException, SAXException {

		Log.d("XmlHttpTransaction", "transactionResponse()");

		if (xmlParser != null) {
			InputSource inputSource = new InputSource(responseBody);
			xmlParser.parse(inputSource);
		}
	}

	@Override
	protected void onTransactionCanceled() {
		Log.d("XmlHttpTransaction", "transactionCanceled() ");
		cancelled = true;
	}

}
