// Stand-in for FastBle: scan filter (service UUIDs; none means every device).
package com.clj.fastble.scan;

import java.util.UUID;

public class BleScanRuleConfig {
    private UUID[] mServiceUuids;

    public UUID[] getServiceUuids() {
        return mServiceUuids;
    }

    /**
     * Service UUIDs only; FastBle's Builder also sets name, MAC, timeout.
     */
    public static class Builder {
        private UUID[] mServiceUuids;

        public Builder setServiceUuids(UUID[] uuids) {
            mServiceUuids = uuids;
            return this;
        }

        public BleScanRuleConfig build() {
            BleScanRuleConfig config = new BleScanRuleConfig();
            config.mServiceUuids = mServiceUuids;
            return config;
        }
    }
}
