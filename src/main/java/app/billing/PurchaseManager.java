/*
 * Runs in-app purchases through the Play Billing client as one shared instance: a purchase request
 * connects the billing client if needed, checks the owned-purchase list, fetches the product's
 * details and opens the billing screen. Finished or already-owned purchases come back through the
 * update listener or an inventory query into handlePurchase. handlePurchase verifies each one
 * through NetworkService, stores privileges in AppConfig, notifies the caller's listener on its
 * handler and consumes the purchase when told to. The fields connected, purchases and
 * pendingCaller are shared by the UI thread, billing callbacks and background threads. A purchase
 * can only start once a connection has produced a non-null purchase list.
 */
package app.billing;

import app.config.AppConfig;
import app.config.DebugFlags;
import app.tracking.notify.ServiceHelper;
import app.tracking.notify.ToastHelper;
import app.util2.AlertDialogUtil;
import app.util2.TrackerLog;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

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
import com.android.billingclient.api.QueryPurchasesParams;
import com.telriria.trackingservice.service.NetworkService;
import com.telriria.trackingservice.service.TrackingService;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

import com.telriria.realtimetracker2.R;

public class PurchaseManager {
    /**
     * Product id that, when purchased while the caller has an activity, makes handlePurchase turn
     * off AppConfig.vibrateOnViewerChange.
     */
    private static String AD_FREE_SKU = "ad_free_1_year";
    /**
     * Eagerly created singleton returned by getInstance; static entry points such as
     * initAppPurchase work on it.
     */
    private static PurchaseManager INSTANCE = new PurchaseManager();

    /**
     * Replaced on every connectBilling call, so later queries, consumes and launches act on the
     * most recent client.
     */
    BillingClient billingClient;
    /**
     * Caller that launched the latest billing screen; onPurchasesUpdated prefers it over the
     * listener's own caller, and it is cleared 60 s after launch unless a newer launch replaced
     * it.
     */
    CallerContext pendingCaller;
    Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set by the setup callback and cleared on disconnect, on a -1 query result or when buyProduct
     * drops the client; buyProduct and the inventory query check it before using the client.
     */
    boolean connected = false;
    /**
     * Owned purchases from the last successful query; null means no query has succeeded since the
     * last connect or disconnect, which buyProduct treats as a reason to reconnect.
     */
    private List purchases;

