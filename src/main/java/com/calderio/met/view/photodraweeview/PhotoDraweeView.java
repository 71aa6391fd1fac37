/*
 * Zooms and pans a drawee image through one Matrix, which onDraw concatenates onto the canvas
 * before the inherited drawing. Touches feed a ScaleGestureDetector, a GestureDetector and a
 * hand-made drag tracker in onTouchEvent. Pinches, drags, double taps and fling frames all change
 * the matrix and then pass through checkMatrixBounds, which recentres or clamps the image and
 * records which horizontal edge is flush. onDrag reads that edge to decide whether the parent may
 * take the touch. The display rectangle, and so every bounds check and fling, needs the size given
 * to update first.
 */
package com.calderio.met.view.photodraweeview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.OverScroller;

import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.view.SimpleDraweeView;

/**
 * 可缩放的图片控件
 * Pinch to zoom, drag and fling a zoomed image, double tap to step through the three zoom levels.
 * A single tap goes to the OnViewTapListener, and to the OnPhotoTapListener when it hits the image;
 * a long press goes to the OnLongClickListener. update(w, h) must be called with the decoded size
 * once the final image is set, before that the image cannot be moved.
 */
public class PhotoDraweeView extends SimpleDraweeView implements OnScaleDragGestureListener {

    /**
     * Zoom levels as the matrix's x scale, where 1 is the image as the hierarchy lays it out; a
     * double tap steps 1 to 1.75, 1.75 to 3, and 3 back to 1.
     */
    private static final float MIN_SCALE = 1.0f;
    private static final float MID_SCALE = 1.75f;
    private static final float MAX_SCALE = 3.0f;

    /**
     * Which horizontal edges of the image touch the view's sides: NONE while the image overflows
     * both sides, LEFT or RIGHT when that edge had to be pulled flush, BOTH when the image is no
     * wider than the view.
     */
    private static final int EDGE_NONE = -1;
    private static final int EDGE_LEFT = 0;
    private static final int EDGE_RIGHT = 1;
    private static final int EDGE_BOTH = 2;

    /**
     * The only record of zoom and pan; getScale reads it back through mMatrixValues.
     */
    private final Matrix mMatrix = new Matrix();
    private final RectF mDisplayRect = new RectF();
    private final float[] mMatrixValues = new float[9];
    /**
     * Both stay -1 until update(), and getDisplayRect treats that pair as no image.
     */
    private int mImageInfoWidth = -1;
    private int mImageInfoHeight = -1;
    /**
     * Starts at BOTH, so a parent may intercept drags before any bounds check has run.
     */
    private int mScrollEdge = EDGE_BOTH;

    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mGestureDetector;
    private OverScroller mScroller;
    private int mTouchSlop;
    /**
     * Position after the last applied drag step; move deltas are measured from here.
     */
    private float mLastTouchX;
    private float mLastTouchY;
    /**
     * Set once a single-finger move passes the touch slop and cleared on each down; flings are
     * started only while it is set.
     */
    private boolean mIsDragging;
    /**
     * Last scroller position already applied to the matrix, so each fling frame translates only by
     * the change since then.
     */
    private int mCurrentFlingX;
    private int mCurrentFlingY;

    private OnViewTapListener mViewTapListener;
    private OnPhotoTapListener mPhotoTapListener;
    private OnScaleChangeListener mScaleChangeListener;

    public PhotoDraweeView(Context context, GenericDraweeHierarchy hierarchy) {
        super(context, hierarchy);
        init();
    }

    public PhotoDraweeView(Context context) {
        super(context);
        init();
    }

