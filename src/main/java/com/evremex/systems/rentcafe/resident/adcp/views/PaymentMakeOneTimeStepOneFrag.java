/*
 * Runs the first step of a one-time payment: the resident picks the full balance, a custom amount
 * or a percentage of the balance, reads notices about payment rules and a deferral option, then
 * taps Next to move on to choosing an account. The host PaymentMakeOneTimeActivity holds the
 * shared state: the payment detail, the account balance, whether a custom amount is selected and
 * the custom amount itself. The three RadioBalanceView fields are linked so that one of them is
 * checked at a time, and their click and balance-set commands push each change to the host. The
 * Next button's alpha is both its look and the flag that a choice is checked: 1.0 when checked,
 * 0.5 when not. Next writes the chosen amount into the payment detail and replaces this fragment
 * with PaymentAccountsFragment on the back stack.
 */
package com.evremex.systems.rentcafe.resident.adcp.views;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.classes.PaymentDetail;
import com.evremex.systems.rentcafe.resident.adcp.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.adcp.controls.IconTextView;
import com.evremex.systems.rentcafe.resident.adcp.controls.RadioBalanceView;
import com.evremex.systems.rentcafe.resident.adcp.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;
import com.evremex.systems.rentcafe.resident.adcp.utils.Formatter;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * Of the PaymentActivityListener callbacks, only OnErrorMessage does any work here; the others
 * have empty bodies.
 */
public class PaymentMakeOneTimeStepOneFrag extends Fragment implements Common.PaymentActivityListener {
    /**
     * Comes from the host activity in onCreateView; the Next handler reads its allowance flags
     * again from here rather than from the cached booleans below.
     */
    private PaymentDetail mPaymentDetail;

    /**
     * Copied once in onCreateView and false by default, so a missing payment detail locks the
     * custom and percentage options and shows the full-payment-only notice.
     */
    private boolean mPartialPaymentsAllowed, mPrePaymentsAllowed;
    private TextView mErrorLabel, mTitleLabel;
    /**
     * The full-balance, custom-amount and percentage options; any click on one of them triggers
     * the shared command that updates the Next alpha and the host's custom flag.
     */
    private RadioBalanceView mCurrentBalanceView, mCustomBalanceView, mPercentageView;
    /**
     * Its alpha is also tested in the click handler, so changing the 1.0f or 0.5f values changes
     * when Next is allowed to proceed.
     */
    private Button mNextBtn;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the three options-menu overrides below are never invoked for this
        // fragment.
        setHasOptionsMenu(true);//adds the options menu
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //log analytics
        Common.logAnalyticContentView(getActivity(), this.getClass().getSimpleName(), Common.AnalyticsContentType.Payment.name());

        // Kept as a final local so that the listeners and commands created below can read balances
        // from the host and write into it.
        final PaymentMakeOneTimeActivity activity = (PaymentMakeOneTimeActivity) getActivity();
        LinearLayout contentView = (LinearLayout) inflater.inflate(R.layout.fragment_payment_make_one_time_step_one, container, false);

        if (getActivity() instanceof PaymentMakeOneTimeActivity) {
            ((PaymentMakeOneTimeActivity) getActivity()).setPaymentStep(0);
            mPaymentDetail = ((PaymentMakeOneTimeActivity) getActivity()).getPaymentDetail();
        }

        // Skipped when there is no payment detail, which leaves both allowance flags false.
        if (mPaymentDetail != null) {
            mPartialPaymentsAllowed = mPaymentDetail.isPartialPaymentAllowed();
            mPrePaymentsAllowed = mPaymentDetail.isPrepaymentAllowed();
        }

        //assign the UI elements
        mErrorLabel = (TextView) contentView.findViewById(R.id.lbl_fragment_payment_make_onetime_step_one_error);
        mTitleLabel = (TextView) contentView.findViewById(R.id.lbl_fragment_payment_make_one_time_step_one_title);
        // The title is made focusable and focused so that initial focus rests on it rather than on
        // one of the amount fields; the option click handlers move focus back here too.
        mTitleLabel.setFocusable(true);
        mTitleLabel.setFocusableInTouchMode(true);
        mTitleLabel.requestFocus();
        mTitleLabel.setTextColor(ColorManager.getInstance().getColor(getActivity(), R.color.secondary));

