/*
 * Holds the product type for a query; Builder.build rejects a null type and passes itself to the
 * constructor, which copies the value once.
 */
package billing;

public final class QueryParams {
    private final String productType;

    QueryParams(Builder builder, QueryParamsAccess marker) {
        // The value is copied at build time, so later setProductType calls on the same builder
        // leave this instance unchanged.
        productType = Builder.readProductType(builder);
    }

    public static Builder builder() {
        return new Builder(null);
    }

    public final String getProductType() { return productType; }

    public static class Builder {
        private String productType;

        Builder(QueryParamsAccess marker) {}

        static String readProductType(Builder builder) {
            return builder.productType;
        }

        public QueryParams build() {
            // Only null is rejected; an empty or unrecognised type string passes.
            if (productType == null) {
                throw new IllegalArgumentException("Product type must be set");
            }
            return new QueryParams(this, null);
        }

        public Builder setProductType(String productType) {
            this.productType = productType;
            return this;
        }
    }
}
