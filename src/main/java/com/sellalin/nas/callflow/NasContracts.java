/*
 * Groups two call-flow contracts: NasView, which a screen implements to show progress, errors and
 * the chosen number and to close itself, and NasUserCallback, which reports login start, status
 * changes, loaded and saved profiles, completion and messages. Both are nested interfaces and so
 * implicitly static. showPointsInfo is the only member with a default body, so it is the only one
 * implementers may leave out.
 */
package com.sellalin.nas.callflow;

import android.app.Activity;

import com.sellalin.nas.model.NasModel;
import com.sellalin.nas.model.NasNumberModel;
import com.sellalin.nas.model.NasUserModel;
import com.sellalin.nas.model.NasUserProfileModel;
import com.sellalin.nas.parser.NasParserListener;

public interface NasContracts {
    interface NasView {
        void showProgress();

        void hideProgress();

        void showError();

        void showMessage();

        void showNumber(NasNumberModel nasNumber, String countryCode, String networkName, String number, boolean isRedemptionEnabled, boolean isPointsModeSelected);

        void clearSession();

        void refreshView();

        Activity getUiActivity();

        void finishView();

        void onBackPressed();

        /**
         * The why-use-points text was opened; a hook for the screen, nothing by default.
         */
        default void showPointsInfo() {
        }
    }

    interface NasUserCallback {

        void onStatusChanged(boolean isCanceled);

        void onLoginStarted();

        void onProfileLoaded(NasModel nasModel, NasUserModel nasCallFlowModel, NasUserProfileModel nasUserProfileModel, NasParserListener nasParserListener, boolean isCallFlowEnabled);

        void onProfileSaved(NasModel nasModel, NasUserProfileModel nasUserProfileModel, NasParserListener nasParserListener);

        void onComplete();

        void onMessage(String message, boolean isError);
    }
}
