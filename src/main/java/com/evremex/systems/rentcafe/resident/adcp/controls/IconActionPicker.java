/*
 * Turns the inherited icon-and-text form field into a read-only selector. Tapping the text opens a
 * dialog of up to three wheel pickers, and each wheel takes its options from mOptionMap under its
 * picker index. The picker mode (0, 1 or 2) decides how many wheels are shown and how many entries
 * of mSelectedValues are filled and reported. Confirming the dialog, or calling selectOption,
 * writes the chosen strings into mSelectedValues and passes them to OnPickerSelected. That method
 * either hands them to a registered listener or writes them into the field as space-joined text.
 * mSelectedValues survives between dialogs, so slots that are not overwritten keep their earlier
 * values.
 */
package com.evremex.systems.rentcafe.resident.adcp.controls;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

public class IconActionPicker extends IconActionView {

    /**
     * Keys into mOptionMap, and indices into both mSelectedValues and the dialog's picker array.
     */
    public static final int FIRST_PICKER = 0, SECOND_PICKER = 1, THIRD_PICKER = 2;
    /**
     * Each mode value equals the index of the last active picker, so mode + 1 pickers are used,
     * and OnPickerSelected treats the value as an inclusive upper bound.
     */
    public static final int MODE_SINGLE = 0, MODE_DOUBLE = 1, MODE_TRIPLE = 2;

    public interface OnPickerSelectedListener {
        /**
         * Every call site here passes the picker mode as pickerCount, so valid entries run from
         * index 0 through pickerCount inclusive.
         */
        void OnPickerSelected(View view, String[] pickerValues, int pickerCount);
    }

    OnPickerSelectedListener mPickerSelectedListener;

    /**
     * Holds one option list per picker index, and the constructor seeds all three keys with empty
     * lists so the dialog finds a list for each. setPickerOptions stores the caller's list itself,
     * so later changes to that list show up in the next dialog.
     */
    HashMap<Integer, ArrayList<String>> mOptionMap = new HashMap<>();
    /**
     * Fixed at three slots, one per picker. Entries start null and keep their last value until a
     * selection overwrites them.
     */
    String[] mSelectedValues = new String[3];

    Integer mPickerMode;
    /**
     * The most recently shown dialog, kept so the next showOptionsDialog call can dismiss it
     * first.
     */
    Dialog mDialog;
    ImageView mIconDropDown;
    Context mContext;

    public IconActionPicker(Context context) {
        this(context, null, 0);
    }

    public IconActionPicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IconActionPicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;

        mPickerMode = MODE_SINGLE;

        setTitle("");

