package com.cyvivio.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ReplacementSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.MultiAutoCompleteTextView;

import java.util.ArrayList;

/**
 * Text field whose entries become tokens: each token is an object drawn with the view from
 * getViewForObject. Typed text becomes a token at a comma, when a suggestion is chosen, or when the
 * field loses focus; objects holds the tokens in order.
 */
public abstract class TokenCompleteTextView extends MultiAutoCompleteTextView {

    /** Delete: removing any part of a token removes the whole token and its object. */
    public enum TokenDeleteMode { Delete }

    /** Single: a tap selects one token and deselects the others. */
    public enum TokenSelectMode { Single }

    public boolean allowDuplicates = true;
    public TokenDeleteMode deleteMode = TokenDeleteMode.Delete;
    public TokenSelectMode selectMode = TokenSelectMode.Single;

    public final ArrayList<Object> objects = new ArrayList<Object>();

    private final MultiAutoCompleteTextView.Tokenizer tokenizer = new MultiAutoCompleteTextView.CommaTokenizer();
    private final ArrayList<TokenSpan> removedSpans = new ArrayList<TokenSpan>();
    private boolean editing;

    public TokenCompleteTextView(Context context) {
        super(context);
        init();
    }

    public TokenCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TokenCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    protected abstract View getViewForObject(Object object);

    protected abstract Object getObjectForString(String string);

    private void init() {
        setTokenizer(tokenizer);
        setThreshold(1);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (editing || count == 0 || !(s instanceof Spanned)) return;
                TokenSpan[] spans = ((Spanned) s).getSpans(start, start + count, TokenSpan.class);
                for (TokenSpan span : spans) {
                    int spanStart = ((Spanned) s).getSpanStart(span);
                    int spanEnd = ((Spanned) s).getSpanEnd(span);
                    if (spanStart < start + count && spanEnd > start && deleteMode == TokenDeleteMode.Delete) {
                        removedSpans.add(span);
                    }
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (editing) return;
                editing = true;
                for (TokenSpan span : removedSpans) {
                    objects.remove(span.object);
                    int spanStart = s.getSpanStart(span);
                    int spanEnd = s.getSpanEnd(span);
                    s.removeSpan(span);
                    if (spanEnd >= 0 && spanEnd < s.length() && s.charAt(spanEnd) == ' ') spanEnd++;
                    if (spanStart >= 0 && spanEnd > spanStart) s.delete(spanStart, spanEnd);
                }
                removedSpans.clear();
                editing = false;

                int comma = pendingText(s).indexOf(',');
                if (comma >= 0) {
                    commitPending(s);
                }
            }
        });
    }

    /**
     * Adds a token for object at the end of the text. sourceText is the text the token stands for;
     * when empty, the object's string form is used.
     */
    public void addObject(Object object, CharSequence sourceText) {
        if (object == null || (!allowDuplicates && objects.contains(object))) return;
        String text = (sourceText == null || sourceText.length() == 0) ? object.toString() : sourceText.toString();
        Editable e = getText();
        int start = pendingStart(e);
        editing = true;
        e.insert(start, text + ", ");
        e.setSpan(new TokenSpan(object), start, start + text.length() + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        editing = false;
        objects.add(object);
    }

    @Override
    protected void replaceText(CharSequence text) {
        Editable e = getText();
        editing = true;
        e.delete(pendingStart(e), e.length());
        editing = false;
        addObject(getObjectForString(text.toString()), text);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, android.graphics.Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (!focused) {
            commitPending(getText());
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            Editable e = getText();
            int offset = getOffsetForPosition(event.getX(), event.getY());
            TokenSpan[] hit = e.getSpans(offset, offset, TokenSpan.class);
            if (hit.length > 0) {
                TokenSpan span = hit[0];
                if (span.view.isSelected() && deleteMode == TokenDeleteMode.Delete) {
                    e.delete(e.getSpanStart(span), e.getSpanEnd(span));
                } else if (selectMode == TokenSelectMode.Single) {
                    for (TokenSpan other : e.getSpans(0, e.length(), TokenSpan.class)) {
                        other.view.setSelected(other == span);
                    }
                    invalidate();
                }
                return true;
            }
        }
        return super.onTouchEvent(event);
    }

    /** Start of the typed text after the last token. */
    private int pendingStart(Editable e) {
        int start = 0;
        for (TokenSpan span : e.getSpans(0, e.length(), TokenSpan.class)) {
            start = Math.max(start, e.getSpanEnd(span));
        }
        while (start < e.length() && e.charAt(start) == ' ') start++;
        return start;
    }

    private String pendingText(Editable e) {
        return e.subSequence(pendingStart(e), e.length()).toString();
    }

    /** Turns each comma-separated piece of typed text into a token. */
    private void commitPending(Editable e) {
        String pending = pendingText(e);
        if (pending.trim().length() == 0) return;
        editing = true;
        e.delete(pendingStart(e), e.length());
        editing = false;
        for (String part : pending.split(",")) {
            String value = part.trim();
            if (value.length() > 0) {
                addObject(getObjectForString(value), value);
            }
        }
    }

    /** Draws the token's view in place of its text. */
    private final class TokenSpan extends ReplacementSpan {
        final Object object;
        final View view;

        TokenSpan(Object object) {
            this.object = object;
            this.view = getViewForObject(object);
        }

        private void measure() {
            int width = getWidth() - getPaddingLeft() - getPaddingRight();
            int widthSpec = width > 0 ? View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST)
                    : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            view.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }

        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
            measure();
            if (fm != null) {
                int height = view.getMeasuredHeight();
                int textHeight = fm.descent - fm.ascent;
                if (height > textHeight) {
                    fm.ascent -= (height - textHeight) / 2;
                    fm.top = fm.ascent;
                    fm.descent = fm.ascent + height;
                    fm.bottom = fm.descent;
                }
            }
            return view.getMeasuredWidth();
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
            measure();
            canvas.save();
            canvas.translate(x, top + (bottom - top - view.getMeasuredHeight()) / 2f);
            view.draw(canvas);
            canvas.restore();
        }
    }
}