    public PhotoDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PhotoDraweeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        mScroller = new OverScroller(getContext());
        mScaleDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scaleFactor = detector.getScaleFactor();
                // Non-finite factors are dropped so the matrix never takes NaN or infinity.
                if (Float.isNaN(scaleFactor) || Float.isInfinite(scaleFactor)) {
                    return false;
                }
                // Qualified so the view's own onScale runs, not this listener's.
                PhotoDraweeView.this.onScale(detector.getFocusX(), detector.getFocusY(), scaleFactor);
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                PhotoDraweeView.this.onScaleEnd();
            }
        });
        mGestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                float x = e.getX();
                float y = e.getY();
                RectF rect = getDisplayRect();
                // Photo-tap coordinates are fractions of the shown image: a tap 50 px right of
                // rect.left on a 200 px wide rect gives 0.25. Both listeners can fire for the same
                // tap.
                if (mPhotoTapListener != null && rect != null && rect.contains(x, y)) {
                    mPhotoTapListener.onPhotoTap(PhotoDraweeView.this, (x - rect.left) / rect.width(),
                            (y - rect.top) / rect.height());
                }
                if (mViewTapListener != null) {
                    mViewTapListener.onViewTap(PhotoDraweeView.this, x, y);
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                float scale = getScale();
                // Scaling about the tap point keeps that point under the finger, apart from the
                // bounds correction; at 2.0 a double tap goes to 3, at 3 or above back to 1.
                if (scale < MID_SCALE) {
                    setScale(MID_SCALE, e.getX(), e.getY());
                } else if (scale < MAX_SCALE) {
                    setScale(MAX_SCALE, e.getX(), e.getY());
                } else {
                    setScale(MIN_SCALE, e.getX(), e.getY());
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // Hands the long press to the view's OnLongClickListener.
                performLongClick();
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Flings only follow a real single-finger drag, not the release at the end of a
                // pinch.
                if (mIsDragging && !mScaleDetector.isInProgress()) {
                    PhotoDraweeView.this.onFling(e2.getX(), e2.getY(), velocityX, velocityY);
                }
                return true;
            }
        });
    }

    public void setOnViewTapListener(OnViewTapListener listener) {
        mViewTapListener = listener;
    }

    public void setOnPhotoTapListener(OnPhotoTapListener listener) {
        mPhotoTapListener = listener;
    }

    public void setOnScaleChangeListener(OnScaleChangeListener listener) {
        mScaleChangeListener = listener;
    }

    /**
     * Takes the decoded image size and shows the image whole again.
     */
    public void update(int imageInfoWidth, int imageInfoHeight) {
        mImageInfoWidth = imageInfoWidth;
        mImageInfoHeight = imageInfoHeight;
        // Resetting the matrix shows the image whole; checkMatrixBounds then centres it in the
        // view.
        mMatrix.reset();
        checkMatrixBounds();
        invalidate();
    }

    public float getScale() {
        // Every scale applied is equal on both axes and there is no rotation, so MSCALE_X is the
        // zoom.
        mMatrix.getValues(mMatrixValues);
        return mMatrixValues[Matrix.MSCALE_X];
    }

    public void setScale(float scale, float focusX, float focusY) {
        // The ratio to the current zoom: from 1.75 to 3 gives about 1.714.
        float delta = scale / getScale();
        mMatrix.postScale(delta, delta, focusX, focusY);
        checkMatrixAndInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Save and restore keep the matrix from reaching drawing done after this view.
        int saveCount = canvas.save();
        canvas.concat(mMatrix);
        super.onDraw(canvas);
        canvas.restoreToCount(saveCount);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops pending fling frames so the runnable does not keep reposting after detach.
        mScroller.forceFinished(true);
        removeCallbacks(mFlingRunnable);
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        ViewParent parent = getParent();
        if (action == MotionEvent.ACTION_DOWN) {
            // Holds the touch until a drag reaches an edge of the image.
            if (parent != null) {
                parent.requestDisallowInterceptTouchEvent(true);
            }
            // A new touch halts any running fling.
            mScroller.forceFinished(true);
            removeCallbacks(mFlingRunnable);
            mLastTouchX = event.getX();
            mLastTouchY = event.getY();
            mIsDragging = false;
        }

        // Both detectors see every event, down included, so they can track taps and pinches.
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);

        if (action == MotionEvent.ACTION_MOVE) {
            float x = event.getX();
            float y = event.getY();
            // With a second finger or a pinch the position is only followed, so the image does not
            // jump when one finger is left.
            if (event.getPointerCount() == 1 && !mScaleDetector.isInProgress()) {
                float dx = x - mLastTouchX;
                float dy = y - mLastTouchY;
                if (!mIsDragging) {
                    // mLastTouch is not updated before the slop is passed, so the move adds up
                    // from the down point: with a slop of 16, a move of (10, 13) is about 16.4,
                    // and the whole step is applied at once.
                    mIsDragging = Math.sqrt(dx * dx + dy * dy) >= mTouchSlop;
                }
                if (mIsDragging) {
                    onDrag(dx, dy);
                    mLastTouchX = x;
                    mLastTouchY = y;
                }
            } else {
                mLastTouchX = x;
                mLastTouchY = y;
            }
        } else if (action == MotionEvent.ACTION_POINTER_UP) {
            // Goes on from the finger that stays down.
            int index = event.getActionIndex() == 0 ? 1 : 0;
            mLastTouchX = event.getX(index);
            mLastTouchY = event.getY(index);
        }
        // Always consumes the event so the rest of the gesture keeps arriving.
        return true;
    }

    @Override
    public void onScale(float focusX, float focusY, float scaleFactor) {
        float scale = getScale();
        // Pinches may only grow below 3 and only shrink above 1; one step can overshoot, e.g. 2.9
        // times 1.1 gives 3.19.
        if ((scale < MAX_SCALE || scaleFactor < 1f) && (scale > MIN_SCALE || scaleFactor > 1f)) {
            if (mScaleChangeListener != null) {
                // The listener gets the raw factor before the matrix changes.
                mScaleChangeListener.onScaleChange(scaleFactor, focusX, focusY);
            }
            mMatrix.postScale(scaleFactor, scaleFactor, focusX, focusY);
            checkMatrixAndInvalidate();
        }
    }

    @Override
    public void onScaleEnd() {
        // Only a zoom below 1 snaps back, about the view's centre; an overshoot above 3 stays.
        if (getScale() < MIN_SCALE) {
            setScale(MIN_SCALE, getWidth() / 2f, getHeight() / 2f);
        }
    }

    @Override
    public void onDrag(float dx, float dy) {
        if (mScaleDetector.isInProgress()) {
            return;
        }
        mMatrix.postTranslate(dx, dy);
        checkMatrixAndInvalidate();

        // At an edge of the image the parent (a pager) may take the drag over.
        ViewParent parent = getParent();
        if (parent == null) {
            return;
        }
        // The parent may intercept when the image fits the width, when the left edge is flush and
        // the finger moves right by at least 1 px, or when the right edge is flush and it moves
        // left; otherwise the view keeps the touch.
        if (mScrollEdge == EDGE_BOTH || (mScrollEdge == EDGE_LEFT && dx >= 1f)
                || (mScrollEdge == EDGE_RIGHT && dx <= -1f)) {
            parent.requestDisallowInterceptTouchEvent(false);
        } else {
            parent.requestDisallowInterceptTouchEvent(true);
        }
    }

    /**
     * startX/startY are where the finger left the screen, velocityX/velocityY the finger's speed in
     * pixels per second; the image keeps moving that way until it stops or meets its edges.
     */
    @Override
    public void onFling(float startX, float startY, float velocityX, float velocityY) {
        RectF rect = getDisplayRect();
        if (rect == null) {
            return;
        }
        int viewWidth = getViewWidth();
        int viewHeight = getViewHeight();
        // Scroll coordinates are the negated image origin: an image shifted 300 px left has
        // rect.left -300 and scroll 300.
        int startScrollX = Math.round(-rect.left);
        int startScrollY = Math.round(-rect.top);
        int minX;
        int maxX;
        int minY;
        int maxY;
        // An image 1600 px wide in a 1000 px view can scroll 0 to 600; an axis that fits is pinned
        // at its start.
        if (viewWidth < rect.width()) {
            minX = 0;
            maxX = Math.round(rect.width() - viewWidth);
        } else {
            minX = maxX = startScrollX;
        }
        if (viewHeight < rect.height()) {
            minY = 0;
            maxY = Math.round(rect.height() - viewHeight);
        } else {
            minY = maxY = startScrollY;
        }
        // Neither axis can move, so there is nothing to fling.
        if (minX == maxX && minY == maxY) {
            return;
        }
        mCurrentFlingX = startScrollX;
        mCurrentFlingY = startScrollY;
        // Velocities are negated because a finger moving right lowers the scroll position.
        mScroller.fling(startScrollX, startScrollY, Math.round(-velocityX), Math.round(-velocityY),
                minX, maxX, minY, maxY);
        postOnAnimation(mFlingRunnable);
    }

    private final Runnable mFlingRunnable = new Runnable() {
        @Override
        public void run() {
            // computeScrollOffset returns false once the fling ends, and then nothing is reposted.
            if (mScroller.isFinished() || !mScroller.computeScrollOffset()) {
                return;
            }
            int newX = mScroller.getCurrX();
            int newY = mScroller.getCurrY();
            // Old minus new, since scroll is the negated offset: going from 300 to 320 moves the
            // image 20 px left.
            mMatrix.postTranslate(mCurrentFlingX - newX, mCurrentFlingY - newY);
            checkMatrixAndInvalidate();
            mCurrentFlingX = newX;
            mCurrentFlingY = newY;
            postOnAnimation(this);
        }
    };

    private int getViewWidth() {
        return getWidth() - getPaddingLeft() - getPaddingRight();
    }

    private int getViewHeight() {
        return getHeight() - getPaddingTop() - getPaddingBottom();
    }

    /**
     * The image's bounds on screen after the zoom and pan, or null before update().
     */
    private RectF getDisplayRect() {
        if (mImageInfoWidth == -1 && mImageInfoHeight == -1) {
            return null;
        }
        mDisplayRect.set(0, 0, mImageInfoWidth, mImageInfoHeight);
        // The rect is filled with where the hierarchy lays the image out in the view, then mapped
        // through the zoom and pan.
        getHierarchy().getActualImageBounds(mDisplayRect);
        mMatrix.mapRect(mDisplayRect);
        // The same field object is returned each time, so a later call overwrites what an earlier
        // caller holds.
        return mDisplayRect;
    }

    private void checkMatrixAndInvalidate() {
        if (checkMatrixBounds()) {
            invalidate();
        }
    }

    /**
     * Centres an image smaller than the view and keeps a larger one from leaving a gap at its edges.
     */
    private boolean checkMatrixBounds() {
        RectF rect = getDisplayRect();
        if (rect == null) {
            return false;
        }
        float deltaX = 0;
        float deltaY = 0;
        int viewHeight = getViewHeight();
        // An image shorter than the view is centred: view 1000, image 600 with top 100 gives
        // deltaY 100, top 200. A taller one only closes a gap at its top or bottom.
        if (rect.height() <= viewHeight) {
            deltaY = (viewHeight - rect.height()) / 2 - rect.top;
        } else if (rect.top > 0) {
            deltaY = -rect.top;
        } else if (rect.bottom < viewHeight) {
            deltaY = viewHeight - rect.bottom;
        }
        int viewWidth = getViewWidth();
        if (rect.width() <= viewWidth) {
            // Same rules across, and the case chosen also sets the edge onDrag reads.
            deltaX = (viewWidth - rect.width()) / 2 - rect.left;
            mScrollEdge = EDGE_BOTH;
        } else if (rect.left > 0) {
            deltaX = -rect.left;
            mScrollEdge = EDGE_LEFT;
        } else if (rect.right < viewWidth) {
            deltaX = viewWidth - rect.right;
            mScrollEdge = EDGE_RIGHT;
        } else {
            mScrollEdge = EDGE_NONE;
        }
        mMatrix.postTranslate(deltaX, deltaY);
        // Returns true even when no shift was needed, so every matrix change is redrawn once the
        // image size is known.
        return true;
    }
}
