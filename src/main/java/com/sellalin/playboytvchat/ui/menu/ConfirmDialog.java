/*
 * Shows a yes/no alert and reports the member's choice to one callback, tagged with the request
 * code the builder was made with. The builder only holds the texts and the code. `show` reads them
 * into an Android `AlertDialog` each time it is called, so the builder must be filled before then.
 * The positive button reports `onConfirm`, while the negative button and a back-press cancel both
 * report `onCancel`. A null callback makes every button just close the dialog.
 */
package com.sellalin.playboytvchat.ui.menu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * A yes/no dialog (title, message, a positive and a negative button) that reports the button the
 * member chose to its callback, with the request code it was built with.
 */
public class ConfirmDialog {

    /**
     * The same request code comes back in either method, so one callback can serve several dialogs
     * and tell them apart.
     */
    public interface ConfirmDialogCallback {

        /**
         * Called from the positive button's click listener only.
         */
        void onConfirm(int requestCode);

        /** The negative button, or the dialog dismissed with back. */
        void onCancel(int requestCode);
    }

    /**
     * Each setter returns the builder so calls can be chained. Fields left unset stay null and are
     * passed to the dialog as they are.
     */
    public static class ConfirmDialogBuilder {

        /**
         * Fixed at construction, so every dialog shown from this builder reports the same code.
         */
        private final int requestCode;
        private String title;
        private String message;
        private String positiveText;
        private String negativeText;

        public ConfirmDialogBuilder(int requestCode) {
            this.requestCode = requestCode;
        }

        public ConfirmDialogBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        public ConfirmDialogBuilder setMessage(String message) {
            this.message = message;
            return this;
        }

        public ConfirmDialogBuilder setPositiveText(String positiveText) {
            this.positiveText = positiveText;
            return this;
        }

        public ConfirmDialogBuilder setNegativeText(String negativeText) {
            this.negativeText = negativeText;
            return this;
        }
    }

    private final ConfirmDialogBuilder builder;
    private final ConfirmDialogCallback callback;

    public ConfirmDialog(ConfirmDialogBuilder builder, ConfirmDialogCallback callback) {
        this.builder = builder;
        this.callback = callback;
    }

    public void show(Activity activity) {
        // Copied into a final local so the anonymous listeners below can capture it.
        final int requestCode = builder.requestCode;
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity)
                .setTitle(builder.title)
                .setMessage(builder.message)
                .setPositiveButton(builder.positiveText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // A null callback is allowed; the click then only closes the dialog.
                        if (callback != null) callback.onConfirm(requestCode);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        if (callback != null) callback.onCancel(requestCode);
                    }
                });
        // With no negative text no negative button is added, so back is the only way to reach
        // `onCancel`.
        if (builder.negativeText != null) {
            dialog.setNegativeButton(builder.negativeText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    if (callback != null) callback.onCancel(requestCode);
                }
            });
        }
        dialog.show();
    }
}
