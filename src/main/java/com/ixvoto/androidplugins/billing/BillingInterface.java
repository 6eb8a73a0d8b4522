/*
 * Wraps the Play Billing client behind polling calls that return integer request ids, so a caller
 * can start a query or purchase and later poll for its outcome. Each public request appends a slot
 * to reqStates, hands its work to BillingConnect, which connects first if needed, and the slot is
 * later set to 1 or a negative code. Product ids, their details and their purchases live in three
 * parallel lists indexed together. buyState separately holds the final result of a purchase flow,
 * and a text log builds up until GetRlog drains it.
 */
package com.ixvoto.androidplugins.billing;

import android.app.Activity;
import android.util.Log;

import androidx.annotation.NonNull;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

public class BillingInterface
{
    /**
     * Used to build the client and as the host for launchBillingFlow.
     */
    private Activity currentActivity;

    /**
     * Built once in the constructor; its connection is started on first use by BillingConnect, not
     * here.
     */
    private BillingClient billingClient;

    // 0 = none, 1 = bought, negative = failure code
    private int buyState;
    // Per request id: 0 = waiting, 1 = done, negative = error code
    private List<Integer> reqStates = new ArrayList<Integer>();

    /**
     * skuList, skuDetailsList and skuPurchaseList always grow together, so index i in each refers
     * to the same product id; each add first checks that the id is absent, so ids stay unique.
     */
    private List<String> skuList = new ArrayList<>();
    /**
     * A null entry means the details for that id have not been loaded yet, which makes BuyProduct
     * fail with -2.
     */
    private List<SkuDetails> skuDetailsList = new ArrayList<>();
    /**
     * A null entry means no purchase is known for that id.
     */
    private List<Purchase> skuPurchaseList = new ArrayList<>();

    /**
     * Debug trace built by Rlog; it grows without limit until GetRlog is called.
     */
    private String rlog = "";

    public BillingInterface(Activity current)
    {
        Rlog("BillingInterface()");

        currentActivity = current;

        buyState = 0;

        // The final outcome of a flow started by BillingBuy arrives only through this listener,
        // which writes buyState and never a request slot.
        billingClient = BillingClient.newBuilder(currentActivity)
                .enablePendingPurchases()
                .setListener(new PurchasesUpdatedListener()
                {
                    @Override
                    public void onPurchasesUpdated(@NonNull BillingResult billingResult, List<Purchase> purchases)
                    {
                        Rlog("onPurchasesUpdated()");

                        if (billingResult.getResponseCode() == BillingResponseCode.OK)
                        {
                            Rlog("BillingResponseCode OK");
                            buyState = 1;
                        }
                        else if (billingResult.getResponseCode() == BillingResponseCode.ITEM_ALREADY_OWNED)
                        {
                            Rlog("BillingResponseCode ITEM_ALREADY_OWNED");
                            buyState = -12;
                        }
                        else if (billingResult.getResponseCode() == BillingResponseCode.USER_CANCELED)
                        {
                            Rlog("BillingResponseCode USER_CANCELED");
                            buyState = -11;
                        }
                        else
                        {
                            Rlog("BillingResponseCode " + billingResult.getResponseCode());
                            // Each stage adds its own offset before negating, so the caller can
                            // tell which stage failed: a response code of 6 here gives -556, while
                            // the same code while connecting gives -156.
                            buyState = -(billingResult.getResponseCode() + 550);
                            Log.e("BillingInterface", "purchase error: " + billingResult.getResponseCode());
                        }
                    }
                })
                .build();
    }

    private void Rlog(String mark)
    {
        // Each mark is terminated with CRLF, so the drained text splits into one line per call.
        rlog += mark + "\r\n";
    }

    public String GetRlog()
    {
        // The log is returned and cleared in one step, so each mark is handed out once.
        String temp = rlog;
        rlog = "";
        return temp;
    }

    public int GetPurchases()
    {
        Rlog("GetPurchases()");

        // The request id is the index of the new slot, so ids start at 0, rise by one per request
        // and are never reused.
        int rid = reqStates.size();
        reqStates.add(0);

        // If the client is already connected, the query runs inline and the slot may already be 1
        // or negative when the id is returned.
        BillingPurchases(rid);

        return rid;
    }

    public int GetPurchasesAsync()
    {
        Rlog("GetPurchasesAsync()");

        int rid = reqStates.size();
        reqStates.add(0);

        // The slot stays 0 until both the history query and the follow-up purchase query have
        // answered.
        BillingPurchasesAsync(rid);

        return rid;
    }

