/*
 * A bitmap drawable that hands its drawing to another drawable set later, and paints nothing until
 * one is set.
 */
package com.evremex.systems.rentcafe.resident.adcp.classes;

import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class URLDrawable extends BitmapDrawable {
	private Drawable mDrawable;

	public void setDrawable(final Drawable drawable) {
		mDrawable = drawable;
	}

	@Override
	public void draw(final Canvas canvas) {
		if (mDrawable != null) {
			mDrawable.draw(canvas);
		}
	}
}
