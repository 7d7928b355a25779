// Stand-in for the AdMob SDK's com.google.android.gms.ads.AdRequest (Google Mobile Ads, not served).
// Keeps the keywords and content URL the app sets; nothing is sent anywhere.
package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.List;

public class AdRequest {
    public static final int ERROR_CODE_NO_FILL = 3;

    final List<String> keywords;
    final String contentUrl;

    AdRequest(Builder builder) {
        keywords = new ArrayList<String>(builder.keywords);
        contentUrl = builder.aPk.bAW;
    }

    /** The request parameters the builder exposes as its field aPk. */
    public static final class Params {
        public String bAW;
    }

    public static final class Builder {
        public final Params aPk = new Params();
        final List<String> keywords = new ArrayList<String>();

        public Builder addKeyword(String keyword) {
            keywords.add(keyword);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