        mCurrentBalanceView = (RadioBalanceView) contentView.findViewById(R.id.rbv_CurrentBalance);
        mCurrentBalanceView.getRadioButton().setContentDescription(getString(R.string.acc_id_payment_pay_total_balance));
        // Balance amounts shown in these views use the resident profile's currency code.
        mCurrentBalanceView.setCurrencyCode(Common.getResidentProfile(getActivity()).getCurrencyCode());
        mCurrentBalanceView.setText(getString(R.string.payment_pay_total));
        mCurrentBalanceView.setBalance(activity.getAccountBalance());
        // The full-balance amount is display only; the resident can only select or unselect this
        // option.
        mCurrentBalanceView.setBalanceEditable(false);
        mCurrentBalanceView.getEditText().setContentDescription(getString(R.string.payment_pay_total) + " " + activity.getAccountBalance());
        // Selecting the full balance hides the keyboard and moves focus to the title, so neither
        // the custom nor the percentage field keeps focus.
        mCurrentBalanceView.addOnClickEvent(() -> {
            Common.hideSoftKeyboard(getActivity());
            mTitleLabel.requestFocus();
        });

        // The percentage option needs all three conditions: partial payments allowed, a positive
        // account balance and the profile setting. For example, a balance of 0 hides the
        // percentage view and also hides the custom view's detail label, which would otherwise
        // show the custom amount as a percentage of the balance.
        boolean showPercentage = mPartialPaymentsAllowed && activity.getAccountBalance() > 0 && Common.getResidentProfile(getActivity()).shouldShowPaymentPercentageBox();

        mCustomBalanceView = (RadioBalanceView) contentView.findViewById(R.id.rbv_CustomBalance);
        mCustomBalanceView.getRadioButton().setContentDescription(getString(R.string.acc_id_payment_pay_custom_amount));
        mCustomBalanceView.setCurrencyCode(Common.getResidentProfile(getActivity()).getCurrencyCode());
        mCustomBalanceView.setText(getString(R.string.payment_pay_custom_amount));
        // The placeholder is zero formatted in the resident's currency, and it shows whenever the
        // custom field's text is empty.
        mCustomBalanceView.setPlaceholder(Formatter.getCurrencyFormatter(Common.getResidentProfile(getActivity()).getCurrencyCode()).format(0.00));
        mCustomBalanceView.getBalanceDetailLabel().setVisibility(showPercentage ? View.VISIBLE : View.GONE);

        // When only full payment is allowed, the custom field cannot take focus and its radio
        // button is disabled; a tap instead opens an information dialog with the full-payment-only
        // message.
        if (!mPartialPaymentsAllowed && !mPrePaymentsAllowed) {
            mCustomBalanceView.getEditText().setFocusableInTouchMode(false);
            mCustomBalanceView.getEditText().setFocusable(false);
            mCustomBalanceView.getRadioButton().setEnabled(false);
            mCustomBalanceView.setEnabled(false);
            mCustomBalanceView.addOnClickEvent(() -> {
                Common.createInformationDialog(getActivity(), "", getString(R.string.payment_pay_invalid_full));
            });
        }

        // Fixed at exactly two fraction digits in the default locale, so 12.5 formats as 12.50; it
        // is shared by the percentage placeholder and the percentage text watcher.
        final DecimalFormat decimalFormatter = new DecimalFormat();
        decimalFormatter.setMinimumFractionDigits(2);
        decimalFormatter.setMaximumFractionDigits(2);

        mPercentageView = (RadioBalanceView) contentView.findViewById(R.id.rbv_percentage);
        mPercentageView.setInputMode(RadioBalanceView.InputMode.Percentage);
        mPercentageView.setText(getString(R.string.payment_pay_percentage));
        mPercentageView.setVisibility(showPercentage ? View.VISIBLE : View.GONE);
        // The placeholder is zero with two decimals followed by a percent sign.
        mPercentageView.setPlaceholder(String.format("%s%%", decimalFormatter.format(0.00)));
        mPercentageView.getBalanceDetailLabel().setVisibility(View.VISIBLE);

        // This is the same lockout as for the custom amount, so when only full payment is allowed
        // the full balance is the only option that can be chosen.
        if (!mPartialPaymentsAllowed && !mPrePaymentsAllowed) {
            mPercentageView.getEditText().setFocusableInTouchMode(false);
            mPercentageView.getEditText().setFocusable(false);
            mPercentageView.getRadioButton().setEnabled(false);
            mPercentageView.setEnabled(false);
            mPercentageView.addOnClickEvent(() -> {
                Common.createInformationDialog(getActivity(), "", getString(R.string.payment_pay_invalid_full));
            });
        }

