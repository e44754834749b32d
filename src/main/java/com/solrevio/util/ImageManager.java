/*
 * Decodes image files into Android bitmaps bounded by a maximum size, 1120×1120 by default, and
 * adds helpers for EXIF rotation, 16-bit range scanning and grayscale extraction. load accepts
 * only .jpg, .jpeg and .png names, in any letter case, and passes them to loadBitmap. loadBitmap
 * probes the image with a coarse decode, picks a power-of-two sample size, decodes, then rescales
 * and rotates through CreateBitmapFromSource. loadBMP follows the same decode-then-copy path but
 * sizes its decode with a bounds-only pass. A thrown Error during decoding, such as running out of
 * memory, returns null instead of propagating.
 */
package com.solrevio.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.util.Log;

import java.io.IOException;

public class ImageManager {

	public static final int MAX_IMAGE_WIDTH = 1120;
	public static final int MAX_IMAGE_HEIGHT = 1120;

	public static final int DECODER_NORMAL = 0;
	public static final int DECODER_ANDROID = 1;

	/**
	 * Shared by all instances: find16bitMinAndMax overwrites these with the range of the last
	 * buffer it scanned.
	 */
	static int min = 0;
	static int max = 65535;
	boolean intelByteOrder = true;

	public Bitmap load(String curPath){
		return load(curPath, MAX_IMAGE_WIDTH, MAX_IMAGE_HEIGHT);
	}
	
	public Bitmap getScaleBitmap(String curPath) {
		return loadBitmap(curPath, MAX_IMAGE_WIDTH, MAX_IMAGE_HEIGHT);
	}
	
	/**
	 * Any other extension, BMP included, returns null here.
	 */
	public Bitmap load(String curPath, int width, int height){
		Bitmap bitmap = null;
		
		String upPath = curPath.toUpperCase();
		if(upPath != null){
			if(upPath.endsWith(".JPG") || upPath.endsWith(".JPEG")){
				bitmap = loadBitmap(curPath, width, height);
			}else if(upPath.endsWith(".PNG")){
				bitmap = loadBitmap(curPath, width, height);
			}		
		}
		return bitmap;
	}
	
	public Bitmap loadBitmap(String filePath) {
		return loadBitmap(filePath, MAX_IMAGE_WIDTH, MAX_IMAGE_HEIGHT);
	}

	/**
	 * Returns 1 when either size is negative or the source already fits. DECODER_ANDROID doubles
	 * until the result fits, e.g. 3000 to 1120 goes 1, 2, 4, since 3000/4 = 750; DECODER_NORMAL
	 * takes the ceiling, 3000/1120 → 3. Any other mode returns 1.
	 */
	public int getSamplingRatio(int srcSize, int targetSize, int mode) {
		int ratio = 1;
		if (srcSize < 0 || targetSize < 0 || srcSize < targetSize)
			return ratio;

		if (mode == DECODER_ANDROID) {
			while ( (srcSize / ratio) > targetSize) ratio *= 2;
		} else if (mode == DECODER_NORMAL) {
			ratio = (int)Math.ceil(srcSize / (double)targetSize);
		}
		return ratio;
	}

