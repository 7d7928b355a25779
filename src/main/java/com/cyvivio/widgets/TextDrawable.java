/*
 * Draws a text string as a Drawable sized to the text itself. The constructor reads size,
 * typeface, style and color from the theme's default text appearance and applies them to one
 * shared TextPaint. Each effective change to text, size or typeface rebuilds a StaticLayout whose
 * width and height become the intrinsic size. Color follows the drawable state through a
 * ColorStateList. draw translates the canvas to the assigned bounds and renders the layout there.
 */
package com.cyvivio.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;

public final class TextDrawable extends Drawable {

	/**
	 * Order matters: the constructor's switch maps positions 0 to 3 of this array to size,
	 * typeface, style and color.
	 */
	private static final int						textAttrs[]			= new int[] {
				android.R.attr.textSize, android.R.attr.typeface, android.R.attr.textStyle, android.R.attr.textColor
																	};
	private static final int						textAppearanceAttrs	= android.R.attr.textAppearance;

	Context											mContext;
	private Resources								resources;

	/**
	 * Holds the measured layout size after updateLayout, but onBoundsChange overwrites it with the
	 * host's bounds, and the intrinsic size getters read whichever was set last.
	 */
	private Rect									bounds;								// Bounds of the text, for onDraw
	private TextPaint								textPaint;
	private ColorStateList							textColors;
	/* Layout-related fields */
	private android.text.Layout.Alignment			alignment			= android.text.Layout.Alignment.ALIGN_NORMAL;
	private StaticLayout							layout;								// Layout that we used for measuring pre-path
	private CharSequence							text				= "";								// Text that we have to draw
	private Path									path;								// Path containing text draw location and contour

	public TextDrawable(Context context) {
		mContext = context;
		resources = context.getResources();
		bounds = new Rect();
		textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		textPaint.density = resources.getDisplayMetrics().density;
		textPaint.setDither(true);

		//get default text appearance and read its properties
		TypedArray ta = context.getTheme().obtainStyledAttributes(new int[] { textAppearanceAttrs });
		// -1 marks a theme without a textAppearance; then every default below stays in force.
		int textAppearanceId = ta.getResourceId(0, -1);
		ta.recycle();
		TypedArray appearance = null;
		if (textAppearanceId != -1)
			appearance = context.obtainStyledAttributes(textAppearanceId, textAttrs);

		// Defaults: 15 pixels, no style, no typeface choice, and opaque black when the appearance
		// gives no color.
		int textSize = 15;
		int textStyle = -1;
		int textTypeface = -1;
		ColorStateList textColor = null;

		if (appearance != null) {
			for (int i = 0; i < appearance.getIndexCount(); i++) {
				int attrIdx = appearance.getIndex(i);
				switch (attrIdx) {
				// getIndex returns a position within textAttrs, not an attribute id.
				case 0:
					textSize = appearance.getDimensionPixelSize(attrIdx, textSize);
					break;
				case 1:
					textTypeface = appearance.getInt(attrIdx, textTypeface);
					break;
				case 2:
					textStyle = appearance.getInt(attrIdx, textStyle);
					break;
				case 3:
					textColor = appearance.getColorStateList(attrIdx);
					break;
				}
			}
			appearance.recycle();
		}

		if (textColor == null)
			textColor = ColorStateList.valueOf(0xFF000000);

		//set text apparency from default theme
		setTextColor(textColor);
		setTextSizePx(textSize);
		Typeface t = null;
		// Values 1 to 3 follow the platform typeface enum for sans, serif and monospace; any other
		// value leaves t null, the default face.
		switch (textTypeface) {
		case 1:
			t = Typeface.SANS_SERIF;
			break;
		case 2:
			t = Typeface.SERIF;
			break;
		case 3:
			t = Typeface.MONOSPACE;
			break;
		}

		if (textStyle > 0) {
			if (t == null)
				t = Typeface.defaultFromStyle(textStyle);
			else
				t = Typeface.create(t, textStyle);

			setTypeface(t);

			// now compute what (if any) algorithmic styling is needed
			int typefaceStyle = t != null ? t.getStyle() : 0;
			// Style bits the chosen face lacks are faked: bold italic (3) on a face whose style is
			// bold (1) leaves italic (2), so the paint skews by -0.25 with no fake bold.
			int need = textStyle & ~typefaceStyle;
			textPaint.setFakeBoldText((need & Typeface.BOLD) != 0);
			textPaint.setTextSkewX((need & Typeface.ITALIC) != 0 ? -0.25f : 0);
		} else {
			textPaint.setFakeBoldText(false);
			textPaint.setTextSkewX(0);
			setTypeface(t);
		}
	}

