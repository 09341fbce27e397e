/*
 * Drives the gift list screen. onAttach takes the shared gifts model, and onReady asks one of two
 * controllers to fetch and parse the "config/gifts" document into it. The document callbacks then
 * show the parsed list or the error on the view. Separately, downloadPhoto queues the user's small
 * photo in the file cache, and onFileCached shows it when that same path is reported. onReady
 * relies on onAttach having run first, and downloadPhoto and onFileCached need setUser and
 * setDataModel to have been called.
 */
package com.sellalin.playboytvchat.gifts;

import android.util.Log;

import com.sellalin.common.filecache.FileObjectCache;
import com.sellalin.common.filecache.FileObjectListener;
import com.sellalin.playboytvchat.base.BaseActivity;
import com.sellalin.playboytvchat.base.BasePresenter;
import com.sellalin.playboytvchat.controller.DocumentController;
import com.sellalin.playboytvchat.controller.FlirtController;
import com.sellalin.playboytvchat.model.ApplicationModel;
import com.sellalin.playboytvchat.model.DataModel;
import com.sellalin.playboytvchat.model.UserModel;
import com.sellalin.playboytvchat.utils.PreferencesHelper;

public class GiftPresenter extends BasePresenter<GiftsContract.GiftsViewContract> implements FileObjectListener, GiftsContract.GiftsPresenterContract {

    private GiftModel selectedGift;
    private UserModel user = null;
    private DataModel dataModel = null;
    private GiftsModel giftsModel = null;

    public GiftPresenter(GiftsContract.GiftsViewContract view) {
        super(view);
    }

    public UserModel getUser() {
        return user;
    }

    public void setUser(UserModel user) {
        this.user = user;
    }

    public void setDataModel(DataModel dataModel) {
        this.dataModel = dataModel;
    }

    public GiftsModel getGiftsModel() {
        return giftsModel;
    }

    @Override
    public void onAttach() {
        giftsModel = ApplicationModel.getInstance().getGiftsModel();
    }

    public void setSelectedGift(GiftModel gift) {
        this.selectedGift = gift;
    }

    public GiftModel getSelectedGift() {
        return selectedGift;
    }

    @Override
    public void onReady() {
        if (isViewAttached()) {
            view.onCallEnded();

            // Large screens go through DocumentController.parseDocument and others through
            // FlirtController.loadDocument. Both use the same command and a parser that fills
            // giftsModel.
            if (BaseActivity.isLargeScreen(view.getUiActivity()))
                DocumentController.getInstance().parseDocument(view.getUiActivity(), this,
                        "config/gifts", new GiftsConfigParser(giftsModel));
            else
                FlirtController.getInstance().loadDocument(view.getUiActivity(), this, "config/gifts",
                        new GiftsConfigParser(giftsModel));
        }
    }

    public void downloadPhoto() {
        // onFileCached builds the path the same way and compares against it to recognise this
        // download.
        String photoPath = dataModel.getPhotosPath() + "/" + user.getPhotos().getSmall();
        FileObjectCache.getInstance().enqueue(photoPath, this, false);
    }

    @Override
    public void onDownloadProgress(String guid, int progress) {
    }

    @Override
    public void onDocumentError(String command, Exception exception) {
        if (isViewAttached()) {
            view.onDisconnected();
            view.onError(exception, command);
        }
    }

    @Override
    public void onDocumentReady(String command) {
        if (isViewAttached()) {
            view.onDisconnected();
            view.showGifts(giftsModel.getGifts());
        }
    }

    public void showPoints() {
        if (isViewAttached()) {

            // Stores the points of the gift with id 4 in preferences as the kiss price. A gift
            // without points is skipped, and if several gifts have id 4 the last one with points
            // wins.
            for (GiftModel gift : giftsModel.getGifts()) {
                if (gift.getId() == 4) {
                    if (gift.getPoints() != null) {
                        PreferencesHelper.setKissPrice(view.getUiActivity(), gift.getPoints());
                    }
                }
            }
        }
    }

    @Override
    public void onFileCached(String fileName) {
        Log.d("GiftPresenter", "handleFileObjectCached " + fileName);
        // Any other file reported to this listener is ignored.
        if (fileName.equals(dataModel.getPhotosPath() + "/" + user.getPhotos().getSmall())) {
            if (isViewAttached())
                view.showPhoto(fileName);
        }
    }

    @Override
    public void onFileError(String path, Exception exception) {
    }


}
