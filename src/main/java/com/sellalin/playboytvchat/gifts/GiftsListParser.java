package com.sellalin.playboytvchat.gifts;

import android.util.Log;

import com.sellalin.common.response.ElementHandler;

/**
 * Parses the &lt;gifts&gt; element and adds each &lt;gift&gt; child to the {@link GiftsModel}.
 * {@link com.sellalin.playboytvchat.gifts.GiftParser}
 */
public class GiftsListParser extends ElementHandler implements GiftParser.GiftParsedListener {
    private GiftsModel giftsModel = null;

    public GiftsListParser(GiftsModel giftsModel) {
        super("gifts");
        this.giftsModel = giftsModel;
        addChild(new GiftParser(this));
    }

    @Override
    public void onElementStart() {
        Log.d("GiftParser", "parsing gifts");
        // Reset at each gifts start, so a reload replaces the list rather than appending. Parsed
        // gifts are then added in document order.
        giftsModel.reset();
    }

    @Override
    public void onGiftParsed(GiftModel gift) {
        giftsModel.addGift(gift);
    }
}
