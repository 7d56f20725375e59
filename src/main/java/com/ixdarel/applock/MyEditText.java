/*
 * EditText whose three constructors all apply the Sansation Bold font from the assets.
 */
package com.ixdarel.applock;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * An EditText in the font of MyTextView.
 */
public class MyEditText extends EditText {

	public MyEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setFont();
	}

	public MyEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFont();
	}

	public MyEditText(Context context) {
		super(context);
		setFont();
	}

	private void setFont() {
		// The typeface is read from the assets again for every instance, including each one
		// inflated from XML.
		setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/Sansation_Bold.ttf"));
	}
}
