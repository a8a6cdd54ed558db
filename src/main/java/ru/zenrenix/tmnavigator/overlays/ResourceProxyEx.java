/*
 * Supplies osmdroid with resources, swapping in the app's driver image for the person bitmap and
 * drawable and passing every other id, and all strings, to the default proxy.
 */
package ru.zenrenix.tmnavigator.overlays;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;

import ru.zenrenix.taxi064.R;

public class ResourceProxyEx extends DefaultResourceProxyImpl {

	/**
	 * Kept so the overrides can read the app's own resources, which the parent does not know
	 * about.
	 */
	private final Context mContext;

	public ResourceProxyEx(final Context pContext) {
		super(pContext);
		this.mContext = pContext;
	}
	
	/**
	 * Returns strings based on their ID.
	 * 
	 * @see org.osmdroid.ResourceProxy
	 */
	@Override
	public String getString(ResourceProxy.string pResId) {
		// With only a default branch, every string comes from the parent.
		switch (pResId) {
		default:
			return super.getString(pResId);
		}
	}

	/**
	 * Returns bitmaps based on their ID.
	 * 
	 * @see org.osmdroid.ResourceProxy
	 */
	@Override
	public Bitmap getBitmap(ResourceProxy.bitmap pResId) {
		switch (pResId) {
		case person:
			// Decodes a new bitmap from the drawable on each call; nothing is cached here.
			return BitmapFactory.decodeResource(mContext.getResources(), R.drawable.driver);
		default:
			return super.getBitmap(pResId);
		}
	}

	/**
	 * Returns drawables based on their ID.
	 * 
	 * @see org.osmdroid.ResourceProxy
	 */
	@Override
	public Drawable getDrawable(ResourceProxy.bitmap pResId) {
		switch (pResId) {
		case person:
			return this.mContext.getResources().getDrawable(R.drawable.driver);
		default:
			return super.getDrawable(pResId);
		}
	}

}
