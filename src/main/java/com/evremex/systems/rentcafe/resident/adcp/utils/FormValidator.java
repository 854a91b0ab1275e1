package com.evremex.systems.rentcafe.resident.adcp.utils;

import android.content.Context;
import android.view.View;

import com.evremex.systems.rentcafe.resident.adcp.controls.FormControl;

import java.util.ArrayList;

/**
 * 
 *         This class is created to validate forms. User should create FormControl
 *         objects that implement validation of each control and add them to
 *         FormValidator.
 */
public class FormValidator {



    protected ArrayList<FormControl> mControls;
    public ArrayList<String> mErrors;
    protected Context mContext;
    protected FormControl.ListenerCommand mOnControlValidateListener;
    protected FormControl.ListenerCommand mListenerTemplate;



    /**
     * Initialize FormsValidator class
     *
     * @param context Context
     */
    public FormValidator(Context context) {
        this(context, null);
    }

    /**
     * Initialize FormsValidator class
     *
     * @param context Context
     * @param formControls View controls to validate
     */
    public FormValidator(Context context, ArrayList<FormControl> formControls) {
        mContext = context;

        if (formControls != null) {
            // The caller's list is kept, not copied, so later addControl and removeControl calls
            // change that list too.
            mControls = formControls;
        } else {
            mControls = new ArrayList<>();
        }

        mErrors = new ArrayList<>();

    }

    /**
     * Checks if all controls are valid
     *
     * @return True if all controls are valid, false - if at least one is not
     */
    public boolean isValid() {
        boolean valid = true;

        for (int i = 0; i < mControls.size(); i++) {
            FormControl control = mControls.get(i);

            // Controls in validation mode 0 are skipped. The loop stops at the first invalid
            // control.
            if (!control.isValidationMode(0) && !control.isValid()) {
                valid = false;
            }

            if (!valid) {
                break;
            }
        }

        return valid;
    }

    /**
     * Validates all controls
     *
     * @return True if validation was successful, false - if not
     */
    public boolean validate() {
        boolean valid = true;

        for (int i = 0; i < mControls.size(); i++) {
            FormControl control = mControls.get(i);

            // Mode 4 controls run their full validate(); the others are only checked through
            // isValid. After the first failure, later controls are not validated at all.
            if(control.isValidationMode(4)){
                if(!control.validate()){
                    valid = false;
                }
            }else if(!control.isValidationMode(0) && !control.isValid()){
                valid = false;
            }

            if (!valid) {
                break;
            }
        }

        return valid;
    }

    /**
     * Clears all controls fields
     */
    public void clearFields() {
        for (FormControl control : mControls) {
            control.clearControl();
        }
    }

    /**
     * Get error list.
     *
     * @return ArrayList of errors as strings
     */
    public ArrayList<String> getErrors() {
        return mErrors;
    }

    /**
     * Add control to validator
     *
     * @param control Control to add
     */
    public void addControl(FormControl control) {
        // One shared listener forwards to whatever listener is current at call time.
        // setOnValidateListener therefore works before or after controls are added, and replacing
        // it affects all of them.
        if(mListenerTemplate == null) {
            mListenerTemplate = new FormControl.ListenerCommand() {
                @Override
                public void execute(View sender) {
                    if(mOnControlValidateListener != null) {
                        mOnControlValidateListener.execute(sender);
                    }
                }
            };
        }
        mControls.add(control);
        control.addOnValidateListener(mListenerTemplate);
    }

    /**
     * Add controls to validator
     *
     * @param controls Controls to add
     */
    public void addControls(FormControl[] controls) {
        // A null array or list throws here. Controls added before a failure stay registered.
        for (int i = 0; i < controls.length; i++) {
            addControl(controls[i]);
        }
    }

    /**
     * Add controls to validator
     *
     * @param controls Controls to add
     */
    public void addControls(final ArrayList<FormControl> controls) {
        for (FormControl control: controls) {
            addControl(control);
        }
    }

    /**
     * Clears error list
     */
    public void clearErrors() {
        mErrors.clear();
    }

    /**
     * Remove control from validator
     *
     * @param control Control to remove
     */
    public void removeControl(FormControl control) {
        mControls.remove(control);
    }

    /**
     * Sets listener which is notified when any added control validates.
     *
     * @param listener Listener to set
     */
    public void setOnValidateListener(FormControl.ListenerCommand listener) {
        mOnControlValidateListener = listener;
    }

    /**
     * Sets all controls enabled/disabled
     *
     * @param val true - enable, false - disable
     */
    public void setEnabled(boolean val) {
        for (FormControl control: mControls) {
            control.setEnabled(val);
        }
    }

    /**
     * Sets validation mode of all controls.
     *
     * @param validationMode Validation mode to set
     */
    public void setValidationMode(int validationMode) {
        for (FormControl control: mControls) {
            control.setValidationMode(validationMode);
        }
    }

    /**
     * Sets validation mode of all controls except ones that have the exception validation mode.
     *
     * @param validationMode New validation mode to set
     * @param exceptionValidationMode Exception validation mode
     */
    public void setValidationModeAllExcept(int validationMode, int exceptionValidationMode) {
        for (FormControl control: mControls) {
            // Controls currently in the exception mode keep it. All others get the new mode.
            if(!control.isValidationMode(exceptionValidationMode)){
                control.setValidationMode(validationMode);
            }
        }
    }
}
