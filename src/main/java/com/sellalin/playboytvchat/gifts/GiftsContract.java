/*
 * Declares the calls between the gifts presenter and its view; the view must show a gift list and
 * a photo given its path.
 */
package com.sellalin.playboytvchat.gifts;

import com.sellalin.playboytvchat.base.ErrorCallback;
import com.sellalin.playboytvchat.base.ReadyCallback;

import java.util.List;

public interface GiftsContract {

    interface GiftsPresenterContract extends ReadyCallback {
    }

    interface GiftsViewContract extends ErrorCallback {

        void showGifts(List<GiftModel> list);

        void showPhoto(String path);

    }
}
