/*
 * Scroller proxy for API level 14 that inherits everything from GingerScroller but answers
 * computeScrollOffset directly from the inherited mScroller.
 */
package com.evremex.systems.rentcafe.resident.adcp.controls.photoview.scrollerproxy;

import android.annotation.TargetApi;
import android.content.Context;

@TargetApi(14)
public class IcsScroller extends GingerScroller {

    public IcsScroller(Context context) {
        super(context);
    }

    @Override
    public boolean computeScrollOffset() {
        return mScroller.computeScrollOffset();
    }
}