    public int GetProducts(String[] productIds)
    {
        Rlog("GetProducts()");

        int rid = reqStates.size();
        reqStates.add(0);

        // Completes at once when no details are missing; otherwise the slot is filled by the
        // details callback.
        BillingProducts(rid, productIds);

        return rid;
    }

    public int BuyProduct(String productId)
    {
        Rlog("BuyProducts()");

        int rid = reqStates.size();
        reqStates.add(0);

        // Validation failures set the slot before returning; a successful launch only sets 1, and
        // the purchase result must then be polled through BuyState.
        BillingBuy(rid, productId);

        return rid;
    }

    public int ReqState(int rid)
    {
        // rid must be an id returned by an earlier request; any other value makes ArrayList.get
        // throw IndexOutOfBoundsException.
        Rlog("ReqState() " + reqStates.get(rid));

        return reqStates.get(rid);
    }

    public int BuyState()
    {
        Rlog("BuyState() " + buyState);

        return buyState;
    }

    // 0 = none, 1 = pending, 2 = purchased, 3 = purchased and acknowledged
    public int PurchaseState(String productId)
    {
        // Example: a PURCHASED purchase that is acknowledged gives 3; an unknown id, a null
        // purchase or any other purchase state leaves 0.
        int state = 0;
        for (int i = 0; i < skuList.size(); i++)
        {
            if (productId.equals(skuList.get(i)))
            {
                Purchase purchase = skuPurchaseList.get(i);
                if (purchase != null)
                {
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
                    {
                        if (purchase.isAcknowledged())
                            state = 3;
                        else
                            state = 2;
                    }
                    else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING)
                    {
                        state = 1;
                    }
                }
                // Ids are unique in skuList, so the first match is the only one.
                break;
            }
        }

        Rlog("PurchaseState() " + state);

