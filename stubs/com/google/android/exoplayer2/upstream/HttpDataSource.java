/* Stand-in for ExoPlayer 2 (the served 2.19 lacks this API): a player that decodes nothing. */
package com.google.android.exoplayer2.upstream;

import java.util.HashMap;
import java.util.Map;

public interface HttpDataSource extends DataSource {
    interface Factory extends DataSource.Factory {
        RequestProperties getDefaultRequestProperties();
    }

    final class RequestProperties {
        private final Map<String, String> properties = new HashMap<>();

        public synchronized void set(String name, String value) {
            properties.put(name, value);
        }

        /**
         * A fresh modifiable copy here, where ExoPlayer's snapshot is unmodifiable.
         */
        public synchronized Map<String, String> getSnapshot() {
            return new HashMap<>(properties);
        }
    }
}
