/*
 * Click listener that keeps six values supplied at construction. On each click it forwards them
 * unchanged, followed by the clicked view, to RequestRating._lambda$showWORatingDialog$0.
 */
package com.evremex.systems.rentcafe.resident.adcp.utils;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

public final class _$$Lambda$RequestRating$jeW5kgWP3P0xHJ_CYLwPn5py5F8 implements View.OnClickListener {
    public final ImageView f$0;
    public final Context f$1;
    public final ImageView f$2;
    public final ImageView f$3;
    public final ImageView f$4;
    public final ImageView f$5;

    /**
     * The arguments are kept in the order given, and onClick passes them on in that same order.
     */
    public _$$Lambda$RequestRating$jeW5kgWP3P0xHJ_CYLwPn5py5F8(ImageView view, Context context, ImageView view1,
            ImageView view2, ImageView view3, ImageView view4) {
        this.f$0 = view;
        this.f$1 = context;
        this.f$2 = view1;
        this.f$3 = view2;
        this.f$4 = view3;
        this.f$5 = view4;
    }

    @Override
    public final void onClick(View view) {
        RequestRating._lambda$showWORatingDialog$0(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, view);
    }
}
