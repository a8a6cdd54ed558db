/*
 * Supplies osmdroid with app resources: a string is found by reflection on an app string field
 * named like the osmdroid id, and the person and direction_arrow images come from the app's
 * drawables. Any id that is not overridden, or whose app string cannot be found, falls back to the
 * default proxy, so the map can still get a value for every id.
 */
package ru.zenrenix.tmnavigator.overlays;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;

import ru.zenrenix.taxi064.R;

public class ResourceProxyImpl extends DefaultResourceProxyImpl {

  private Context mContext;

  public ResourceProxyImpl(final Context pContext) {
    super(pContext);
    mContext = pContext;
  }

  /**
   * Returns strings based on their ID.
   * 
   * @see org.osmdroid.ResourceProxy
   */
  @Override
  public String getString(ResourceProxy.string pResId) {
    String result;
    try {
      // looks up an app string resource named like the osmdroid id
      final int res = R.string.class.getDeclaredField(pResId.name()).getInt(null);
      result = mContext.getString(res);
    } catch (Exception e) {
      result = super.getString(pResId);
    }
    return result;
  }

  /**
   * Returns bitmaps based on their ID.
   * 
   * @see org.osmdroid.ResourceProxy
   */
  @Override
  public Bitmap getBitmap(ResourceProxy.bitmap pResId) {
    Bitmap result;
    switch (pResId) {
    case person:
      result = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.driver);
      break;
    // Unlike the person-only override in ResourceProxyEx, the direction arrow is also replaced
    // here.
    case direction_arrow:
      result = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.direction_arrow);
      break;
    default:
      result = super.getBitmap(pResId);
      break;
    }
    return result;
  }

  /**
   * Returns drawables based on their ID.
   * 
   * @see org.osmdroid.ResourceProxy
   */
  @Override
  public Drawable getDrawable(ResourceProxy.bitmap pResId) {
    Drawable result;
    switch (pResId) {
    case person:
      result = this.mContext.getResources().getDrawable(R.drawable.driver);
      break;
    // Matches the getBitmap cases, so the bitmap and drawable forms of each id show the same
    // image.
    case direction_arrow:
      result = this.mContext.getResources().getDrawable(R.drawable.direction_arrow);
      break;
    default:
      result = super.getDrawable(pResId);
      break;
    }
    return result;
  }

}