    /**
     * Looks up one in-app product and, if exactly one result comes back, opens the billing screen
     * on caller.activity; the purchase outcome arrives later in PurchaseUpdateListener, not here.
     */
    private void querySkuDetails(final String sku, final CallerContext caller) {

        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(
                                Arrays.asList(
                                        QueryProductDetailsParams.Product.newBuilder()
                                                .setProductId(sku)
                                                .setProductType("inapp")
                                                .build()))
                        .build();

        billingClient.queryProductDetailsAsync(queryProductDetailsParams,
                new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(BillingResult billingResult,
                                  List productDetailsList) {
                        // Zero or several results are only logged, so the user gets neither a
                        // billing screen nor a message.
                        if (productDetailsList.size() != 1) {
                            TrackerLog.trace("Error on launchpurchaseFlow for sku " + sku + ". List: " + productDetailsList);
                        } else {
                            List productDetailsParamsList = Arrays.asList(
                                    BillingFlowParams.ProductDetailsParams.newBuilder()
                                            // the product details come from the queryProductDetailsAsync() result
                                            .setProductDetails((ProductDetails) productDetailsList.get(0))
                                            .build()
                            );

                            BillingFlowParams billingFlowParams =
                                    BillingFlowParams.newBuilder()
                                            .setProductDetailsParamsList(productDetailsParamsList)
                                            .build();
                            // Stored before launching so the purchase update can be routed to this
                            // caller; the delayed check clears it only if it still holds this
                            // caller, so a newer launch within the 60 s keeps its own entry.
                            pendingCaller = caller;
                            mainHandler.postDelayed(new Runnable() {
                                public void run() {
                                    if (pendingCaller == caller) {
                                        pendingCaller = null;
                                    }
                                }
                            }, 60000);
                            billingClient.launchBillingFlow(caller.activity, billingFlowParams);
                        }
                    }
                }
        );
    }

    /**
     * Runs the inventory query on a new thread because the blocking version sleeps for several
     * seconds.
     */
    private void reevaluateInventoryAsync(final CallerContext caller, final boolean retryOnConnectionFailure) {
        new Thread(() -> reevaluateInventory(caller, retryOnConnectionFailure)).start();
    }

    /**
     * Queries owned in-app purchases and then sleeps 8 s; with retry set it repeats once without
     * retry, so one call makes at most two queries and blocks for up to about 16 s. Nothing
     * happens when not connected, and any exception is only logged.
     */
    private void reevaluateInventoryBlocking(final CallerContext caller, final boolean retryOnConnectionFailure) {
        try {
            if (connected) {
                QueryPurchasesParams queryPurchaseParams1 = QueryPurchasesParams.newBuilder()
                        .setProductType("inapp")
                        .build();
                // The result is delivered asynchronously to onPurchasesQueried; this thread does
                // not wait for it, and the sleep below only spaces the second query from the
                // first.
                billingClient.queryPurchasesAsync(queryPurchaseParams1, (billingResult, purchaseList) -> {
                    onPurchasesQueried(caller, billingResult, purchaseList);
                });
                waitForConnection();
                if (retryOnConnectionFailure) {
                    reevaluateInventoryBlocking(caller, false);
                }
            }
        } catch (Throwable e) {
            if (DebugFlags.loggingEnabled)
                TrackerLog.logExceptionDetails("Exception reevaluateInventoryBlocking", e, true);
        }
    }

    /**
     * Posts the toast to the given handler, so it can be called from billing callbacks and
     * background threads alike.
     */
    final void showMessage(final Context context, Handler handler, final int message_id, final boolean longToast) {
        handler.post(new Runnable() {
            public void run() {
                if (longToast) {
                    ToastHelper.showLongToast(context, message_id);
                } else {
                    ToastHelper.showShortToast(context, message_id);
                }
            }
        });
    }

    /**
     * Acts on the PurchaseInfo from NetworkService: an error leaves the purchase untouched, and a
     * failed verification consumes it. A successful one may grant privileges and is consumed only
     * when shouldConsume is set. notifyListener is false for inventory queries and true for fresh
     * purchase updates, so the listener only hears about new purchases.
     */
    private void handlePurchase(Purchase purchase, CallerContext caller, final boolean notifyListener) {
        final PurchaseInfo purchaseInfo = NetworkService.getInstance().verifyPurchase(purchase);

        if (purchaseInfo.error == null) {
            if (purchaseInfo.success) {
                // Privileges are stored only when the verified startTime equals the current user
                // id.
                if (AppConfig.getUserId() == purchaseInfo.startTime) {
                    String orderId = purchase.getOrderId();
                    // A missing or empty order id is replaced by one built from the purchase time,
                    // so setPrivileges always receives a non-empty id.
                    if (orderId == null || orderId.isEmpty()) {
                        orderId = "test_dummy_order_id_" + purchase.getPurchaseTime();
                    }
                    AppConfig.setPrivileges(orderId, AppConfig.getUserId(), AppConfig.getUsername(), AppConfig.getPassword(), purchaseInfo.quantity, purchaseInfo.token);

                    final CallerContext callerRef = caller;
                    // Preference changes and the listener call run on the caller's handler;
                    // savePreferences runs first, and a listener exception is logged without
                    // undoing it.
                    caller.handler.post(new Runnable() {
                        public void run() {
                            if ((callerRef.activity != null) && purchase.getProducts().contains(AD_FREE_SKU)) {
                                AppConfig.vibrateOnViewerChange = false;
                            }
                            AppConfig.savePreferences();
                            if (notifyListener && (callerRef.listener != null)) {
                                try {
                                    callerRef.listener.onPurchaseCompleted(purchase, purchaseInfo);
                                } catch (Throwable e) {
                                    TrackerLog.logException("Exception on purchaseCompletedListener " + callerRef.listener, e);
                                }
                            }
                        }
                    });

                }
                if (purchaseInfo.shouldConsume) {
                    consumePurchase(purchase, caller, purchaseInfo.success);
                }
            } else {
                consumePurchase(purchase, caller, purchaseInfo.success);
            }
        }
    }

    /**
     * Sleeps 8 s only while connected; an interrupt ends the wait early and is dropped.
     */
    private void waitForConnection() {
        try {
            if (connected) {
                Thread.sleep(8000);
            }
        } catch (InterruptedException e) {

        }
    }

    /**
     * Fixed 1 s delay used before a purchase update is processed; interrupts are dropped.
     */
    private void pause() {
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {

        }
    }

    /**
     * Arguments of one purchase attempt, kept in one mutable object so buyProduct can call itself
     * again later with the same request.
     */
    public static class PurchaseRequest {
        CallerContext caller;
        String username;
        String sku;
        String serverPayload;
        /**
         * True allows one deferred retry when billing is not yet connected; the retry clears it,
         * so a request waits only once before an error is shown.
         */
        boolean delayed;

        public PurchaseRequest(CallerContext caller, String username, String sku, String serverPayload, boolean delayed) {
            this.caller = caller;
            this.username = username;
            this.sku = sku;
            this.serverPayload = serverPayload;
            this.delayed = delayed;
        }
    }

    /**
     * Checks that the tracking service runs, ensures billing is connected with a known purchase
     * list, rejects products already owned and then starts the product lookup. Because connecting
     * is asynchronous, connected is usually still false right after initAppPurchase returns.
     */
    final void buyProduct(final PurchaseRequest request) {
        if (!TrackingService.isRunning) {
            showMessage(request.caller.context, request.caller.handler, R.string.SERVICE_NOT_RUNNING, false);
            return;
        }
        // Connected without a purchase list means no inventory query has succeeded, so the client
        // is closed and a fresh connection is started below.
        if (connected && (purchases == null)) {
            billingClient.endConnection();
            connected = false;
        }

        boolean initializedHere = false;
        if (!connected) {
            PurchaseManager.initAppPurchase(request.caller);
            initializedHere = true;
        }

        if (!connected) {
            // Example: a delayed request waits 5 s, then with delayed now false calls buyProduct
            // again if connected. Otherwise it shows the pending message and retries after another
            // 5 s. That call, if still unconnected, reconnects and shows the error dialog, so the
            // user waits about 10 s at most.
            if (request.delayed) {
                showMessage(request.caller.context, request.caller.handler, R.string.PURCHASE_PENDING, true);
                final boolean initializedHereRef = initializedHere;
                request.caller.handler.postDelayed(new Runnable() {
                    public void run() {
                        request.delayed = false;

                        if (connected || !initializedHereRef) {
                            buyProduct(request);
                        } else {
                            showMessage(request.caller.context, request.caller.handler, R.string.PURCHASE_PENDING, true);
                            request.caller.handler.postDelayed(new Runnable() {
                                public void run() {
                                    buyProduct(request);
                                }
                            }, 5000);
                        }
                    }
                }, 5000);
            } else {
                showPurchaseError(request.caller);
            }
            return;
        }

        try {
            if (connected && (purchases != null)) {
                JSONObject extraData = new JSONObject();
                extraData.put("username", request.username);
                extraData.put("serverpayload", request.serverPayload);
                // Any owned purchase that lists the requested product stops the attempt with the
                // already-purchased toast.
                for (Object p : purchases) {
                    Purchase purchase = (Purchase) p;
                    List products = purchase.getProducts();
                    if (products.contains(request.sku)) {
                        showMessage(request.caller.context, request.caller.handler, R.string.ALREADY_PURCHASED, false);
                        return;
                    }
                }
                // Without an activity no billing screen can be shown, so the request ends here
                // without a message.
                if (request.caller.activity != null) {
                    querySkuDetails(request.sku, request.caller);
                }
            } else {
                showPurchaseError(request.caller);
            }
        } catch (Exception e) {
            TrackerLog.logException("buyProduct", e);
            showPurchaseError(request.caller);
        }
    }

    /**
     * Wraps the arguments in a PurchaseRequest, which buyProduct may reuse for its deferred
     * retries.
     */
    private void startPurchase(CallerContext caller, String username, String sku, String serverPayload, boolean delayed) {
        PurchaseRequest request = new PurchaseRequest(caller, username, sku, serverPayload, delayed);
        buyProduct(request);
    }

    /**
     * Asks the billing client to consume the purchase token so the product can be bought again;
     * the response is ignored, and nothing happens when no client exists.
     */
    private void consumePurchase(Purchase purchase, final CallerContext caller, final boolean purchaseSuccess) {
        if (PurchaseManager.this.billingClient != null) {
            try {
                ConsumeParams consumeParams =
                        ConsumeParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();

                ConsumeResponseListener listener = new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(BillingResult billingResult, String tmpPurchaseToken) {
                        // the consume result is not evaluated
                    }
                };
                PurchaseManager.this.billingClient.consumeAsync(consumeParams, listener);
            } catch (Throwable e) {
                TrackerLog.logException("Exception consumePurchase", e);
            }
        }
    }

    public static PurchaseManager getInstance() {
        return INSTANCE;
    }

    /**
     * Shows the error dialog only when the caller has an activity; answering yes restarts the app
     * through ServiceHelper.
     */
    private void showPurchaseError(final CallerContext caller) {
        if (caller.activity != null) {
            AlertDialogUtil.showConfirmationDialog(caller.activity, caller.activity.getString(R.string.ERROR_TITLE), caller.activity.getString(R.string.ERROR_MESSAGE), new AlertDialogUtil.ConfirmationCallback() {
                public void onConfirmationResult(AlertDialogUtil.ConfirmationResult result) {
                    if (result == AlertDialogUtil.ConfirmationResult.YES) {
                        ServiceHelper.restartApp(4000, false, true);
                    }
                }
            });
        }
    }

    /**
     * Target for results: activity is needed for the billing screen and dialogs and may be null,
     * context and handler serve toasts and posted work, and listener is optional.
     */
    public static class CallerContext {
        public Activity activity;
        public Context context;
        public Handler handler;
        public PurchaseCompletedListener listener;
    }

    /**
     * Starts a billing connection for the shared instance and returns before setup finishes; any
     * failure is only logged.
     */
    public static void initAppPurchase(CallerContext context) {
        try {
            PurchaseManager.getInstance().connectBilling(context);
        } catch (Throwable e) {
            TrackerLog.logException("Exception in initAppPurchase.doBackground", e);
        }
    }

    /**
     * Builds a new client whose purchase updates go to a listener bound to this caller, then
     * connects asynchronously; purchases is reset first so buyProduct waits for a fresh query.
     */
    private void connectBilling(final CallerContext caller) {
        purchases = null;
        billingClient = BillingClient.newBuilder(caller.context)
                .setListener(new PurchaseUpdateListener(caller))
                .enablePendingPurchases()
                .build();

        BillingClientStateListener productDetailsListener = new BillingClientStateListener(
        ) {

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Any finished setup, whatever its result code, marks the client connected and
                // starts a background inventory check with one retry.
                connected = true;
                reevaluateInventoryAsync(caller, true);
            }

            @Override
            public void onBillingServiceDisconnected() {
                purchases = null;
                connected = false;
            }
        };
        billingClient.startConnection(productDetailsListener);
    }

    private void reevaluateInventory(final CallerContext caller, final boolean retryOnConnectionFailure) {
        reevaluateInventoryBlocking(caller, retryOnConnectionFailure);
    }

    /**
     * On success, stores the list and re-verifies every owned purchase without notifying
     * listeners. On -1, which is BillingResponseCode.SERVICE_DISCONNECTED, the client is closed
     * and marked disconnected, so the next buyProduct reconnects. Other codes leave the state
     * unchanged.
     */
    private void onPurchasesQueried(CallerContext caller, BillingResult billingResult, List purchaseList) {
        if (billingResult.getResponseCode() == 0) { // ok
            purchases = purchaseList;
            for (Purchase purchase : (List<Purchase>) purchaseList) {
                handlePurchase(purchase, caller, false);
            }
        } else if (billingResult.getResponseCode() == -1) {
            billingClient.endConnection();
            connected = false;
        }
    }

    /**
     * Receives purchases finished in the billing screen; one is created per connection and holds
     * the caller from connectBilling, which is used only when no pendingCaller is set.
     */
    public class PurchaseUpdateListener implements PurchasesUpdatedListener {
        CallerContext caller;

        public PurchaseUpdateListener(CallerContext caller) {
            this.caller = caller;
        }

        @Override
        public void onPurchasesUpdated(BillingResult billingResult, final List purchaseList) {
            // Updates arriving before any client was built are ignored.
            if (PurchaseManager.this.billingClient == null) return;
            if (billingResult.getResponseCode() == 0) { // ok
                try {
                    new Thread("onIabPurchaseFinished") {
                        public void run() {
                            try {
                                pause();

                                // pendingCaller belongs to the screen that launched the latest
                                // billing flow, while caller is whoever set up this connection.
                                CallerContext callerObj = caller;
                                if (pendingCaller != null) {
                                    callerObj = pendingCaller;
                                }
                                for (Object p : purchaseList) {
                                    Purchase purchase = (Purchase) p;
                                    handlePurchase(purchase, callerObj, true);
                                }
                                // Refreshing the inventory afterwards updates the stored purchase
                                // list, so a repeated buy of the same product is caught as already
                                // purchased.
                                waitForConnection();
                                reevaluateInventoryBlocking(callerObj, true);
                            } catch (Throwable e) {
                                TrackerLog.logException("Exception in onIabPurchaseFinished.doInBackground", e);
                            }
                        }
                    }.start();
                } catch (Throwable e) {
                    TrackerLog.logException("Ex onIabPurchaseFinished", e);
                }
            } else {
                showMessage(caller.context, caller.handler, R.string.PURCHASE_FAILED, false);
            }
        }
    }

    /**
     * Called on the caller's handler after a newly completed purchase was verified and its
     * privileges stored.
     */
    public interface PurchaseCompletedListener {
        void onPurchaseCompleted(Purchase purchase, PurchaseInfo pinfo);
    }

    /**
     * Starts a purchase for the stored username with delayed set, giving the connection one
     * deferred retry before an error is shown.
     */
    public void buyInApp(CallerContext caller, String sku, String serverPayload) {
        startPurchase(caller, AppConfig.getUsername(), sku, serverPayload, true);
    }

    /**
     * Builds the same request as buyInApp.
     */
    public void buyInAppWithPayload(CallerContext caller, String sku, String serverPayload) {
        startPurchase(caller, AppConfig.getUsername(), sku, serverPayload, true);
    }

}
