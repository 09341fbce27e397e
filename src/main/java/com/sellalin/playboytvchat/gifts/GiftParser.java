/*
 * Builds one GiftModel per gift element: attributes fill it when the element starts, its text sets
 * the description, and when the element ends it goes to the listener and the field is cleared.
 * Start, text and end must arrive in that order for each element.
 */
package com.sellalin.playboytvchat.gifts;

import com.sellalin.common.response.ElementHandler;

public class GiftParser extends ElementHandler {
    public interface GiftParsedListener {
        public void onGiftParsed(GiftModel gift);
    }

    private GiftModel gift = null;
    private GiftParsedListener listener = null;

    public GiftParser(GiftParsedListener listener2) {
        super("gift");
        this.listener = listener2;
    }

    @Override
    public void onElementStart() {
        gift = new GiftModel();
        gift.setId(getLongAttribute("id"));
        gift.setProductId(getLongAttribute("product_id"));
        gift.setPath(getAttributeValue("path"));
        gift.setPoints(getIntAttribute("points"));
        gift.setCount(getIntAttribute("count"));
    }

    @Override
    public void onText(String text) {
        if (text != null) {

            // A description equal to "A Sultry Kiss" in any letter case is stored as "A Kiss".
            // Other text is stored unchanged.
            if (text.equalsIgnoreCase("A Sultry Kiss")) {

                text = "A Kiss";

            }
            gift.setDescription(text);
        }
    }

    @Override
    public void onElementEnd() {
        listener.onGiftParsed(gift);
        gift = null;
    }
}
