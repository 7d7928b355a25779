// Stand-in for the support library's Toolbar, which the Calligraphy library (uk.co.chrisjenx:calligraphy) links
// against; the app itself has no Toolbar, so none is ever created.
package android.support.v7.widget;

import android.content.Context;
import android.view.ViewGroup;

public class Toolbar extends ViewGroup {
    private CharSequence title;
    private CharSequence subtitle;

    public Toolbar(Context context) {
        super(context);
    }

    public CharSequence getTitle() {
        return title;
    }

    public void setTitle(CharSequence title) {
        this.title = title;
    }

    public CharSequence getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(CharSequence subtitle) {
        this.subtitle = subtitle;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }
}
