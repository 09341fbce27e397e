/*
 * Handles a response element and saves the trimmed text of a "content" element into the shared
 * BaseUrlHolder, where the presenter reads it after the transaction completes.
 */
package com.sellalin.playboytvchat.web

import android.util.Log
import com.sellalin.common.response.ElementHandler

class DynamicPageParser(private var mainTag: String) : ElementHandler(mainTag) {
    init {
        Log.e("DynamicPageParser", "MainTag: $mainTag")
        // Clears the holder so a value from an earlier parse cannot be shown for this one.
        BaseUrlHolder.instance.baseUrl = null

        // When the root tag is not "content", a child handler with id "content" is registered to
        // capture that element's text instead.
        if (!mainTag.equals("content")) {
            addChild(XpandedContentParser("content"))
        }
    }

    override fun onText(data: String?) {
        if (mainTag.equals("content")) {
            Log.e("DynamicPageParser", "handleCharacterData MF")
            BaseUrlHolder.instance.baseUrl = data?.trim()
        }
    }

    class XpandedContentParser(id: String) : ElementHandler(id) {
        override fun onText(data: String) {
            Log.e("DynamicPageParser", "handleCharacterData XPANDED")
            BaseUrlHolder.instance.baseUrl = data.trim()
        }
    }

    companion object {
    }
}
