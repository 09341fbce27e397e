/*
 * Checks the drawer's POINTS screen against the stub server: the bundles on sale and the wallet
 * balance shown in its title. `bundles` waits until the adapter holds rows beyond its headers, and
 * `balance` reads the title's text. The second test calls the purchase callback directly with a
 * receipt no store signed. It then expects the server to count one refused receipt, no
 * purchase-completed dialog to appear, and a balance that is still zero after a refresh.
 */
package com.sellalin.xpandedlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import android.widget.ListView;
import android.widget.TextView;

import com.anjlab.android.iab.v3.PurchaseInfo;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.sellalin.playboytvchat.NavigationDrawerActivity;
import com.sellalin.stubserver.PaymentArea;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;


/** Points: the bundles on sale and the wallet's balance; a purchase the store never signed gives nothing. */
public class PointsJobsTest extends AppJobs {

    /** The drawer's POINTS screen, once its bundles are listed. */
    private ListView bundles(NavigationDrawerActivity main) throws Exception {
        drawer(main, R.id.drawer_menu_buy_points);
        ListView list = await(() -> main.findViewById(R.id.listview));
        // The adapter's count includes header rows, so the wait is for more rows than headers.
        await(() -> list.getAdapter().getCount() > list.getHeaderViewsCount());
        return list;
    }

    private String balance(NavigationDrawerActivity main) {
        return ((TextView) main.findViewById(R.id.buy_points_title_value)).getText().toString();
    }

    @Test
    public void pointsBundlesAndBalance() throws Exception {
        NavigationDrawerActivity main = mainScreen("paul");
        ListView list = bundles(main);
        // 4 bundles plus the header rows. A zero wallet shows "0" followed by the upper-cased word
        // for points.
        assertEquals(4 + list.getHeaderViewsCount(), list.getAdapter().getCount());
        assertEquals("0 " + app.getString(R.string.points).toUpperCase(), balance(main));
    }

    /** No store here: a tap buys nothing, and a receipt no store signed is refused, the wallet unchanged. */
    @Test
    public void unsignedPurchaseGivesNoPoints() throws Exception {
        NavigationDrawerActivity main = mainScreen("rita");
        ListView list = bundles(main);
        int row = list.getHeaderViewsCount();
        // The first row after the headers is tapped. No store runs in tests, so the tap buys
        // nothing.
        list.getAdapter().getView(row, null, list).findViewById(R.id.buy_points_layout).performClick();
        // Feeds the activity a purchase whose signature is not one a store made. The app is
        // expected to pass this receipt to the server, which must refuse it.
        main.onProductPurchased("points_500", new TransactionDetails(new PurchaseInfo(
                "{\"orderId\":\"GPA.1\",\"productId\":\"points_500\",\"purchaseState\":0,\"purchaseToken\":\"t\"}", "forged")));
        await(() -> server.area(PaymentArea.class).receiptsRefused() == 1);
        letTheAppRun(); // the answer's turn
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Either no dialog was shown or the latest one is not the purchase-completed dialog.
        assertTrue(dialog == null || !app.getString(R.string.purchase_completed_title).equals(shadowOf(dialog).getTitle().toString()));
        click(main, R.id.buy_points_btn_refresh);
        // The refresh reloads the balance from the server, and it must still start at 0.
        await(() -> balance(main).startsWith("0 "));
    }
}
