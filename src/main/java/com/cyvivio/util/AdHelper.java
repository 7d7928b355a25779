package com.cyvivio.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.cyvivio.bplog.R;

/**
 * Set up an ad view.
 *
 */

public final class AdHelper {
  /**
   * Adds each entry of R.array.AdKeywords to the request.
   */
  private static AdRequest buildAdRequest(Context context) {
    AdRequest.Builder builder = new AdRequest.Builder();

    String[] keywords =
        context.getResources().getStringArray(R.array.AdKeywords);

    for (String s : keywords) {
      builder.addKeyword(s);
    }

    builder.aPk.bAW = "com.example.bplog/150901069";

    return builder.build();
  }

  /**
   * Shows the ad banner and loads an ad into it.
   * @param activity the activity launching the ad.
   * @param listener an optional event listener.
   */
  public static void showAds(Activity activity, AdListener listener) {
    new StringBuilder().append(activity.getLocalClassName()).append(" => starting AdMob");

    // Nothing happens if the stub or the ad view is missing. The ad view is looked up only after
    // the stub is made visible.
    View admobStub = activity.findViewById(R.id.admob_stub);

    if (admobStub != null) {
      admobStub.setVisibility(View.VISIBLE);

      AdView adView = (AdView) activity.findViewById(R.id.adView);

      if (adView != null) {
        adView.setVisibility(View.VISIBLE);
        // Resumed before loading, undoing the pause done by hideAds.
        adView.resume();

        // A null listener leaves any listener set earlier in place.
        if (listener != null) {
          adView.setAdListener(listener);
        }

        adView.loadAd(buildAdRequest(activity.getBaseContext()));
      }
    }
  }

  /**
   * Pauses and hides the ad view.
   */
  public static void hideAds(Activity activity) {
    new StringBuilder().append(activity.getLocalClassName()).append(" => stopping AdMob");

    AdView adview = (AdView) activity.findViewById(R.id.adView);

    // Pauses before hiding. showAds resumes it, so the two calls pair up.
    if (adview != null) {
      adview.pause();
      adview.setVisibility(View.GONE);
    }
  }
}
