package app.helper;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.a_2;
import com.android.billingclient.api.c_2;
import com.android.billingclient.api.d_2;
import com.android.billingclient.api.e_2;
import com.android.billingclient.api.f_2;
import com.android.billingclient.api.h_2;
import com.android.billingclient.api.i_2;
import com.android.billingclient.api.k_2;
import com.android.billingclient.api.l_2;
import com.android.billingclient.api.m_2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingManager {
    private a_2 billingClient = null;
    private k_2 purchaseListener = null;
    public Map<String, h_2> skuDetailsCache = new HashMap<>();

    private void consumePurchase(Purchase purchase) {
        f_2 consumeParams = f_2.b()
                .b(purchase.c()).a();
        billingClient.a(consumeParams, BillingManager::onConsumeResponse);
    }

    private static void onConsumeResponse(e_2 billingResult, String purchaseToken) {
        int responseCode = billingResult.b();
    }

    private void onPurchasesUpdated(Context context, e_2 billingResult,
                                    List purchases) {
        if (billingResult.b() == 0 && purchases != null) {
            for (Purchase purchase : (List<Purchase>) purchases) {
                consumePurchase(purchase);
            }

            purchaseListener.b(billingResult, purchases);
        } else if (billingResult.b() != 1) {
            Toast.makeText(
                    context, billingResult.a(), Toast.LENGTH_LONG
            ).show();
        }
    }

    private void onSkuDetailsResponse(i_2 listener, e_2 billingResult,
                                      List skuDetailsList) {
        if (billingResult.b() == 0) {
            for (h_2 skuDetails : (List<h_2>) skuDetailsList) {
                skuDetailsCache.put(skuDetails.b(), skuDetails);
            }
        }

        listener.a(billingResult, skuDetailsList);
    }

    private void onPurchaseHistoryResponse(Context context,
                                           e_2 billingResult, List historyRecordList) {
        if (billingResult.b() == 0) {
            for (Purchase purchase : (List<Purchase>) historyRecordList) {
                consumePurchase(purchase);
            }
        } else {
            Toast.makeText(context, billingResult.a(),
                    Toast.LENGTH_LONG).show();
        }
    }

    public boolean launchPurchaseFlow(Activity activity, String productId,
                                      k_2 listener) {
        if (!billingClient.c()) {
            return false;
        }

        if (!skuDetailsCache.containsKey(productId))
            return false;

        purchaseListener = listener;
        h_2 skuDetails = skuDetailsCache.get(productId);
        List productDetailsParamsList = Arrays.asList(
                d_2.b_2.a()
                        .b(skuDetails)
                        .a()
        );

        d_2 billingFlowParams = d_2
                .a()
                .b(productDetailsParamsList)
                .a();

        e_2 billingResult = billingClient.d(activity, billingFlowParams);

        return billingResult.b() == 0;
    }

    public void querySkuDetails(List<String> skus, i_2 listener) {
        if (!billingClient.c())
            return;

        List<l_2.b_2> skuList = new ArrayList<>();
        for (int i = 0; i < skus.size(); i++) {
            skuList.add(l_2.b_2.a()
                    .b(skus.get(i))
                    .c("inapp").a());
        }

        billingClient.f(
                l_2.a()
                        .b(skuList)
                        .a(), (billingResult, productDetailList) -> onSkuDetailsResponse(listener, billingResult, productDetailList)
        );
    }

    public void queryPurchases(Context context) {
        if (!billingClient.c())
            return;

        billingClient.g(
                m_2.a()
                        .b("inapp")
                        .a(), (billingResult, historyRecords) -> onPurchaseHistoryResponse(context, billingResult, historyRecords)
        );
    }

    public BillingManager(Context context, PurchasesUpdatedCallback callback) {
        billingClient = a_2.e(context)
                .c((billingResult, purchases) -> {
                    onPurchasesUpdated(context, billingResult, purchases);
                })
                .b().a();
        billingClient.h(new c_2() {
            @Override
            public void a(e_2 billingResult) {
                if (billingResult.b() == 0) {
                    queryPurchases(context);
                }
                callback.onBillingResult(billingResult);
            }

            @Override
            public void d() {
                billingClient.h(this);
            }
        });
    }

    public interface PurchasesUpdatedCallback {
        void onBillingResult(e_2 billingResult);
    }

    public void endConnection() {
        if (!billingClient.c())
            return;

        billingClient.b();
    }
}
