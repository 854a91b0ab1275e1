/*
 * A base layout for a form field that holds a string value, a list of validation rules and a
 * validation mode, and exposes validity through custom drawable states. The constructor creates
 * the event map first, then calls the initializeLayout and initializeAttributes hooks, which are
 * empty here and are overridden by subclasses. validate runs every rule, stores the result,
 * refreshes the drawable state and then fires the "onValidate" commands. silentValidate runs the
 * same rules without touching any state.
 */
package com.evremex.systems.rentcafe.resident.adcp.controls;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableString;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.evremex.systems.rentcafe.resident.adcp.R;

import java.util.ArrayList;
import java.util.HashMap;

public class FormControl extends LinearLayout {

    boolean mIsValid = false;
    /**
     * False until validate runs, and reset by clearControl; while false the control reports the
     * no-validation drawable state.
     */
    boolean mHasValidated = false;

    public static final int[] STATE_VALID = { R.attr.state_valid };
    public static final int[] STATE_NO_VALIDATION = { R.attr.state_no_validation };

    private final ArrayList<ValidationRule> mRules = new ArrayList<>();
    /**
     * Returned live by getValidationErrors; validate clears it before running the rules, so only
     * messages added during the latest run remain.
     */
    private final ArrayList<String> mValidationErrors = new ArrayList<>();
    private String mTitle = "";
    private String mValue = "";
    private SpannableString mSpannableString = null;

    /**
     * Defaults to VALIDATE_ON_SUBMIT (4). Modes combine with OR, e.g. VALIDATE_AFTER_INPUT |
     * VALIDATE_DURING_INPUT is 3.
     */
    private int mValidation = VALIDATE_ON_SUBMIT;
    public static final int VALIDATE_NEVER = 0;
    public static final int VALIDATE_AFTER_INPUT = 1;
    public static final int VALIDATE_DURING_INPUT = 2;
    public static final int VALIDATE_ON_SUBMIT = 4;

    private HashMap<String, ArrayList<ListenerCommand>> mEventMap;

    public FormControl(final Context context){
        this(context, null);
    }

    public FormControl(final Context context, final AttributeSet attrs){
        this(context, attrs, 0);
    }

    public FormControl(final Context context, final AttributeSet attrs, final int defStyle){
        super(context, attrs, defStyle);

        setUpEventListeners();
        // These hooks run inside the superclass constructor, before a subclass's own field
        // initializers, so a subclass field with an initializer would overwrite whatever the hook
        // assigned to it.
        initializeLayout(context);
        initializeAttributes(attrs);
    }

    public void initializeLayout(Context context) {

    }

    public void initializeAttributes(AttributeSet attrs) {

    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // Two extra slots are reserved for the two custom states that may be merged below.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 2);
        if (mIsValid) {
            mergeDrawableStates(drawableState, STATE_VALID);
        }
        // The no-validation state applies when the mode is exactly VALIDATE_NEVER or no validate
        // call has happened yet, even if setValid(true) was called directly.
        if (isValidationMode(VALIDATE_NEVER) || !mHasValidated) {
            mergeDrawableStates(drawableState, STATE_NO_VALIDATION);
        }
        return drawableState;
    }

    public void setTitle(String title) { mTitle = title; }
    public String getTitle() { return mTitle; }

    public void setValue(final String value) {
        mValue = value;
        mSpannableString = new SpannableString(value);
    }

    public void setValue(final SpannableString value) {
        mValue = value.toString();
        mSpannableString = value;
    }
    public String getValue() { return mValue; }

    public void setBackground(int drawableId) {
        setBackground(ContextCompat.getDrawable(getContext(), drawableId));
    }

    /**
     * Builds a top-left to bottom-right gradient with a fixed 10-pixel corner radius.
     */
    public void setBackground(int startColor, int endColor) {
        int[] colors = new int[] {startColor, endColor};

        GradientDrawable gradient = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR, colors);

        gradient.setCornerRadius(10.0f);

        setBackground(gradient);
    }

    public void setValidationMode(int mode) { mValidation = mode; }

    // Modes other than VALIDATE_NEVER are bit flags
    public boolean isValidationMode(int mode) {
        // Zero is a subset of every mask, so VALIDATE_NEVER needs an exact match. For flags, with
        // mValidation 3, mode 2 gives 3|2 = 3 (true) and mode 4 gives 3|4 = 7 (false).
        if (mode == VALIDATE_NEVER) return mValidation == mode;
        return (mValidation | mode) == mValidation;
    }

    public void setValid(boolean valid) {
        mIsValid = valid;
        refreshDrawableState();
    }

    public boolean isValid() {
        return mIsValid;
    }

    public void clearControl() {
        setValue("");
        mHasValidated = false;
        mIsValid = false;
        refreshDrawableState();
    }

    public boolean silentValidate() {
        // Every rule runs even after one fails, and an empty rule list counts as valid; no flags,
        // drawable state or events change.
        boolean valid = true;
        for (ValidationRule rule : mRules) {
            if (!rule.checkValid(this)) {
                valid = false;
            }
        }

        return valid;
    }

    public boolean validate() {
        clearValidationErrors();

        boolean valid = true;
        // Rules are not short-circuited, so every rule sees this control even after an earlier
        // failure; no rules means valid.
        for (ValidationRule rule : mRules) {
            if (!rule.checkValid(this)) {
                valid = false;
            }
        }
        mHasValidated = true;
        setValid(valid);
        // Commands run after setValid has refreshed the state, so listeners read the new isValid
        // result.
        executeCommandsForEvent("onValidate", this);

        return isValid();
    }

    public void clearValidationErrors() {
        mValidationErrors.clear();
    }

    public ArrayList<String> getValidationErrors() { return mValidationErrors; }

    public void addValidationRule(ValidationRule rule) { mRules.add(rule); }

    public boolean hasValidated() { return mHasValidated; }

    // <editor-fold  desc="Events">
    protected void setUpEventListeners() {
        mEventMap = new HashMap<>();
    }

    public void executeCommandsForEvent(String eventName, View senderObject) {

        // An unregistered event name is a no-op; commands run in the order they were added.
        if (mEventMap.containsKey(eventName)) {
            if (mEventMap.get(eventName) != null) {
                for (ListenerCommand command : mEventMap.get(eventName)) {
                    command.execute(senderObject);
                }
            }
        }
    }

    protected void addListenerCommand(final String eventName, final ListenerCommand command) {

        // The list is created on first use; the same command added twice is stored and executed
        // twice.
        if (!mEventMap.containsKey(eventName) || mEventMap.get(eventName) == null) {
            mEventMap.put(eventName, new ArrayList<ListenerCommand>());
        }

        mEventMap.get(eventName).add(command);
    }

    public void addOnValidateListener(ListenerCommand command) {
        addListenerCommand("onValidate", command);
    }

    public interface ListenerCommand {
        void execute(View sender);
    }
    // </editor-fold>

    public interface ValidationRule {
        public boolean checkValid(FormControl sender);
    }
}
