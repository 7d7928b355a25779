// Stand-in for Google Drive's Metadata of one item.
package com.google.android.gms.drive;

import com.google.android.gms.drive.metadata.MetadataField;

import java.util.HashMap;
import java.util.Map;

public final class Metadata {
    private final Map<MetadataField<?>, Object> values = new HashMap<>();

    <T> Metadata with(MetadataField<T> field, T value) {
        values.put(field, value);
        return this;
    }

    /** getValue: null when the item has no such value */
    @SuppressWarnings("unchecked")
    public <T> T a(MetadataField<T> field) {
        return (T) values.get(field);
    }
}
