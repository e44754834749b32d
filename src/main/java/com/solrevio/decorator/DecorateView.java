/*
 * Shows a picture with overlaid shapes and turns touch gestures into changes on the shape that
 * Shape.picked() returns. On a touch down, Shape.getShape is asked for a shape at the offset
 * point. Later moves translate the picked shape by the finger's delta. A second finger switches
 * mode to ROTATE, so moves also rotate it around the two-finger midpoint, and the
 * ScaleGestureDetector callback scales it. Shape's static state (paint, listener, context,
 * picture, dimensions) is set from init, onAttachedToWindow and onSizeChanged. The shape listener
 * invalidates this view on each update, and onDraw paints every entry of Shape.shapes before the
 * ImageView's own drawing.
 */
package com.solrevio.decorator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

import com.solrevio.sonic.Applications;
import com.solrevio.sonic.EditActivity;

/**
 * Forwards touch gestures to Shape.picked(): one-finger drag moves it, a second finger rotates it,
 * and a pinch scales it. Touch x is shifted by mTouchOffsetX and touch y by mTouchOffsetY before use.
 */
public class DecorateView extends ImageView {

	private static final int INVALID_POINTER_ID = -1;
    private static final float MAX_SCALE = 5.0f;

	/**
	 * Static, so one pair of offsets is shared by every instance; PictureShape also reads them
	 * when it places its image.
	 */
	public static int mTouchOffsetY = 0;
	public static int mTouchOffsetX = 0;

	private ScaleGestureDetector mScaleDetector;
	/**
	 * Id of the finger whose position drives dragging; it is INVALID_POINTER_ID after ACTION_UP or
	 * ACTION_CANCEL.
	 */
	private int mActivePointerId = INVALID_POINTER_ID;

	private float mLastTouchX;
	private float mLastTouchY;
    private float mScaleFactor = 1.f;

	/**
	 * The same Paint object is handed to Shape in init, so a color filter set here by setContrast
	 * reaches Shape through it.
	 */
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private Context mContext = null;
	ShapeDrawable bgShape = null;
	/**
	 * Held until onAttachedToWindow or onSizeChanged passes it to Shape.setPicture; setPicture
	 * itself only stores it.
	 */
	private Drawable mPreDrawable;
	protected Rect mRect = new Rect();
	Matrix m = new Matrix();
	
