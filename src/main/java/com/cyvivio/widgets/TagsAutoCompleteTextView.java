/*
 * A token text field whose tokens are plain strings: each typed string is its own token object,
 * and each token is drawn as a small inflated view showing that string.
 */
package com.cyvivio.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvivio.bplog.R;

public class TagsAutoCompleteTextView extends TokenCompleteTextView
{


    public TagsAutoCompleteTextView(Context context)
    {
        super(context);
    }

    public TagsAutoCompleteTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public TagsAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    /**
     * Objects made by getObjectForString are strings, so the cast holds for them; the parent is
     * passed only so the token layout gets suitable layout params, and the view is not attached to
     * it.
     */
    @Override
    protected final View getViewForObject(Object object)
    {
        String tag = (String) object;
        LayoutInflater l = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout view = (LinearLayout) l.inflate(R.layout.text_token, (ViewGroup)getParent(), false);
        ((TextView) view.findViewById(R.id.token_value)).setText(tag);
        return view;
    }

    @Override
    protected final Object getObjectForString(String string)
    {
        return string;
    }

}
