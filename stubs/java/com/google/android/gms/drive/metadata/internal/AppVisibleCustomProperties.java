// Stand-in for Google Drive's AppVisibleCustomProperties.
package com.google.android.gms.drive.metadata.internal;

import com.google.android.gms.drive.metadata.CustomPropertyKey;

import java.util.Collections;
import java.util.Map;

public final class AppVisibleCustomProperties {
    private final Map<CustomPropertyKey, String> properties;

    public AppVisibleCustomProperties(Map<CustomPropertyKey, String> properties) {
        this.properties = properties;
    }

    /** asMap */
    public Map<CustomPropertyKey, String> wx() {
        return Collections.unmodifiableMap(properties);
    }
}
