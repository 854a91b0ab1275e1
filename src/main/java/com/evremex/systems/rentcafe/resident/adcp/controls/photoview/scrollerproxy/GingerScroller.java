package com.evremex.systems.rentcafe.resident.adcp.controls.photoview.scrollerproxy;

import android.annotation.TargetApi;
import android.content.Context;
import android.widget.OverScroller;

/**
 * Fling scroller backed by an {@link OverScroller} (API 9, Gingerbread).
 */
@TargetApi(9)
public class GingerScroller {

    protected final OverScroller mScroller;

    public GingerScroller(Context context) {
        mScroller = new OverScroller(context);
    }

    /**
     * Works out the scroller's new position.
     *
     * @return {@code True} if the fling has not finished yet.
     */
    public boolean computeScrollOffset() {
        return mScroller.computeScrollOffset();
    }

    /**
     * Starts a fling from the given point, bounded by the given limits and overscroll distances.
     */
    public void fling(int startX, int startY, int velocityX, int velocityY, int minX, int maxX, int minY,
                      int maxY, int overX, int overY) {
        // The fling may run up to overX and overY pixels past the bounds before it settles back
        // inside them. Its position only moves when computeScrollOffset is called, so poll that
        // each frame before reading getCurrX and getCurrY.
        mScroller.fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY, overX, overY);
    }

    public void forceFinished(boolean finished) {
        // Passing true ends the fling where it stands. isFinished then turns true and the position
        // stays as last computed.
        mScroller.forceFinished(finished);
    }

    public boolean isFinished() {
        return mScroller.isFinished();
    }

    public int getCurrX() {
        return mScroller.getCurrX();
    }

    public int getCurrY() {
        return mScroller.getCurrY();
    }
}
