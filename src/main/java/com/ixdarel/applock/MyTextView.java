/*
 * A TextView that draws its text in the bold Sansation font loaded from the app's assets. Each of
 * its three constructors stores the context and applies the same typeface, so views inflated from
 * XML and views built in code look the same.
 */
package com.ixdarel.applock;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class MyTextView extends TextView {

	private Context context;
	
	public MyTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		Typeface typeface = Typeface.createFromAsset(this.context.getAssets(), "fonts/Sansation_Bold.ttf");
		setTypeface(typeface);
	}
	
	public MyTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		Typeface typeface = Typeface.createFromAsset(this.context.getAssets(), "fonts/Sansation_Bold.ttf");
		setTypeface(typeface);
	}

	public MyTextView(Context context) {
		super(context);
		this.context = context;
		Typeface typeface = Typeface.createFromAsset(this.context.getAssets(), "fonts/Sansation_Bold.ttf");
		setTypeface(typeface);
	}
}
