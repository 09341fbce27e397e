/*
 * Receives success or failure of a document load, keyed by the document key.
 */
package com.sellalin.playboytvchat.controller;

public interface DocumentCallback {

	public abstract void onDocumentReady(String key);

	public abstract void onDocumentError(String key, Exception e);
}
