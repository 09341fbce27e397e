/*
 * Drives the premium upgrade flow from the drawer's VIP button against the local test server. It
 * waits for the three packages to load, checks their titles and price, then taps a store package
 * and a card package. The card package opens the web payment page, whose loaded URL is fetched to
 * confirm it shows the price. Closing that page returns a zero result that leaves the upgrade
 * screen open. A receipt with a bad signature is then handed in, and the test waits for the server
 * to count it as refused.
 */
package com.sellalin.xpandedlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.anjlab.android.iab.v3.PurchaseInfo;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.sellalin.playboytvchat.ampay.PaymentAmpayActivity;
import com.sellalin.playboytvchat.user_managment.premium.PremiumUpgradeActivity;
import com.sellalin.stubserver.PaymentArea;

import org.junit.Test;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

/** Premium: the packages from the drawer's VIP button; a store package stays unpaid, a card one opens the web payment page. */
public class PremiumJobsTest extends AppJobs {

    /**
     * Builds a fresh row view through the adapter, with no view to reuse, and reads the text of
     * the child with the given id.
     */
    private String row(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void packagesThenWebPaymentTakesNothing() throws Exception {
        click(mainScreen("nina"), R.id.nav_row_top_page_vip_btn);
        PremiumUpgradeActivity premium = next(PremiumUpgradeActivity.class);
        ListView list = premium.findViewById(R.id.listview);
        // The adapter count includes header and footer views, so this waits until exactly three
        // package rows have arrived.
        await(() -> list.getAdapter().getCount() == 3 + list.getHeaderViewsCount() + list.getFooterViewsCount());
        // Package rows start after the headers, so the headers' count is the first package's
        // index.
        int first = list.getHeaderViewsCount();
        assertEquals("12 MONTHS PREMIUM", row(list, first, R.id.premium_membership_package_title));
        assertEquals("GBP 79.99", row(list, first, R.id.premium_membership_package_price));
        assertEquals("3 MONTHS PREMIUM", row(list, first + 1, R.id.premium_membership_package_title));

        list.performItemClick(null, first + 1, 0); // a store package: no store here, nothing happens
        list.performItemClick(null, first, 0);
        PaymentAmpayActivity page = next(PaymentAmpayActivity.class);
        String url = shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl();
        assertTrue(url, url.startsWith("http://127.0.0.1:18080/"));
        try (InputStream in = new URL(url).openStream()) {
            assertTrue(new Scanner(in).useDelimiter("\\A").next().contains("GBP 79.99"));
        }
        click(page, R.id.close_button);
        // Closing without paying leaves PURCHASE_RESULT at 0; the -1 default would show the extra
        // was never set.
        assertEquals(0, shadowOf(page).getResultIntent().getIntExtra("PURCHASE_RESULT", -1));
        // Robolectric does not deliver activity results by itself, so the page's result intent is
        // passed back to the upgrade screen by hand.
        shadowOf(premium).receiveResult(page.getIntent(), Activity.RESULT_OK, shadowOf(page).getResultIntent());
        assertFalse(premium.isFinishing());

        // a receipt no store signed is refused: the member stays basic, the screen open
        premium.onProductPurchased("premium_3_months", new TransactionDetails(new PurchaseInfo(
                "{\"orderId\":\"GPA.2\",\"productId\":\"premium_3_months\",\"purchaseState\":0,\"purchaseToken\":\"t\"}", "forged")));
        // The refusal is counted on the server side, which shows the receipt was sent and
        // rejected.
        await(() -> server.area(PaymentArea.class).receiptsRefused() == 1);
        letTheAppRun(); // the answer's turn
        assertFalse(premium.isFinishing());
    }
}
