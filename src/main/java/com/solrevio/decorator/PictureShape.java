/*
 * A Shape for the main picture, sized to the drawable's intrinsic size. The three-argument
 * constructor fits it inside the view, keeping its aspect ratio and centring it. moveBy,
 * translateReset and scale change mMatrix only when the shape is enabled and mLock is false. scale
 * keeps the running total in mCurrentScale, which rotateAndFitToScreen uses to rotate about the
 * view centre and then rescale until the rotated bounding box fits the view.
 */
package com.solrevio.decorator;

import android.graphics.drawable.Drawable;
import android.util.Log;

public class PictureShape extends Shape {
	
    /**
     * Product of every scale factor applied; it turns absolute fit ratios into relative factors.
     */
    private float mCurrentScale = 1;
    /**
     * Static, so they hold the intrinsic size from the most recent three-argument constructor.
     */
    public static float w = 0;
    public static float h = 0;

    public PictureShape(Drawable drawable) {
        super(drawable);
        
        mIcon = drawable;
        mIcon.setBounds(0, 0, mIcon.getIntrinsicWidth(), mIcon.getIntrinsicHeight());
    	mWidth = mIcon.getIntrinsicWidth();
    	mHeight = mIcon.getIntrinsicHeight();
    	
    }
    
    public PictureShape(Drawable drawable, int viewWidth, int viewHeight) {
        super(drawable);
        mIcon = drawable;
        int dWidth = mIcon.getIntrinsicWidth();
        int dHeight = mIcon.getIntrinsicHeight();
        mIcon.setBounds(0, 0, dWidth, dHeight);
    	mWidth = dWidth;
    	mHeight = dHeight;
    	
    	float heightRatio,widthRatio,offset;
    	heightRatio = (float)viewHeight/dHeight;
    	widthRatio = (float)viewWidth/dWidth;
    	
    	// Uses the smaller of the two ratios and centres along the other axis. For example,
    	// 800x600 into 400x400 gives widthRatio = 0.5, which yields a height of 300 and a shift of offset = 50
    	// down.
    	if(heightRatio>widthRatio) {
    		offset = (viewHeight-dHeight*widthRatio)*0.5f;
    		move(0,0);
    		setScale(widthRatio);
    		moveBy(DecorateView.mTouchOffsetX, DecorateView.mTouchOffsetY+offset);
    	}
    	else {
    		offset = (viewWidth-dWidth*heightRatio)*0.5f;
    		move(0,0);
    		setScale(heightRatio);
    		moveBy(DecorateView.mTouchOffsetX+offset, DecorateView.mTouchOffsetY);
    	}
    	
    	// Takes mScaleFactor as the starting total scale.
    	mCurrentScale = mScaleFactor;
    	
    	w = mWidth;
    	h = mHeight;
    	
    	onUpdateListener.onUpdated(0);
    }
    @Override
	public void moveBy(float dx, float dy) {
		if (enabled == false || mLock) 
			return;
		mMatrix.postTranslate(dx, dy);
	}

	public void translateReset() {
		if (enabled == false || mLock) 
			return;
		// setTranslate resets the whole matrix, so any scale and rotation are dropped along with
		// the translation.
		mMatrix.setTranslate(0, 0);
	}
	
	@Override
	public void scale(float factor, float cx, float cy) {
		if (enabled == false || mLock) 
			return;
		
		mMatrix.postScale(factor, factor, cx, cy);
		// mScaleFactor holds only the last factor, while mCurrentScale accumulates them: 1.2 then
		// 0.5 gives 0.6.
		mScaleFactor = factor;
		mCurrentScale *= mScaleFactor;
		this.mCx = cx;
	}


	@Override
	public void rotateAndFitToScreen(float degree) {
		// Only enabled is checked here; mLock does not block rotation.
		if (enabled == false) 
			return;
		
		// rotation center point
		float cx = (float) sViewWidth/2 + DecorateView.mTouchOffsetX;
		float cy = (float) sViewHeight/2 + DecorateView.mTouchOffsetY;
		
		// rotation
		mMatrix.postRotate(degree, cx, cy);
		
		mRotationAngle += degree;
		
		// Keeps the angle between -360 and 360 degrees.
		if(mRotationAngle>=360)
			mRotationAngle -= 360;
		else if(mRotationAngle<=-360)
			mRotationAngle += 360;
		
		Log.d("PictureShape","cx, cy : "+cx+", "+cy);
		Log.d("PictureShape", "mRotationAngle : "+mRotationAngle);

		// fit to screen
		double a = Math.toRadians(mRotationAngle);
		
		// Bounding box of the rotated image: 400x300 at 90 degrees becomes 300x400.
		float width = (float) (Math.abs(mWidth*Math.cos(a)) + Math.abs(mHeight*Math.sin(a)));
		float height = (float) (Math.abs(mHeight*Math.cos(a)) + Math.abs(mWidth*Math.sin(a)));
		
		Log.d("PictureShape", "shape.mWidth, shape.mHeight : "+mWidth+", "+mHeight);
		Log.d("PictureShape", "widthAfterRotate, heightAfterRotate : "+width+", "+height);
		Log.d("PictureShape", "Shape.sViewWidth : "+sViewWidth);
		Log.d("PictureShape", "Shape.sViewHeight : "+sViewHeight);
		
		float wRatio = sViewWidth/width;
		float hRatio = sViewHeight/height;
		
		Log.d("PictureShape","wRatio : "+wRatio);
		Log.d("PictureShape","hRatio : "+hRatio);
		Log.d("PictureShape","mScaleFactor : "+mScaleFactor);
		Log.d("PictureShape","mCurrentScale : "+mCurrentScale);
		
		// The smaller ratio wins, and dividing by mCurrentScale gives the relative factor. With a
		// 1080x1920 view and a 300x400 box, wRatio is 3.6; if mCurrentScale is 2, postScale uses
		// 1.8 and mCurrentScale becomes 3.6.
		if (hRatio>wRatio)
			mScaleFactor = wRatio/mCurrentScale;
		else
			mScaleFactor = hRatio/mCurrentScale;

		mMatrix.postScale(mScaleFactor, mScaleFactor, cx, cy);
		mCurrentScale *= mScaleFactor;
		
		Log.d("PictureShape","mScaleFactor : "+mScaleFactor);
		Log.d("PictureShape","mCurrentScale : "+mCurrentScale);
		
		mCx = cx;
		
		onUpdateListener.onUpdated(0);
		modify = true;
	}

}
