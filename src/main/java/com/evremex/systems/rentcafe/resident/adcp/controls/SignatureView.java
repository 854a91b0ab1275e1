package com.evremex.systems.rentcafe.resident.adcp.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

/**
 * A view the resident signs on with a finger. The strokes are drawn as smooth quadratic
 * segments; the signature can be cleared and captured as a bitmap (black strokes on a white
 * background, so it can be compressed as a JPEG and uploaded).
 */
public class SignatureView extends View {
    private static final float STROKE_WIDTH_DP = 3f;
    /**
     * Both values are in dp and turned into pixels once, in the constructor, using the display
     * density.
     */
    private static final float TOUCH_TOLERANCE_DP = 1f;

    private final Path mPath = new Path();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    /**
     * A move nearer than this on both axes adds no segment, so finger jitter does not pile up tiny
     * curves. At density 2 this is 2 px.
     */
    private final float mTouchTolerance;

    private float mLastX;
    private float mLastY;
    /**
     * Set on the first touch-down and cleared only by clear(); undoing strokes does not reset it.
     */
    private boolean mHasDrawing = false;

    public SignatureView(Context context) {
        this(context, null);
    }

    public SignatureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SignatureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        mPaint.setColor(Color.BLACK);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(dpToPx(STROKE_WIDTH_DP));

        mTouchTolerance = dpToPx(TOUCH_TOLERANCE_DP);

        setFocusable(true);
        setClickable(true);
    }

    /**
     * Whether the resident has drawn anything since the view was created or last cleared.
     *
     * @return true if there is a signature
     */
    public boolean hasDrawing() {
        return mHasDrawing;
    }

    /**
     * Erase the signature.
     */
    public void clear() {
        mPath.reset();
        mHasDrawing = false;
        invalidate();
    }

    /**
     * Render the signature to a bitmap the size of the view: the strokes on a white background.
     *
     * @return the bitmap, or null if the view has not been laid out yet
     */
    public Bitmap capture() {
        int width = getWidth();
        int height = getHeight();
        // Before layout the size is zero, and Bitmap.createBitmap does not accept a zero width or
        // height.
        if (width <= 0 || height <= 0) {
            return null;
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Filled before the path is drawn, so the strokes sit on an opaque white background rather
        // than a transparent one.
        canvas.drawColor(Color.WHITE);
        canvas.drawPath(mPath, mPaint);
        return bitmap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(mPath, mPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled view returns false, so the touch stays free for other views.
        if (!isEnabled()) {
            return false;
        }

        float x = event.getX();
        float y = event.getY();

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Keep a surrounding scroll view from stealing the stroke
                setParentInterceptDisallowed(true);
                mPath.moveTo(x, y);
                // A tiny segment so that a simple tap leaves a dot
                mPath.lineTo(x + 0.1f, y + 0.1f);
                // Move back to the touch point so the first curve of the stroke starts there and
                // not at the end of the dot.
                mPath.moveTo(x, y);
                mLastX = x;
                mLastY = y;
                mHasDrawing = true;
                invalidate();
                return true;

            case MotionEvent.ACTION_MOVE:
                // Points batched into one move event are replayed in order, so a fast stroke keeps
                // its shape.
                for (int i = 0; i < event.getHistorySize(); i++) {
                    addPoint(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                addPoint(x, y);
                invalidate();
                return true;

            case MotionEvent.ACTION_UP:
                // The curves only reach the midpoint of the last two points, so this draws the
                // rest of the way to where the finger lifted.
                mPath.lineTo(x, y);
                mLastX = x;
                mLastY = y;
                setParentInterceptDisallowed(false);
                invalidate();
                performClick();
                return true;

            // What was drawn so far is kept; only the hold on the parent is released.
            case MotionEvent.ACTION_CANCEL:
                setParentInterceptDisallowed(false);
                return true;

            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /**
     * Continue the current stroke towards (x, y) with a quadratic segment through the midpoint.
     */
    private void addPoint(float x, float y) {
        float dx = Math.abs(x - mLastX);
        float dy = Math.abs(y - mLastY);
        if (dx >= mTouchTolerance || dy >= mTouchTolerance) {
            // The last point is the control point and the curve ends halfway to the new one. From
            // (10,10) to (20,14), the curve ends at (15,12).
            mPath.quadTo(mLastX, mLastY, (x + mLastX) / 2f, (y + mLastY) / 2f);
            mLastX = x;
            mLastY = y;
        }
    }

    private void setParentInterceptDisallowed(boolean disallow) {
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(disallow);
        }
    }

    private float dpToPx(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }
}