	public Bitmap loadBitmap(String filePath, int maxWidth, int maxHeight) {
		Bitmap orgBitmap = null;

        BitmapFactory.Options bfo = new BitmapFactory.Options();
    	// A probe decode at 1/32 scale is cheap. Its outWidth and outHeight, multiplied back by
    	// 32, estimate the full size, and a null result means the file is missing or undecodable.
    	bfo.inSampleSize = 32;
    	Bitmap bfoTempBmp = BitmapFactory.decodeFile(filePath, bfo);
    	
    	Log.d("qa", "bfoTempBmp inSampleSize : " + bfo.inSampleSize);
    	
    	// undecodable or missing file
    	if (bfoTempBmp == null) {
    		return orgBitmap;
    	}
    	// Only the dimensions from the probe are kept; the probe bitmap is freed before the real
    	// decode.
    	bfoTempBmp.recycle();
    	System.gc();
    	
		int samplingRatio = 1;
		int orgBmpWidth;
		int orgBmpHeight;
		Bitmap tmpBitmap;
        
		Log.d("qa", "::: " +bfo.outWidth+", "+bfo.outWidth+"|"+maxWidth);

		// Images larger than three quarters of the limit on either side are downsampled and scaled
		// to the limit; smaller ones are decoded whole and kept at their size. With a limit of
		// 1120 the threshold is 840.
		if(bfo.outWidth * bfo.inSampleSize > maxWidth*3/4|| bfo.outHeight * bfo.inSampleSize > maxHeight*3/4){
	    	if(bfo.outWidth > bfo.outHeight){
	    		orgBmpWidth = maxWidth;
	    		// The longer side is set to the limit and the other keeps the aspect ratio, so a
	    		// 125×94 probe in a 1120 box gives 1120×842.
	    		orgBmpHeight = maxWidth * bfo.outHeight / bfo.outWidth;
	    	}else{
	    		orgBmpHeight = maxHeight;
	    		orgBmpWidth = maxHeight * bfo.outWidth / bfo.outHeight;
	    	}
	    	
			// Doubles until the estimated width fits the target. For that probe 125×32 = 4000,
			// then 2000, then 1000 ≤ 1120, so samplingRatio is 4. Only the width is tested,
			// portrait images included.
			while(bfo.outWidth * bfo.inSampleSize/ samplingRatio > orgBmpWidth){
				samplingRatio *= 2;
			}
			
			Log.d("qa", "(bfo.outWidth > maxWidth * 3 / 4): " +bfo.outWidth+", "+bfo.outWidth+"|"+maxWidth+"["+samplingRatio+"]");
			
			bfo.inSampleSize = samplingRatio;
			bfo.inJustDecodeBounds = false;
			bfo.inPreferredConfig = Bitmap.Config.ARGB_8888;
			
			try{
				tmpBitmap = BitmapFactory.decodeFile(filePath, bfo);
			}catch(Error e){
				return orgBitmap;
			}
		}else {
			Log.d("qa", "else (bfo.outWidth > maxWidth * 3 / 4) sampling 2");
			try {
				bfo.inSampleSize = samplingRatio;
				// Turning off density scaling keeps the decode at the file's pixel size, so the
				// 1:1 matrix below leaves it unchanged.
				bfo.inScaled = false;
				bfo.inJustDecodeBounds = false;
				bfo.inPreferredConfig = Bitmap.Config.ARGB_8888;
				tmpBitmap = BitmapFactory.decodeFile(filePath, bfo);
				orgBmpWidth = tmpBitmap.getWidth();
				orgBmpHeight = tmpBitmap.getHeight();
			} catch (Error e) {
				return orgBitmap;
			}
		}
		
		System.gc();
    	
		if(tmpBitmap != null){
			try {
				final Matrix mm = new Matrix();
				// These factors stretch the sampled decode to the target size; for example, a
				// width of 1000 scaled to 1120 gives 1.12.
				float scaleWidth = ((float) orgBmpWidth) / tmpBitmap.getWidth();
				float scaleHeight = ((float) orgBmpHeight) / tmpBitmap.getHeight();
	
				Log.d("qa", "scale: "+scaleWidth+" "+scaleHeight);
				
				mm.setScale(scaleWidth, scaleHeight);
				// samplingRatio is reused here to hold the EXIF angle in degrees; 0 means no
				// rotation is applied.
				samplingRatio = getRotateDegree(filePath);
				if (samplingRatio != 0) {
					mm.setRotate(samplingRatio);
				}
	
				// The copy is made before tmpBitmap is recycled; on an Error both bitmaps are
				// recycled and null is returned.
				orgBitmap = CreateBitmapFromSource(tmpBitmap, mm, Bitmap.Config.ARGB_8888);
				tmpBitmap.recycle();
				tmpBitmap = null;
			} catch (Error e) {
				Log.d("qa", "tmp bitmap error");
				if (tmpBitmap != null) {
					tmpBitmap.recycle();
					tmpBitmap = null;
				}
				if (orgBitmap != null) {
					orgBitmap.recycle();
					orgBitmap = null;
				}
			}
		}
		
		return orgBitmap;
	}

	/**
	 * Reads width × height little-endian 16-bit samples, low byte first, so the buffer needs at
	 * least 2 × width × height bytes; bytes 0x34, 0x12 give 0x1234 = 4660. A null buffer leaves
	 * min and max unchanged.
	 */
	public void find16bitMinAndMax(byte[] buffer, int width, int height) {
		int maxSize = width * height;
		int pixel;
		if(buffer != null){
			min = 65535;
			max = 0;
			for(int i=0 ; i<maxSize ; i++){
				pixel = (buffer[i*2+1]& 0xff) << 8 | (buffer[i*2+0]&0xff);
				if(pixel < min){
					min = pixel;
				}
				if(pixel > max){
					max = pixel;
				}
			}
		}
	}		
	
