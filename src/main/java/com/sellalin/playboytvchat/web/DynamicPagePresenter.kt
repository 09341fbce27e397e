/*
 * Loads a dynamic page for its view: it clears any cached copy of the URL, then runs an XML
 * transaction whose DynamicPageParser leaves the page text in BaseUrlHolder. On completion the
 * presenter reports that text or an error to the view, after first calling onDisconnected to hide
 * progress.
 */
package com.sellalin.playboytvchat.web

import android.util.Log
import com.sellalin.common.filecache.FileObjectCache
import com.sellalin.playboytvchat.base.BasePresenter
import com.sellalin.playboytvchat.controller.CachedXmlTransaction
import com.sellalin.playboytvchat.model.SettingsHolder

class DynamicPagePresenter(view: WebCallbacks.DocumentParsedListener, private val url: String) : BasePresenter<WebCallbacks.DocumentParsedListener>(view), WebCallbacks.ContentCallbacks {
    override fun onDocumentReady(handlerClassSimpleName: String?) { }

    override fun onDocumentError(handlerClassSimpleName: String?, e: Exception?) { }

    override fun onReady() {
        view?.onCallEnded()
        // Evicting the cached entry makes the transaction fetch fresh content.
        FileObjectCache.getInstance().removeCached(url)

        // view!! throws if the presenter is already detached when onReady runs.
        var usRegion: Boolean = SettingsHolder.getInstance(view!!.uiActivity).isTablet()

        var trans = object : CachedXmlTransaction() {
            override fun onSuccess(code: Int) {
                Log.e("DynamicPagePresenter", "handleTransactionCompleted: $code")
                view?.onDisconnected()

                var base = BaseUrlHolder.instance.baseUrl
                // A null or blank result is reported as an error with a NullPointerException, so
                // an empty page is never displayed.
                if (base == null || base.isBlank()) {
                    view?.onError(NullPointerException(), null)
                } else {
                    view?.handleDocumentParsed(BaseUrlHolder.instance.baseUrl!!)
                }
            }

            override fun onError(e: Exception) {
                view?.onDisconnected()
                view?.onError(e, null)
            }
        }

        // The root tag for the parser comes from isTablet: "content" when true, "response_body"
        // otherwise. The handler and URL are set before start().
        trans.setHandler(DynamicPageParser(if (usRegion) "content" else "response_body"))
        trans.setUrl(url)
        trans.start()
    }

    companion object {
    }
}
