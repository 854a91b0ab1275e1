/*
 * Click listener that keeps nine values supplied at construction. On each click it passes them, in
 * the same order followed by the clicked view, to
 * PropertyRatingReview._lambda$showPropertyReviewCategoryDialog$8. The listener holds no state
 * beyond these final fields, so every click repeats the same call with the same arguments.
 */
package com.evremex.systems.rentcafe.resident.adcp.utils;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;

public final class _$$Lambda$PropertyRatingReview$iXLCseiLTA0sMlc_6a04zNlLxP8 implements View.OnClickListener {
    public final ImageView f$0;
    public final Activity f$1;
    public final ImageView f$2;
    public final ImageView f$3;
    public final ImageView f$4;
    public final ImageView f$5;
    public final HashMap f$6;
    public final String f$7;
    public final TextView f$8;

    /**
     * The constructor arguments are stored in declaration order, which matches the order onClick
     * forwards them.
     */
    public _$$Lambda$PropertyRatingReview$iXLCseiLTA0sMlc_6a04zNlLxP8(ImageView view, Activity activity,
            ImageView view1, ImageView view2, ImageView view3, ImageView view4, HashMap map, String s, TextView view5) {
        this.f$0 = view;
        this.f$1 = activity;
        this.f$2 = view1;
        this.f$3 = view2;
        this.f$4 = view3;
        this.f$5 = view4;
        this.f$6 = map;
        this.f$7 = s;
        this.f$8 = view5;
    }

    @Override
    public final void onClick(View view) {
        PropertyRatingReview._lambda$showPropertyReviewCategoryDialog$8(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, view);
    }
}
