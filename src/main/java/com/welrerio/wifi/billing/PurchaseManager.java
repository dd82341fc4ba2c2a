/*
 * Wraps the Google Play Billing client as a lazily built singleton that buys one-time products and
 * confirms them with the app's server. launchPurchaseFlow checks the store connection, looks up
 * the product and opens the Play purchase sheet. Play then calls onPurchasesUpdated, which passes
 * the first purchase to verifyPurchase. verifyPurchase creates or reuses a server order keyed by
 * the purchase token in TransactionDao and sends the receipt for verification. It retries failures
 * after a growing delay, and on success deletes the record and consumes the purchase. Every
 * outcome reaches callers only as a PurchaseResult posted on the EventBus, never as a return
 * value.
 */
package com.welrerio.wifi.billing;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.PIX01.blev2.R;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.welrerio.wifi.COMM.ConnectionManager;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Common.AppSettings;
import com.welrerio.wifi.Data.model.TransactionInfo;
import com.welrerio.wifi.LwlEventBus.EventBus;
import com.welrerio.wifi.WebService.Models.SOOrderInfo;
import com.welrerio.wifi.WebService.Models.SOPayProductInfo;
import com.welrerio.wifi.WebService.NewHttp.RequestErrorException;
import com.welrerio.wifi.database.TransactionDao;
import com.welrerio.wifi.devicehttp.ServerApi;

import java.util.ArrayList;
import java.util.List;

public class PurchaseManager implements PurchasesUpdatedListener {

    private static final String TAG = "";

    /**
     * Public and assignable, but only getInstance creates the object, because the constructor is
     * private.
     */
    public static PurchaseManager instance;

    private BillingClient billingClient;
    /**
     * False until the setup callback reports OK, and set back to false on disconnect.
     * launchPurchaseFlow refuses to start while it is false.
     */
    private boolean ready = false;
    /**
     * Debug message of the last failed setup. It is cleared to null on success, so after a later
     * disconnect launchPurchaseFlow falls back to its generic message.
     */
    private String connectionError;

    /**
     * Runs on the first getInstance call. It builds the client on the application context with
     * this object as the purchase listener, so every finished billing flow lands in
     * onPurchasesUpdated.
     */
    private PurchaseManager() {

        billingClient = BillingClient.newBuilder(App.getContext())
                .setListener(this)
                .enablePendingPurchases()
                .build();
        // Purchases can be launched once the store has connected; a failed connection keeps its
        // message for launchPurchaseFlow to report.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                ready = billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
                connectionError = ready ? null : billingResult.getDebugMessage();
            }