        //link the three radio button views so that only one can be checked at a time
        mCurrentBalanceView.linkView(mCustomBalanceView);
        // Together the three linkView calls cover each pair of options, which keeps the selection
        // exclusive.
        mCurrentBalanceView.linkView(mPercentageView);
        mCustomBalanceView.linkView(mPercentageView);

        //display links and narrative if deferral is enabled
        final ResidentProfile residentProfile = Common.getResidentProfile(activity);
        // Deferral shows only when the profile enables it, has a non-empty deferral URL and
        // reports a known status. The same flag hides the section and makes the click handler
        // return early.
        final boolean enableDeferral = residentProfile.isPaymentDeferralEnabled()
                && residentProfile.getPaymentDeferralUrl() != null
                && residentProfile.getPaymentDeferralUrl().length() > 0
                && residentProfile.getPaymentDeferralStatus() != Common.PaymentDeferralStatus.Unknown;

        //set visibility
        contentView.findViewById(R.id.section_fragment_payment_make_one_time_step_one_deferral).setVisibility(enableDeferral ? View.VISIBLE : View.GONE);

        //assign the UI
        final IconTextView payDeferral = (IconTextView) contentView.findViewById(R.id.lbl_fragment_payment_step_one_deferral);
        // The deferral row has no icon: a header and a sub-text in the base and light text colors.
        payDeferral.setIconVisibility(View.GONE);
        payDeferral.getHeader().setTextColor(ColorManager.getInstance().getColor(getContext(), R.color.c_text_color_base));
        payDeferral.setHeaderText(getString(R.string.payment_pay_deferral_title));
        payDeferral.getSubHeader().setTextColor(ColorManager.getInstance().getColor(getContext(), R.color.c_light_x2));
        payDeferral.setSubText(getString(R.string.payment_pay_deferral_message));
        payDeferral.setSubTextVisible(View.VISIBLE);

        final View deferralColorView = contentView.findViewById(R.id.color_fragment_payment_step_one_deferral);
        // mutate gives this view its own copy of the background drawable, so the tertiary tint
        // does not spread to other views that share the drawable.
        deferralColorView.getBackground().mutate().setColorFilter(ColorManager.getInstance().getColor(getActivity(), R.color.tertiary), PorterDuff.Mode.SRC_IN);

        // A tap builds a full-screen narrative dialog on each click. Its body and button text
        // depend on the current deferral status.
        payDeferral.setOnClickListener(view -> {
            //if deferrals are not available, do nothing.
            if (!enableDeferral) return;

            //prepare the dialog
            final Dialog dialog = new Dialog(activity, R.style.PaymentConfirmationDialog);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_narrative_view);
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // Tapping the dialog's background or its info bar cancels the dialog; back and outside
            // touches cancel it as well.
            dialog.findViewById(R.id.section_dialog_narrative_view_background).setOnClickListener(view1 -> dialog.cancel());
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);

            //assign the title
            TextView title = (TextView) dialog.findViewById(R.id.lbl_dialog_narrative_view_title);
            title.setText(getString(R.string.payment_pay_deferral_title));

            //assign the body and buttonText
            final StringBuilder body = new StringBuilder();
            // This stays empty for any status not listed in the switch; the body then holds only
            // the narrative.
            String buttonText = "";

            body.append(residentProfile.getPaymentDeferralNarrative());
            // A blank line separates the narrative from the status message only when there is a
            // narrative.
            if (body.length() > 0) body.append("\n\n");

            // Each status adds its own message. Requested uses the continue label, Approved uses
            // the sign label, and every other listed status uses the view label.
            switch (residentProfile.getPaymentDeferralStatus()) {
                case Requested: {
                    buttonText = getString(R.string.label_continue);
                    body.append(getString(R.string.payment_pay_deferral_requested));
                    break;
                }
                case Received: {
                    buttonText = getString(R.string.payment_pay_deferral_view);
                    body.append(getString(R.string.payment_pay_deferral_received));
                    break;
                }
                case InReview: {
                    buttonText = getString(R.string.payment_pay_deferral_view);
                    body.append(getString(R.string.payment_pay_deferral_in_review));
                    break;
                }
                case Approved: {
                    buttonText = getString(R.string.payment_pay_deferral_sign);
                    body.append(getString(R.string.payment_pay_deferral_approved));
                    break;
                }
                case ReadyToPost: {
                    buttonText = getString(R.string.payment_pay_deferral_view);
                    body.append(getString(R.string.payment_pay_deferral_ready_to_post));
                    break;
                }
                case Posted: {
                    buttonText = getString(R.string.payment_pay_deferral_view);
                    body.append(getString(R.string.payment_pay_deferral_posted));
                    break;
                }
                case Denied: {
                    buttonText = getString(R.string.payment_pay_deferral_view);
                    body.append(getString(R.string.payment_pay_deferral_denied));
                    break;
                }
                default: {
                    break;
                }
            }

