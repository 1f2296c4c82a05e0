/*
 * Carries the purchase token for a consume call; callers get one through Builder, whose build
 * rejects a missing token and copies it in through the package-private static setter.
 */
package billing;

public final class ConsumeParams {
    private String token;

    /**
     * The marker parameter is ignored, and in-package callers pass null.
     */
    ConsumeParams(ConsumeParamsAccess marker) {}

    public static Builder builder() { return new Builder(null); }

    static void setToken(ConsumeParams consumeParams, String token) {
        consumeParams.token = token;
    }

    public String getToken() { return token; }

    public static final class Builder {
        private String token;

        Builder(ConsumeParamsAccess marker) {}

        public ConsumeParams build() {
            String token = this.token;
            // Only null is rejected; an empty string is accepted and stored unchanged.
            if (token == null) {
                throw new IllegalArgumentException("Purchase token must be set");
            }
            ConsumeParams consumeParams = new ConsumeParams(null);
            ConsumeParams.setToken(consumeParams, token);
            return consumeParams;
        }

        public Builder setToken(String token) {
            this.token = token;
            return this;
        }
    }
}
