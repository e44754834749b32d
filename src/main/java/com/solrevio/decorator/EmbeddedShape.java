/*
 * A Shape that shows a drawable rendered once per resource id into an initWidth x initHeight
 * bitmap, which is cached with getShapeFromPool and setInPool. The inner Square drawable holds the
 * layout: resize builds an outer rect, an inner rect for the bitmap, four corner handles and a
 * close button, whose enlarged rect becomes mRtClose. draw applies the shape's mMatrix to the
 * canvas and paints Square. The frame, close button and handles appear only while mSelected is
 * true; the bitmap is always drawn.
 */
package com.solrevio.decorator;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public class EmbeddedShape extends Shape{


	/**
	 * Minimum close-button side: if a sixth of the shorter side is below this, a fixed size of 300
	 * is used, giving 50.
	 */
	static final int pressableSize = 50;
	static final int gaugeSize = 20;
	/**
	 * Static, so setInitSize only affects shapes built later. A pooled bitmap keeps the size it
	 * was created with.
	 */
	protected static float initWidth = 350;
	protected static float initHeight = 300;
	
	/*
	 * out 
	 * in    
	 * rt
	 * lt    rb
	 * lb
	 * close
	 */
	protected RectF rectOut, rectRightTop, rectLeftTop, rectRightBottom, rectLeftBottom;
	protected RectF rectClose, rectCloseEffective;

	
	/**
	 * Built during field initialization, after super(drawable) but before the constructor body,
	 * using initWidth and initHeight as they are then.
	 */
	Square square = new Square();
	Bitmap bitmap;

	public EmbeddedShape(Drawable drawable, int resId) {
		super(drawable);
        mIcon.setBounds(0, 0, (int)initWidth, (int)initHeight);
    	mWidth = initWidth;
    	mHeight = initHeight;
    	
    	// The key is the resource id in decimal, so shapes with the same id share one bitmap.
    	this.bitmap = getShapeFromPool(Integer.toString(resId));
    	
    	if(this.bitmap == null) {
    		this.bitmap = Bitmap.createBitmap((int)initWidth, (int)initHeight, Bitmap.Config.ARGB_8888);
    		setInPool(Integer.toString(resId), bitmap);
        // Only a new bitmap is drawn; a pooled one already holds the image.
        Canvas c = new Canvas(bitmap);
        mIcon.setBounds(0, 0, (int)initWidth, (int)initHeight);
    	mIcon.draw(c);
    	}
    	// Once the bitmap exists, only it is drawn; mIcon is no longer needed.
    	mIcon = null;
        resize(initWidth, initHeight);
	}
	
	public static void setInitSize(float w, float h ) {
		initWidth = w;
		initHeight = h;
	}

	public final int COLOR_SEMI_ALPHA = Color.argb(75, 100, 100, 100);
	public final int COLOR_SEMI_ALPHA2 = Color.argb(75, 200, 200, 200);

	@Override
	public void draw(android.graphics.Canvas c) {
		c.save();
		// setMatrix replaces the canvas matrix with mMatrix; restore brings back the one saved
		// just before.
		c.setMatrix(mMatrix);
		square.draw(c);
		c.restore();
	};
	
	protected RectF rectIn = null;
	public void drawInside(Canvas c, RectF rect, Paint localPaint) {
		if(bitmap!=null && rect != null && localPaint != null)
			c.drawBitmap(bitmap, null, rect, pPaint);
	}

	public void resize(float fw, float fh){
		square.resize(fw,fh);
	}


	public class Square extends Drawable {
		public Square() {
			super();
			this.resize(initWidth, initHeight);
		}


		public void resize(float fw, float fh) {
			rectOut = new RectF();
			rectOut.set(0, 0, fw, fh);
			mWidth = rectOut.width();
			mHeight = rectOut.height();
			rectIn = new RectF(rectOut);
			// For 350x300 the inset is 70 by 60, so the bitmap fills (70,60,280,240).
			rectIn.inset(rectOut.width() * 0.2f, rectOut.height() * 0.2f);

			rectLeftTop = new RectF(rectOut.left, rectOut.top, rectOut.left
					+ gaugeSize, rectOut.top + gaugeSize);

			rectRightTop = new RectF(rectOut.right - gaugeSize, rectOut.top,
					rectOut.right, rectOut.top + gaugeSize);

			rectLeftBottom = new RectF(rectOut.left, rectOut.bottom
					- gaugeSize, rectOut.left + gaugeSize, rectOut.bottom);

			rectRightBottom = new RectF(rectOut.right - gaugeSize,
					rectOut.bottom - gaugeSize, rectOut.right, rectOut.bottom);
			
			// For 350x300, size is 300 and 300/6 = 50 is not below 50, so the button is 50x50,
			// shifted 30 to (30,30,80,80). A 200x200 shape gives 33 < 50, so size becomes 300 and
			// the result is the same.
			float size = rectOut.width() < rectOut.height()? rectOut.width(): rectOut.height();
			if(size/6 < pressableSize) size = 300;
			rectClose = new RectF(rectLeftTop.left, rectLeftTop.top,
					rectLeftTop.left+ size/6, rectLeftTop.top+size/6);
			rectClose.offset(size*0.1f, size*0.1f);
			
			rectCloseEffective = new RectF(rectClose);
			// The negative inset grows the rect 10 on each side, e.g. (20,20,90,90).
			rectCloseEffective.inset(-10,-10);
			mRtClose = rectCloseEffective;
		}
		
		
		@Override
		public void draw(Canvas c) {
			Paint localPaint = new Paint(Paint.DITHER_FLAG);
			localPaint.setAntiAlias(true);

			localPaint.setColor(COLOR_SEMI_ALPHA);
			localPaint.setStrokeWidth(3);
			localPaint.setStyle(Paint.Style.FILL);

			if (mSelected == true) {

				c.drawRect(rectOut, localPaint);

				localPaint.setColor(COLOR_SEMI_ALPHA2);

				/*
				 * Draw the close button in the left corner
				 */

				float w = rectClose.right - rectClose.left;
				float h = rectClose.bottom - rectClose.top;
				
				localPaint.setColor(Color.argb(200, 180, 50, 50));
				c.drawOval(rectClose, localPaint);

				localPaint.setColor(Color.argb(200, 200, 200, 200));

				localPaint.setStrokeCap(Paint.Cap.ROUND);

				c.save();

				// Rotating 45 degrees around the button centre turns the + strokes into an x; u
				// keeps each stroke 20% of the height from the edge.
				c.rotate(45, rectClose.left + w * 0.5f, rectClose.top + h
						* 0.5f);
				int u = (int)(h*0.2f);
				/* horizontal cross */
				c.drawLine(rectClose.left + u, rectClose.top + h * 0.5f,
						rectClose.right - u, rectClose.top + h * 0.5f,
						localPaint);

				/* vertical cross */
				c.drawLine(rectClose.left + w * 0.5f, rectClose.top + u,
						rectClose.left + w * 0.5f, rectClose.bottom - u,
						localPaint);
				c.restore();
				
				localPaint.setColor(COLOR_SEMI_ALPHA2);
				c.drawRect(rectRightTop, localPaint);

				c.drawRect(rectLeftBottom, localPaint);

				c.drawRect(rectRightBottom, localPaint);
			}// draw handles

			// The paint is reset before the bitmap call, so the selection colours and stroke
			// settings are cleared.
			localPaint.reset();
			drawInside(c, rectIn, localPaint);

			localPaint.setStrokeWidth(2);

			localPaint.setStyle(Paint.Style.FILL);
			localPaint.setColor(Color.BLUE);

		}


		@Override
		public void setAlpha(int alpha) {
			
		}


		@Override
		public void setColorFilter(ColorFilter cf) {
			
		}


		@Override
		public int getOpacity() {
			return PixelFormat.OPAQUE;
		}


	}
}
