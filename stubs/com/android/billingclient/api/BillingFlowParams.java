// Stand-in for Play Billing's com.android.billingclient.api.BillingFlowParams (not served).
package com.android.billingclient.api;

import java.util.List;

public final class BillingFlowParams {
	private BillingFlowParams() {
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	public static final class Builder {
		public Builder setProductDetailsParamsList(List<ProductDetailsParams> productDetailsParamsList) {
			return this;
		}

		public BillingFlowParams build() {
			return new BillingFlowParams();
		}
	}

	public static final class ProductDetailsParams {
		private ProductDetailsParams() {
		}

		public static Builder newBuilder() {
			return new Builder();
		}

		public static final class Builder {
			public Builder setProductDetails(ProductDetails productDetails) {
				return this;
			}

			public ProductDetailsParams build() {
				return new ProductDetailsParams();
			}
		}
	}
}
