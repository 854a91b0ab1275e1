/*
 * An AppCompatEditText that, when built with the three-argument constructor, hides the soft
 * keyboard on the IME Done action. It also adds the state_valid and state_invalid drawable states
 * when its flags are set.
 */
package com.evremex.systems.rentcafe.resident.adcp.controls;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;

import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;

public class CustomEditText extends androidx.appcompat.widget.AppCompatEditText {
    public CustomEditText(Context context) {
        super(context);
    }
    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only this constructor installs the Done listener; the one- and two-argument constructors
     * call super directly and skip it. The context is cast to Activity, so it must be one.
     */
    public CustomEditText(final Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        //Hide keyboard if done is selected
        setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(actionId == EditorInfo.IME_ACTION_DONE) {
                    Common.hideSoftKeyboard((Activity)context);
                }
                // Returning false leaves the action unconsumed, so the default Done handling still
                // runs after the keyboard is hidden.
                return false;
            }
        });
    }

    private boolean mIsValid = false;
    private boolean mIsInvalid = false;
    public static final int[] STATE_VALID = { R.attr.state_valid };
    public static final int[] STATE_INVALID = { R.attr.state_invalid };

    private FormControl mFormControl;

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // Two extra slots are reserved, one per custom state, so both can be merged when both
        // flags are true.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 2);
        if (mIsValid) {
            mergeDrawableStates(drawableState, STATE_VALID);
        }
        if (mIsInvalid) {
            mergeDrawableStates(drawableState, STATE_INVALID);
        }
        return drawableState;
    }
}
