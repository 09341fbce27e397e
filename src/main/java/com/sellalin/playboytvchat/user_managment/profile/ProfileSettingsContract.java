/*
 * Pairs a settings view, which also receives errors through ErrorCallback and can show a named
 * consent item with a file listener, with a presenter that is a ReadyCallback and has start and
 * stop hooks plus loading and saving of settings.
 */
package com.sellalin.playboytvchat.user_managment.profile;

import com.sellalin.common.filecache.FileObjectListener;
import com.sellalin.playboytvchat.base.ErrorCallback;
import com.sellalin.playboytvchat.base.ReadyCallback;

public interface ProfileSettingsContract {

    interface SettingsView extends ErrorCallback {

        void showProgress();
        void showMessage(String text);
        void showConsent( String name, FileObjectListener listener);
        void hideProgress();
        void enableFeatureMe();
        void enableEmail();
        void enableSms();
        void showSaved();
        void showError();
    }

    interface SettingsPresenter extends ReadyCallback {

        void onStart();
        void onStop2();
        void loadSettings();
        void saveSettings();
    }
}