            final TextView bodyText = (TextView) dialog.findViewById(R.id.lbl_dialog_narrative_view_text);
            bodyText.setText(body);

            final Button actionButton = (Button) dialog.findViewById(R.id.btn_dialog_narrative_view_action);
            actionButton.getBackground().mutate().setColorFilter(ColorManager.getInstance().getColor(getContext(), R.color.secondary), PorterDuff.Mode.SRC_IN);
            actionButton.setVisibility(View.VISIBLE);
            actionButton.setText(buttonText);
            // The action closes the dialog and opens BlankActivity, which is told to host
            // WebViewFragment loaded with the deferral URL.
            actionButton.setOnClickListener(view1 -> {
                //dismiss the dialog
                dialog.dismiss();

                //build bundled arguments
                final Bundle startFragmentArgs = new Bundle();
                // These are arguments for the web view: the deferral URL, the menu title, back
                // navigation allowed and no cancel control.
                startFragmentArgs.putString("bundle_key_url", residentProfile.getPaymentDeferralUrl());
                startFragmentArgs.putString("bundle_key_title", getString(R.string.menu_payments_deferral));
                startFragmentArgs.putBoolean("bundle_key_can_go_back", true);
                startFragmentArgs.putBoolean("bundle_key_show_cancel", false);

                final Bundle bundle = new Bundle();
                // This outer bundle names the fragment class to start, passes its arguments and
                // the title, and includes the resident profile as a Serializable.
                bundle.putString("bundle_key_start_with_fragment_name", WebViewFragment.class.getCanonicalName());
                bundle.putParcelable("bundle_key_start_fragment_with_args", startFragmentArgs);
                bundle.putString("bundle_key_fragment_title", getContext().getString(R.string.menu_payments_deferral));
                bundle.putSerializable("bundle_key_selected_profile", Common.getResidentProfile(getActivity()));

                //create intent for blank activity
                final Intent intent = new Intent(getActivity(), BlankActivity.class);
                intent.putExtras(bundle);

                //start the activity
                startActivity(intent);
            });

            //create on touch for the info bar to cancel the dialog
            dialog.findViewById(R.id.bar_dialog_narrative_view_info).setOnClickListener(view1 -> dialog.cancel());

