/*
 * Checks BillingInterface's numbered requests against a billing client answered by StandInStore.
 * Its static helpers seed held purchases, list products with prices and set how the next purchase
 * flow ends. Each request call returns an id whose ReqState reads 0 while the answer is queued on
 * the main looper, and 1 once the answered helper has idled it. Some requests read a negative
 * state at once, with no idle. Getters such as PurchaseState, PurchaseToken, ProductPrice and
 * BuyState then read what the answers stored, and GetRlog returns and clears a log of calls.
 */
package com.ixvoto.androidplugins.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.StandInStore;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BillingInterfaceTest {
    private BillingInterface billing;

    @Before
    public void setUp() {
        // The constructor writes the first log entry, which getRlogReturnsTheCallsAndEmptiesTheLog
        // expects.
        billing = new BillingInterface(Robolectric.buildActivity(UnityPlayerActivity.class).setup().get());
    }

    /** Lets the store's answers arrive on the main looper, then reads the request's state. */
    private int answered(int rid) {
        shadowOf(Looper.getMainLooper()).idle();
        return billing.ReqState(rid);
    }

    @Test
    public void getPurchasesReadsStatesAndTokensOfHeldProducts() {
        StandInStore.addPurchase("owned.acknowledged", Purchase.PurchaseState.PURCHASED, "token-a", true);
        StandInStore.addPurchase("owned.unacknowledged", Purchase.PurchaseState.PURCHASED, "token-u", false);
        StandInStore.addPurchase("owned.pending", Purchase.PurchaseState.PENDING, "token-p", false);

        assertEquals(1, answered(billing.GetPurchases()));
        // The states read 3 for a purchased, acknowledged product and 2 for purchased but
        // unacknowledged. A pending purchase reads 1, and a product never held reads 0.
        assertEquals(3, billing.PurchaseState("owned.acknowledged"));
        assertEquals("token-a", billing.PurchaseToken("owned.acknowledged"));
        assertEquals(2, billing.PurchaseState("owned.unacknowledged"));
        assertEquals(1, billing.PurchaseState("owned.pending"));
        // A pending purchase's token reads empty, even though the store holds token-p for it.
        assertEquals("", billing.PurchaseToken("owned.pending"));
        assertEquals(0, billing.PurchaseState("owned.never"));
        assertEquals("", billing.PurchaseToken("owned.never"));
    }

    @Test
    public void getPurchasesAsyncGoesThroughTheHistoryFirst() {
        StandInStore.addPurchase("history.owned", Purchase.PurchaseState.PURCHASED, "token-h", false);

        int rid = billing.GetPurchasesAsync();
        // Nothing is answered before the looper runs.
        assertEquals(0, billing.ReqState(rid));
        assertEquals(1, answered(rid));
        assertEquals(2, billing.PurchaseState("history.owned"));
        assertEquals("token-h", billing.PurchaseToken("history.owned"));
        assertTrue(billing.GetRlog().contains("onPurchaseHistoryResponse()"));
    }

    @Test
    public void getProductsFetchesPricesOfListedProducts() {
        StandInStore.listProduct("price.listed", "1,99 EUR");

        assertEquals(1, answered(billing.GetProducts(new String[] {"price.listed", "price.unlisted", ""})));
        assertEquals("1,99 EUR", billing.ProductPrice("price.listed"));
        assertEquals("", billing.ProductPrice("price.unlisted"));
        // A null list is refused with -1 without any idle.
        assertEquals(-1, billing.ReqState(billing.GetProducts(null)));
    }

    @Test
    public void buyProductStaysUnpaidUnlessTheFlowEndsOk() {
        StandInStore.listProduct("buy.item", "0,99 EUR");
        // Prices are fetched first, so buy.item becomes known, while buy.unlisted is asked for but
        // not found. The final buys of buy.item, of a product never asked for and of buy.unlisted
        // read -11, -1 and -2.
        answered(billing.GetProducts(new String[] {"buy.item", "buy.unlisted"}));

        assertEquals(1, answered(billing.BuyProduct("buy.item")));
        // The request itself is answered, yet a flow left to the store's default end reads -11.
        // Only an OK end gives 1.
        assertEquals(-11, billing.BuyState());

        StandInStore.endNextFlowWith(BillingResponseCode.ITEM_ALREADY_OWNED);
        assertEquals(1, answered(billing.BuyProduct("buy.item")));
        assertEquals(-12, billing.BuyState());

        StandInStore.endNextFlowWith(BillingResponseCode.OK);
        assertEquals(1, answered(billing.BuyProduct("buy.item")));
        assertEquals(1, billing.BuyState());

        answered(billing.GetPurchases());
        // After an OK flow the product is held but not acknowledged, so it reads 2.
        assertEquals(2, billing.PurchaseState("buy.item"));
        assertEquals(-11, billing.ReqState(billing.BuyProduct("buy.item")));
        assertEquals(-1, billing.ReqState(billing.BuyProduct("buy.never.asked")));
        assertEquals(-2, billing.ReqState(billing.BuyProduct("buy.unlisted")));
    }

    @Test
    public void getRlogReturnsTheCallsAndEmptiesTheLog() {
        billing.BuyState();

        // BuyState logs itself together with its value, which is 0 before any buy, and each entry
        // ends in CRLF.
        assertEquals("BillingInterface()\r\nBuyState() 0\r\n", billing.GetRlog());
        assertEquals("", billing.GetRlog());
    }
}
