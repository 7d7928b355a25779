// Stand-in for Google Drive's MetadataChangeSet (obfuscated as drive.l) and its Builder (l.a_2).
package com.google.android.gms.drive;

import com.google.android.gms.drive.metadata.CustomPropertyKey;

import java.util.LinkedHashMap;
import java.util.Map;

public final class l {
    final String title;
    final String mimeType;
    final String description;
    final Map<CustomPropertyKey, String> properties;

    l(a_2 b) {
        title = b.title;
        mimeType = b.mimeType;
        description = b.description;
        properties = new LinkedHashMap<>(b.properties);
    }

    public static final class a_2 {
        private String title;
        private String mimeType;
        private String description;
        private final Map<CustomPropertyKey, String> properties = new LinkedHashMap<>();

        public a_2() {
        }

        /** setTitle */
        public a_2 bg(String title) {
            this.title = title;
            return this;
        }

        /** setMimeType */
        public a_2 bf(String mimeType) {
            this.mimeType = mimeType;
            return this;
        }

        /** setDescription */
        public a_2 be(String description) {
            this.description = description;
            return this;
        }

        /** setCustomProperty: a later value for the same key replaces the earlier one */
        public a_2 a(CustomPropertyKey key, String value) {
            properties.put(key, value);
            return this;
        }

        /** build */
        public l ww() {
            return new l(this);
        }
    }
}
