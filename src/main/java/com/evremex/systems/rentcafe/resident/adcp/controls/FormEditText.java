/*
 * A FormControl whose value lives in a TextInputLayout and EditText pair inflated in
 * initializeLayout; getValue reads the EditText directly. Under VALIDATE_DURING_INPUT every text
 * change triggers validation, and under VALIDATE_AFTER_INPUT an IME Done action or loss of focus
 * does. Whenever the drawable state is rebuilt, or validate or clearControl runs, the hint color
 * is set to a success, warning or light color by writing TextInputLayout's private color fields
 * through reflection. Instance state wraps the value and title in a Bundle around the superclass
 * state.
 */
package com.evremex.systems.rentcafe.resident.adcp.controls;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputLayout;
import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class FormEditText extends FormControl {

    protected EditText mEditText;
    protected TextInputLayout mTextLayout;
    /**
     * Holds the one external watcher; the internal validating watcher added in initializeLayout is
     * separate and never removed.
     */
    private TextWatcher mTextWatcher;

    public EditText getEditText() { return mEditText; }
    public TextInputLayout getTextLayout() { return mTextLayout; }

    // Sets the text without notifying the registered watcher
    public void setText(final String text) {
        // Only the external watcher is suppressed; the internal watcher still fires, so under
        // VALIDATE_DURING_INPUT this still validates. Unlike setValue, the base value fields are
        // not updated.
        if (mTextWatcher != null) {
            mEditText.removeTextChangedListener(mTextWatcher);
        }

        mEditText.setText(text);

        if (mTextWatcher != null) {
            mEditText.addTextChangedListener(mTextWatcher);
        }
    }

    /**
     * Removes any previous watcher first, so at most one external watcher is attached at a time.
     */
    public void setTextChangedListener(final TextWatcher watcher) {
        if (mEditText == null) return;

        if (mTextWatcher != null) {
            mEditText.removeTextChangedListener(mTextWatcher);
        }

        mTextWatcher = watcher;
        mEditText.addTextChangedListener(watcher);
    }

    public FormEditText(final Context context){
        this(context, null);
    }

    public FormEditText(final Context context, final AttributeSet attrs){
        this(context, attrs, 0);
    }

    public FormEditText(final Context context, final AttributeSet attrs, final int defStyle){
        super(context, attrs, defStyle);
    }

    @Override
    public void initializeLayout(final Context context) {
        super.initializeLayout(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_form_edit_text, this);

        setOrientation(LinearLayout.VERTICAL);
        mTextLayout = findViewById(R.id.txt_view_form_edit_text);
        // Fresh ids keep several instances in one hierarchy from sharing the fixed XML ids, which
        // would make findViewById and saved view state collide.
        mTextLayout.setId(View.generateViewId());

        // Turning errors on makes the layout reserve room for error text.
        mTextLayout.setErrorEnabled(true);
        mEditText = mTextLayout.getEditText();
        mEditText.setId(View.generateViewId());

        // Done is the default IME action; an android:imeOptions attribute read later replaces it.
        mEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        mEditText.setCursorVisible(true);
        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (isValidationMode(VALIDATE_DURING_INPUT)) {
                    validate();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) { }
        });

        mEditText.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                if (isValidationMode(VALIDATE_AFTER_INPUT)) validate();
            }

            return false;
        });

        mEditText.setOnFocusChangeListener((v, hasFocus) -> {
            if (v == mEditText) {
                if (!hasFocus) {
                    if (isValidationMode(VALIDATE_AFTER_INPUT)) validate();
                }
            }
        });
    }

    /**
     * Only attributes actually present in the XML are visited, e.g. a tag with android:hint and
     * android:text yields two indices, so the getInt defaults apply only to present attributes
     * with unreadable values.
     */
    @Override
    public void initializeAttributes(AttributeSet attrs) {
        TypedArray attr = getContext().obtainStyledAttributes(attrs, R.styleable.FormEditText);

        try {
            for (int i = 0; i < attr.getIndexCount(); i++) {
                final int index = attr.getIndex(i);
                if (index == R.styleable.FormEditText_android_imeOptions) {
                    mEditText.setImeOptions(attr.getInt(index, EditorInfo.IME_ACTION_DONE));
                } else if (index == R.styleable.FormEditText_android_maxLines) {
                    mEditText.setMaxLines(attr.getInt(index, 0));
                } else if (index == R.styleable.FormEditText_android_minLines) {
                    mEditText.setMinLines(attr.getInt(index, 0));
                } else if (index == R.styleable.FormEditText_android_inputType) {
                    mEditText.setInputType(attr.getInt(index, EditorInfo.TYPE_CLASS_TEXT));
                } else if (index == R.styleable.FormEditText_android_text) {
                    // XML text goes straight into the EditText rather than through setValue, so
                    // the base value fields are not updated; getValue reads the EditText anyway.
                    mEditText.setText(attr.getString(index));
                } else if (index == R.styleable.FormEditText_android_hint) {
                    mTextLayout.setHint(attr.getString(index));
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace(System.err);
        }

        // Runs after the loop even when an exception was caught and printed.
        attr.recycle();
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putString("value", getValue());
        bundle.putString("title", getTitle());
        bundle.putParcelable("superState", super.onSaveInstanceState());

        return bundle;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            if (bundle.containsKey("value")) {
                setValue(bundle.getString("value"));
            }
            if (bundle.containsKey("title")) {
                setTitle(bundle.getString("title"));
            }
            if (bundle.containsKey("superState")) {
                state = bundle.getParcelable("superState");
            }
        }
        super.onRestoreInstanceState(state);
    }

    @Override
    public void setValue(final String value) {
        super.setValue(value);
        mEditText.setText(value);
    }

    @Override
    public void setValue(final SpannableString value) {
        super.setValue(value);
        mEditText.setText(value);
    }

    public void setHint(final String value) {
        mEditText.setHint(value);
    }

    @Override
    public String getValue() {
        return mEditText.getText().toString();
    }

    @Override
    public void setTitle(String value) {
        super.setTitle(value);
        mTextLayout.setHint(value);
    }

    @Override
    public String getTitle() {
        CharSequence hint = mTextLayout.getHint();
        return hint != null ? hint.toString() : null;
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        setHintColorForValidation();
        return super.onCreateDrawableState(extraSpace);
    }

    @Override
    public void setEnabled(boolean value) {
        super.setEnabled(value);
        mEditText.setEnabled(value);
    }

    /**
     * Unlike setEnabled, this disables only the inner EditText and leaves this layout enabled.
     */
    public void setEditable(boolean value) {
        mEditText.setEnabled(value);
    }

    // TextInputLayout exposes no setter for these colors, so its private fields are set via reflection
    public void setHintColor(int color){
        // A ColorStateList with a single empty state set matches every state, so the same color is
        // used focused and unfocused. The unprefixed field names are tried first, then the
        // m-prefixed ones. Every failure is caught and printed, leaving the color unchanged.
        try {
            Field field = null;
            ColorStateList myColorStateList = new ColorStateList(
                    new int[][]{
                            new int[0]
                    },
                    new int[] {
                            color
                    }
            );

            try {
                if (mTextLayout != null) {
                    field = mTextLayout.getClass().getDeclaredField("defaultHintTextColor");
                }
            } catch (Exception e) {
                try {
                    if (mTextLayout != null) {
                        field = mTextLayout.getClass().getDeclaredField("mDefaultTextColor");
                    }
                } catch (Exception e2) {
                    e.printStackTrace();
                }
            }

            if (field != null) {
                try {
                    field.setAccessible(true);
                    field.set(mTextLayout, myColorStateList);
                }catch(Exception ex) {
                    ex.printStackTrace();
                }
            }

            try {
                if (mTextLayout != null) {
                    field = mTextLayout.getClass().getDeclaredField("focusedTextColor");
                }
            } catch (Exception e) {
                try {
                    if (mTextLayout != null) {
                        field = mTextLayout.getClass().getDeclaredField("mFocusedTextColor");
                    }
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }

            if (field != null) {
                try {
                    field.setAccessible(true);
                    field.set(mTextLayout, myColorStateList);
                } catch(Exception ex) {
                    ex.printStackTrace();
                }
            }

            Method method = null;
            if (mTextLayout != null) {
                // The private updateLabelState method is invoked so the label redraws with the
                // colors just written.
                method = mTextLayout.getClass().getDeclaredMethod("updateLabelState", boolean.class);
                method.setAccessible(true);
                method.invoke(mTextLayout, true);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Static variant for any TextInputLayout. It tries the m-prefixed names first, the reverse
     * order of the instance method. A null layout only produces printed stack traces, because each
     * lookup throws inside a try.
     */
    public static void setHintColor(TextInputLayout layout, int color){
        try {
            Field field = null;
            ColorStateList myColorStateList = new ColorStateList(
                    new int[][]{
                            new int[0]
                    },
                    new int[] {
                            color
                    }
            );

            try {
                field = layout.getClass().getDeclaredField("mDefaultTextColor");
            } catch (Exception e) {
                try {
                    field = layout.getClass().getDeclaredField("defaultHintTextColor");
                } catch (Exception e2) {
                    e.printStackTrace();
                }
            }

            if (field != null) {
                try {
                    field.setAccessible(true);
                    field.set(layout, myColorStateList);
                }catch(Exception ex) {
                    ex.printStackTrace();
                }
            }

            try {
                field = layout.getClass().getDeclaredField("mFocusedTextColor");
            } catch (Exception e) {
                try {
                    field = layout.getClass().getDeclaredField("focusedTextColor");
                } catch (Exception e2) {
                    e.printStackTrace();
                }
            }

            if (field != null) {
                try {
                    field.setAccessible(true);
                    field.set(layout, myColorStateList);
                } catch(Exception ex) {
                    ex.printStackTrace();
                }
            }

            Method method = layout.getClass().getDeclaredMethod("updateLabelState", boolean.class);
            method.setAccessible(true);
            method.invoke(layout, true);

        } catch (Exception  e){
            e.printStackTrace();
        }
    }

    /**
     * A control not yet validated gets c_light, a valid one gets c_success_valid, and an invalid
     * one gets warning.
     */
    protected void setHintColorForValidation() {
        if (hasValidated()){
            if (isValid()) {
                setHintColor(ContextCompat.getColor(getContext(), R.color.c_success_valid));
            } else {
                setHintColor(ContextCompat.getColor(getContext(), R.color.warning));
            }
        } else {
            setHintColor(ContextCompat.getColor(getContext(), R.color.c_light));
        }
    }

    public void setSeparatorVisible(boolean value) {
        findViewById(R.id.line_view_form_edit_text_separator).setVisibility(value ? VISIBLE : GONE);
    }

    @Override
    public void setContentDescription(CharSequence contentDescription) {
        if (Common.IS_QA) mEditText.setContentDescription(contentDescription);
    }

    /**
     * Falls back in order: EditText content description, then its text, then its hint, then the
     * layout hint. The prefix is always added once, whatever the validity, e.g. an empty field
     * with layout hint "Email" gives "Invalid Required Field: Email", and an already prefixed
     * label is not doubled.
     */
    public String getAccessibilityLabel() {
        String accessibilityLabel = "";

        if (mEditText != null) {
            if (mEditText.getContentDescription() != null) accessibilityLabel = mEditText.getContentDescription().toString();
            if (mEditText.getText() != null && (accessibilityLabel == null || accessibilityLabel.length() == 0)) accessibilityLabel = mEditText.getText().toString();
            if (mEditText.getHint() != null && (accessibilityLabel == null || accessibilityLabel.length() == 0)) accessibilityLabel = mEditText.getHint().toString();
        }

        if (accessibilityLabel == null || accessibilityLabel.length() == 0) {
            if (mTextLayout != null && mTextLayout.getHint() != null) accessibilityLabel = mTextLayout.getHint().toString();
        }

        if (!accessibilityLabel.startsWith("Invalid Required Field: ")) accessibilityLabel = "Invalid Required Field: " + accessibilityLabel;
        return accessibilityLabel;
    }

    @Override
    public void clearControl() {
        // The base call clears the EditText through the overridden setValue and resets both flags
        // before the hint is recolored.
        super.clearControl();
        setHintColorForValidation();
    }

    @Override
    public boolean validate() {
        // The base result is ignored and isValid is read after the hint is recolored, so the color
        // and the returned value come from the same stored result.
        super.validate();
        setHintColorForValidation();
        return isValid();
    }
}
