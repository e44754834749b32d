/*
 * Loads an image file into an ARGB_8888 bitmap from a source string. When Utils.splitString yields
 * exactly two tokens, the first is decoded and the second is kept for getMultiSrc. Each new source
 * recycles the previous bitmap before decoding, and dispose recycles it for good.
 */
package com.solrevio.imagezoom;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.solrevio.util.Utils;

public class RenderObject {

	String src = "";

	public boolean isCine = false;
	public boolean isRenderable = false;

	// for textural stuff

	Bitmap bitmap = null;

	String singleSrc = "";
	String multiSrc = "";

	BitmapFactory.Options options;

	public RenderObject() {
		options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		options.inSampleSize = 1;
		options.inDither = false;
		options.inJustDecodeBounds = false;
		options.inPurgeable = false;
	}

	public RenderObject(String src) {
		options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		options.inSampleSize = 1;
		options.inDither = false;
		options.inJustDecodeBounds = false;
		options.inPurgeable = false;

		this.src = src;

		isRenderable = parse(true);
	}

	private boolean parse(boolean uploadTexture) {

		if (src == null || src.isEmpty()) {
			return false;
		}

		// Recycling first frees the old pixels, so a bitmap obtained from an earlier getBitmap
		// must not be drawn after setSrc or dispose.
		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}

		System.gc();

		String[] tok = Utils.splitString(src);

		// Any token count other than two decodes the whole src string as one path.
		isCine = tok.length == 2 ? true : false;

		if (isCine) {
			singleSrc = tok[0];
			multiSrc = tok[1];
			bitmap = BitmapFactory.decodeFile(singleSrc, options);
		} else {
			bitmap = BitmapFactory.decodeFile(src, options);
		}

		return true;
	}

	public boolean setSrc(String src) {
		this.src = src;

		isRenderable = parse(true);
		Log.d("1111", "10. setSrc : " + "isRenderable : " + isRenderable);
		System.gc();

		return isRenderable;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public String getMultiSrc() {
		return multiSrc;
	}

	public void dispose() {
		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}
	}

}
