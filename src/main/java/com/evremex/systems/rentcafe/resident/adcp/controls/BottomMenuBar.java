/*
 * A bottom bar that inflates its own layout and shows an information strip and icon only while the
 * narrative text is non-empty. Tapping either one opens a full-screen dialog that shows that text.
 * If the floating action button is visible, the dialog waits until an animation has slid the
 * button's Y from 0 to 300, and cancelling the dialog slides it back from 300 to 0. The mIsShowing
 * flag blocks a second dialog while one is being built or shown, and only the dialog's cancel
 * listener clears it.
 */
package com.evremex.systems.rentcafe.resident.adcp.controls;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;

public class BottomMenuBar  extends LinearLayout {

    private ImageView mNarrativeButton;
    private String mNarrativeText;
    private RelativeLayout mInfoBar;
    private FloatingActionButton mActionButton;
    /**
     * Set at the start of createNarrativeDialog and reset only in the dialog's cancel listener, so
     * repeated taps cannot stack dialogs.
     */
    private boolean mIsShowing = false;

    public BottomMenuBar(Context context){
        this(context, null);
    }

    public BottomMenuBar(Context context, AttributeSet attrs){
        this(context, attrs, 0);
    }

    public BottomMenuBar(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_menu_bar_bottom, this);

        mInfoBar = findViewById(R.id.container_menu_bar_bottom);
        // The bar and the icon both route to createNarrativeDialog, so they share the same
        // re-entry guard.
        mInfoBar.setOnClickListener(v-> createNarrativeDialog(context));

        mInfoBar.setContentDescription(getContext().getString(R.string.important_information_collapsed_acc));
        // Reporting the container's class as Button lets accessibility services announce it as
        // actionable, while its content description switches between the collapsed and expanded
        // strings.
        mInfoBar.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(final View host, final AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);

                info.setClassName(Button.class.getName());
            }
        });

        mActionButton = findViewById(R.id.btn_menu_bar_bottom_action);
        mNarrativeButton = findViewById(R.id.icon_menu_bar_bottom_custom_narrative);
        mNarrativeButton.setContentDescription(context.getString(R.string.acc_id_important_info));
        mNarrativeButton.setOnClickListener(v -> createNarrativeDialog(context));

        // Empty text at construction hides both the icon and the bar until non-empty text is
        // supplied.
        setNarrativeText("");
        setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Null or empty text sets both views to GONE so they take no layout space, and any other
     * string shows both. The text is read only when a dialog is built, so a dialog that is already
     * open keeps its old text.
     */
    public void setNarrativeText(final String text) {
        mNarrativeText = text;

        mNarrativeButton.setVisibility((mNarrativeText != null && mNarrativeText.length() != 0) ? VISIBLE : GONE);
        mInfoBar.setVisibility((mNarrativeText != null && mNarrativeText.length() != 0) ? VISIBLE : GONE);
    }

    public String getNarrativeText() {
        return mNarrativeText;
    }

    public FloatingActionButton getActionButton() { return mActionButton; }

    /**
     * setY takes a position in the parent's coordinates, so this moves the button from 300 pixels
     * down back to 0 over 300 ms; visibility is never changed.
     */
    public void showActionButton() {
        ValueAnimator circleAnim = getCircleAnimator(300, 0,
                animation -> mActionButton.setY((int) animation.getAnimatedValue()));

        circleAnim.start();
    }

    /**
     * Mirrors showActionButton, moving Y from 0 down to 300; the button stays VISIBLE, only moved.
     */
    public void hideActionButton() {
        ValueAnimator circleAnim = getCircleAnimator(0, 300,
                animation -> mActionButton.setY((int) animation.getAnimatedValue()));

        circleAnim.start();
    }

    private void createNarrativeDialog(Context context) {
        if (mIsShowing) return;
        mIsShowing = true;

        // The animator is always created but only started when the button is visible, because its
        // end listener is what shows the dialog on that path.
        ValueAnimator circleAnim = getCircleAnimator(0, 300,
                valueAnimator -> mActionButton.setY(((int)valueAnimator.getAnimatedValue())));

        if (mActionButton.getVisibility() == VISIBLE) {
            circleAnim.start();
        }

        // A new Dialog is built on every call; nothing is cached between openings.
        Dialog dialog = new Dialog(context, R.style.PaymentConfirmationDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_narrative_view);

        // The window fills the screen, so the background section covers it and a tap anywhere on
        // it cancels.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialog.findViewById(R.id.section_dialog_narrative_view_background)
                .setOnClickListener(v -> dialog.cancel());

        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        TextView title = dialog.findViewById(R.id.lbl_dialog_narrative_view_title);
        title.setContentDescription(getContext().getString(R.string.important_information_expanded_acc));

        TextView text = dialog.findViewById(R.id.lbl_dialog_narrative_view_text);
        text.setText(mNarrativeText);

        // When the action button is visible, the dialog is shown once it has slid away
        circleAnim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) { }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Any exception from show() is printed and swallowed rather than rethrown.
                try {
                    dialog.show();
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) { }

            @Override
            public void onAnimationRepeat(Animator animation) { }
        });

        dialog.findViewById(R.id.bar_dialog_narrative_view_info).setOnClickListener(view -> dialog.cancel());
        // Every close path here (back press, outside touch, background tap, info-bar tap) goes
        // through cancel(), so this listener restores the button position, the collapsed
        // accessibility state and the re-entry flag.
        dialog.setOnCancelListener(dialogInterface -> {
            if (mActionButton.getVisibility() == VISIBLE) {
                getCircleAnimator(300, 0,
                        valueAnimator -> mActionButton.setY(((int)valueAnimator.getAnimatedValue())))
                        .start();
            }

            mInfoBar.setSelected(false);
            mInfoBar.setContentDescription(getContext().getString(R.string.important_information_collapsed_acc));

            mIsShowing = false;
        });

        // The extra content descriptions on the status image and message are applied only when
        // Common.IS_QA is true.
        if (Common.IS_QA) {
            dialog.findViewById(R.id.img_dialog_narrative_view_status).setContentDescription(context.getString(R.string.acc_id_general_info_bar_status_indicator));
            text.setContentDescription(context.getString(R.string.acc_id_general_info_bar_message));
        }

        // With the button hidden the animator never starts, so its end listener never fires; the
        // dialog is shown directly here and the bar is marked expanded.
        if (mActionButton.getVisibility() != VISIBLE) {
            dialog.show();
            mInfoBar.setSelected(true);
            mInfoBar.setContentDescription(getContext().getString(R.string.important_information_expanded_acc));
        }
    }

    /**
     * Returns an unstarted animator so callers can attach listeners before starting it. The
     * duration is fixed at 300 ms regardless of the values, e.g. 0 to 300 moves one pixel per
     * millisecond on average.
     */
    private ValueAnimator getCircleAnimator(int startValue, int endValue, ValueAnimator.AnimatorUpdateListener listener) {
        ValueAnimator animator = ValueAnimator.ofInt(startValue, endValue);

        animator.addUpdateListener(listener);

        animator.setDuration(300);
        return animator;
    }

    /**
     * Same entry point as a tap, subject to the mIsShowing guard; it does not check whether the
     * narrative text is empty.
     */
    public void showNarrativeDialog() {
        createNarrativeDialog(getContext());
    }
}
