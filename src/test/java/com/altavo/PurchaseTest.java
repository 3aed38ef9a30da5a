/*
 * Checks that InApp and HerePurchase change their stored balances only when handlePurchase
 * receives a purchase, and that a repeated purchase token counts once. Purchases are built from
 * JSON in the Billing library's format, so no store connection is needed; without one the screens
 * still open and list the device id.
 */
package com.altavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.billingclient.api.Purchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The two in-app purchases: Play's client answers unpaid here; only the test's purchase pays. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    /**
     * Each purchase carries one product id, a quantity and a token; the token is what lets a
     * repeat be recognised.
     */
    private static Purchase purchase(String product, int quantity, String token) throws Exception {
        return new Purchase("{\"orderId\":\"GPA.1\",\"productIds\":[\"" + product + "\"],\"purchaseState\":0,\"purchaseToken\":\""
                + token + "\",\"quantity\":" + quantity + "}", "signature");
    }

    /** What the screen's list shows, line by line. */
    private static String shown(ViewGroup list) {
        StringBuilder text = new StringBuilder();
        // Each child is cast to TextView and ended with a newline; a child of another type would
        // throw ClassCastException.
        for (int i = 0; i < list.getChildCount(); i++) text.append(((TextView) list.getChildAt(i)).getText()).append('\n');
        return text.toString();
    }

    @Test
    public void tripPacksAreAddedOnlyForAPurchaseAndOnlyOnce() throws Exception {
        AppUtils.setLoginString("NUMBEROFTRIPSLEFT", "5");
        try (ActivityController<InApp> controller = Robolectric.buildActivity(InApp.class).setup()) {
            shadowOf(Looper.getMainLooper()).idle();
            InApp inApp = controller.get();
            // no Play store to pay with: the products aren't offered, the trips stay
            String list = shown(inApp.findViewById(R.id.liViewDebugScroll));
            // The list's text is the assertion's message, so a failure shows what was listed.
            assertTrue(list, list.contains(AppUtils.getDeviceId()));
            assertEquals("5", AppUtils.getLoginString("NUMBEROFTRIPSLEFT"));

            inApp.handlePurchase(purchase("trips_250", 2, "token-1"));
            // Quantity 2 of trips_250 raises the count by 500, from 5 to 505, and stores the
            // token.
            assertEquals("505", AppUtils.getLoginString("NUMBEROFTRIPSLEFT"));
            assertEquals("token-1", AppUtils.getLoginString("TRIPSPURCHASETOKEN"));
            // Play reports the same purchase again (resume, update): it counts once
            inApp.handlePurchase(purchase("trips_250", 2, "token-1"));
            assertEquals("505", AppUtils.getLoginString("NUMBEROFTRIPSLEFT"));
        }
    }

    @Test
    public void hereCreditGrowsOnlyWithAPurchase() throws Exception {
        AppUtils.setLoginString("HERECREDIT", "1.5");
        try (ActivityController<HerePurchase> controller = Robolectric.buildActivity(HerePurchase.class).setup()) {
            shadowOf(Looper.getMainLooper()).idle();
            HerePurchase here = controller.get();
            assertEquals("1.5", AppUtils.getLoginString("HERECREDIT"));

            here.handlePurchase(purchase("here_10", 1, "token-2"));
            // Quantity 1 of here_10 raises the credit by 10, from 1.5 to 11.5, and the stored text
            // keeps the decimal.
            assertEquals("11.5", AppUtils.getLoginString("HERECREDIT"));
            assertEquals("token-2", AppUtils.getLoginString("HEREPURCHASETOKEN"));
        }
    }
}
