/*
 * Checks that TagsAutoCompleteTextView turns typed comma-separated tags into objects, dropping
 * repeats when duplicates are off. Deleting one character of a token's text must remove the whole
 * token from both the objects list and the text.
 */
package com.cyvivio.widgets;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.text.Editable;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TagsAutoCompleteTextViewTest {
    @Test
    public void typedTagsBecomeTokensAndDeletingPartOfATokenRemovesIt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TagsAutoCompleteTextView view = new TagsAutoCompleteTextView(activity);
        // With duplicates off, the second "rest" and the added "walk" do not make extra objects.
        view.allowDuplicates = false;
        view.setText("rest, walk, rest,");
        view.addObject("walk", "walk");
        assertEquals(Arrays.asList("rest", "walk"), view.objects);

        Editable text = view.getText();
        text.delete(text.length() - 3, text.length() - 2); // the comma ending "walk,"
        assertEquals(Arrays.asList("rest"), view.objects);
        assertEquals("rest, ", text.toString());
    }
}
