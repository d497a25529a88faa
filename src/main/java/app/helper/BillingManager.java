/*
 * Wraps the Play Billing client for consumable in-app products. The constructor connects, a
 * successful setup consumes any purchases still owned, querySkuDetails fills a product cache, and
 * launchPurchaseFlow starts a purchase from that cache. Purchases reported by the client are
 * consumed and then handed to the listener passed to the latest launchPurchaseFlow call. Because
 * launchPurchaseFlow needs a cached ProductDetails, querySkuDetails must have completed for that
 * product ID first.
 */
package app.helper;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingManager {
    private BillingClient billingClient = null;
    private PurchasesUpdatedListener purchaseListener = null;
    /**
     * Keyed by product ID; filled only by successful detail queries, and a repeated query replaces
     * the entry.
     */
    public Map<String, ProductDetails> skuDetailsCache = new HashMap<>();

    /**
     * Consuming each purchase makes the product buyable again; the token comes from the purchase
     * itself.
     */
    private void consumePurchase(Purchase purchase) {
        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken()).build();
        billingClient.consumeAsync(consumeParams, BillingManager::onConsumeResponse);
    }

    private static void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
        int responseCode = billingResult.getResponseCode();
    }

    /**
     * Response code 0 is OK: every purchase is consumed before the listener sees the list. Code 1
     * is a user cancel and stays silent; any other code shows the client's debug message as a
     * toast.
     */
    private void onPurchasesUpdated(Context context, BillingResult billingResult,
                                    List purchases) {
        if (billingResult.getResponseCode() == 0 && purchases != null) {
            for (Purchase purchase : (List<Purchase>) purchases) {
                consumePurchase(purchase);
            }

            purchaseListener.onPurchasesUpdated(billingResult, purchases);
        } else if (billingResult.getResponseCode() != 1) {
            Toast.makeText(
                    context, billingResult.getDebugMessage(), Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * The cache is updated first and the listener is called on every outcome, failures included,
     * so the listener can read skuDetailsCache for the new entries.
     */
    private void onSkuDetailsResponse(ProductDetailsResponseListener listener, BillingResult billingResult,
                                      List skuDetailsList) {
        if (billingResult.getResponseCode() == 0) {
            for (ProductDetails skuDetails : (List<ProductDetails>) skuDetailsList) {
                skuDetailsCache.put(skuDetails.getProductId(), skuDetails);
            }
        }

        listener.onProductDetailsResponse(billingResult, skuDetailsList);
    }

    /**
     * Receives the currently owned purchases from queryPurchases and consumes each one; a failed
     * query shows a toast instead.
     */
    private void onPurchaseHistoryResponse(Context context,
                                           BillingResult billingResult, List historyRecordList) {
        if (billingResult.getResponseCode() == 0) {
            for (Purchase purchase : (List<Purchase>) historyRecordList) {
                consumePurchase(purchase);
            }
        } else {
            Toast.makeText(context, billingResult.getDebugMessage(),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns false without starting anything when the client is not connected or the product was
     * never cached. Otherwise it returns true only if the flow launched with code 0; the outcome
     * arrives later through onPurchasesUpdated.
     */
    public boolean launchPurchaseFlow(Activity activity, String productId,
                                      PurchasesUpdatedListener listener) {
        if (!billingClient.isReady()) {
            return false;
        }

        if (!skuDetailsCache.containsKey(productId))
            return false;

        purchaseListener = listener;
        ProductDetails skuDetails = skuDetailsCache.get(productId);
        List productDetailsParamsList = Arrays.asList(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(skuDetails)
                        .build()
        );

        BillingFlowParams billingFlowParams = BillingFlowParams
                .newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build();

        BillingResult billingResult = billingClient.launchBillingFlow(activity, billingFlowParams);

        return billingResult.getResponseCode() == 0;
    }

    /**
     * Queries each ID as an in-app product; when the client is not ready it does nothing and never
     * calls the listener.
     */
    public void querySkuDetails(List<String> skus, ProductDetailsResponseListener listener) {
        if (!billingClient.isReady())
            return;

        List<QueryProductDetailsParams.Product> skuList = new ArrayList<>();
        for (int i = 0; i < skus.size(); i++) {
            skuList.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(skus.get(i))
                    .setProductType("inapp").build());
        }

        billingClient.queryProductDetailsAsync(
                QueryProductDetailsParams.newBuilder()
                        .setProductList(skuList)
                        .build(), (billingResult, productDetailList) -> onSkuDetailsResponse(listener, billingResult, productDetailList)
        );
    }

    public void queryPurchases(Context context) {
        if (!billingClient.isReady())
            return;

        billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                        .setProductType("inapp")
                        .build(), (billingResult, historyRecords) -> onPurchaseHistoryResponse(context, billingResult, historyRecords)
        );
    }

    /**
     * Pending purchases are enabled before build. startConnection is asynchronous, so queries work
     * only after the setup callback reports success.
     */
    public BillingManager(Context context, PurchasesUpdatedCallback callback) {
        billingClient = BillingClient.newBuilder(context)
                .setListener((billingResult, purchases) -> {
                    onPurchasesUpdated(context, billingResult, purchases);
                })
                .enablePendingPurchases().build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // On success, owned purchases are queried and consumed; the callback is told of
                // every setup result, success or not.
                if (billingResult.getResponseCode() == 0) {
                    queryPurchases(context);
                }
                callback.onBillingResult(billingResult);
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Reconnects with this same listener, so a later successful setup runs the
                // purchase query and the callback again.
                billingClient.startConnection(this);
            }
        });
    }

    public interface PurchasesUpdatedCallback {
        void onBillingResult(BillingResult billingResult);
    }

    /**
     * Skips the call when the client is not connected.
     */
    public void endConnection() {
        if (!billingClient.isReady())
            return;

        billingClient.endConnection();
    }
}
