package com.cyvivio;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.net.Uri;

import java.util.List;
import java.util.Objects;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part: Android's ContentService also tells the observers of a uri's descendants of a
 * change (a change to .../entry reaches a cursor on .../entry/v/limit/120), which Robolectric's
 * resolver leaves out. This shadow (robolectric.properties) adds them.
 */
@Implements(ContentResolver.class)
public class HostContentResolver extends ShadowContentResolver {
    @Implementation
    @Override
    protected void notifyChange(Uri uri, ContentObserver observer, int flags) {
        super.notifyChange(uri, observer, flags);
        for (Object entry : (List<?>) ReflectionHelpers.getStaticField(ShadowContentResolver.class, "contentObservers")) {
            Uri watched = ReflectionHelpers.getField(entry, "uri");
            ContentObserver watcher = ReflectionHelpers.getField(entry, "observer");
            if (watcher != observer && Objects.equals(watched.getAuthority(), uri.getAuthority())
                    && String.valueOf(watched.getPath()).startsWith(uri.getPath() + "/")) {
                watcher.dispatchChange(false, uri);
            }
        }
    }
}
