package com.sellalin.playboytvchat.gifts;

import com.sellalin.playboytvchat.controller.DataConfigParser;

/**
 * Parses the gifts configuration document into a {@link GiftsModel}.
 * {@link com.sellalin.playboytvchat.controller.DataConfigParser}
 * {@link com.sellalin.playboytvchat.gifts.GiftsListParser}
 * {@link com.sellalin.playboytvchat.gifts.GiftParser}
 */
public class GiftsConfigParser extends DataConfigParser {
    private GiftsModel giftsModel = null;

    /**
     * The same GiftsModel goes to the base parser and to the gifts child, so both fill one model.
     */
    public GiftsConfigParser(GiftsModel giftsModel) {
        super(giftsModel);
        this.giftsModel = giftsModel;
        addChild(new GiftsListParser(this.giftsModel));
    }
}
