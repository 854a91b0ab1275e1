/*
 * Builds an edit screen with one percentage field per roommate from an AutoPayPwio, keeps the
 * typed values on a cloned copy, and on save checks their total before handing that copy back.
 * onCreate reads the serialized arguments, substitutes empty objects for missing ones and clones
 * mPwio into mEditedPwio, so it must run before onCreateView. mEditedPwio is the shared state:
 * each row's PercentageEditTextWatcher parses and reformats its field and writes the value onto
 * the matching Roommate. The save button sums those stored values, rejects totals outside 0 to
 * 100, passes the copy to the target fragment's callback and pops the back stack.
 */
package com.evremex.systems.rentcafe.resident.adcp.views;

import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.transition.Slide;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.classes.AutoPay;
import com.evremex.systems.rentcafe.resident.adcp.classes.AutoPayPwio;
import com.evremex.systems.rentcafe.resident.adcp.classes.Roommate;
import com.evremex.systems.rentcafe.resident.adcp.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;

public class PaymentAutopayPwioEditRoommateFragment extends Fragment
{
    public static final String FRAGMENT_NAME = "payment_auto_pay_new_style_pwio_edit_roommate";

    private static final String BUNDLE_AUTO_PAY = "auto_pay";
    private static final String BUNDLE_AUTO_PAY_PWIO = "auto_pay_pwio";

    /**
     * Only non-null arguments go into the bundle, and onCreate then falls back to new empty
     * objects for any key that is absent.
     */
    public static PaymentAutopayPwioEditRoommateFragment newInstance(AutoPay autoPay, AutoPayPwio pwio)
    {
        Fragment fragment = new PaymentAutopayPwioEditRoommateFragment();
        Bundle args = new Bundle();
        if (autoPay != null)
        {
            args.putSerializable(BUNDLE_AUTO_PAY, autoPay);
        }
        if (pwio != null)
        {
            args.putSerializable(BUNDLE_AUTO_PAY_PWIO, pwio);
        }
        fragment.setArguments(args);
        return (PaymentAutopayPwioEditRoommateFragment) fragment;
    }

