/*
 * Styles action bar text. Each setter wraps the string in a span coloured with the platform white,
 * sets it as title or subtitle, and returns this so calls can chain, e.g.
 * setTitle(bar).setTitleRes(bar, id). A null bar or a null text leaves the bar unchanged.
 */
package com.cyvivio.util;

import android.app.ActionBar;
import android.content.Context;
import android.content.ContextWrapper;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import com.cyvivio.bplog.R;

/**
 * Apply color to the action bar text.
 *
 */
public final class ActionBarStyler extends ContextWrapper {
  public ActionBarStyler(Context context) {
    super(context);
  }

  /**
   * Takes the title text from the app's long name resource.
   */
  public final ActionBarStyler setTitle(ActionBar actionBar) {
    return setTitleText(actionBar, getString(R.string.app_long_name));
  }

  /**
   * Puts the string under the title, as the subtitle: callers set the app name as title first.
   */
  public final ActionBarStyler setTitleRes(ActionBar actionBar, int resId) {
    return setSubtitleText(actionBar, getString(resId));
  }

  public final ActionBarStyler setTitleText(ActionBar actionBar, String text) {
    if (actionBar != null && text != null) {
      SpannableString spannableString = new SpannableString(text);
      // The span covers the whole string, from 0 to its length. SPAN_EXCLUSIVE_EXCLUSIVE keeps
      // text later inserted at either end uncoloured.
      spannableString.setSpan(
          new ForegroundColorSpan(getResources().getColor(android.R.color.white)),
          0,
          spannableString.length(),
          SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);

      actionBar.setTitle(spannableString);
    }

    return this;
  }

  public final ActionBarStyler setSubtitleText(ActionBar actionBar, String text) {
    if (actionBar != null && text != null) {
      SpannableString spannableString = new SpannableString(text);
      spannableString.setSpan(
          new ForegroundColorSpan(getResources().getColor(android.R.color.white)),
          0,
          spannableString.length(),
          SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);

      actionBar.setSubtitle(spannableString);
    }

    return this;
  }
}
