/*
 * STAND-IN for com.github.ybq.android.spinkit.SpinKitView (a loading-indicator library that no
 * registry here serves): a plain indeterminate android.widget.ProgressBar, so a layout that
 * declares a SpinKitView still inflates and shows a spinning progress indicator while the app
 * toggles its visibility. It offers only what the app uses: the three View constructors
 * (everything else, e.g. setVisibility, is inherited from ProgressBar). It does not reproduce
 * the library's animation styles or its custom XML attributes.
 */
package com.github.ybq.android.spinkit;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class SpinKitView extends ProgressBar {

    public SpinKitView(Context context) {
        this(context, null);
    }

    public SpinKitView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.progressBarStyle);
    }

    public SpinKitView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setIndeterminate(true);
    }
}
