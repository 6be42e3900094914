/*
 * Wraps the Play Billing client for one Activity, handling in-app purchases. initialize builds and
 * connects the client; once setup finishes, existing purchases are queried and passed through
 * onPurchasesUpdated, which reports each purchased item to the registered listener and
 * acknowledges it if needed. makePurchase takes SkuDetails from the inventory cache, fetching them
 * with querySkuDetails when absent, then launches the billing flow; errors reach the same listener
 * with a null purchase. The connection callbacks set the shared inService and billingClient
 * fields, and the query methods return early until setup has finished. end releases the client and
 * stops further reconnect attempts.
 */
package org.welmetro.smblister.smblister.billing;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingClientHelper implements PurchasesUpdatedListener, ConsumeResponseListener,
                                            AcknowledgePurchaseResponseListener {
    private final Activity activity;
    private BillingClient billingClient;
    /**
     * Set true only by onBillingSetupFinished and false on disconnect; queryPurchases,
     * querySkuDetails and the background task check it before touching the client.
     */
    private boolean inService;
    /**
     * Maps a requested SKU to its details; a failed lookup stores null, which makePurchase treats
     * the same as a missing entry, so the next purchase of that SKU queries again.
     */
    private Map<String, SkuDetails> inventory = new HashMap<>();
    /**
     * Receives both successes and errors; when it is null, notifyPurchaseSuccess and
     * notifyPurchaseError do nothing.
     */
    private BillingPurchaseUpdateListener puListener;

    public BillingClientHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * Called with an OK result and the purchase on success, or with the failing result and a null
     * purchase.
     */
    public interface BillingPurchaseUpdateListener {
        void onPurchaseUpdated(BillingResult billingResult, Purchase purchase);
    }

    /**
     * Receives a SKU lookup result; details are null when the query did not return OK or returned
     * no list.
     */
    public interface InventoryUpdateListener {
        void onInventoryUpdated(BillingResult billingResult, SkuDetails details);
    }

    /**
     * A second call while connected only replaces the listener and requeries purchases on a
     * background task, instead of building another client.
     */
    public void initialize(BillingPurchaseUpdateListener updateListener) {
        this.puListener = updateListener;
        if(this.inService) {
            Log.w("Billing", "Billing service already initialized");
            queryPurchasesAsync();
        } else {
            // With pending purchases enabled, such purchases can arrive, but onPurchasesUpdated
            // skips them until their state is PURCHASED; the helper itself receives the purchase
            // updates.
            this.billingClient = BillingClient.newBuilder(this.activity)
                    .setListener(this).enablePendingPurchases().build();
            this.billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    // BillingClient is ready
                    inService = true;
                    Log.d("Billing", "onBillingSetupFinished; billing service connected");
                    // Purchases made earlier are delivered as soon as the connection is ready.
                    queryPurchases();
                }

                @Override
                public void onBillingServiceDisconnected() {
                    // Retry the connection after a short delay, unless billing has been ended.
                    inService = false;
                    Log.w("Billing", "onBillingServiceDisconnected; billing service disconnected");
                    // end() sets billingClient to null, so a null client means the helper was shut
                    // down and no reconnect should happen.
                    if (billingClient == null) return;

                    try {
                        // Waits five seconds on the callback's thread before reconnecting.
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        Log.w("Billing", "onBillingServiceDisconnected; retry interrupted.");
                        // Interruption is treated as a request to stop: the client is released and
                        // no retry is made.
                        end();
                        return;
                    }
                    // Uses the same lock as end(), so the client can't be ended between the null
                    // check and the restart; passing this listener again repeats the retry on
                    // every later disconnect.
                    synchronized (BillingClientHelper.this) {
                        if (billingClient != null) {
                            billingClient.startConnection(this);
                        }
                    }
                }
            });
        }
    }

    public synchronized void end() {
        if(this.billingClient != null) {
            this.billingClient.endConnection();
            this.billingClient = null;
            Log.w("Billing", "end; Billing stopped.");
        }
    }

    /**
     * Runs the query on the calling thread and feeds the result through the same handling as live
     * purchase updates.
     */
    public void queryPurchases() {
        if(!this.inService) {
            Log.w("Billing", "Billing is not ready");
            return;
        }

        Purchase.PurchasesResult result = this.billingClient.queryPurchases(BillingClient.SkuType.INAPP);
        onPurchasesUpdated(result.getBillingResult(), result.getPurchasesList());
    }

    /**
     * Runs the same query as queryPurchases in doInBackground and hands the result to
     * onPurchasesUpdated from onPostExecute.
     */
    private static class QueryPurchasesTask extends AsyncTask<Void, Void, Purchase.PurchasesResult> {
        private final BillingClientHelper billing;

        QueryPurchasesTask(BillingClientHelper billing) {
            this.billing = billing;
        }

        @Override
        protected Purchase.PurchasesResult doInBackground(Void... voids) {
            if(!this.billing.inService) {
                Log.w("Billing", "Billing is not ready");
                // Null means "not connected", so onPostExecute does nothing.
                return null;
            }

            return this.billing.billingClient.queryPurchases(BillingClient.SkuType.INAPP);
        }

        @Override
        protected void onPostExecute(Purchase.PurchasesResult result) {
            if(result != null) {
                billing.onPurchasesUpdated(result.getBillingResult(), result.getPurchasesList());
            }
        }
    }

    public void queryPurchasesAsync() {
        Log.d("Billing", "queryPurchasesAsync;");
        QueryPurchasesTask task = new QueryPurchasesTask(this);
        task.execute();
    }

    /** PurchasesUpdatedListener */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // A failed response or a null list is only logged; the listener hears nothing.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                && purchases != null) {
            for (Purchase purchase : purchases) {
                Log.d("Billing", "onPurchasesUpdated; Purchased sku: \"" + purchase.getSku() + "\", order id: "
                        + purchase.getOrderId() + ", acknowledged: " + purchase.isAcknowledged());
                // Pending or unspecified purchases are skipped here and handled when an update
                // reports them as PURCHASED.
                if(purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                    Log.w("Billing", "onPurchasesUpdated; Skipping purchase " + purchase +
                    " with state: " + purchase.getPurchaseState());
                    continue;
                }

                // The listener is told before acknowledgement and also for purchases already
                // acknowledged, so every purchase query reports each owned item again.
                notifyPurchaseSuccess(purchase);
                if (!purchase.isAcknowledged()) {
                    acknowledgePurchase(purchase);
                }
            }
        } else {
            Log.w("Billing", "onPurchasesUpdated; failed with: " + billingResult.getResponseCode()
                    + " - " + billingResult.getDebugMessage());
        }
    }

    /** ConsumeResponseListener */
    @Override
    public void onConsumeResponse(BillingResult result, String outToken) {
        Log.d("Billing", "onConsumeResponse; result: "+ result.getResponseCode() + " - " + result.getDebugMessage());
    }

    /** AcknowledgePurchaseResponseListener */
    @Override
    public void onAcknowledgePurchaseResponse(BillingResult result) {
        Log.d("Billing", "onAcknowledgePurchaseResponse; result: " + result.getResponseCode() + " - " +
        result.getDebugMessage());
    }

    /**
     * Needs a connected billingClient and details obtained from querySkuDetails; the result only
     * says whether the flow launched, while the purchase itself arrives later in
     * onPurchasesUpdated.
     */
    private BillingResult startPurchaseFlow(SkuDetails sd) {
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(sd)
                .build();
        return this.billingClient.launchBillingFlow(this.activity, billingFlowParams);
    }

    /**
     * Example: the first call for "x" finds no cache entry, queries, and launches the flow inside
     * the callback; a second call finds the cached details and launches directly.
     */
    public void makePurchase(String skuToBuy) {
        SkuDetails sd = this.inventory.get(skuToBuy);
        if(sd == null) {
            // If billing is not connected, querySkuDetails returns without calling this listener,
            // so no result reaches puListener.
            querySkuDetails(skuToBuy, new InventoryUpdateListener() {
                @Override
                public void onInventoryUpdated(BillingResult billingResult, SkuDetails sd) {
                    if(billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        notifyPurchaseError(billingResult);
                    } else if(sd == null) {
                        // Received the sku details, but no SKU details for this SKU
                        BillingResult br = BillingResult.newBuilder()
                                        .setResponseCode(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE)
                                        .build();
                        notifyPurchaseError(br);
                    } else {
                        BillingResult br = startPurchaseFlow(sd);
                        if (br.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            notifyPurchaseError(br);
                        }
                    }
                }
            });
        } else {
            BillingResult br = startPurchaseFlow(sd);
            if (br.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                notifyPurchaseError(br);
            }
        }
    }

    public void querySkuDetails(final String skuToBuy, final InventoryUpdateListener iuListener) {
        if(!this.inService) {
            Log.w("Billing", "Billing is not ready");
            return;
        }

        List<String> skuList = new ArrayList<>();
        skuList.add(skuToBuy);
        SkuDetailsParams.Builder sdParams = SkuDetailsParams.newBuilder();
        sdParams.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        this.billingClient.querySkuDetailsAsync(sdParams.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                if(billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK
                    || skuDetailsList == null) {
                    Log.w("Billing", "querySkuDetails; sku \"" + skuToBuy + "\" query failed with: " +
                            billingResult.getResponseCode() + " - " + billingResult.getDebugMessage());
                    // Storing null overwrites any details cached earlier for this SKU.
                    inventory.put(skuToBuy, null);
                    if(iuListener != null) {
                        iuListener.onInventoryUpdated(billingResult, null);
                    }
                } else {
                    // Only one SKU is requested, and each entry is stored under that key; an OK
                    // response with an empty list stores nothing and calls the listener zero
                    // times.
                    for(SkuDetails sd : skuDetailsList) {
                        inventory.put(skuToBuy, sd);
                        if(iuListener != null) {
                            iuListener.onInventoryUpdated(billingResult, sd);
                        }
                    }
                }
            }
        });
    }

    private void consumePurchase(Purchase purchase) {
        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                                                   .setPurchaseToken(purchase.getPurchaseToken())
                                                   .build();
        // The outcome is only logged by onConsumeResponse.
        billingClient.consumeAsync(consumeParams, this);
    }

    private void acknowledgePurchase(Purchase purchase) {
        // Only purchased, unacknowledged items are sent; the reply is logged by
        // onAcknowledgePurchaseResponse.
        if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED &&
           !purchase.isAcknowledged()) {
            AcknowledgePurchaseParams acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();
            billingClient.acknowledgePurchase(acknowledgePurchaseParams, this);
        }
    }

    private void notifyPurchaseSuccess(Purchase purchase) {
        if(puListener != null) {
            // A fresh OK result is built because successes come from purchase lists rather than
            // from a single BillingResult.
            BillingResult br = BillingResult.newBuilder()
                    .setResponseCode(BillingClient.BillingResponseCode.OK)
                    .build();
            puListener.onPurchaseUpdated(br, purchase);
        }
    }

    private void notifyPurchaseError(BillingResult br) {
        if(puListener != null) {
            // Errors carry a null purchase, which is how listeners tell them apart from successes.
            puListener.onPurchaseUpdated(br, null);
        }
    }
}
