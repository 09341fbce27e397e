package com.sellalin.playboytvchat.billing;

import com.sellalin.playboytvchat.model.DataModel;
import com.sellalin.playboytvchat.model.UserModel;

/**
 * What a page of members (browse, top rated) reports to the screen that hosts it: the loading of
 * its feed and the member that was picked.
 */
public interface UserActionListener {

    void onDownloadStarted(String url);

    void onDownloadFinished(String url);

    void onDownloadFailed(String url);

    /**
     * @param flag the page's own choice, passed on with the member (e.g. the favourite control)
     */
    void onUserClicked(UserModel user, DataModel data, boolean flag);

    void startCallFlow(UserModel user);
}