            //show the dialog
            dialog.show();
        });
        //END - PayDeferral

        //START - Notify
        final IconTextView payNotify = (IconTextView) contentView.findViewById(R.id.fragment_payment_step_one_notify);
        payNotify.getHeader().setTextColor(ColorManager.getInstance().getColor(getContext(), R.color.c_text_color_base));
        payNotify.getSubHeader().setTextColor(ColorManager.getInstance().getColor(getContext(), R.color.c_light_x2));

        final View notifyColorView = contentView.findViewById(R.id.color_fragment_payment_step_one_notify);
        notifyColorView.getBackground().mutate().setColorFilter(ColorManager.getInstance().getColor(getActivity(), R.color.tertiary), PorterDuff.Mode.SRC_IN);

        // Gathers at most two narratives: one about payment limits and one about fees.
        final StringBuilder notifySubText = new StringBuilder();
        //assign the sub-header text from what is allowed from the PaymentDetail
        if (!mPrePaymentsAllowed && !mPartialPaymentsAllowed) {
            // The cases are: neither allowed gives the full-only text, partial only gives the
            // no-prepayment text, and prepayment only gives the no-partial text. When both are
            // allowed, nothing is added here.
            notifySubText.append(Formatter.formatCustomNarrative(getString(R.string.payment_pay_invalid_full)));
        } else if (!mPrePaymentsAllowed && mPartialPaymentsAllowed) {
            notifySubText.append(Formatter.formatCustomNarrative(getString(R.string.payment_pay_invalid_prepay)));
        } else if (mPrePaymentsAllowed && !mPartialPaymentsAllowed) {
            notifySubText.append(Formatter.formatCustomNarrative(getString(R.string.payment_pay_invalid_partial)));
        }

        if (!residentProfile.isInternational()) {
            // The fee narrative is added for non-international profiles. The fee-calculation
            // format string gets the word "service" when isPP2 is true, otherwise "convenience".
            notifySubText.append(Formatter.formatCustomNarrative(String.format(getString(R.string.payment_fee_calculation), getString(residentProfile.isPP2() ? R.string.service : R.string.convenience))));
        }

        payNotify.setSubText(notifySubText.toString());
        payNotify.setHeaderText(getString(R.string.payment_pay_note));
        // The notice is hidden only when both parts are empty, that is for an international
        // profile with both partial and prepayment allowed.
        payNotify.setVisibility(notifySubText.toString().length() > 0 ? View.VISIBLE : View.GONE);
        //END - Notify

        // Add Next button
        mNextBtn = (Button) contentView.findViewById(R.id.btn_fragment_payment_make_one_time_select_payment_account);
        mNextBtn.getBackground().mutate().setColorFilter(ColorManager.getInstance().getColor(getActivity(), R.color.secondary), PorterDuff.Mode.SRC_IN);
        // Before validating, Next refreshes the host's custom amount from whichever flexible
        // option is checked, so a value typed without pressing DONE is still used.
        mNextBtn.setOnClickListener(view -> {

            // A checked custom option passes its balance as is. A checked percentage with a
            // positive balance becomes an amount, for example 25 percent of a 1200.00 profile
            // balance gives 1200 * 0.25 = 300.00. When full balance is checked, nothing is written
            // here.
            if (mPaymentDetail.isPartialPaymentAllowed() || mPaymentDetail.isPrepaymentAllowed()) {
                if (mCustomBalanceView.getButtonChecked()) {
                    activity.setSelectedCustomBalance(true);
                    activity.setCustomBalance(mCustomBalanceView.getBalance());
                } else if (mPercentageView.getButtonChecked() && activity.getAccountBalance() > 0) {
                    double enteredPercentage = mPercentageView.getPercentage();
                    double enteredBalance = activity.getResidentProfile().getAccountBalance() * (enteredPercentage / 100);
                    activity.setSelectedCustomBalance(true);
                    activity.setCustomBalance(enteredBalance);
                }
            }

            // Moves on only when the host accepts the selected amount and the button is at full
            // alpha, meaning one option is checked; otherwise the tap does nothing here.
            if (activity.isValidPaymentAmount(activity.getSelectedAccountBalance()) && mNextBtn.getAlpha() == 1.0f) {
                // Set val to Payment Detail
                activity.getPaymentDetail().setPaymentAmount(activity.getSelectedAccountBalance());

                // Create Accounts Fragment in Make One Time Mode
                PaymentAccountsFragment newFragment = PaymentAccountsFragment.newInstance(
                        PaymentAccountsFragment.PaymentAccountsPageMode.MakeOneTimePayment);

                // The replace uses slide animations and is added to the back stack under the
                // accounts fragment's canonical name, so back returns to this step.
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.anim.frag_slide_in_right, R.anim.frag_slide_out_left, R.anim.frag_slide_in_left, R.anim.frag_slide_out_right);
                transaction.replace(R.id.activity_payment_make_one_time_container, newFragment, PaymentAccountsFragment.class.getCanonicalName());
                transaction.addToBackStack(PaymentAccountsFragment.class.getCanonicalName());
                transaction.commit();
            }
        });

        // Shared selection command: Next goes to full alpha once any option is checked, and the
        // host learns whether the custom or percentage path is active.
        RadioBalanceView.InterfaceCommand command = () -> {
            mNextBtn.setAlpha(mCurrentBalanceView.getButtonChecked() || mCustomBalanceView.getButtonChecked() || mPercentageView.getButtonChecked() ? 1.0f : 0.5f);
            activity.setSelectedCustomBalance(mCustomBalanceView.getButtonChecked() || mPercentageView.getButtonChecked());
        };

        // Copies the custom view's balance into the host whenever that view's balance-set commands
        // run.
        RadioBalanceView.InterfaceCommand customCommand = () -> {
            activity.setCustomBalance(mCustomBalanceView.getBalance());
        };

        // Turns the percentage into an amount of the profile balance; with a balance of zero or
        // less, the host's custom amount is left as it was.
        RadioBalanceView.InterfaceCommand percentageCommand = () -> {
            if (activity.getResidentProfile().getAccountBalance() > 0) {
                double enteredPercentage = mPercentageView.getPercentage();
                double enteredBalance = activity.getResidentProfile().getAccountBalance() * (enteredPercentage / 100);
                activity.setCustomBalance(enteredBalance);
            }
        };

        // Runs once right away so the Next alpha and the host's custom flag match the initial
        // radio state before any tap.
        command.execute();
        // Registering on each option means any change of selection runs the command; the
        // percentage view is registered further down.
        mCurrentBalanceView.addOnClickEvent(command);
        mCustomBalanceView.addOnClickEvent(command);
        mCustomBalanceView.addOnBalanceSetEvent(customCommand);

        //tie this event to the keyboard "DONE" button and update the setBalance event.
        mCustomBalanceView.getEditText().setOnEditorActionListener((v, actionId, event) -> {
            // Only the keyboard DONE action parses the typed amount; other editor actions fall
            // through to the return.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                final InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                // toggleSoftInput toggles rather than hides, so it closes the keyboard on the
                // assumption that it is open while the resident types.
                imm.toggleSoftInput(0, 0);
                mCustomBalanceView.requestFocus();
                double value;

                final String rawAmount = v.getText().toString();

                try {
                    // The default-locale parser throws on text that begins with a non-number, such
                    // as a currency symbol added by the text watcher. Such text goes to the
                    // fallback.
                    value = NumberFormat.getInstance(Locale.getDefault()).parse(rawAmount).doubleValue();
                } catch (final Exception exception) {
                    try {
                        final StringBuilder builder = new StringBuilder();
                        // Keeps only digits, dots and commas. For example "$1,234.56" becomes
                        // "1,234.56", which parses as 1234.56 in a locale that uses comma
                        // grouping; empty or unparsable text ends as 0.00.
                        for (int x = 0; x < rawAmount.length(); x++) {
                            final Character currentCharacter = rawAmount.charAt(x);
                            if (Character.isDigit(currentCharacter) || currentCharacter == '.' || currentCharacter == ',') {
                                builder.append(currentCharacter);
                            }
                        }
                        final String cleanAmount = builder.toString();
                        value = NumberFormat.getInstance(Locale.getDefault()).parse(cleanAmount).doubleValue();
                    } catch (final Exception ignored) {
                        value = 0.00;
                    }
                }

                // Stores the parsed value and runs the commands registered under onBalanceSet, so
                // the host's custom amount follows the field.
                mCustomBalanceView.setBalance(value);
                mCustomBalanceView.executeCommandForEvent("onBalanceSet");
                //set the content description for the edit text
                mCustomBalanceView.getEditText().setContentDescription(getString(R.string.payment_pay_custom_amount) + " " + value);
            }
            // Returning false leaves the action unconsumed, so the default DONE handling still
            // runs.
            return false;
        });

        //listen to text changes to format the entry as currency
        mCustomBalanceView.getEditText().addTextChangedListener(new TextWatcher() {
            // Holds the last text this watcher wrote itself, so the change caused by its own
            // setText is recognized and skipped.
            private String mCurrentString = "";

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                //ensure the event wasn't already handled
                if (!s.toString().equals(mCurrentString)) {

                    //remove the listener to avoid recursive listener calls
                    mCustomBalanceView.getEditText().removeTextChangedListener(this);

                    // d and output stay 0.00 and empty unless the digits parse, so any failure
                    // clears the field.
                    double d = 0.00;
                    String output = "";

                    try {
                        //strip all non-digit characters from the string
                        String cleanString = s.toString().replaceAll("\\D+", "");

                        //ensure the user has not exceeded the currency character limit (99999.99)
                        if (cleanString.length() >= 8) {
                            // Keeps the first seven digits, which caps the value at 99999.99; for
                            // example the digits 123456789 become 1234567, that is 12345.67.
                            cleanString = cleanString.substring(0, 7);
                        }

                        //treat the last 2 digits as the decimal places
                        if (cleanString.length() > 0) {
                            // Digits are read as cents: "1234" becomes 1234.00, divided by 100 at
                            // the same scale gives 12.34. A single "5" gives 0.05.
                            BigDecimal parsed = new BigDecimal(cleanString).setScale(2, BigDecimal.ROUND_FLOOR).divide(new BigDecimal(100), BigDecimal.ROUND_FLOOR);
                            d = parsed.doubleValue();
                        } else {
                            d = 0.00;
                        }

                        //if the number is negative, then set it to 0
                        if (d < 0.00) d = 0.00;

                        // Zero stays as empty text, so the placeholder shows again. A non-zero
                        // value is formatted in the profile's currency, or in "usd" when there is
                        // no profile.
                        if (d != 0.00) {

                            String currencyCode = "usd";
                            final ResidentProfile profile = Common.getResidentProfile(getActivity());
                            if (profile != null) currencyCode = profile.getCurrencyCode();

                            output = Formatter.getCurrencyFormatter(currencyCode).format(d);
                        }

                    } catch (Exception  e) {
                        // Errors are only logged; output stays empty, so the field is cleared.
                        Common.logException(e);
                    }

                    //add the string to the edit text value
                    mCurrentString = output;
                    // Written while this watcher is detached, and the cursor is then moved to the
                    // end so new digits are appended as further cents.
                    mCustomBalanceView.getEditText().setText(output);
                    mCustomBalanceView.getEditText().setSelection(mCustomBalanceView.getEditText().getText().toString().length());

                    //now add the listener back, subsequent text changes will trigger it again
                    mCustomBalanceView.getEditText().addTextChangedListener(this);

                    //Percentage
                    NumberFormat percentFormat = NumberFormat.getPercentInstance();
                    // The percent formatter scales a fraction by 100 with two digits, rounding
                    // down. For example 300.00 of a 1200.00 balance gives 0.25, shown as "25.00%".
                    percentFormat.setMinimumFractionDigits(2);
                    percentFormat.setMaximumFractionDigits(2);
                    percentFormat.setRoundingMode(RoundingMode.DOWN);

                    // With a balance of zero or less, the label is cleared instead of dividing by
                    // it.
                    double total = Common.getResidentProfile(getActivity()).getAccountBalance();

                    if(total>0){
                        double currentPercentage = d/total;
                        mCustomBalanceView.getBalanceDetailLabel().setText(percentFormat.format(currentPercentage));
                    }
                    else{
                        mCustomBalanceView.getBalanceDetailLabel().setText("");
                    }


                }
            }
        });

        //add the percentage view to enable/disable next button and add listener to command
        mPercentageView.addOnClickEvent(command);
        // The percentage view joins the shared selection command, and its balance-set event
        // converts the percentage into the host's custom amount.
        mPercentageView.addOnBalanceSetEvent(percentageCommand);

        //add listener to percentage box
        mPercentageView.getEditText().addTextChangedListener(new TextWatcher() {
            // Holds the last text this watcher wrote, so its own setText does not run the
            // formatting again.
            private String mCurrentString = "";

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                //ensure the event wasn't already handled
                if (!s.toString().equals(mCurrentString)) {

                    //remove the listener to avoid recursive listener calls
                    mPercentageView.getEditText().removeTextChangedListener(this);

                    double d = 0.00;
                    StringBuilder builder = new StringBuilder();

                    try {
                        //strip all non-digit characters from the string
                        String cleanString = s.toString().replaceAll("\\D+", "");

                        //ensure the user has not exceeded the character limit (999.99)
                        if (cleanString.length() >= 6) {
                            // Keeps the first five digits, which gives at most 999.99 before the
                            // clamp below; for example "12345" becomes 123.45 and is then clamped
                            // to 100.00.
                            cleanString = cleanString.substring(0, 5);
                        }

                        //treat the last 2 digits as the decimal places
                        if (cleanString.length() > 0) {
                            BigDecimal parsed = new BigDecimal(cleanString).setScale(2, BigDecimal.ROUND_FLOOR).divide(new BigDecimal(100), BigDecimal.ROUND_FLOOR);
                            d = parsed.doubleValue();
                        } else {
                            d = 0.00;
                        }

                        //if the number is more than 100, then set it to 100
                        if (d > 100.00) d = 100.00;
                            //if the number is less than 0, then set it to 0
                        else if (d < 0.00) d = 0.00;

                        if (d != 0.00) {

                            // A non-zero percentage shows with two decimals and a trailing "%";
                            // zero leaves the text empty so the placeholder shows.
                            builder.append(decimalFormatter.format(d));
                            builder.append("%");
                        }
                        else{
                            builder = new StringBuilder();
                        }

                    } catch (Exception  e) {
                        Common.logException(e);
                    }

                    // Uses the clamped percentage against the profile balance. For example 12.5
                    // percent of 1200.00 is 150.00, shown in the detail label.
                    double newValue = activity.getResidentProfile().getAccountBalance() * (d / 100);

                    //add the string to the edit text value
                    mCurrentString = builder.toString();
                    mPercentageView.getEditText().setText(builder);
                    // The cursor goes just before the trailing "%", so typed digits land ahead of
                    // the sign; empty text puts it at 0.
                    mPercentageView.getEditText().setSelection(mPercentageView.getEditText().getText().toString().length() > 0 ? mPercentageView.getEditText().getText().toString().length()-1:0);
                    mPercentageView.getEditText().addTextChangedListener(this);

                    //update the detail label with the resulting amount
                    mPercentageView.getBalanceDetailLabel().setVisibility(View.VISIBLE);
                    final ResidentProfile profile = Common.getResidentProfile(getActivity());
                    String currencyCode = "usd";
                    if(profile != null){ currencyCode = profile.getCurrencyCode(); }
                    // Falls back to "usd" when no profile is available, the same as in the custom
                    // amount watcher.
                    mPercentageView.getBalanceDetailLabel().setText(Formatter.getCurrencyFormatter(currencyCode).format(newValue));
                }
            }
        });

        //set content descriptions for QA
        if (Common.IS_QA) {
            // In QA builds these identifiers replace the content descriptions set above, including
            // the full-balance field's spoken amount.
            mErrorLabel.setContentDescription(getString(R.string.acc_id_one_time_payment_amount_error));
            mTitleLabel.setContentDescription(getString(R.string.acc_id_general_header_title));
            contentView.findViewById(R.id.lbl_fragment_payment_make_one_time_step_one_subheader).setContentDescription(getString(R.string.acc_id_general_header_detail));
            mCurrentBalanceView.setContentDescription(getString(R.string.acc_id_one_time_payment_amount_pay_full));
            mCurrentBalanceView.getEditText().setContentDescription(getString(R.string.acc_id_one_time_payment_amount_pay_full_amount));
            mCurrentBalanceView.getRadioLabel().setContentDescription(getString(R.string.acc_id_one_time_payment_amount_pay_full_title));
            mCustomBalanceView.getEditText().setContentDescription(getString(R.string.acc_id_one_time_payment_amount_pay_custom));
            mCustomBalanceView.getRadioLabel().setContentDescription(getString(R.string.acc_id_one_time_payment_amount_pay_custom_title));
            mPercentageView.getEditText().setContentDescription(getString(R.string.acc_id_one_time_payment_amount_pay_percentage));
            mPercentageView.getRadioLabel().setContentDescription(getString(R.string.acc_id_one_time_payment_amount_pay_percentage_title));
            payNotify.setContentDescription(getString(R.string.acc_id_one_time_payment_amount_note));
            mNextBtn.setContentDescription(getString(R.string.acc_id_submit));
        }

        return contentView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each time the fragment resumes, the Next alpha is computed again from the three radio
        // states, so it matches whatever selection the views hold at that moment.
        boolean enableNextButton = mCurrentBalanceView.getButtonChecked()
                || mCustomBalanceView.getButtonChecked()
                || mPercentageView.getButtonChecked();

        mNextBtn.setAlpha(enableNextButton ? 1.0f : 0.5f);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        //add the menu
        inflater.inflate(R.menu.fragment_payment_one_time_step, menu);
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        // Looks for the close item and sets its accessibility description; the loop stops at the
        // first match, and a menu without it is left unchanged.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getItemId() == R.id.action_close) {
                final MenuItem closeButtonMenuItem = menu.findItem(R.id.action_close);
                if (closeButtonMenuItem != null) {
                    MenuItemCompat.setContentDescription(closeButtonMenuItem, this.getString(R.string.action_close));
                }
                break;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        //get the selected option
        switch (item.getItemId()) {
            // Home steps back through the host's back handling, while close finishes the whole
            // host activity and ends the payment flow. Other items go to the superclass.
            case android.R.id.home:
                //go backwards
                getActivity().onBackPressed();
                return true;
            case R.id.action_close:
                getActivity().finish();
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void OnErrorMessage(final String message) {
        //assign the message to the error text
        if (getView() != null && isAdded()) mErrorLabel.setText(message);
    }

    @Override
    public void OnGetPaymentAccountComplete(boolean success) {

    }

    @Override
    public void OnPaymentDetailUpdate() {

    }

    @Override
    public void OnGetPaymentFeeComplete(boolean success) {

    }

    @Override
    public void OnPaymentComplete(boolean success) {

    }


    @Override
    public void OnCancelWebservice() {
        // Not needed
    }

    @Override
    public void OnGetAccountBalanceComplete(final boolean success) {

    }

    @Override
    public void OnPaymentConfigComplete(final boolean success) {

    }
}
