/*
 * Contract between the splash presenter and its view. The presenter side is a DocumentCallback
 * with no methods of its own; the view side adds navigation, dialog and progress callbacks on top
 * of ErrorCallback and is implemented by SplashActivity.
 */
package com.sellalin.playboytvchat.splash;

import com.sellalin.playboytvchat.base.ErrorCallback;
import com.sellalin.playboytvchat.controller.DocumentCallback;

public interface SplashContract {
    interface Presenter extends DocumentCallback {

    }

    interface SplashView extends ErrorCallback {
        void navigateHome();

        void proceed();

        void onRegistered();

        void onInitialised(InitialiseModel model);

        void showBlockedPage(final String url);

        void onLoginRequired();

        void onLogout();

        void onMaintenanceRequired();

        void onLoadingFinished();

        void onRetry();

        void onPermissionGranted();

        void onUpdateCheck();
    }

}
