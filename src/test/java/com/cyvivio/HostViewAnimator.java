package com.cyvivio;

import android.widget.ViewAnimator;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The host's part: Robolectric's own ViewAnimator shadow keeps a displayed index past the last child
 * (a ViewSwitcher filled at index 0 first then shows no child, and showNext shows the wrong one).
 * This shadow (robolectric.properties) takes its place and lets the framework's ViewAnimator run.
 */
@Implements(ViewAnimator.class)
public class HostViewAnimator extends ShadowViewGroup {
}
