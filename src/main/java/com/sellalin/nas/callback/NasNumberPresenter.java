/*
 * Declares a presenter that stores a chosen number entry, as a new save or as an update with
 * identical parameters, plus its country code, network name, number name and two flags; it also
 * shows or hides loading and accepts a LoadCallback.
 */
package com.sellalin.nas.callback;

import com.sellalin.nas.model.NasNumberModel;

public interface NasNumberPresenter {
    void setCallback(LoadCallback callback);
    void saveNumber(
            NasNumberModel nasNumber,
            String countryCode,
            String networkName,
            String numberName,
            boolean isRememberMe,
            boolean isChargeViaPoints
    );
    void updateNumber(
            NasNumberModel nasNumber,
            String countryCode,
            String networkName,
            String numberName,
            boolean isRememberMe,
            boolean isChargeViaPoints
    );
    void showLoading();
    void hideLoading();
}
