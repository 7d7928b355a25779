/*
 * Opens Help from the home menu, then checks that its WebView loaded the bundled help page and
 * that this asset contains the Reminders section.
 */
package com.cyvivio.bplog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.cyvivio.Screens;

import java.io.InputStream;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HelpTest {
    @Test
    public void helpOpensFromTheHomeWithTheHelpPage() throws Exception {
        Help help = Screens.open(R.id.MenuHelp, Help.class);
        // The WebView is a private field, so it is read by name through reflection.
        WebView page = ReflectionHelpers.getField(help, "webView");
        assertEquals("file:///android_asset/help/help.html", shadowOf(page).getLastLoadedUrl());
        try (InputStream in = help.getAssets().open("help/help.html")) {
            // The "\\A" delimiter matches only at the start of input, so next() returns the whole
            // asset as one string.
            assertTrue(new Scanner(in).useDelimiter("\\A").next().contains("<h2>Reminders</h2>"));
        }
    }
}
