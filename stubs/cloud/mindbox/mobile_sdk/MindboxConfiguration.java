/*
 * Stand-in for the Mindbox SDK's configuration (see Mindbox.java): the endpoint the SDK's
 * operations are meant for.
 */
package cloud.mindbox.mobile_sdk;

import android.content.Context;

public final class MindboxConfiguration {
    final String domain;
    final String endpointId;
    final boolean shouldCreateCustomer;
    final boolean subscribeCustomerIfCreated;

    private MindboxConfiguration(Builder builder) {
        domain = builder.domain;
        endpointId = builder.endpointId;
        shouldCreateCustomer = builder.shouldCreateCustomer;
        subscribeCustomerIfCreated = builder.subscribeCustomerIfCreated;
    }

    public static final class Builder {
        private final String domain;
        private final String endpointId;
        private boolean shouldCreateCustomer = true;
        private boolean subscribeCustomerIfCreated;

        /**
         * The context argument is neither kept nor read in this stub, whereas the SDK's builder
         * uses it to look up the app's package details.
         */
        public Builder(Context context, String domain, String endpointId) {
            this.domain = domain;
            this.endpointId = endpointId;
        }

        public Builder shouldCreateCustomer(boolean shouldCreateCustomer) {
            this.shouldCreateCustomer = shouldCreateCustomer;
            return this;
        }

        public Builder subscribeCustomerIfCreated(boolean subscribeCustomerIfCreated) {
            this.subscribeCustomerIfCreated = subscribeCustomerIfCreated;
            return this;
        }

        public MindboxConfiguration build() {
            return new MindboxConfiguration(this);
        }
    }
}