            @Override
            public void onBillingServiceDisconnected() {
                // startConnection is called only in the constructor, so from here on
                // launchPurchaseFlow posts an error until ready becomes true again.
                ready = false;
            }
        });
    }

    /**
     * Consumes a verified purchase so the same one-time product can be bought again, then posts
     * its own PurchaseResult with consumed true. The result is a success when Play reports OK,
     * otherwise a 10086 verifyNotOk error. A null purchase or a missing client does nothing and
     * posts nothing.
     */
    private void consumePurchase(Purchase purchase){
        if (purchase!=null &&billingClient!=null) {
            Log.i(TAG, "consume purchase: " + purchase.getOriginalJson());
            billingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(), new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(BillingResult billingResult, String outToken) {
                    Log.i(TAG, "onConsumeResponse: " + outToken);
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        Log.i(TAG, "consumeAsync success");
                        EventBus.getDefault().post(new PurchaseResult(true, null, true));
                    } else {
                        Log.e(TAG, "consumeAsync fail:" + billingResult.getDebugMessage());
                        EventBus.getDefault().post(new PurchaseResult(false, new RequestErrorException(10086, "verifyNotOk"), true));
                    }
                }
            });
        }
    }

    /**
     * Verifies one purchase with the server and calls itself again through App's handler after
     * each failure. iFailCount counts failures already seen, starting at -1, and retryCount caps
     * them. With the values from onPurchasesUpdated (-1 and 10), the waits are 1, 6, 11 and so on
     * up to 46 seconds. That gives 11 attempts and about 235 seconds of waiting before the final
     * verifyNotOk failure is posted.
     */
    private void verifyPurchase(Purchase purchase, String skuId, int iFailCount, int retryCount) {

        // One-slot array, so the lambdas below can replace the record while the local variable
        // stays effectively final.
        TransactionInfo transactionInfo[] = new TransactionInfo[1];
        // Looks up an order already created for this purchase token. A hit skips order creation
        // and verifies against the stored order id.
        transactionInfo[0] = TransactionDao.getInstance().queryById(purchase.getPurchaseToken());
        if (transactionInfo[0] == null) {
            // No stored order yet, so the server is asked for a new order for this product and
            // user before verifying.
            ServerApi.createOrder(skuId, ConnectionManager.getCurrent().getUserUniId(), AppSettings.getInstance().getString("CLIENT_ID", ""), 1)
                    .subscribe((SOOrderInfo it) -> {
                        transactionInfo[0] = new TransactionInfo(it.getOrderId(), purchase.getPurchaseToken());

                        // The order is saved before verifying, so a retry re-enters
                        // verifyPurchase, finds this record and takes the else branch, reusing the
                        // order instead of creating another.
                        TransactionDao.getInstance().insert(transactionInfo[0]);

                        Log.i(TAG, "createOrderAndVerifyReceiptRemote: originJson:" + purchase.getOriginalJson());
                        // The receipt sent in this branch is Play's original purchase JSON with
                        // the signature added as an extra property.
                        JsonObject json = JsonParser.parseString(purchase.getOriginalJson()).getAsJsonObject();
                        json.addProperty("signature", purchase.getSignature());

                        String receiptStrRemote = json.toString();

                        Log.i(TAG, "createOrderAndVerifyReceiptRemote: receiptData: " + receiptStrRemote);


                        ServerApi.verifyPayment(purchase.getPurchaseToken(), it.getOrderId(), "GOOGLE_PAY", receiptStrRemote).subscribe((Boolean paySuccess) -> {
                            if (paySuccess) {

                                // Once verified, the record is no longer needed, the purchase is
                                // consumed and a success result is posted at once. consumePurchase
                                // posts its own result when consumption finishes, so subscribers
                                // can see two results for one purchase.
                                TransactionDao.getInstance().deleteById(purchase.getPurchaseToken());
                                consumePurchase(purchase);

                                EventBus.getDefault().post(new PurchaseResult(true));
                            } else {

                                // The server reported the purchase as not paid, so it is retried
                                // while the next failure count stays under retryCount. Example:
                                // iFailCount 2 gives dayTime 3 and a 16-second delay, and the next
                                // call runs with iFailCount 3.
                                if (iFailCount + 1 < retryCount) {
                                    int dayTime = iFailCount + 1;
                                    int sleepTime = dayTime * 5 + 1;
                                    Log.i(TAG, "" + (dayTime + 1) + "" + sleepTime + "");

                                    App.getHandler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            verifyPurchase(purchase, skuId, dayTime, retryCount);
                                        }
                                    }, sleepTime * 1000);
                                } else {
                                    // Retries are used up. The stored order stays in
                                    // TransactionDao, so a later call with the same token reuses
                                    // it.
                                    EventBus.getDefault().post(new PurchaseResult(false, new RequestErrorException(10086, "verifyNotOk"), true));
                                }

                            }
                        }, throwable -> {

                            // Error code 40026 from the server ends the flow without a retry. The
                            // record is dropped and the purchase consumed, and only
                            // consumePurchase posts a result.
                            if (throwable instanceof RequestErrorException) {
                                if (((RequestErrorException) throwable).getErrorCode() == 40026) {

                                    TransactionDao.getInstance().deleteById(purchase.getPurchaseToken());
                                    consumePurchase(purchase);
                                    return;
                                }
                            }

                            // Any other error follows the same retry schedule as a negative
                            // verification.
                            if (iFailCount + 1 < retryCount) {
                                int dayTime = iFailCount + 1;
                                int sleepTime = dayTime * 5 + 1;
                                Log.i(TAG, "" + (dayTime + 1) + "" + sleepTime + "");

                                App.getHandler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        verifyPurchase(purchase, skuId, dayTime, retryCount);
                                    }
                                }, sleepTime * 1000);
                            } else {
                                EventBus.getDefault().post(new PurchaseResult(false, new RequestErrorException(10086, "verifyNotOk"), true));
                            }

                        });

                    }, throwable -> {

                        // Order creation can fail too, and the same 40026 and retry rules apply.
                        // Because nothing was stored, each retry tries to create the order again.
                        if (throwable instanceof RequestErrorException) {
                            if (((RequestErrorException) throwable).getErrorCode() == 40026) {

                                TransactionDao.getInstance().deleteById(purchase.getPurchaseToken());
                                consumePurchase(purchase);
                                return;
                            }
                        }

                        if (iFailCount + 1 < retryCount) {
                            int dayTime = iFailCount + 1;
                            int sleepTime = dayTime * 5 + 1;
                            Log.i(TAG, "" + (dayTime + 1) + "" + sleepTime + "");

                            App.getHandler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    verifyPurchase(purchase, skuId, dayTime, retryCount);
                                }
                            }, sleepTime * 1000);
                        } else {
                            EventBus.getDefault().post(new PurchaseResult(false, new RequestErrorException(10086, "verifyNotOk"), true));
                        }

                    });

        } else {
            // For a reused order, the receipt is the original JSON alone, without the signature
            // property that the new-order branch adds.
            ServerApi.verifyPayment(purchase.getPurchaseToken(), transactionInfo[0].getOrderId(), "GOOGLE_PAY", purchase.getOriginalJson()).subscribe((Boolean paySuccess) -> {
                if (paySuccess) {

                    TransactionDao.getInstance().deleteById(purchase.getPurchaseToken());
                    consumePurchase(purchase);

                    EventBus.getDefault().post(new PurchaseResult(true));
                } else {

                    if (iFailCount + 1 < retryCount) {
                        int dayTime = iFailCount + 1;
                        int sleepTime = dayTime * 5 + 1;
                        Log.i(TAG, "" + (dayTime + 1) + "" + sleepTime + "");

                        App.getHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                verifyPurchase(purchase, skuId, dayTime, retryCount);
                            }
                        }, sleepTime * 1000);
                    } else {
                        EventBus.getDefault().post(new PurchaseResult(false, new RequestErrorException(10086, "verifyNotOk"), true));
                    }

                }
            }, throwable -> {

                // Same 40026 handling and retry schedule as in the new-order branch.
                if (throwable instanceof RequestErrorException) {
                    if (((RequestErrorException) throwable).getErrorCode() == 40026) {

                        TransactionDao.getInstance().deleteById(purchase.getPurchaseToken());
                        consumePurchase(purchase);
                        return;
                    }
                }

                if (iFailCount + 1 < retryCount) {
                    int dayTime = iFailCount + 1;
                    int sleepTime = dayTime * 5 + 1;
                    Log.i(TAG, "" + (dayTime + 1) + "" + sleepTime + "");

                    App.getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            verifyPurchase(purchase, skuId, dayTime, retryCount);
                        }
                    }, sleepTime * 1000);
                } else {
                    EventBus.getDefault().post(new PurchaseResult(false, new RequestErrorException(10086, "verifyNotOk"), true));
                }

            });

        }

    }

    /**
     * Lazily creates the single manager, which also starts the store connection.
     * launchPurchaseFlow posts an error if it runs before setup has reported OK.
     */
    public static PurchaseManager getInstance() {
        if (instance == null) {
            synchronized (PurchaseManager.class) {
                if (instance == null) {
                    instance = new PurchaseManager();
                }
            }
        }
        return instance;
    }

    /**
     * True only when Play services report SUCCESS for this context. Any other status, such as
     * missing or outdated services, gives false.
     */
    public static boolean isPlayServicesAvailable(Context context) {

        return (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context)
                == ConnectionResult.SUCCESS);

    }

    /**
     * Only the first purchase in the list and its first product id are handled, and any further
     * entries are ignored.
     */
    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        Log.i(TAG, "onPurchasesUpdated billingResult:" + result);
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            // An OK result with no purchases still counts as a failure and is posted with consumed
            // false.
            if (purchases == null || purchases.size() <= 0) {
                EventBus.getDefault().post(new PurchaseResult(false, new RequestErrorException(10086, "no purchase"), false));
                return;
            }

            Purchase currentPurchase = purchases.get(0);
            String skuId = currentPurchase.getProducts().get(0);

            // The Gson serialisation is used only for logging.
            String jsonStr = new Gson().toJson(currentPurchase);
            //print the whole purchase related json
            Log.i(TAG, "onPurchasesUpdated: jsonStr:" + jsonStr);

            Log.i(TAG, "onPurchasesUpdated: json:" + currentPurchase.getOriginalJson());

            Log.i(TAG, "onPurchasesUpdated: developerPayload" + currentPurchase.getDeveloperPayload());

            Log.i(TAG, "onPurchasesUpdated: signature" + currentPurchase.getSignature());

            // Starts verification with no failures counted (-1) and a cap of 10. See
            // verifyPurchase for the resulting schedule.
            this.verifyPurchase(currentPurchase, skuId, -1, 10);

        } else {
            // Non-OK results, such as a user cancellation, are forwarded with Play's response code
            // and debug message.
            EventBus.getDefault().post(new PurchaseResult(false, new RequestErrorException(result.getResponseCode(), result.getDebugMessage()), false));
        }
    }

    /**
     * Checks the server's product list, not Play, for an entry whose id equals productId. A null
     * or empty list gives false, and null entries are skipped.
     */
    public io.reactivex.Observable<Boolean> isProductAvailable(String productId) {
        return ServerApi.getProductList().map(soPayProductInfos -> {
            if (soPayProductInfos == null || soPayProductInfos.size() == 0)
                return false;
            for (SOPayProductInfo soPayProductInfo : soPayProductInfos) {
                if (soPayProductInfo == null)
                    continue;
                if (soPayProductInfo.getProductId().equals(productId)) {
                    return true;
                }
            }
            return false;
        });
    }

    /**
     * Starts a purchase of one in-app product. The purchase outcome arrives later through
     * onPurchasesUpdated, and this method only posts failures that happen before the Play sheet
     * opens.
     */
    public void launchPurchaseFlow(final Activity activity, final String productId) {

        // When not connected, it reports the stored setup message, or a generic one, with code -1
        // and returns without querying.
        if (!ready) {
            if(connectionError == null){
                EventBus.getDefault().post(new PurchaseResult(false, new RequestErrorException(-1, "google service connection is disconnected"), false));
            }else{
                EventBus.getDefault().post(new PurchaseResult(false, new RequestErrorException(-1, connectionError), false));
            }
            return;
        }

        // Asks for a single product of type inapp, so subscription products are not found here.
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        productList.add(QueryProductDetailsParams.Product.newBuilder()
                .setProductId(productId)
                .setProductType("inapp")
                .build());
        QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams
                .newBuilder()
                .setProductList(productList)
                .build();

        billingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                Log.i(TAG, "onProductDetailsResponse billingResult: " + billingResult);
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // Play knows no such product, so a toast is shown and a miss product error is
                    // posted.
                    if (productDetailsList.size() == 0) {
                        Toast.makeText(App.getContext(), R.string.tips_no_product_in_GooglePlay, Toast.LENGTH_SHORT).show();
                        EventBus.getDefault().post(new PurchaseResult(false, new RequestErrorException(-1, "miss product"), false));
                    } else {
                        try {
                            productDetailsList.get(0).getOneTimePurchaseOfferDetails();

                            // Only the first entry in the details list is used for the flow.
                            BillingFlowParams.ProductDetailsParams productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                                    .setProductDetails(productDetailsList.get(0))
                                    .build();

                            List<BillingFlowParams.ProductDetailsParams> productParams = new ArrayList<>();
                            productParams.add(productDetailsParams);

                            BillingFlowParams purchaseParams = BillingFlowParams
                                    .newBuilder()
                                    .setProductDetailsParamsList(productParams)
                                    .build();
                            // The outcome of the flow is delivered to onPurchasesUpdated.
                            billingClient.launchBillingFlow(activity, purchaseParams);

                            Log.i(TAG, "onProductDetailsResponse: ");
                        } catch (Exception e) {
                            Log.e(TAG, "onProductDetailsResponse: " + e.getMessage());
                            EventBus.getDefault().post(new PurchaseResult(false, e, false));
                        }
                    }
                } else {
                    //error
                    EventBus.getDefault().post(new PurchaseResult(false, new RequestErrorException(billingResult.getResponseCode(), billingResult.getDebugMessage()), false));
                }
            }
        });
    }


}
