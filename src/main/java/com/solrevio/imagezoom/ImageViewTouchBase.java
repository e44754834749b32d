package com.solrevio.imagezoom;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

// INTERIM shell: issue 4 writes it.
public class ImageViewTouchBase extends ImageView {
	public interface OnFlingActionListener { void onUpdated(int eventNum); }
	public interface SingleTapAction { void run(); }
	public ImageViewTouchBase(Context context, AttributeSet attrs) { super(context, attrs); }
	public void setOnFlingActionListener(OnFlingActionListener l) { }
	public void setSingleTapAction(SingleTapAction a) { }
	public void setImageBitmapReset(Bitmap bitmap, int rotation, boolean reset) { setImageBitmap(bitmap); }
	public void releaseZoom() { }
	public void clear() { setImageBitmap(null); }
	public void dispose() { setImageBitmap(null); }
}
