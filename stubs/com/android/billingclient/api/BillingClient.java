// Stand-in for Play Billing's com.android.billingclient.api.BillingClient (the client with
// ProductDetails is not served): it connects and lists the products asked for, but answers unpaid:
// a billing flow ends cancelled and no purchase is owned, unless a test calls setTestPurchases.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {
	private static volatile List<Purchase> testPurchases = Collections.emptyList();

	private final PurchasesUpdatedListener listener;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	private BillingClient(PurchasesUpdatedListener listener) {
		this.listener = listener;
	}

	public static final class BillingResponseCode {
		public static final int OK = 0;
		public static final int USER_CANCELED = 1;

		private BillingResponseCode() {
		}
	}

	/**
	 * TEST ONLY, for a test's own call: from now on launchBillingFlow completes with these purchases
	 * and queryPurchasesAsync reports them until consumed; null or empty (the default) is unpaid.
	 */
	public static void setTestPurchases(List<Purchase> purchases) {
		testPurchases = purchases == null ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(purchases));
	}

	public static Builder newBuilder(Context context) {
		return new Builder();
	}

	/** Reports a finished setup on the main thread, later, as the real connection does. */
	public void startConnection(BillingClientStateListener stateListener) {
		mainHandler.post(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
	}

	public void endConnection() {
	}

	/** Answers on the calling thread with plain details of each product asked for. */
	public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
		List<ProductDetails> details = new ArrayList<>();
		for (QueryProductDetailsParams.Product product : params.products) details.add(new ProductDetails(product.productId));
		responseListener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK), details);
	}

	/** The flow "launches"; the purchases listener then hears USER_CANCELED (or the test purchases). */
	public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
		List<Purchase> purchases = testPurchases;
		mainHandler.post(() -> {
			if (listener == null) return;
			if (purchases.isEmpty()) listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
			else listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), purchases);
		});
		return new BillingResult(BillingResponseCode.OK);
	}

	/** Answers on the calling thread: no purchases, unless a test set some. */
	public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
		responseListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), new ArrayList<>(testPurchases));
	}

	/** Answers on the calling thread; a consumed test purchase is owned no more. */
	public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
		List<Purchase> owned = new ArrayList<>(testPurchases);
		owned.removeIf(p -> p.getPurchaseToken().equals(params.purchaseToken));
		testPurchases = Collections.unmodifiableList(owned);
		responseListener.onConsumeResponse(new BillingResult(BillingResponseCode.OK), params.purchaseToken);
	}

	public static final class Builder {
		private PurchasesUpdatedListener listener;

		private Builder() {
		}

		public Builder setListener(PurchasesUpdatedListener listener) {
			this.listener = listener;
			return this;
		}

		public Builder enablePendingPurchases() {
			return this;
		}

		public BillingClient build() {
			return new BillingClient(listener);
		}
	}
}
