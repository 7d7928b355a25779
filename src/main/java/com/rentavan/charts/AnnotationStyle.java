package com.rentavan.charts;

import android.graphics.Color;
import android.graphics.Typeface;

/**
 * An object which stores the style used for text annotations.
 * 
 */
public class AnnotationStyle {

	final StyleProperty<Integer>	textColor;
	final StyleProperty<Float>		textSize;
	final StyleProperty<Typeface>	typeface;
	final StyleProperty<Integer>	backgroundColor;

	/**
	 * Defaults: black text, size 12, no typeface and a transparent background.
	 */
	public AnnotationStyle() {
		textColor = new StyleProperty<Integer>(Color.BLACK);
		textSize = new StyleProperty<Float>(12.0F);
		typeface = new StyleProperty<Typeface>(null);
		backgroundColor = new StyleProperty<Integer>(Color.TRANSPARENT);
	}

	/**
	 * Returns the text color.
	 * 
	 * @return text color
	 */
	public int getTextColor() {
		return textColor.value;
	}

	/**
	 * Sets the text color.
	 * 
	 * @param textColor
	 *            text color
	 */
	public void setTextColor(int textColor) {
		this.textColor.set(textColor);
	}

	/**
	 * Returns the preferred text size.
	 * 
	 * @return preferred text size
	 */
	public float getTextSize() {
		return textSize.value;
	}

	/**
	 * Sets the text size.
	 * 
	 * @param textSize
	 *            text size
	 */
	public void setTextSize(float textSize) {
		this.textSize.set(textSize);
	}

	/**
	 * Returns the preferred typeface.
	 * 
	 * @return preferred typeface
	 */
	public Typeface getTypeface() {
		return typeface.value;
	}

	/**
	 * Sets the preferred typeface.
	 * 
	 * @param typeface
	 *            preferred typeface
	 */
	public void setTypeface(Typeface typeface) {
		this.typeface.set(typeface);
	}

	/**
	 * Returns the background color.
	 * 
	 * @return background color
	 */
	public int getBackgroundColor() {
		return backgroundColor.value;
	}

	/**
	 * Sets the background color.
	 * 
	 * @param backgroundColor
	 *            the background color
	 */
	public void setBackgroundColor(int backgroundColor) {
		this.backgroundColor.set(backgroundColor);
	}

	/**
	 * Copy the style settings from the given style object
	 * 
	 * @param other
	 *            the anotation style to copy properties from
	 */
	void inheritFrom(AnnotationStyle other) {
		// A null style leaves every setting unchanged. Copying goes through inherit() on each
		// property, while the public setters use set().
		if (other != null) {
			backgroundColor.inherit(other.getBackgroundColor());
			textColor.inherit(other.getTextColor());
			textSize.inherit(other.getTextSize());
			typeface.inherit(other.getTypeface());
		}
	}

}
