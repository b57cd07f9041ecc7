/*
 * Opens the Buy Coins page as alice, starts a PayPal payment from a pack row, then hands the
 * payment screen's result to MainActivity and checks what the server credited. openShop must run
 * first, because it sets main, which buy and pay use. pay builds PaymentActivity from the request,
 * approving it first if asked. It then passes the result code and intent to main through
 * receiveResult, because Robolectric does not deliver activity results by itself.
 */
package com.garmenix.likegram.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garmenix.likegram.app.activities.MainActivity;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PaymentActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;

/** Buying coin packs, the payment result verified, credited, retried or rejected. */
public class PurchaseTest extends AppTestBase {

    private MainActivity main;

    private ListView openShop() throws Exception {
        main = signIn("alice", "alice-pass").get();
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(3);
        ListView list = main.findViewById(R.id.listView_buys);
        backgroundDone();
        assertEquals(0, list.getAdapter().getCount()); // the packs reach the list on the UI thread alone
        // Four packs plus a bonus row make five children.
        waitFor(() -> list.getChildCount() == 5);
        return list;
    }

    private Intent buy(ListView list, int row) throws Exception {
        list.getChildAt(row).findViewById(R.id.coin_pack_buy).performClick();
        return nextStarted(main);
    }

    /** Runs the payment screen on the request and hands its result to the main screen. */
    private ShadowActivity pay(Intent request, boolean approve) {
        if (approve) {
            PaymentActivity.approveNextPayment();
        }
        ShadowActivity paid = shadowOf(Robolectric.buildActivity(PaymentActivity.class, request).create().get());
        shadowOf(main).receiveResult(request, paid.getResultCode(), paid.getResultIntent());
        return paid;
    }

    private void waitEvent(String name) throws Exception {
        waitFor(() -> server.getEvents().contains(name + "|1001|"));
    }

    private void waitToast(String text) throws Exception {
        waitFor(() -> text.equals(toast()));
    }

    @Test
    public void buysACoinPackOnce() throws Exception {
        ListView list = openShop();
        String[][] packs = {{"500 coins", "$2.99"}, {"1000 coins", "$4.99"}, {"2000 coins", "$9.99"},
                {"4000 coins", "$14.99"}};
        for (int i = 0; i < 4; i++) {
            View row = list.getChildAt(i);
            assertEquals(packs[i][0], ((TextView) row.findViewById(R.id.coin_pack_title)).getText().toString());
            assertEquals(packs[i][1], ((TextView) row.findViewById(R.id.coin_pack_price)).getText().toString());
        }
        // Row 4 is the bonus row rather than a pack.
        assertTrue(list.getChildAt(4).findViewById(R.id.bonus_text) != null);

        Intent request = buy(list, 0);
        assertEquals(PaymentActivity.class.getName(), request.getComponent().getClassName());
        assertEquals(new BigDecimal("2.99"),
                ((PayPalPayment) request.getSerializableExtra(PaymentActivity.EXTRA_PAYMENT)).getAmount());
        waitEvent("PAYPAL_PAYMENT_INITIALIZE");

        // A cancelled payment is reported to the server but credits nothing, so the balance stays
        // at 100.
        pay(request, false);
        waitEvent("PAYPAL_PAYMENT_CANCEL");
        assertEquals(100, server.getCoins(1001));

        ShadowActivity paid = pay(request, true);
        waitToast("Purchase successful!");
        waitEvent("PAYPAL_PAYMENT_SUCCESS");
        // The 500-coin pack is added to the starting 100.
        assertEquals(600, server.getCoins(1001));
        waitFor(() -> "600 Coins".equals(String.valueOf(main.getSupportActionBar().getTitle())));

        ShadowToast.reset();
        // Replaying the same result shows the success toast again but credits nothing a second
        // time, so the balance stays 600.
        shadowOf(main).receiveResult(request, paid.getResultCode(), paid.getResultIntent());
        waitToast("Purchase successful!");
        assertEquals(600, server.getCoins(1001));

        // Without the payment extra the payment screen answers RESULT_EXTRAS_INVALID, which is
        // reported as an error event and credits nothing.
        request.removeExtra(PaymentActivity.EXTRA_PAYMENT);
        assertEquals(PaymentActivity.RESULT_EXTRAS_INVALID, pay(request, true).getResultCode());
        waitEvent("PAYPAL_PAYMENT_ERROR");
        assertEquals(600, server.getCoins(1001));
    }

    @Test
    public void paymentUnverifiedIsRetriedAtNextStart() throws Exception {
        Intent request = buy(openShop(), 1);
        // An unreachable base URL makes verification fail after approval. The URL is restored
        // before the next start so the retry can reach the server.
        System.setProperty("likegram.baseUrl", "http://localhost:1/");
        pay(request, true);
        waitToast("Your purchase will be credited once the server is reachable");
        System.setProperty("likegram.baseUrl", server.getBaseUrl());
        assertEquals(100, server.getCoins(1001));

        // A new MainActivity started from the same intent retries the pending payment: 100 plus
        // the 1000-coin pack gives 1100.
        Robolectric.buildActivity(MainActivity.class, main.getIntent()).setup();
        waitFor(() -> server.getCoins(1001) == 1100);
    }

    @Test
    public void rejectedPaymentShowsServerMessage() throws Exception {
        Intent request = buy(openShop(), 0);
        // The request now asks 1.00 for the 500-coin pack, so the server rejects it and its own
        // message is shown.
        request.putExtra(PaymentActivity.EXTRA_PAYMENT,
                new PayPalPayment(new BigDecimal("1.00"), "USD", "500 coins", PayPalPayment.PAYMENT_INTENT_SALE));
        pay(request, true);
        waitToast("The amount does not match the product's price.");
        assertEquals(100, server.getCoins(1001));
    }
}
