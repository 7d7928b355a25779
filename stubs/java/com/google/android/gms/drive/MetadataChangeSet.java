// Stand-in for Google Drive's MetadataChangeSet and its Builder.
package com.google.android.gms.drive;

import com.google.android.gms.drive.metadata.CustomPropertyKey;

import java.util.LinkedHashMap;
import java.util.Map;

public final class MetadataChangeSet {
    /**
     * Unlike Drive, which keeps the title as the item's title, DriveStore.writeMeta never stores
     * this title.
     */
    final String title;
    final String mimeType;
    final String description;
    final Map<CustomPropertyKey, String> properties;

    MetadataChangeSet(Builder b) {
        title = b.title;
        mimeType = b.mimeType;
        description = b.description;
        properties = new LinkedHashMap<>(b.properties);
    }

    public static final class Builder {
        private String title;
        private String mimeType;
        private String description;
        private final Map<CustomPropertyKey, String> properties = new LinkedHashMap<>();

        public Builder() {
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMimeType(String mimeType) {
            this.mimeType = mimeType;
            return this;
        }

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        /** A later value for the same key replaces the earlier one. */
        public Builder setCustomProperty(CustomPropertyKey key, String value) {
            properties.put(key, value);
            return this;
        }

        public MetadataChangeSet build() {
            return new MetadataChangeSet(this);
        }
    }
}