        return state;
    }

    public String PurchaseToken(String productId)
    {
        // Stays empty for unknown ids, missing purchases and pending purchases, because only
        // PURCHASED entries expose a token.
        String token = "";
        for (int i = 0; i < skuList.size(); i++)
        {
            if (productId.equals(skuList.get(i)))
            {
                Purchase purchase = skuPurchaseList.get(i);
                if (purchase != null)
                {
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
                    {
                        token = purchase.getPurchaseToken();
                    }
                }
                break;
            }
        }

        Rlog("PurchaseToken() " + token);

        return token;
    }

    public String ProductPrice(String productId)
    {
        // Empty until GetProducts has loaded details for this id.
        String price = "";
        for (int i = 0; i < skuList.size(); i++)
        {
            if (productId.equals(skuList.get(i)))
            {
                SkuDetails details = skuDetailsList.get(i);
                if (details != null)
                    price = details.getPrice();
                break;
            }
        }

        Rlog("ProductPrice() " + price);

        return price;
    }

    private void BillingPurchases(int rid)
    {
        Rlog("BillingPurchases() rid=" + rid);

        BillingConnect(new BillingRunnable(rid) {
            @Override
            public void run()
            {
                Rlog("queryPurchases");

                // queryPurchases answers synchronously, so the slot is set before run returns.
                Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);

                if (purchasesResult.getResponseCode() == BillingResponseCode.OK)
                {
                    Rlog("BillingResponseCode OK");

                    List<Purchase> purchases = purchasesResult.getPurchasesList();
                    // Results are merged: an unseen id is appended with null details, a known id
                    // has its purchase replaced, and entries missing from the result are left as
                    // they were.
                    if (purchases != null && purchases.size() > 0)
                    {
                        for (Purchase item : purchases)
                        {
                            String productId = item.getSku();
                            int skuId = -1;
                            for (int i = 0; i < skuList.size(); i++)
                            {
                                if (productId.equals(skuList.get(i)))
                                {
                                    skuId = i;
                                    break;
                                }
                            }
                            if (skuId == -1)
                            {
                                skuList.add(productId);
                                skuDetailsList.add(null);
                                skuPurchaseList.add(item);
                            }
                            else
                            {
                                skuPurchaseList.set(skuId, item);
                            }
                        }
                    }

                    // Set to 1 on OK even when the list is null or empty.
                    reqStates.set(rid, 1);
                }
                else
                {
                    Rlog("BillingResponseCode " + purchasesResult.getResponseCode());
                    // Example: response code 2 gives -252.
                    reqStates.set(rid, -(purchasesResult.getResponseCode() + 250));
                    Log.e("BillingInterface", "get purchases error: " + purchasesResult.getResponseCode());
                }
            }
        });
    }

    private void BillingPurchasesAsync(int rid)
    {
        Rlog("BillingPurchasesAsync() rid=" + rid);

        BillingConnect(new BillingRunnable(rid) {
            @Override
            public void run()
            {
                Rlog("queryPurchaseHistoryAsync");

                // The history records themselves are not stored; a successful answer only chains
                // into BillingPurchases with the same rid, which sets the final state.
                billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, new PurchaseHistoryResponseListener()
                        {
                            @Override
                            public void onPurchaseHistoryResponse(@NonNull BillingResult billingResult, List<PurchaseHistoryRecord> purchasesHistoryList)
                            {
                                Rlog("onPurchaseHistoryResponse()");

                                if (billingResult.getResponseCode() == BillingResponseCode.OK)
                                {
                                    Rlog("BillingResponseCode OK");

                                    BillingPurchases(rid);
                                }
                                else
                                {
                                    Rlog("BillingResponseCode " + billingResult.getResponseCode());
                                    // Example: response code 3 gives -653.
                                    reqStates.set(rid, -(billingResult.getResponseCode() + 650));
                                    Log.e("BillingInterface", "get purchases history error: " + billingResult.getResponseCode());
                                }
                            }
                        }
                );
            }
        });
    }

    private void BillingProducts(int rid, String[] productIds)
    {
        Rlog("BillingProducts()");

        if (productIds != null)
        {
            boolean needDetails = false;
            for (int i = 0; i < productIds.length; i++)
            {
                // Empty ids are skipped, so they never enter the lists.
                if (!productIds[i].isEmpty())
                {
                    int skuId = -1;
                    for (int j = 0; j < skuList.size(); j++)
                    {
                        if (productIds[i].equals(skuList.get(j)))
                        {
                            skuId = j;
                            break;
                        }
                    }
                    if (skuId == -1)
                    {
                        skuList.add(productIds[i]);
                        skuDetailsList.add(null);
                        skuPurchaseList.add(null);
                    }
                }
            }

            // Checks every tracked id, not only the ones just passed, so ids added earlier by the
            // purchase query without details are also fetched.
            for (int i = 0; i < skuList.size(); i++)
            {
                if (skuDetailsList.get(i) == null)
                {
                    needDetails = true;
                    break;
                }
            }

            if (needDetails)
            {
                BillingConnect(new BillingRunnable(rid) {
                    @Override
                    public void run()
                    {
                        Rlog("querySkuDetailsAsync");

                        // Built inside run so that it reflects the lists at the moment the
                        // connection is ready.
                        List<String> skusWithoutDetails = new ArrayList<String>();
                        for (int i = 0; i < skuList.size(); i++)
                        {
                            if (skuDetailsList.get(i) == null)
                            {
                                skusWithoutDetails.add(skuList.get(i));
                            }
                        }

                        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                                .setSkusList(skusWithoutDetails)
                                .setType(BillingClient.SkuType.INAPP)
                                .build();

                        billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener()
                        {
                            @Override
                            public void onSkuDetailsResponse(@NonNull BillingResult billingResult, List<SkuDetails> skuDetails)
                            {
                                Rlog("onSkuDetailsResponse()");

                                if (billingResult.getResponseCode() == BillingResponseCode.OK)
                                {
                                    Rlog("BillingResponseCode OK");

                                    if (skuDetails != null)
                                    {
                                        for (SkuDetails item : skuDetails)
                                        {
                                            String productId = item.getSku();
                                            int skuId = -1;
                                            for (int i = 0; i < skuList.size(); i++)
                                            {
                                                if (productId.equals(skuList.get(i)))
                                                {
                                                    skuId = i;
                                                    break;
                                                }
                                            }
                                            // An id returned by the service but not tracked is
                                            // appended with its details and a null purchase,
                                            // keeping the lists aligned.
                                            if (skuId == -1)
                                            {
                                                skuList.add(productId);
                                                skuDetailsList.add(item);
                                                skuPurchaseList.add(null);
                                            }
                                            else
                                            {
                                                skuDetailsList.set(skuId, item);
                                            }
                                        }
                                    }

                                    // Ids the service did not return keep null details and will be
                                    // requested again next time.
                                    reqStates.set(rid, 1);
                                } else
                                {
                                    Rlog("BillingResponseCode " + billingResult.getResponseCode());
                                    // Example: response code 4 gives -354.
                                    reqStates.set(rid, -(billingResult.getResponseCode() + 350));
                                    Log.e("BillingInterface", "product details error: " + billingResult.getResponseCode());
                                }
                            }
                        });
                    }
                });
            }
            else
            {
                // Nothing is missing, so the request completes without connecting.
                reqStates.set(rid, 1);
            }
        }
        else
        {
            // A null array fails with -1 and changes no lists.
            reqStates.set(rid, -1);
        }
    }

    private void BillingBuy(int rid, String productId)
    {
        Rlog("BillingBuy()");

        int skuId = -1;
        for (int i = 0; i < skuList.size(); i++)
        {
            if (productId.equals(skuList.get(i)))
            {
                skuId = i;
                break;
            }
        }

        if (skuId != -1)
        {
            Purchase purchase = skuPurchaseList.get(skuId);
            // An already purchased product is refused with -11 before any connection is made; a
            // pending purchase does not block a new flow.
            if (purchase != null && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
            {
                reqStates.set(rid, -11);
            }
            else
            {
                SkuDetails details = skuDetailsList.get(skuId);
                if (details != null)
                {
                    BillingRunnable runnable = new BillingRunnable(rid) {
                        @Override
                        public void run()
                        {
                            Rlog("launchBillingFlow");

                            // skuId here is the runnable's own field, set below
                            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                    .setSkuDetails(skuDetailsList.get(skuId))
                                    .build();

                            BillingResult billingResult = billingClient.launchBillingFlow(currentActivity, billingFlowParams);

                            if (billingResult.getResponseCode() == BillingResponseCode.OK)
                            {
                                Rlog("BillingResponseCode OK");

                                // buyState is reset only after a successful launch, so polling
                                // BuyState shows 0 until the listener reports the outcome.
                                buyState = 0;
                                reqStates.set(rid, 1);
                            }
                            else if (billingResult.getResponseCode() == BillingResponseCode.ITEM_ALREADY_OWNED)
                            {
                                Rlog("BillingResponseCode ITEM_ALREADY_OWNED");

                                reqStates.set(rid, -12);
                            }
                            else
                            {
                                Rlog("BillingResponseCode " + billingResult.getResponseCode());
                                // Example: response code 5 gives -455.
                                reqStates.set(rid, -(billingResult.getResponseCode() + 450));
                                Log.e("BillingInterface", "start purchase error: " + billingResult.getResponseCode());
                            }
                        }
                    };

                    // The found index is stored on the runnable, which is where run reads it back.
                    runnable.skuId = skuId;

                    BillingConnect(runnable);
                }
                else
                {
                    // Details for the id have not been loaded, so GetProducts must have succeeded
                    // for it first.
                    reqStates.set(rid, -2);
                }
            }
        }
        else
        {
            // The id is not tracked at all.
            reqStates.set(rid, -1);
        }
    }

    private void BillingConnect(BillingRunnable action)
    {
        Rlog("BillingConnect()");

        // When already connected, the action runs on the caller's stack, which is why requests can
        // finish before their id is returned.
        if (billingClient.isReady())
        {
            action.run();
        }
        else
        {
            Rlog("Satrt BillingConnect()");

            billingClient.startConnection(new BillingClientStateListener()
            {
                @Override
                public void onBillingSetupFinished(@NonNull BillingResult billingResult)
                {
                    Rlog("onBillingSetupFinished()");

                    if (billingResult.getResponseCode() ==  BillingResponseCode.OK)
                    {
                        Rlog("BillingResponseCode OK");

                        // The action runs only after a successful setup; on failure it never runs
                        // and its slot carries the connection error.
                        action.run();
                    }
                    else
                    {
                        Rlog("BillingResponseCode " + billingResult.getResponseCode());
                        // Example: response code 3 gives -153, written to the slot of the action
                        // that was waiting.
                        reqStates.set(action.rid, -(billingResult.getResponseCode() + 150));
                        Log.e("BillingInterface", "connection error: " + billingResult.getResponseCode());
                    }
                }

                @Override
                public void onBillingServiceDisconnected()
                {
                    // Only logged; a request still waiting for setup keeps its slot at 0, and the
                    // next request retries the connection because isReady is false.
                    Rlog("onBillingServiceDisconnected()");
                }
            });
        }
    }
}
