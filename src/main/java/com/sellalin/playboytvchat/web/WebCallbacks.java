/*
 * Groups two callback interfaces: one that only inherits ready signalling, and one that also
 * reports a parsed document's URI.
 */
package com.sellalin.playboytvchat.web;

import com.sellalin.playboytvchat.base.ErrorCallback;
import com.sellalin.playboytvchat.base.ReadyCallback;

public interface WebCallbacks {

	public interface ContentCallbacks extends ReadyCallback {

	}

	public interface DocumentParsedListener extends ErrorCallback {
		void handleDocumentParsed(String uri);
	}

}
