/*
 * Declares the callbacks a registration screen implements so RegistrationPresenter can report
 * required fields, per-field server errors, messages and the final outcome. Through ActivityHost,
 * the view also hands the presenter its activity.
 */
package com.sellalin.playboytvchat.registration;

import com.sellalin.playboytvchat.base.ActivityHost;

public interface RegistrationContract {
    interface RegistrationView extends ActivityHost {
        void showUsernameRequired();
        void showMessage(String message);
        void showServerErrors();
        void showEmailRequired();
        void showBirthdayRequired();
        void showPasswordRequired();
        /**
         * The boolean shows or hides the error; the presenter passes false with a null message to
         * clear it.
         */
        void showEmailError(boolean show, String message);
        void showUsernameError(boolean show, String message);
        void showPasswordError(boolean show, String message);
        void showBirthdayError(boolean show, String message);
        void onRegistrationSucceeded(String username, String password);
        void onRegistrationFailed();
        void showGenderRequired();
        void showGenderPreferenceRequired();
    }
}