	public final void setText(CharSequence text) {
		this.text = text;
		updateLayout();
	}

	public final void resetTextSize() {
		// 26 sp converted to pixels with the display metrics; a scaled density of 2 gives 52 px.
		setTextSizePx(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 26, resources.getDisplayMetrics()));
	}

	private void setTextSizePx(float size) {
		// An equal size skips the relayout and invalidation.
		if (size != textPaint.getTextSize()) {
			textPaint.setTextSize(size);
			updateLayout();
		}
	}

	private void setTypeface(Typeface typefaceNamed) {
		// Reference comparison: a different Typeface object triggers a relayout even if it renders
		// the same.
		if (textPaint.getTypeface() != typefaceNamed) {
			textPaint.setTypeface(typefaceNamed);
			updateLayout();
		}
	}

	public final void setTextColor(int color) {
		setTextColor(ColorStateList.valueOf(color));
	}

	private void setTextColor(ColorStateList color) {
		this.textColors = color;
		// Resolves the color for the current state, so a new list takes effect without waiting for
		// a state change.
		updateColor(getState());
	}

	private void updateLayout() {
		if (path != null) {
			layout = null;
			bounds.setEmpty();
		} else {
			// Unwrapped width rounded up, for example 41.2 becomes 42, so lines break only at
			// explicit newlines.
			double desiredWidth = Math.ceil(Layout.getDesiredWidth(text, textPaint));
			layout = new StaticLayout(text, textPaint, (int) desiredWidth, alignment, 1.0f, 0.0f, false);
			// These bounds feed getIntrinsicWidth and getIntrinsicHeight.
			bounds.set(0, 0, layout.getWidth(), layout.getHeight());
		}
		invalidateSelf();

	}

	private boolean updateColor(int[] state) {
		// White is the fallback when the list has no color for this state.
		int color = textColors.getColorForState(state, Color.WHITE);
		return updateColor(color);
	}

	private boolean updateColor(int color) {
		boolean needSelfRedraw = false;
		if (textPaint.getColor() != color) {
			textPaint.setColor(color);
			needSelfRedraw = true;
		}

		// True only when the color changed, which onStateChange returns to ask the host for a
		// redraw.
		return needSelfRedraw;
	}

	@Override
	protected final void onBoundsChange(Rect bounds) {
		this.bounds.set(bounds);
	}

	@Override
	public final boolean isStateful() {
		return textColors.isStateful();
	}

	@Override
	protected final boolean onStateChange(int[] stateSet) {
		return updateColor(stateSet);
	}

	@Override
	public final int getIntrinsicHeight() {
		// -1 is the Drawable value for no intrinsic size, returned while bounds are empty.
		return bounds.isEmpty() ? -1 : (bounds.bottom - bounds.top);
	}

	@Override
	public final int getIntrinsicWidth() {
		return bounds.isEmpty() ? -1 : (bounds.right - bounds.left);
	}

	@Override
	public final void draw(Canvas canvas) {
		Rect copyOfBounds = getBounds();
		// Restoring to this count undoes the translation, leaving the host canvas as it was.
		int saveCount = canvas.save();

		//text drawn relative to our bounds
		canvas.translate(copyOfBounds.left, copyOfBounds.top);

		//drawing code
		if (path == null) {
			// The prebuilt layout draws the text starting at the bounds' top-left corner.
			layout.draw(canvas);
		} else { // when we have a path we have to use drawTextOnPath
			canvas.drawTextOnPath(text.toString(), path, 0, 0, textPaint);
		}

		canvas.restoreToCount(saveCount);
	}

	@Override
	public final void setAlpha(int alpha) {
		if (textPaint.getAlpha() != alpha)
			textPaint.setAlpha(alpha);
	}

	@Override
	public final int getOpacity() {
		// Always reported as translucent, whatever the text color or alpha.
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public final void setColorFilter(ColorFilter cf) {
		if (textPaint.getColorFilter() != cf)
			textPaint.setColorFilter(cf);
	}

	public final void setTypefaceFromAsset(String path) {
		// Loads the typeface from the app's assets at the given path and applies it through
		// setTypeface, which relayouts when the object differs.
		setTypeface(Typeface.createFromAsset(mContext.getAssets(), path));
	}
}
