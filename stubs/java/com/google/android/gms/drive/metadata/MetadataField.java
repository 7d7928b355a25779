// Stand-in for Google Drive's MetadataField: a typed key into an item's Metadata.
package com.google.android.gms.drive.metadata;

public final class MetadataField<T> {
    private final String name;

    public MetadataField(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
