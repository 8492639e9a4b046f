/*
 * Draws a bitmap scaled to fit the view with a crop frame over it, which the user moves by touch
 * and resizes with zoomIn and zoomOut; getCrop then cuts the framed region out. mFrame is kept in
 * image pixel coordinates. onDraw maps the image into the view and stores mFrameScale, which
 * updateFrame and the touch handlers use to convert between view and image coordinates. Bitmaps
 * pass in and out through static fields: setPhoto must run before the constructor, which takes the
 * image and clears the input slot, and getCrop stores its result for getCroppedPhoto.
 */
package com.fennolix.nitroid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class ImageCropView  extends View implements
		GestureDetector.OnGestureListener  {

	/**
	 * Lower bound on frame width and height; scale refuses any step that would reach it.
	 */
	private static final float MIN_DIMENSION = 32F;

	static Bitmap mImageIn = null;
	static Bitmap mImageOut = null;

	public int mBackColor = android.graphics.Color.DKGRAY;
	public int mFrmColor = android.graphics.Color.YELLOW;
	
	protected RectF mImageRect = null;
	Bitmap mImage = null;
	protected RectF mFrame = null;
	protected GestureDetector mGestureDetector = null;
	
	float mFrameScale = 1F;
		
	public ImageCropView(Context context, RectF cropRect) {
		super(context);
		// Precondition: setPhoto was called, or mImage is null and the lines below throw.
		mImage = mImageIn;
		mImageIn = null;
		mFrame = cropRect;
		
		// right and bottom become the frame's width and height, each capped at the image size;
		// e.g. a 200x200 frame at the origin on a 150x300 image gives right 150, bottom 200.
		mFrame.right = Math.min(mFrame.width(), mImage.getWidth());		
		mFrame.bottom = Math.min(mFrame.height(), mImage.getHeight());		
		mGestureDetector = new GestureDetector(this);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onDraw(Canvas canvas)	{
		super.onDraw(canvas);
		
		Paint pnt = new Paint();
		pnt.setColor(mBackColor);
		canvas.drawRect(0,0,this.getWidth(),this.getHeight(), pnt);
		
		// Example: a 960x640 image in a 480x800 view is scaled by 0.5 to 480x320, already fits the
		// height, and is centred with top 240; mFrameScale then becomes 0.5.
		mImageRect = new RectF(0F,0F, mImage.getWidth(),mImage.getHeight());
		// Scales to the view's width first, up or down, then shrinks again if the result is too
		// tall.
		if (mImageRect.width() != this.getWidth())	{
	        float sScale = this.getWidth()/mImageRect.width();
	        mImageRect.right*= sScale;
	        mImageRect.bottom *= sScale;
		}
		
		if (mImageRect.height() > this.getHeight())	{
	        float sScale =this.getHeight()/mImageRect.height();
	        mImageRect.right*= sScale;
	        mImageRect.bottom *= sScale;
		}
		
		if (mImageRect.width()< this.getWidth())	{
			float xdiff = (this.getWidth() - mImageRect.width())/2;
			mImageRect.left+=xdiff;
			mImageRect.right+=xdiff;
		}
		if (mImageRect.height()< this.getHeight())	{
			float ydiff = (this.getHeight()- mImageRect.height())/2;
			mImageRect.top+=ydiff;
			mImageRect.bottom+=ydiff;
		}

		// Displayed pixels per image pixel; both scalings keep the aspect ratio, so the height
		// ratio serves both axes.
		mFrameScale = mImageRect.height()/mImage.getHeight();
		canvas.drawBitmap(mImage, null, mImageRect, null);
		updateFrame(canvas);
	}

	private void updateFrame(Canvas canvas) {
		// Works on a copy so the image-space mFrame is not altered while it is mapped to view
		// space.
		RectF frm = new RectF(mFrame);
		frm.left*=mFrameScale;frm.top*=mFrameScale;
		frm.right*=mFrameScale;frm.bottom*=mFrameScale;
		frm.left+=mImageRect.left;frm.top+=mImageRect.top;
		frm.right+=mImageRect.left;frm.bottom+=mImageRect.top;
		
		Paint pntFrm = new Paint();
		pntFrm.setColor(mFrmColor);
		pntFrm.setStyle(Paint.Style.STROKE);
		pntFrm.setStrokeWidth(3F);
		
		canvas.drawRect(frm, pntFrm);
	}

	public boolean onDown(MotionEvent e) {
		return false;
	}

	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)	{
		//Center the frame on the touched point, in image coordinates
		float xCenter = (event.getX()-mImageRect.left)/mFrameScale; 
		float yCenter = (event.getY()-mImageRect.top)/mFrameScale;
		
		
		// The frame keeps its size; it is recentred, then pushed back inside the image. Example:
		// image width 400, frame width 100, touch at image x 380 gives 330..430, then shifted to
		// 300..400.
		float wd = mFrame.width();
		mFrame.left = xCenter - (mFrame.width()/2F);
		mFrame.right = mFrame.left+wd;
		
		float ht = mFrame.height();
		mFrame.top = yCenter- (mFrame.height()/2);
		mFrame.bottom = mFrame.top+ht;
		
		if (mFrame.left< 0)	{
			mFrame.right += Math.abs(mFrame.left);
			mFrame.left = 0F;
		}
		if (mFrame.top < 0)	{
			mFrame.bottom += Math.abs(mFrame.top);
			mFrame.top = 0F;
		}
		if (mFrame.right > mImage.getWidth())	{
			mFrame.left -= (mFrame.right-mImage.getWidth());
			mFrame.right = mImage.getWidth();
		}
		if (mFrame.bottom > mImage.getHeight())	{
			mFrame.top -= (mFrame.bottom-mImage.getHeight());
			mFrame.bottom = mImage.getHeight();
		}
		invalidate();
		return true;
	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		// Converts the view-space scroll distance to image pixels; GestureDetector reports
		// distance as previous minus current position, so the frame moves against the finger.
		float xdiff = distanceX/mFrameScale;
		float ydiff = distanceY/mFrameScale;
		
		if (xdiff<0 && Math.abs(xdiff)> mFrame.left)	{
			xdiff = mFrame.left;
		}
		// A step right or down is cut to the room left before the image edge, so the frame stops
		// flush with the border.
		if (xdiff>0 && xdiff > (mImage.getWidth() - mFrame.right))	{
			xdiff = mImage.getWidth() - mFrame.right;
		}
		if (ydiff<0 && Math.abs(ydiff)> mFrame.top)	{
			ydiff = mFrame.top;
		}
		if (ydiff>0 && ydiff > (mImage.getHeight() - mFrame.bottom))	{
			ydiff = mImage.getHeight() - mFrame.bottom;
		}
		
		mFrame.left+=xdiff;
		mFrame.right+=xdiff;
		mFrame.top+=ydiff;
		mFrame.bottom+=ydiff;
		
		invalidate();
		return true;	
	}

	public void onShowPress(MotionEvent e) {

	}

	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	public void zoomOut() {
		scale(mFrame, 10F);
		invalidate();
	}

	/**
	 * Positive i grows the frame (zoomOut) and negative shrinks it (zoomIn); a step that would
	 * bring either side to MIN_DIMENSION or below is ignored.
	 */
	private void scale(RectF frame, float i) {
		if (frame.width()+i <= MIN_DIMENSION || frame.height()+i <= MIN_DIMENSION)
			return;

		// xdiff counts the width actually added once left and right are clamped to the image; the
		// height then grows by the same amount, half of it upward.
		float xdiff=0F; 
		if (frame.left > i/2)	{
			frame.left-=i/2;
			xdiff = i/2;
		}
		else	{
			xdiff = frame.left;
			frame.left = 0;
		}
		
		if (frame.right+i/2 < mImage.getWidth())	{
			frame.right+=i/2;
			xdiff+=i/2;
		}
		else	{
			xdiff += (mImage.getWidth() - frame.right);
			frame.right = mImage.getWidth();
		}
		
		float orgheight = frame.height();
		if (frame.top > xdiff/2)	{
			frame.top-=(xdiff/2);
		}
		else	{
			frame.top=0F;
		}
		// Example: a frame at 100..200 both ways in a 400x400 image with i=10 becomes left 95,
		// right 205, xdiff 10, top 95, bottom 205, a 110 square.
		frame.bottom = frame.top+orgheight+xdiff;
		
		if (frame.top<0)	{
			frame.top=0F;
		}
		if (frame.left<0)	{
			frame.left=0F;
		}
		if (frame.bottom> mImage.getHeight())	{
			frame.bottom=mImage.getHeight();
		}
		if (frame.right> mImage.getWidth())	{
			frame.right=mImage.getWidth();
		}
		
		// After clamping, the longer side is trimmed at its right or bottom edge so the frame ends
		// square.
		if (frame.width() != frame.height())	{
			if (frame.width()> frame.height())	{
				frame.right -= (frame.width()-frame.height());
			}
			else	{
				frame.bottom -= (frame.height()-frame.width());
			}
		}
	}

	public void zoomIn() {
		scale(mFrame, -10F);
		invalidate();
	}

	public Bitmap getCrop() {
		Bitmap bmp = null;
		try	{
			// Frame edges are truncated to whole pixels; if the region falls outside the bitmap,
			// createBitmap throws and both the result and mImageOut become null.
			bmp = Bitmap.createBitmap(mImage, (int)mFrame.left, (int)mFrame.top, (int)mFrame.width(), (int)mFrame.height());
			mImageOut = bmp;
		}
		catch(Exception e){
			bmp = mImageOut = null;
		}
		return bmp;
	}

	public static void setPhoto(Bitmap bmp) {
		mImageIn = bmp;
	}

	/**
	 * Returns the last result of getCrop, or null if there was none or it failed.
	 */
	public static Bitmap getCroppedPhoto() {
		return mImageOut;
	}

}