    private AutoPay mAutoPay;
    private AutoPayPwio mPwio;
    /**
     * Copy returned by mPwio.clone(); the watchers write to it, and the save handler validates it
     * and passes it to the callback.
     */
    private AutoPayPwio mEditedPwio;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            Slide slideExit = new Slide();
            // The start edge is resolved against the layout direction, so under a right-to-left
            // layout the exit slides toward the right edge.
            slideExit.setSlideEdge(GravityCompat.getAbsoluteGravity(Gravity.START, getResources().getConfiguration().getLayoutDirection()));
            slideExit.setDuration(300);
            setExitTransition(slideExit);
        }

        if (getArguments() != null)
        {
            if (getArguments().containsKey(BUNDLE_AUTO_PAY_PWIO))
            {
                mPwio = (AutoPayPwio) getArguments().getSerializable(BUNDLE_AUTO_PAY_PWIO);
            }
            if (getArguments().containsKey(BUNDLE_AUTO_PAY))
            {
                mAutoPay = (AutoPay) getArguments().getSerializable(BUNDLE_AUTO_PAY);
            }
        }

        // After these defaults mEditedPwio is always set, so onCreateView and the watchers
        // dereference it without null checks.
        if (mAutoPay == null)
        {
            mAutoPay = new AutoPay();
        }
        if (mPwio == null)
        {
            mPwio = new AutoPayPwio();
        }

        mEditedPwio = mPwio.clone();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_payment_auto_pay_new_style_pwio_edit_roommates, container, false);

        TextView lblTitle = view.findViewById(R.id.lbl_fragment_payment_auto_pay_new_style_pwio_edit_roommates_title);
        lblTitle.setTextColor(ColorManager.getInstance().getColor(getContext(), R.color.secondary));

        String defaultPercentageToApply = "0";
        if (mEditedPwio != null)
        {
            defaultPercentageToApply = Double.toString(mEditedPwio.getPercentage());
        }

        TextView lblDescription = view.findViewById(R.id.lbl_fragment_payment_autopay_pwio_edit_roommates_percentage);
        lblDescription.setText(getString(R.string.payment_autopay_pwio_roommate_message, defaultPercentageToApply));

        LinearLayout root = view.findViewById(R.id.root_fragment_payment_auto_pay_new_style_pwio_edit_roommates);
        // Clears whatever the layout put in the container, so rows come only from the roommate
        // loop below.
        root.removeAllViews();

        // Uses the default locale with exactly two decimals, so a share of 33.5 is shown as
        // "33.50%" in an English locale.
        NumberFormat numberFormat = NumberFormat.getInstance();
        numberFormat.setMaximumFractionDigits(2);
        numberFormat.setMinimumFractionDigits(2);

        for (Roommate roommate : mEditedPwio.getRoommates())
        {
            View listItemPwioRoommate = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_payment_autopay_roommate, root, false);

            TextInputLayout txtName = listItemPwioRoommate.findViewById(R.id.input_list_item_auto_pay_new_style_pwio_edit_roommate);
            txtName.setHint(roommate.getName());

            TextInputEditText txtPercentage = listItemPwioRoommate.findViewById(R.id.txt_list_item_auto_pay_new_style_pwio_edit_roommate);
            txtPercentage.setText(numberFormat.format(roommate.getPercentage()) + "%");
            // The tag is the autoboxed Long roommate id, which findViewWithTag matches by equals
            // against the watcher's own autoboxed mRoommateId.
            txtPercentage.setTag(roommate.getRoommateId());
            // The watcher is attached after setText, so the initial formatted value does not
            // trigger a parse.
            txtPercentage.addTextChangedListener(new PercentageEditTextWatcher(roommate.getRoommateId()));

            root.addView(listItemPwioRoommate);

            // Overrides the inflated row height with the button_height_extra_large dimension; it
            // is set after addView, on the params the row already carries.
            if (listItemPwioRoommate.getLayoutParams() != null)
            {
                int height = (int) getResources().getDimension(R.dimen.button_height_extra_large);
                listItemPwioRoommate.getLayoutParams().height = height;
            }
        }

        View view_fragment_payment_auto_pay_new_style_pwio_edit_roommates_save = view.findViewById(R.id.btn_fragment_payment_auto_pay_new_style_pwio_edit_roommates_save);

        // mutate() gives this button its own drawable state, so the secondary-color tint does not
        // spread to other views sharing the background.
        view_fragment_payment_auto_pay_new_style_pwio_edit_roommates_save.getBackground().mutate()
                .setColorFilter(ColorManager.getInstance().getColor(getContext(), R.color.secondary), PorterDuff.Mode.SRC_IN);

        view_fragment_payment_auto_pay_new_style_pwio_edit_roommates_save.setOnClickListener(view1 -> {
            Common.hideSoftKeyboard(getActivity());

            boolean isError = false;
            String errorMessage = "";
            double totalPercentage = 0;

            // Sums the values the watchers stored on the roommates, not the text in the fields.
            for (Roommate roommate : mEditedPwio.getRoommates())
            {
                totalPercentage += roommate.getPercentage();
            }

            // percentage is not valid
            if (totalPercentage < 0 || totalPercentage > 100)
            {
                isError = true;
                errorMessage = getString(R.string.payment_autopay_pwio_roommate_invalid);
            }

            if (!isError)
            {
                // The edited copy is delivered only when the target fragment implements the
                // callback; a valid save leaves the screen whether or not a callback was made.
                if (getTargetFragment() != null && getTargetFragment() instanceof Common.PaymentAutoPayNewStylePwioRoommateEditCallback)
                {
                    ((Common.PaymentAutoPayNewStylePwioRoommateEditCallback) getTargetFragment()).onPwioRoommateEditCompleted(mEditedPwio);
                }
                getFragmentManager().popBackStack();
            }
            else if (errorMessage.length() > 0)
            {
                // The Snackbar needs an attached view, so an error raised after the view is gone
                // is dropped silently.
                if (getView() != null)
                {
                    Snackbar.make(getView(), errorMessage, Snackbar.LENGTH_LONG).show();
                }
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        Common.hideSoftKeyboard(getActivity());
        Common.logAnalyticContentView(getActivity(), getClass().getSimpleName(), Common.AnalyticsContentType.Payment.name());
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Runs the inactivity check on every resume, before the title and status bar are set.
        Common.checkUserInactivity(getActivity());
        Common.setCustomTitle(getActivity(), getString(R.string.payment_autopay_pwio_roommate));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            Window window = getActivity().getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // Recolors the status bar to background_dark_content on every resume on Lollipop and
            // later.
            window.setStatusBarColor(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content));
        }
    }

    /**
     *  Text watcher for editing/saving the percentage text for a particular roommate
     */
    private class PercentageEditTextWatcher implements TextWatcher
    {
        private final long mRoommateId;
        /**
         * Last text this watcher wrote into the field; text equal to it is treated as already
         * formatted and skipped.
         */
        private String mCurrentString = "";

        PercentageEditTextWatcher(long roommateId)
        {
            this.mRoommateId = roommateId;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after)
        {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count)
        {

        }

        @Override
        public void afterTextChanged(Editable editable)
        {
            if (!editable.toString().equals(mCurrentString))
            {
                EditText txtPercentage = null;
                // Finds this roommate's field by its id tag so the watcher can be detached while
                // the field is rewritten, keeping setText from re-entering afterTextChanged.
                if (getView() != null && getView().findViewWithTag(mRoommateId) != null)
                {
                    txtPercentage = PaymentAutopayPwioEditRoommateFragment.this.getView().findViewWithTag(mRoommateId);
                }

                if (txtPercentage != null)
                {
                    txtPercentage.removeTextChangedListener(this);
                }

                Roommate roommate = null;
                // Linear search by id; if ids repeat, the last matching roommate is the one
                // updated.
                for (Roommate r : mEditedPwio.getRoommates())
                {
                    if (r.getRoommateId() == mRoommateId)
                    {
                        roommate = r;
                    }
                }

                StringBuilder cleanString = new StringBuilder();
                try
                {
                    // Drops every non-digit, including the decimal separator and '%', so the
                    // digits are read as hundredths; for example, typing "0" into "5.00%" gives
                    // "5.000%", which becomes "5000", 50.00, and is shown as "50.00%".
                    String cleanPercentage = editable.toString().replaceAll("\\D+", "");

                    // Only the first five digits are kept, capping the raw value at 999.99 before
                    // the clamp below.
                    if (cleanPercentage.length() >= 6)
                    {
                        cleanPercentage = cleanPercentage.substring(0, 5);
                    }

                    BigDecimal parsed = new BigDecimal(cleanPercentage);
                    // The scale of 2 is kept through the division, so 12345 becomes 123.45, and
                    // that is then clamped to 100.
                    double percent = parsed.setScale(2, BigDecimal.ROUND_FLOOR).divide(new BigDecimal(100), BigDecimal.ROUND_FLOOR).doubleValue();

                    if (percent > 100)
                    {
                        percent = 100;
                    }
                    else if (percent < 0)
                    {
                        percent = 0;
                    }

                    roommate.setPercentage(percent);

                    // A zero result leaves the field empty instead of showing "0.00%".
                    if (percent != 0)
                    {
                        DecimalFormat formater = new DecimalFormat();
                        formater.setMinimumFractionDigits(2);
                        formater.setMaximumFractionDigits(2);
                        cleanString.append(formater.format(percent));
                        cleanString.append("%");
                    }
                    else
                    {
                        cleanString = new StringBuilder();
                    }

                }
                catch (Exception exception)
                {
                    roommate.setPercentage(0);
                }

                // Stored before setText so the next edit is compared against the text this watcher
                // produced.
                mCurrentString = cleanString.toString();

                if (txtPercentage != null)
                {
                    txtPercentage.setText(cleanString.toString());
                    // The length check avoids a selection index of -1 when the field was cleared.
                    if (txtPercentage.getText().toString().length() > 0)
                    {
                        // keep the cursor in front of the trailing '%'
                        txtPercentage.setSelection(txtPercentage.getText().toString().length() - 1);
                    }
                    // Re-attached only after the rewrite, so the next user keystroke is handled
                    // again.
                    txtPercentage.addTextChangedListener(this);
                }
            }
        }
    }
}