    public DecorateView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
		// The detector must exist before any touch arrives, because onTouchEvent feeds it every
		// event.
		mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
		init();
    }

	public DecorateView(Context context) {
		this(context, null, 0);
		mContext = context;
		init();
	}

    public DecorateView(Context context, AttributeSet attrs) {
	    this(context, attrs, 0);
	    mContext = context;
	    init();
    }

	/**
	 * mTouchOffsetY and mTouchOffsetX are static, so creating any instance resets the touch offsets for all of them
	 * to 0.
	 */
	public void init() {

		mTouchOffsetY = 0;
		mTouchOffsetX = 0;
		setBackgroundColor(Applications.IMAGE_BG_COLOR);
		setDrawingCacheBackgroundColor(Applications.IMAGE_BG_COLOR);
		setDrawingCacheQuality(DRAWING_CACHE_QUALITY_HIGH);

		Shape.setSPaint(mPaint);

		// Each update Shape reports leads to a redraw of this view.
		Shape.setOnShapeListener(new Shape.OnShapeListener() {

			@Override
			public void onUpdated(int command) {
				DecorateView.this.invalidate();
			}

		});

		Shape.setContext(mContext);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// Takes the full size the parent offers, whatever the drawable's size is: a 1080x1920 spec
		// gives a 1080x1920 view.
		int parentWidth = View.MeasureSpec.getSize(widthMeasureSpec);
		int parentHeight = View.MeasureSpec.getSize(heightMeasureSpec);
		
		this.setMeasuredDimension(parentWidth, parentHeight);
	}
	
    @Override
    protected void onAttachedToWindow() {
    	super.onAttachedToWindow();
    	if(mPreDrawable != null) {
    		Shape.setPicture(mPreDrawable);
    		Shape.setDimension(mPreDrawable.getIntrinsicWidth(), mPreDrawable.getIntrinsicHeight());
    	}
    	// Before layout getWidth and getHeight can still be 0; onSizeChanged sets mRect again with
    	// the real size.
    	mRect.set(0, 0, getWidth(), getHeight());
    }
    
    public void setPicture(Drawable d) {
    	this.mPreDrawable = d;
    	this.invalidate();
    }
    
    

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// The detector sees every event first, so isInProgress in ACTION_MOVE reflects the current
		// pinch.
		mScaleDetector.onTouchEvent(ev);

		final int action = ev.getAction();
		Shape shape;
		// Masking strips the pointer-index bits, so multi-finger ACTION_POINTER_DOWN and
		// ACTION_POINTER_UP match their cases.
		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN: {
			final float x = ev.getX() + mTouchOffsetX;
			final float y = ev.getY() + mTouchOffsetY;
            // Remember where we started (for dragging)
            mLastTouchX = x;
            mLastTouchY = y;
            // Save the ID of this pointer (for dragging)
            mActivePointerId = ev.getPointerId(0);
			
            shape = Shape.getShape(x, y);
			
			if (!shape.isVoid()) {
				shape.isClose(x, y);
			}
			break;
		}
		case MotionEvent.ACTION_UP:{
			mActivePointerId = INVALID_POINTER_ID;
            break;
		}
		case MotionEvent.ACTION_POINTER_UP:{
			// Lifting any extra finger ends rotation, so later moves only drag.
			mode = NONE;
			// Extract the index of the pointer that left the touch sensor
            final int pointerIndex = (ev.getAction() &
                    MotionEvent.ACTION_POINTER_INDEX_MASK) >>
                    MotionEvent.ACTION_POINTER_INDEX_SHIFT;

            final int pointerId = ev.getPointerId(pointerIndex);
            if (pointerId == mActivePointerId) {
                // This was our active pointer going up. Choose a new
                // active pointer and adjust accordingly.
            	final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                mLastTouchX = ev.getX(newPointerIndex) + mTouchOffsetX;
                mLastTouchY = ev.getY(newPointerIndex) + mTouchOffsetY;
                mActivePointerId = ev.getPointerId(newPointerIndex);
            }
            break;
        }
		case MotionEvent.ACTION_CANCEL: {
			mActivePointerId = INVALID_POINTER_ID;
			break;
		}
		case MotionEvent.ACTION_MOVE: {
			// Find the index of the active pointer and fetch its position
			final int pointerIndex = ev.findPointerIndex(mActivePointerId);
			final float x = ev.getX(pointerIndex) + mTouchOffsetX;
			final float y = ev.getY(pointerIndex) + mTouchOffsetY;
            if (mode == ROTATE){
            	// Rotates by the change in finger angle since the last event. For example, going
            	// from 30 to 35 degrees rotates the shape 5 degrees around the midpoint.
            	float newDegree = degree(ev);
                PointF mid = new PointF();
                midPoint(mid, ev);
            	Shape.picked().rotate(newDegree-oldDegree, mid.x, mid.y);
            	oldDegree = newDegree;
            }
			// Only move if the ScaleGestureDetector isn't processing a gesture.
			if (!mScaleDetector.isInProgress()) {
                final float dx = x - mLastTouchX;
                final float dy = y - mLastTouchY;
				Shape.picked().moveBy(dx, dy);
                invalidate();
            }

            mLastTouchX = x;
            mLastTouchY = y;
			break;
		}
        case MotionEvent.ACTION_POINTER_DOWN:{
        	// The angle when the second finger lands is the baseline for the first ROTATE move.
        	oldDegree = degree(ev);
        	mode = ROTATE;
        	break;
        }
		}

		// Consuming every event keeps the rest of the gesture coming to this view.
		return true;
	}
	

	public void setContrast(float contrast, float brightness) {
		ColorMatrix cm = new ColorMatrix();
		// Brightness is scaled by 128, so a brightness of 1 adds 128 to each colour channel.
		setContrast(cm, contrast, brightness*128);
		mPaint.setColorFilter(new ColorMatrixColorFilter(cm));
	}

	public void setFliter() {
	}
	
	@Override
	public void onDraw(Canvas c) {
		if (Shape.shapes != null) {
			for (Shape shape : Shape.shapes) {
				shape.draw(c);
			}
			// Invalidating inside onDraw schedules another frame, so drawing repeats while
			// Shape.shapes is non-null.
			invalidate();
		}
		super.onDraw(c);
	}

	private static void setContrast(ColorMatrix cm, float contrast, float brightness) {
		// The contrast argument is an offset from 1: 0 leaves colours unchanged.
		contrast = contrast + 1.0f;
		
		// t keeps mid-grey fixed. With a scale of 2, t = -127.5, so a channel value of 127.5 maps
		// to 255 - 127.5 = 127.5.
		float t = (-.5f * contrast + .5f) * 255.f;
		
		// Red, green and blue are each multiplied by contrast and shifted by t + brightness; alpha
		// passes through.
		cm.set(new float[] { 
				contrast, 0, 0, 0, t + (brightness),
				 0, contrast, 0, 0, t + (brightness), 
				 0, 0, contrast, 0, t + (brightness),
				 0, 0, 0, 1, 0 });
	}

	private final static int NONE = 0;
	private final static int ROTATE = 1;
	float oldDegree=0;
	private int mode = NONE;
	
	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
            // getScaleFactor is the change since the previous scale event, so multiplying gives
            // the total pinch.
            mScaleFactor *= detector.getScaleFactor();

            // Don't let the object get too small or too large.
            mScaleFactor = Math.max(1.0f, Math.min(mScaleFactor, MAX_SCALE));
            // The shape gets the per-event factor, not the clamped total, around the focus point
            // shifted by the touch offsets.
            Shape.picked().scale(detector.getScaleFactor(), detector.getFocusX() + mTouchOffsetX, detector.getFocusY() + mTouchOffsetY);
            invalidate();
            return true;
        }
    }
	
    /**
     * Uses raw view coordinates, without the mTouchOffsetX/mTouchOffsetY offsets.
     */
    private void midPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
 
        point.set(x / 2, y / 2);
    }
 
    /** Determine the angle, in degrees, of the line between the first two fingers */
    private float degree(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        // atan2 gives -180 to 180 degrees; finger 0 level with finger 1 and to its right gives 0.
        double radians = Math.atan2(y, x);        
        return (float) Math.toDegrees(radians);
    }

	int width = 0;
	int height = 0;
    @Override
    protected void onSizeChanged(int newWidth, int newHeight, int oldWidth, int oldHeight){
       Log.d("1111", "~~~~~~~~~~~~~~~~~w:"+newWidth+" h:"+newHeight);
       super.onSizeChanged(newWidth, newHeight, oldWidth, oldHeight);
       width = newWidth;
       height = newHeight;
       // Shape gets the new size before the pending picture is applied, and EditActivity is told
       // only after both.
       Shape.setDimension(newWidth, newHeight);
       this.mRect.set(0, 0, newWidth, newHeight);

       if(mPreDrawable != null) {
       		Shape.setPicture(mPreDrawable);
   		}
       EditActivity.viewSizeChanged();
       invalidate();
    }
    
	/**
	 * After this mRect and mPaint are null, and onAttachedToWindow and onSizeChanged dereference
	 * mRect, so neither may run afterwards.
	 */
	public void dispose() {

		this.mPaint = null;
		this.mContext = null;
		this.bgShape = null;
		this.mPreDrawable = null;
		this.mRect = null;
		Shape.release();
	}

}