        mOptionMap.put(FIRST_PICKER, new ArrayList<>());
        mOptionMap.put(SECOND_PICKER, new ArrayList<>());
        mOptionMap.put(THIRD_PICKER, new ArrayList<>());
    }

    @Override
    public void initializeLayout(Context context) {
        super.initializeLayout(context);

        setIcon(R.drawable.ic_action_search, R.color.c_light_x2);
        // setIcon makes the image visible, so it is hidden again right after; the icon is loaded
        // but not shown.
        mImage.setVisibility(GONE);

        // The text box is made non-editable and non-focusable so a tap cannot raise the keyboard
        // and instead reaches the click listener, which opens the dialog only while the control is
        // enabled.
        mText.getEditText().setInputType(InputType.TYPE_NULL);
        mText.getEditText().setFocusable(false);
        mText.getEditText().setFocusableInTouchMode(false);
        mText.getEditText().setOnClickListener((view) -> {
            if (isEnabled()) {
                showOptionsDialog();
            }
        });
    }

    @Override
    public void setTitle(String title) {
        super.setTitle(title);
    }

    public void setPickerMode(int pickerMode) {
        mPickerMode = pickerMode;
    }

    public void setPickerOptions(int pickerNum, ArrayList<String> options) {
        mOptionMap.put(pickerNum, options);
    }

    public void selectOption(String[] options) {
        // Copies at most mode + 1 values. For example, in MODE_DOUBLE with {"A", "B", "C"}, slots
        // 0 and 1 get A and B, and a one-element array updates only slot 0. The listener is
        // notified even if nothing changed.
        for (int i = 0; i <= mPickerMode && i < options.length; i++) {
            mSelectedValues[i] = options[i];
        }

        OnPickerSelected(this, mSelectedValues, mPickerMode);
    }

    public void selectOption(Integer[] options) {
        for (int i = 0; i <= mPickerMode && i < options.length; i++) {
            // Each entry is an index into that picker's option list, and an index outside the list
            // leaves the slot unchanged. For example, in MODE_SINGLE with options {2} and a first
            // list [x, y, z], slot 0 becomes z.
            if (i >= 0 && i < mOptionMap.size() && mOptionMap.get(i) != null &&
                    options[i] >= 0 && options[i] < mOptionMap.get(i).size()) {
                mSelectedValues[i] = mOptionMap.get(i).get(options[i]);
            }
        }

        OnPickerSelected(this, mSelectedValues, mPickerMode);
    }

    public void changeDividerColor(NumberPicker picker, int color) {

        try {
            // NumberPicker exposes no API for the divider, so it is replaced through reflection
            Field dividerField = NumberPicker.class.getDeclaredField("mSelectionDivider");
            dividerField.setAccessible(true);
            ColorDrawable colorDrawable = new ColorDrawable(color);
            dividerField.set(picker, colorDrawable);
        } catch (Exception e) {
            // On failure the stack trace is printed and the picker keeps its default divider.
            e.printStackTrace();
        }
    }

    public Dialog showOptionsDialog() {
        if (mDialog != null) {
            // Only one dialog is kept open: the previous one is closed before a new one is built.
            mDialog.dismiss();
        }

        // Create the picker dialog
        final Dialog dialog = new Dialog(mContext, R.style.PaymentConfirmationDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_picker_select);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        NumberPicker pickers[] = new NumberPicker[]{
                (NumberPicker) dialog.findViewById(R.id.picker_dialog_picker_select_first),
                (NumberPicker) dialog.findViewById(R.id.picker_dialog_picker_select_second),
                (NumberPicker) dialog.findViewById(R.id.picker_dialog_picker_select_third)
        };

        // All three pickers are recoloured, including any that the mode hides below.
        for (int p = 0; p < 3; p++)
            changeDividerColor(pickers[p], ColorManager.getInstance().getColor(getContext(), R.color.c_light));

        //configure number picker display based on the selected mode
        switch (mPickerMode) {
            // Any mode other than the three constants matches no case and leaves the pickers
            // without option values.
            case MODE_TRIPLE:

                // set picker values for each of the pickers
                String[] pickerValues0 = new String[mOptionMap.get(FIRST_PICKER).size()];
                pickerValues0 = mOptionMap.get(FIRST_PICKER).toArray(pickerValues0);
                String[] pickerValues1 = new String[mOptionMap.get(SECOND_PICKER).size()];
                pickerValues1 = mOptionMap.get(SECOND_PICKER).toArray(pickerValues1);
                String[] pickerValues2 = new String[mOptionMap.get(THIRD_PICKER).size()];
                pickerValues2 = mOptionMap.get(THIRD_PICKER).toArray(pickerValues2);

                // set new set of values to the picker
                pickers[0].setMinValue(0);
                // The range runs from 0 to size - 1, clamped to 0 for an empty list. In the empty
                // case null displayed values make the wheel show plain numbers instead of labels.
                // For example, three options give range 0..2, labelled with those options.
                pickers[0].setMaxValue(Math.max(0, pickerValues0.length - 1));
                pickers[0].setDisplayedValues(pickerValues0.length > 0 ? pickerValues0 : null);

                pickers[1].setMinValue(0);
                pickers[1].setMaxValue(Math.max(0, pickerValues1.length - 1));
                pickers[1].setDisplayedValues(pickerValues1.length > 0 ? pickerValues1 : null);

                pickers[2].setMinValue(0);
                pickers[2].setMaxValue(Math.max(0, pickerValues2.length - 1));
                pickers[2].setDisplayedValues(pickerValues2.length > 0 ? pickerValues2 : null);
                break;

            case MODE_DOUBLE:
                // Only the first two wheels are used here.
                pickers[2].setVisibility(GONE); // hide the third picker.
                // set picker values for each of the pickers
                String[] pickerValues00 = new String[mOptionMap.get(FIRST_PICKER).size()];
                pickerValues00 = mOptionMap.get(FIRST_PICKER).toArray(pickerValues00);
                String[] pickerValues11 = new String[mOptionMap.get(SECOND_PICKER).size()];
                pickerValues11 = mOptionMap.get(SECOND_PICKER).toArray(pickerValues11);

                // set new set of values to the picker
                pickers[0].setMinValue(0);
                pickers[0].setMaxValue(Math.max(0, pickerValues00.length - 1));
                pickers[0].setDisplayedValues(pickerValues00.length > 0 ? pickerValues00 : null);

                pickers[1].setMinValue(0);
                pickers[1].setMaxValue(Math.max(0, pickerValues11.length - 1));
                pickers[1].setDisplayedValues(pickerValues11.length > 0 ? pickerValues11 : null);
                break;

            case MODE_SINGLE:
                pickers[2].setVisibility(GONE);
                pickers[1].setVisibility(GONE);

                // set picker values for each of the pickers
                String[] pickerValues000 = new String[mOptionMap.get(FIRST_PICKER).size()];
                pickerValues000 = mOptionMap.get(FIRST_PICKER).toArray(pickerValues000);

                // set new set of values to the picker
                pickers[0].setMinValue(0);
                pickers[0].setMaxValue(Math.max(0, pickerValues000.length - 1));
                pickers[0].setDisplayedValues(pickerValues000.length > 0 ? pickerValues000 : null);
                break;
        }

        // Shared by the cancel button and the end of the positive handler, so both close the
        // dialog the same way.
        OnClickListener onClickListener = v -> dialog.dismiss();

        // set the title of the list category label
        ((TextView) dialog.findViewById(R.id.lbl_dialog_picker_select_category)).setText(getTitle());

        // set positive click listener
        dialog.findViewById(R.id.btn_dialog_picker_select_positive).setOnClickListener((view) -> {
            // Every wheel is read, including hidden ones. A value outside that picker's option
            // indices leaves its slot unchanged.
            for (int p = 0; p < pickers.length; p++) {
                NumberPicker picker = pickers[p];
                ArrayList<String> pickerValues = mOptionMap.get(p);

                if (picker.getValue() >= 0 && picker.getValue() < pickerValues.size()) {
                    mSelectedValues[p] = mOptionMap.get(p).get(picker.getValue());
                }
            }

            // The listener or the field update runs before the dialog is dismissed.
            OnPickerSelected(this, mSelectedValues, mPickerMode);

            onClickListener.onClick(view);
        });

        dialog.findViewById(R.id.btn_dialog_picker_select_negative).setOnClickListener(onClickListener);

        // show dialog
        dialog.show();
        mDialog = dialog;

        return mDialog;
    }

    public void setOnPickerSelectedListener(OnPickerSelectedListener listener) {
        mPickerSelectedListener = listener;
    }

    /**
     * Without a listener the chosen values are shown in the field. Entries 0 through pickerCount
     * are each followed by a space, and a null entry becomes a single space, so {"A", null} with
     * count 1 gives "A  ". With a listener set, the field text is left to the listener.
     */
    public void OnPickerSelected(View view, String[] pickerValues, int pickerCount) {
        if (mPickerSelectedListener != null) {
            mPickerSelectedListener.OnPickerSelected(view, pickerValues, pickerCount);
        } else {
            String value = "";
            for (int i = 0; i <= pickerCount; i++) {
                value += ((pickerValues[i] != null) ? (pickerValues[i] + " ") : " ");
            }

            setText(value);
        }
    }

    @Override
    public void setEnabled(boolean value) {
        super.setEnabled(value);

        if (mIconDropDown != null) {
            // The drop-down icon, when one has been assigned, is shown only while the control is
            // enabled.
            mIconDropDown.setVisibility(value ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void setContentDescription(CharSequence contentDescription) {
        // The description is forwarded to the inner text box only when Common.IS_QA is set.
        // Otherwise it is dropped, since the base View implementation is not called.
        if (Common.IS_QA && mText != null) mText.getEditText().setContentDescription(contentDescription);
    }
}
