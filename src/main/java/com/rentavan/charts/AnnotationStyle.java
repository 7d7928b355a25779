package com.rentavan.charts;

import android.graphics.Color;
import android.graphics.Typeface;

/**
 * An object which stores the style used for text annotations.
 * 
 */
public class AnnotationStyle {

	final ht<Integer>	C;
	final ht<Float>		D;
	final ht<Typeface>	E;
	final ht<Integer>	F;

	/**
	 * Defaults: black text, size 12, no typeface and a transparent background.
	 */
	public AnnotationStyle() {
		C = new ht<Integer>(Color.BLACK);
		D = new ht<Float>(12.0F);
		E = new ht<Typeface>(null);
		F = new ht<Integer>(Color.TRANSPARENT);
	}

	/**
	 * Returns the text color.
	 * 
	 * @return text color
	 */
	public int getTextColor() {
		return C.uC;
	}

	/**
	 * Sets the text color.
	 * 
	 * @param textColor
	 *            text color
	 */
	public void setTextColor(int textColor) {
		this.C.b(textColor);
	}

	/**
	 * Returns the preferred text size.
	 * 
	 * @return preferred text size
	 */
	public float getTextSize() {
		return D.uC;
	}

	/**
	 * Sets the text size.
	 * 
	 * @param textSize
	 *            text size
	 */
	public void setTextSize(float textSize) {
		this.D.b(textSize);
	}

	/**
	 * Returns the preferred typeface.
	 * 
	 * @return preferred typeface
	 */
	public Typeface getTypeface() {
		return E.uC;
	}

	/**
	 * Sets the preferred typeface.
	 * 
	 * @param typeface
	 *            preferred typeface
	 */
	public void setTypeface(Typeface typeface) {
		this.E.b(typeface);
	}

	/**
	 * Returns the background color.
	 * 
	 * @return background color
	 */
	public int getBackgroundColor() {
		return F.uC;
	}

	/**
	 * Sets the background color.
	 * 
	 * @param backgroundColor
	 *            the background color
	 */
	public void setBackgroundColor(int backgroundColor) {
		this.F.b(backgroundColor);
	}

	/**
	 * Copy the style settings from the given style object
	 * 
	 * @param other
	 *            the anotation style to copy properties from
	 */
	void a(AnnotationStyle other) {
		// A null style leaves every setting unchanged. Copying goes through c() on each property,
		// while the public setters use b().
		if (other != null) {
			F.c(other.getBackgroundColor());
			C.c(other.getTextColor());
			D.c(other.getTextSize());
			E.c(other.getTypeface());
		}
	}

}
