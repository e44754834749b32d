/*
 * Keeps a static registry of decorations drawn over a picture and routes touches, selection and
 * transforms to them. `create` builds a subclass from an id, appends it to the shared `shapes`
 * list (under the `SurfaceHolder` monitor when one is set), selects it and hands it the shared
 * paint. `getShape` hit-tests every shape and selects the match, while `moveBy`, `rotate` and
 * `scale` post onto each shape's `mMatrix`, set `modify` and notify the listener.
 * `setOnShapeListener` must be called before any selection or transform, and `setPaint` before
 * `draw`.
 */
package com.solrevio.decorator;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.SurfaceHolder;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class Shape {
	public static final int ID_SHAPE_PICTURE = 0;
	public static final int ID_SHAPE_STAMP = 1;
	public static final int ID_SHAPE_FRAME = 2;
	public static final int ID_SHAPE_TEXT = 3;
	public static final int ID_SHAPE_TOOLTIP = 4;
	public static final int ID_SHAPE_CLIP = 5;
	public static final int SHAPE_MODE_NORMAL = 0;
	public static final int SHAPE_MODE_CLIP = 1;

	/**
	 * List order sets hit priority: `getShape` keeps the last match, so a later-added shape wins
	 * over an earlier one that overlaps it.
	 */
	public static ArrayList<Shape> shapes = new ArrayList<Shape>();

	public static int seq = 0;
	protected Paint pPaint;
	public static Shape selShape = null; // 선택된 객체
	public static Shape mPictureShape = null; // 사진 모델
	
	static Context mContext = null; 
	static EditText mInputView = null;
	public static void setContext(Context mContext) {
		Shape.mContext = mContext;
	}
	public static void setInputView(EditText inputView) {
		mInputView = inputView;
	}
	/**
	 * Returns the `sVoid` placeholder instead of null, so callers can compare or call it without a
	 * null check and use `isVoid` to tell.
	 */
	public static Shape picked() {
		return selShape==null ? sVoid : selShape;
	}
	public static void setPicked(Shape shape) {
		selShape = shape==null ? sVoid : shape;
	}
	/**
	 * `sel` must be non-null; every other shape gets `unselected()`, then `sel` alone is flagged.
	 */
	public static void select(Shape sel) {
		for (Shape s : shapes) {
			if(s!=sel) s.unselected();
		}
		sel.mSelected = true;
		onUpdateListener.onUpdated(0);
	}
	public static void unselect() {
		for (Shape s : shapes) {
			s.unselected();
		}
		onUpdateListener.onUpdated(0);
	}
	/**
	 * Locks on the holder when one exists so the list does not change while other code holding the
	 * same monitor walks it.
	 */
	public static void clear() {
		if(mHolder!=null)
		synchronized (mHolder) {
			shapes.clear();
		}
		else {
			shapes.clear();
		}
	}

	/**
	 * Local bounds; `inShape` maps them through `mMatrix` before testing a touch.
	 */
	public float mPosX = 0;
	public float mPosY = 0;
	public float mWidth = 0f;
	public float mHeight = 0f;
	public float mCx = 0;
	public float mCy = 0;
	/**
	 * Holds only the last factor passed in, not the product: `scale(2)` then `scale(1.5)` leaves
	 * the matrix at 3x but this field at 1.5.
	 */
	public float mScaleFactor = 1.0f;
	public float mRotationAngle = 0.0f;
	public boolean mSelected = false;
	public boolean mLock = false;

	public Matrix mMatrix = new Matrix();

	/**
	 * Close-button area in local coordinates; while null, `isClose` never removes the shape.
	 */
	public RectF mRtClose = null; 

	Matrix mInverse = new Matrix();
	protected Drawable mIcon = null;
	protected boolean modify = false;
	public boolean enabled = true;

	public static void setSPaint(Paint sPaint) {
		Shape.sPaint = sPaint;
	}

	public static void setOnShapeListener(OnShapeListener onUpdateListener) {
		Shape.onUpdateListener = onUpdateListener;
	}
	public static void setDimension(int width, int height) {
		sViewWidth = width;
		sViewHeight = height;
	}
	static int sViewWidth;
	static int sViewHeight;
	
	/**
	 * Every shape starts offset by DecorateView.mTouchOffsetX and mTouchOffsetY. With a null drawable the size stays
	 * 0 by 0.
	 */
	public Shape(Drawable d) {
		float sx = DecorateView.mTouchOffsetX;
		float sy = DecorateView.mTouchOffsetY;
		mMatrix.postTranslate(sx, sy);
		if( d != null ) {
			mIcon = d;

			mIcon.setBounds( 0, 0, mIcon.getIntrinsicWidth(), mIcon.getIntrinsicHeight() );

			mWidth = mIcon.getIntrinsicWidth();
			mHeight = mIcon.getIntrinsicHeight();
			mRotationAngle = 0 ;
		}
	}

	public static void setSurfaceHolder(SurfaceHolder holder) {
		mHolder   = holder;
	}
	static SurfaceHolder mHolder;
	static Paint sPaint;
	static OnShapeListener onUpdateListener = null;
	/**
	 * Keyed by uid; the first bitmap stored for a uid stays, and `setInPool` returns false without
	 * replacing it.
	 */
	private static HashMap<String, Bitmap> mShapePool = new HashMap<String, Bitmap>();
	static boolean setInPool(String uid, Bitmap comp) {
		if(mShapePool.containsKey(uid)) return false;
		mShapePool.put(uid, comp);
		return true;
	}
	static Bitmap  getShapeFromPool(String uid) {
		return mShapePool.get(uid);
	}
	/**
	 * Clears the list first, so the new picture shape is the only entry and becomes selected.
	 */
	public static void setPicture(Drawable d) {
		Shape.clear();
		mPictureShape = Shape.create(ID_SHAPE_PICTURE, d, SHAPE_MODE_NORMAL);
	}
	/**
	 * `dispose` casts each icon to `BitmapDrawable`, so every shape's icon must be one or that
	 * cast throws.
	 */
	public static void release() {
		if(shapes!=null) {
			for (Shape shape : shapes) {
				shape.dispose();
			}
			System.gc();
			shapes.clear();
		}
	}
	private static Shape sVoid = new VoidShape(null);
	/**
	 * Any other id, `ID_SHAPE_FRAME` included, returns null and adds nothing; the tooltip case
	 * ignores `mode` and passes -1.
	 */
	public static Shape create(int id, Drawable d, int mode) {
		Shape shape = null;
		switch(id) {
		case ID_SHAPE_PICTURE: // 사진 모델 선정
			shape = new PictureShape(d, sViewWidth, sViewHeight); 
			break;
		case ID_SHAPE_STAMP: // 스탬프객체 선정
			shape = new StampShape(d, mode);
			break;
		case ID_SHAPE_TEXT: // 문자입력 선정
			shape = new TextShape(d, mode);
			break;
		case ID_SHAPE_TOOLTIP: // 강조툴팁 선정
			shape = new TooltipShape(d, -1);
			break;
		case ID_SHAPE_CLIP: // 클리핑 선정
			shape = new ClipShape(d);
			break;
		default :
			return null;
		}
		if(mHolder!=null)
			synchronized (mHolder) {
				if(!shapes.contains(shape))	shapes.add(shape);
			}
		else {
			shapes.add(shape);
		}
		shape.mRotationAngle = 0.0f;
		// Selection runs before `setPaint`, so a subclass's `selected()` hook cannot rely on
		// `pPaint` yet.
		shape.select();
		shape.setPaint(sPaint);
		shape.modify = true;
		return shape;
	}
	public static void setInitSize(float w, float h) { 		}

	/**
	 * Returns false if the shape was not in the list.
	 */
	public boolean remove() { 	
		if(mHolder!=null)
			synchronized (mHolder) {
				return shapes.remove(this);
			}
		else 
			return shapes.remove(this);
	}
	/**
	 * Disabled shapes ignore selection; if this shape is already picked, `doubleselected` runs
	 * before the other shapes are cleared.
	 */
	public void select() { 	
		if(enabled) {
			if(picked()==this) doubleselected();
			select(this);
			selected();
		}
	}
	public void selected() {	}
	public void doubleselected() {}
	public void unselected() {
		mSelected = false; 
	}
	public void pause() {	}
	public void show() {	}
	public void hide() {	}
	public void dispose() {	
		if(mIcon!=null) {
			Bitmap bitmap = ((BitmapDrawable)mIcon).getBitmap();
			if(bitmap != null && !bitmap.isRecycled()) 	bitmap.recycle();
			mIcon = null;
		}
	}
	public boolean isVoid() {
		return false;
	}

	public void moveBy(float dx, float dy) {
		if(enabled){ 
			mMatrix.postTranslate(dx, dy);
			onUpdateListener.onUpdated(0);
			modify = true;
		}
	}
	/**
	 * Angle accumulates and is pulled back by one turn when it reaches ±360: 350 then +20 gives
	 * 370, stored as 10.
	 */
	public void rotate(float angle, float cx, float cy) {
		if(enabled){ 
			mMatrix.postRotate(angle, cx, cy);

			mRotationAngle += angle;
			if (mRotationAngle >= 360.0f) {
				mRotationAngle -= 360.0f;
			} else if (mRotationAngle <= -360.0f) {
				mRotationAngle += 360.0f;
			} 
			onUpdateListener.onUpdated(0);
			modify = true;
		}
	}
	public void scale(float factor, float cx, float cy) {
		if(enabled){ 
			mMatrix.postScale(factor , factor, cx, cy);
			mScaleFactor = factor; 

			mCx = cx;
			onUpdateListener.onUpdated(0);
			modify = true;
		}
	}
	/**
	 * Unlike the pivot overload, this scales about the origin, ignores `enabled` and does not
	 * notify the listener.
	 */
	public void scale(float factor) {
		mMatrix.postScale(factor , factor);
		mScaleFactor = factor; 
		modify = true;
	}
	public void rotateAndFitToScreen(float angle) {		}

	/**
	 * Replaces the whole matrix, discarding earlier translation and rotation, including the
	 * constructor's touch offset.
	 */
	public void setScale(float factor) {
		mMatrix.setScale(factor , factor);
		mScaleFactor = factor; 
		modify = true;
	}   
	/**
	 * Also replaces the matrix, so any scale or rotation is lost.
	 */
	public void move(float dx, float dy) {
		mMatrix.setTranslate(dx, dy);
		modify = true;
	}
	public void reset() {
		mMatrix.reset();
		mScaleFactor = 1.0f;
		mRotationAngle = 0.0f;
		modify = true;
	}
	public void set(Drawable d, int wd, int hg) {
	}
	public void set(int resid, int wd, int hg) {
	}
	public void bringToFront() {	}
	public void sendBackward() {	}
	public interface OnShapeListener {
		public void onUpdated(int updateCode);
	}
	boolean pSelected = false;
	/**
	 * `mapRect` gives the axis-aligned bounds of the transformed rect, so a rotated shape is
	 * hit-tested against its bounding box. `pSelected` records whether the shape was already
	 * selected when touched.
	 */
	public boolean inShape(float x, float y) {
		boolean isSel = false;
		RectF rt = new RectF(mPosX, mPosY, mPosX+mWidth, mPosY+mHeight); 
		mMatrix.mapRect(rt);
		if ( rt.contains(x, y) ) {
			isSel = true;
			if(isSel && mSelected) {
				pSelected = true;
			}
			else {
				pSelected = false;
			}
		}
		return isSel;
	}

	/**
	 * Removes only when the same touch hit the shape while it was already selected, so the first
	 * tap cannot delete it.
	 */
	public boolean isClose(float x, float y) {
		boolean removed = false;
		if(mRtClose != null) {
			RectF rt = new RectF(mRtClose); 
			mMatrix.mapRect(rt);
			if(pSelected && rt.contains(x, y)) {
				removed = remove();
			}
		}
		return removed; 
	}

	/**
	 * `setMatrix` replaces the canvas matrix rather than concatenating; `mIcon` and `pPaint` must
	 * both be non-null.
	 */
	public void draw( Canvas canvas ) {
		canvas.save();
		canvas.setMatrix( mMatrix );
		mIcon.setColorFilter( pPaint.getColorFilter() );
		mIcon.draw( canvas );
		canvas.restore();
	}

	public void setPaint(Paint paint) {	pPaint = paint;	}
	/**
	 * Later matches overwrite `hit`, so the last shape in the list containing the point is chosen;
	 * no match selects `sVoid`.
	 */
	public static Shape getShape(float x, float y) {
		Shape hit = sVoid;
		for (Shape s : shapes) {
			if(s.inShape(x, y)) {
				hit = s;
			}
		}
		// select() runs while the previous shape is still picked, so doubleselected fires only on
		// a second tap.
		if(hit!=null)
			hit.select();
		selShape = hit;
		return selShape;
	}
}
