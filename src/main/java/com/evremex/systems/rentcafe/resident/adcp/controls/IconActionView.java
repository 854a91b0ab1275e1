/*
 * Wraps a FormEditText and an icon image in a FormControl, inflating both in initializeLayout.
 * Title, value and validation calls are forwarded to the inner text field so the outer control and
 * its child stay in step. Getters fall back to an empty string or null before the layout is
 * inflated, while setText and the validation methods assume mText is already set. It also builds
 * an accessibility label from the text box's description, text or hints.
 */
package com.evremex.systems.rentcafe.resident.adcp.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.annotation.DrawableRes;
import androidx.core.content.ContextCompat;

import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;

public class IconActionView extends FormControl {

    // =============================================================================================
    //  nested objects
    // =============================================================================================
    public interface IconActionViewObject {
        String getActionViewTitle(Context context);
        String getActionViewSubtitle();

        @DrawableRes int getActionViewStatusImageResource();
    }

    // =============================================================================================
    //  local variables
    // =============================================================================================
    protected ImageView mImage;
    /**
     * Null until initializeLayout runs; the null-checked getters return defaults before then.
     */
    protected FormEditText mText;

    @Override
    public String getTitle() {
        if (mText != null) {
            return mText.getTitle();
        } else {
            return "";
        }
    }

    @Override
    public void setTitle(String title) {
        super.setTitle(title);

        if (mText != null) {
            mText.setTitle(title);
        }
    }

    public String getText() {
        if (mText != null) {
            return mText.getValue();
        } else {
            return "";
        }
    }

    public void setText(String text) {
        // A null text is stored as an empty string. Unlike the getters, this dereferences mText
        // directly, so it must be called after initializeLayout.
        if (text == null) {
            text = "";
        }

        // Set the value on the text control
        mText.setValue(text);

        // Update the parent value so it gets validated
        super.setValue(text);
    }

    public EditText getEditText() {
        if (mText != null) {
            return mText.getEditText();
        } else {
            return null;
        }
    }

    /**
     * Does nothing before the image has been inflated. Otherwise it also makes the image visible,
     * which initializeLayout hides by default, and applies tintColor as a colour filter value.
     */
    public void setIcon(int resourceId, int tintColor) {
        if (mImage != null) {
            mImage.setVisibility(VISIBLE);
            mImage.setImageDrawable(ContextCompat.getDrawable(getContext(), resourceId));
            mImage.setColorFilter(tintColor);
        }
    }

    // =============================================================================================
    //  method implementations
    // =============================================================================================
    public IconActionView(Context context) {
        this(context, null, 0);
    }
    public IconActionView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    public IconActionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void initializeLayout(Context context) {
        super.initializeLayout(context);

        // Inflate the view
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_icon_action_control, this);

        mText = findViewById(R.id.lbl_icon_action_view_text);
        // The inner field's separator is turned off, and the icon starts hidden until setIcon is
        // called.
        mText.setSeparatorVisible(false);

        mImage = findViewById(R.id.img_icon_action_view_icon);
        mImage.setVisibility(GONE);
    }

    @Override
    public void initializeAttributes(AttributeSet attrs) {
        super.initializeAttributes(attrs);

        // Read attributes
        TypedArray styled = getContext().obtainStyledAttributes(attrs, R.styleable.IconTextView);

        // TODO: Implement attributes reader

        styled.recycle();
    }

    @Override
    public boolean validate() {
        boolean valid = super.validate();
        // mText.validate() is evaluated first in this expression, so the child is validated even
        // when the parent check failed.
        valid = mText.validate() && valid;

        return valid;
    }

    @Override
    public void setValidationMode(int validationMode) {
        super.setValidationMode(validationMode);

        mText.setValidationMode(validationMode);
    }

    @Override
    public void setValid(boolean value) {
        super.setValid(value);

        // We need to tell all the child controls that they've been validated.
        mText.setValid(value);
    }

    @Override
    public void clearControl() {
        super.clearControl();

        mText.clearControl();
    }

    @Override
    public boolean silentValidate() {
        boolean valid = super.silentValidate();
        // Here the order is reversed, so the child is checked only when the parent check passed.
        valid = valid && mText.silentValidate();

        return valid;
    }

    @Override
    public void clearValidationErrors() {
        super.clearValidationErrors();

        mText.clearValidationErrors();
    }

    @Override
    public void addValidationRule(ValidationRule value) {
        super.addValidationRule(value);
        // Each rule is added to both the parent and the inner text field, so both levels hold it.
        mText.addValidationRule(value);
    }

    public String getAccessibilityLabel() {
        // Takes the first non-empty source in this order: the text box's content description, its
        // text, its hint, then the hint of the surrounding text layout. The "Invalid Required
        // Field: " prefix is added once if not already present. For example, a hint of "Name"
        // gives "Invalid Required Field: Name", and no source gives the bare prefix.
        String ariaLabel = "";

        if (mText != null) {
            if (mText.getEditText() != null) {
                if (mText.getEditText().getContentDescription() != null && mText.getEditText().getContentDescription() != null) {
                    ariaLabel = mText.getEditText().getContentDescription().toString();
                }

                if (ariaLabel.length() == 0 && mText.getEditText().getText() != null) {
                    ariaLabel = mText.getEditText().getText().toString();
                }

                if (ariaLabel.length() == 0 && mText.getEditText().getHint() != null) {
                    ariaLabel = mText.getEditText().getHint().toString();
                }
            }

            if (ariaLabel.length() == 0 && mText.getTextLayout() != null && mText.getTextLayout().getHint() != null) {
                ariaLabel = mText.getTextLayout().getHint().toString();
            }
        }

        if (!ariaLabel.startsWith("Invalid Required Field: ")) {
            ariaLabel = "Invalid Required Field: " + ariaLabel;
        }

        return ariaLabel;
    }

    @Override
    public void setContentDescription(CharSequence contentDescription) {
        // Forwards only when Common.IS_QA is set and the inner field exists; the View's own
        // description is never set.
        if (Common.IS_QA && mText != null) mText.getEditText().setContentDescription(contentDescription);
    }
}