	public Bitmap loadBMP(String filePath){
		return loadBMP(filePath, MAX_IMAGE_WIDTH, MAX_IMAGE_HEIGHT);
	}
	
	public Bitmap loadBMP(String filePath, int maxWidth, int maxHeight){
		Bitmap orgBitmap = null;
		Bitmap tmpBitmap = null;
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		int samplingRatio = 1;
		// The bounds pass picks the power-of-two sampling that fits the decode within the limits.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, options);
		// The larger of the two ratios is used so both sides fit: a 3000×1500 file with 1120×1120
		// limits gives max(4, 2) = 4.
		options.inSampleSize = Math.max(getSamplingRatio(options.outWidth, maxWidth, DECODER_ANDROID),
				getSamplingRatio(options.outHeight, maxHeight, DECODER_ANDROID));
		options.inJustDecodeBounds = false;
		try {
			tmpBitmap = BitmapFactory.decodeFile(filePath, options);
		} catch (Error e) {
			return orgBitmap;
		}
			
		if(tmpBitmap != null){
			try {
				final Matrix m = new Matrix();                       
				// samplingRatio is always 1 here, so the matrix stays identity and the copy keeps
				// the decoded size.
				if(samplingRatio > 1){
					m.setScale(0.4f, 0.4f);
				}
				orgBitmap = CreateBitmapFromSource(tmpBitmap, m, Bitmap.Config.ARGB_8888);
				tmpBitmap.recycle();
				tmpBitmap = null;
			} catch (Error e) {
	    		if(tmpBitmap != null){
	    			tmpBitmap.recycle();
	    		}
	    		tmpBitmap = null;
	    		if(orgBitmap != null){
	    			orgBitmap.recycle();
	    		}
				orgBitmap = null;
			}
		}
		
		return orgBitmap;
	}

	/**
	 * Sizes the output to the bounding box of the transformed source, then shifts the canvas by
	 * the box's top-left corner. Content mapped to negative coordinates, as after a rotation about
	 * the origin, then lands inside. A 90° rotation of a 100×50 bitmap spans x from -50 to 0,
	 * giving a 50×100 output shifted right by 50.
	 */
	public static Bitmap CreateBitmapFromSource(Bitmap srcbitmap, Matrix m, Bitmap.Config config) {

		RectF deviceR = new RectF();
		m.mapRect(deviceR, new RectF(0, 0, srcbitmap.getWidth(), srcbitmap.getHeight()));
		int neww = Math.round(deviceR.width());
		int newh= Math.round(deviceR.height());
		Bitmap newbitmap = Bitmap.createBitmap(neww, newh, config);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setDither(true);
		Canvas can = new Canvas();
		can.setBitmap(newbitmap);
		can.translate(-deviceR.left, -deviceR.top);
		can.drawBitmap(srcbitmap, m, paint);

		return newbitmap;
	}
	
	/**
	 * Only the 90, 180 and 270 orientation tags map to an angle; any other value, a missing tag or
	 * an IOException while reading the file gives 0.
	 */
	protected int getRotateDegree(String filePath) {
		 
	    int exifDegree = 0;
	 
	    try {
	        ExifInterface exif = new ExifInterface(filePath);
	        if (exif != null) {
	        	int exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_NORMAL);
	            if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
	                exifDegree = 90;
	            }else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
	                exifDegree = 180;
	            }else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
	            	exifDegree = 270;
	            }
	        }
	    } catch (IOException e) {
	        e.printStackTrace();
	    }
	 
	    return exifDegree;
	}
	
	/**
	 * Builds one byte per pixel, row by row, holding the plain mean of red, green and blue; pure
	 * red gives 255/3 = 85. Means above 127 become negative Java bytes, so read them back with &
	 * 0xff.
	 */
	public byte[] getYfrombitmap(Bitmap bitmap)
	{
		 //이미지 사이즈 
		   int width=  bitmap.getWidth();
		   int height= bitmap.getHeight();
		   //Y를 구할 버퍼 생성.
		   byte[] yuv = new byte[width*height];
		   for(int i=0; i<height; i++) //높이만큼
		   {
		    for(int j=0; j<width; j++) //넓이만큼 
		    {
		     //RGB구하기.
		     int color = bitmap.getPixel(j, i);
		     //RGB의 평균값으로 Y를 구한다.
		     yuv[(i*width)+j] = (byte)((Color.red(color)+Color.green(color)+Color.blue(color))/3);
		    }
		   }
		   return yuv;
	}

}
