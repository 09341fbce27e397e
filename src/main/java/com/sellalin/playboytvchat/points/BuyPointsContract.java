/*
 * Declares the view callbacks for the points screen: PointsView receives the full and refreshed
 * product lists, the wallet balance and an authorisation failure, and inherits error reporting;
 * PointsLoadingView adds nothing to ReadyCallback.
 */
package com.sellalin.playboytvchat.points;

import com.sellalin.playboytvchat.base.ErrorCallback;
import com.sellalin.playboytvchat.base.ReadyCallback;
import com.sellalin.playboytvchat.model.ProductIAPModel;

import java.util.List;

public interface BuyPointsContract {

    interface PointsView extends ErrorCallback {
        void showProducts(List<ProductIAPModel> products);
        void showRefreshedProducts(List<ProductIAPModel> products);
        void showAuthorisationError();
        void showPoints(int points);
    }

    interface PointsLoadingView extends ReadyCallback {
    }
}
