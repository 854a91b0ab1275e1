/*
 * Shows a resident's autopay setup in one of two modes and lets the resident switch modes, open
 * the detail or setup screen for a charge, or cancel all autopay. Arguments read in onCreate pick
 * the mode and supply the AutoPay model. onCreateView binds the views and wires the buttons, and
 * onStart calls startForMode to fill the tile containers from that model. Every tile button leads
 * to NavToPaymentViewFragment, which works out the view mode and pushes the payment fragment onto
 * the back stack. Cancelling starts one PWIO delete task and one delete task per variable and
 * fixed charge at the same time, and checkCancelTaskCompleted moves to the start screen once all
 * of them have reported back.
 */
package com.evremex.systems.rentcafe.resident.adcp.views;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.snackbar.Snackbar;
import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.classes.AutoPay;
import com.evremex.systems.rentcafe.resident.adcp.classes.AutoPayFixedCharge;
import com.evremex.systems.rentcafe.resident.adcp.classes.AutoPayVariableCharge;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.adcp.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.adcp.controls.BottomMenuBar;
import com.evremex.systems.rentcafe.resident.adcp.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;
import com.evremex.systems.rentcafe.resident.adcp.utils.Formatter;
import com.evremex.systems.rentcafe.resident.adcp.webservices.AutoPayNewStyleFixedDeleteWs;
import com.evremex.systems.rentcafe.resident.adcp.webservices.AutoPayNewStylePwioDeleteWs;
import com.evremex.systems.rentcafe.resident.adcp.webservices.AutoPayNewStyleVariableDeleteWs;

import java.io.Serializable;
import java.text.NumberFormat;

/**
 * Fragment for the autopay view; it also takes back presses through Common.OnBackClickListener.
 */
public class PaymentAutopayViewFragment extends Fragment implements Common.OnBackClickListener {
    /**
     * Model read from the arguments in onCreate; the switch button and the tile buttons pass it on
     * to the fragments they open.
     */
    private AutoPay mAutoPay;
    /**
     * Picks the mode: true builds the single PWIO tile, false builds the fixed and variable charge
     * tiles. It stays true when the argument is absent, and the switch button opens a new instance
     * with the opposite value.
     */
    private boolean mIsPayInFull = true;
    /**
     * Set when the PWIO delete task reports back, through either onPostExecute or onCancelled;
     * checkCancelTaskCompleted needs it true.
     */
    private boolean mIsPwioDeleteComplete = false;
    /**
     * Number of variable-charge delete tasks still running; set to the list size when a cancel
     * starts and lowered by one as each task reports back.
     */
    private int mVariableChargeDeleteCount = 0;
    /**
     * Number of fixed-charge delete tasks still running; works the same way as the variable count.
     */
    private int mFixedChargeDeleteCount = 0;

    private ViewGroup mTopItems;
    private ViewGroup mBottomItems;

    private TextView mTitleLbl;
    private TextView mDescLbl;
    private TextView mChargeLabel;
    private TextView mChargeTitleLabel;
    private ViewGroup mSwitchSection;

    private Button mSwitchBtn;
    private Button mCancelBtn;
    private BottomMenuBar mMenuBar;

    /**
     * Bundle key for the serialized AutoPay model.
     */
    static final String ARG_AUTOPAY_INFO = "arg_autopay_info";
    /**
     * Bundle key for the mode flag; the key string differs from the constant name, so any sender
     * must use this constant and not a literal.
     */
    static final String ARG_AUTOPAY_IS_PAY_IN_FULL = "arg_autopay_type";


    /**
     * Reads the mode and model from the arguments, and only for keys that are present, so a
     * missing mode key leaves the default of true.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            if (getArguments().containsKey(ARG_AUTOPAY_INFO)){
                mAutoPay = (AutoPay)getArguments().getSerializable(ARG_AUTOPAY_INFO);
            }
            if (getArguments().containsKey(ARG_AUTOPAY_IS_PAY_IN_FULL)){
                mIsPayInFull = getArguments().getBoolean(ARG_AUTOPAY_IS_PAY_IN_FULL);
            }
       }

    }

    /**
     * Inflates the layout, binds every view field, picks the switch button text for the current
     * mode and wires the switch, info and cancel buttons; tile content is filled later in onStart.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_payment_autopay_view, container, false);
        // Logs a content-view analytics event named after this class, under the payment content
        // type.
        Common.logAnalyticContentView(getActivity(), getClass().getSimpleName(), Common.AnalyticsContentType.Payment.name());

        mTitleLbl = (TextView) view.findViewById(R.id.lbl_fragment_re_autopay_view_title);
        mDescLbl = (TextView) view.findViewById(R.id.lbl_fragment_re_autopay_view_desc);
        mTopItems = (ViewGroup) view.findViewById(R.id.container_fragment_re_autopay_view_item);
        mChargeLabel = (TextView) view.findViewById(R.id.lbl_fragment_autopay_variable_message);
        mChargeTitleLabel = (TextView) view.findViewById(R.id.lbl_fragment_autopay_view_variable_title);
        mBottomItems = (ViewGroup) view.findViewById(R.id.container_fragment_re_autopay_view_variable_charges);
        mSwitchSection = (ViewGroup) view.findViewById(R.id.container_fragment_re_autopay_switch_section);
        mSwitchBtn = (Button) view.findViewById(R.id.btn_fragment_re_autopay_view_switch);
        mCancelBtn = (Button ) view.findViewById(R.id.btn_fragment_re_autopay_view_cancel_autopay);
        mMenuBar = (BottomMenuBar ) view.findViewById(R.id.bmb_fragment_re_autopay_view_menu);

        // Both titles take the secondary color from ColorManager.
        mTitleLbl.setTextColor(ColorManager.getInstance().getColor(getContext(), R.color.secondary));
        mChargeTitleLabel.setTextColor(ColorManager.getInstance().getColor(getContext(), R.color.secondary));

        // A non-empty autopay label from the profile replaces the layout title; startForMode
        // overwrites this title again in each mode that it fills.
        ResidentProfile residentProfile = Common.getResidentProfile(getActivity());
        if(residentProfile.getAutopayLabel()!=null && residentProfile.getAutopayLabel().length()>0 ) {
            mTitleLbl.setText(residentProfile.getAutopayLabel());
        }

        // The bottom bar's action button is hidden here; the bar is used only for its narrative
        // text.
        mMenuBar.getActionButton().setVisibility(View.GONE);
        if(Common.IS_QA){
            mTitleLbl.setContentDescription(getString(R.string.acc_id_general_header_title));
            mDescLbl.setContentDescription(getString(R.string.acc_id_general_header_detail));
        }

        // Stays empty when no switch target applies, which hides the whole switch section just
        // below.
        String switchText = "";
        // In pay-in-full mode the button offers the roommate switch, but only when fixed payments
        // are offered with lease charges or fixed-and-variable payments are offered with at least
        // one variable charge.
        if(mIsPayInFull){
            if((mAutoPay.showFixedAdd() && mAutoPay.hasLeaseChargesForFixedPayment()) ||
                (mAutoPay.showFixedAndVariableAdd() && mAutoPay.getVariableCharges() != null && mAutoPay.getVariableCharges().size() >0 )) {
                switchText = getString(R.string.payment_autopay_switch_roommate);
            }
        }else{
            // In the other mode the button offers the PWIO switch when PWIO can be added or
            // already exists.
            if(mAutoPay.showPWIOAdd() || mAutoPay.hasPWIOPayment()) {
                switchText = getString(R.string.payment_autopay_switch_pwio);
            }
        }

        // First visibility of the switch section; startForMode sets it again in each mode that it
        // fills.
        mSwitchSection.setVisibility( switchText.length() > 0 ? View.VISIBLE : View.GONE );
        mSwitchBtn.setText(switchText);

        // A warning from the model blocks the switch and is shown instead of it; with no warning,
        // the switch waits for a yes in a confirm dialog.
        mSwitchBtn.setOnClickListener(v -> {
            // Each mode first checks its own warning and shows it as an information dialog.
            if (mIsPayInFull && mAutoPay.getFixedAndVariableWarningMessage()!=null && mAutoPay.getFixedAndVariableWarningMessage().length() >0 ){
                Common.createInformationDialog(getActivity(),"",mAutoPay.getFixedAndVariableWarningMessage());

            }else if(!mIsPayInFull && mAutoPay.getPWIOWarningMessage() !=null && mAutoPay.getPWIOWarningMessage().length() > 0  ){
                Common.createInformationDialog(getActivity(),"",mAutoPay.getPWIOWarningMessage());
            }else if(mAutoPay.getFixedAndVariableWarningMessage()!=null && mAutoPay.getFixedAndVariableWarningMessage().length()>0) {
                Common.showErrorMessage(getActivity(), mAutoPay.getFixedAndVariableWarningMessage());
            }else {
                // The confirm text matches the target mode: the roommate message from pay-in-full,
                // the PWIO message otherwise.
                String message = mIsPayInFull ? getString(R.string.payment_autopay_switch_roommate_msg) : getString(R.string.payment_autopay_switch_pwio_msg);
                Common.showConfirmCancelDialog(getActivity(), getString(R.string.are_you_sure), message,
                        view1 -> {
                            // Switching opens a fresh instance of this fragment with the flag
                            // flipped and the same model, replacing this one.
                            PaymentAutopayViewFragment paymentAutopayViewFragment = new PaymentAutopayViewFragment();
                            paymentAutopayViewFragment.setArguments(new Bundle());
                            // Flips the mode, so true becomes false and false becomes true.
                            paymentAutopayViewFragment.getArguments().putBoolean(PaymentAutopayViewFragment.ARG_AUTOPAY_IS_PAY_IN_FULL, !mIsPayInFull);
                            paymentAutopayViewFragment.getArguments().putSerializable(PaymentAutopayViewFragment.ARG_AUTOPAY_INFO, mAutoPay);

                            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                            // No addToBackStack, so Back does not return to the previous mode.
                            transaction.replace(R.id.container_activity_blank_content, paymentAutopayViewFragment);
                            transaction.commit();

                        }, null);
            }
        });


        // The info icon gets an accessibility label always, not only in QA builds.
        View infoImg = view.findViewById(R.id.img_fragment_autopay_view_info);
        infoImg.setContentDescription(getString(R.string.acc_id_info)  );

        // Opens the PWIO monthly charges fragment in the shared content container.
        infoImg.setOnClickListener(v -> {
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.container_activity_blank_content, new PaymentAutopayPwioMonthlyChargesFragment());
            // Added to the back stack so Back returns to this view.
            transaction.addToBackStack(null);
            transaction.commit();

        });

        // Cancel first asks for confirmation inside cancelAutoPay before anything is deleted.
        mCancelBtn.setOnClickListener(v -> cancelAutoPay());

        if(Common.IS_QA){
            mCancelBtn.setContentDescription(getString( R.string.acc_id_delete));
        }

        return view;
    }

    /**
     * Tiles are rebuilt on each start, so returning from a pushed fragment shows the model this
     * fragment holds.
     */
    @Override
    public void onStart() {
        super.onStart();
        startForMode();
    }

    /**
     * Checks for user inactivity, then sets the activity title to the profile's autopay label when
     * it is non-empty, or to the default auto pay menu text.
     */
    @Override
    public void onResume() {
        super.onResume();
        Common.checkUserInactivity(getActivity());

        String titleString = getString(R.string.menu_payments_auto_pay);

        ResidentProfile residentProfile = Common.getResidentProfile(getActivity());
        if(residentProfile.getAutopayLabel()!=null && residentProfile.getAutopayLabel().length()>0 ){
            titleString = residentProfile.getAutopayLabel();
        }
        Common.setCustomTitle(getActivity(), titleString);

    }

    /**
     * Fills the titles, tiles, narrative text and switch visibility for the current mode, and
     * changes nothing when the view is gone.
     */
    private void startForMode(){
        // Outside BlankActivity a new empty profile is used, so the currency formatter gets that
        // profile's currency code.
        ResidentProfile residentProfile = new ResidentProfile();
        if(getActivity() instanceof BlankActivity){
            residentProfile = ((BlankActivity)getActivity()).getResidentProfile();
        }
        NumberFormat currencyFormatter = Formatter.getCurrencyFormatter(residentProfile.getCurrencyCode());
        // The average PWIO monthly charge is formatted before the mode check because both filled
        // modes show it in the description.
        String formattedAverageCharge = currencyFormatter.format(mAutoPay.getPWIOPayment().getAverageMonthlyCharge());
        String lateFeeWarning = mAutoPay.getLateFeeWarning();

        // Runs only while the fragment has a view, since the view fields belong to that view.
        if(mAutoPay!=null && getView()!=null){
            // Pay-in-full mode shows only the PWIO tile and hides the variable-charge title,
            // message and container.
            if(mIsPayInFull){
                mTitleLbl.setText(getString(R.string.payment_autopay_pwio).toUpperCase());
                mDescLbl.setText(getString(R.string.payment_autopay_avg_monthly_charges, formattedAverageCharge));
                mChargeLabel.setVisibility(View.GONE);
                mChargeTitleLabel.setVisibility(View.GONE);
                mBottomItems.setVisibility(View.GONE);
                mTopItems.removeAllViews();
                initPWIOTile(mTopItems);
                mMenuBar.setNarrativeText(Formatter.formatCustomNarrative(lateFeeWarning));

                // A variable charge with a non-null display account counts as an added roommate;
                // one is enough to stop the scan.
                boolean hasAddedRoomMates = false;
                for (AutoPayVariableCharge mAutoPayVariableCharge : mAutoPay.getVariableCharges()) {
                    if(mAutoPayVariableCharge.getSelectedAccountUnmaskedForDisplay()!=null) {
                        hasAddedRoomMates = true;
                        break;
                    }
                }
                // PWIO counts as present when it can be added, or when it exists with
                // by-percentage enabled.
                boolean hasPWIO = (mAutoPay.showPWIOAdd() || (mAutoPay.hasPWIOPayment() && mAutoPay.getPWIOPayment().isByPercentageEnabled()));
                // Fixed counts as present when roommates were added and fixed-and-variable adds
                // with lease charges are allowed, or when fixed-and-variable charges are shown and
                // variable charges exist.
                boolean hasFixed = (hasAddedRoomMates && mAutoPay.showFixedAndVariableAdd() && mAutoPay.hasLeaseChargesForFixedPayment()) || ( mAutoPay.showFixedAndVariableCharges() && mAutoPay.hasVariableCharges() );
                // Shown only when fixed applies and PWIO does not; for example hasFixed true with
                // hasPWIO true hides it, which replaces the visibility chosen in onCreateView.
                mSwitchSection.setVisibility(( hasFixed && (!hasPWIO)  ? View.VISIBLE : View.GONE ));
                mChargeLabel.setVisibility(View.GONE);
            }else{
                // In the other mode nothing changes unless fixed-and-variable charges are shown,
                // so the layout defaults and the onCreateView switch state stay in place.
                if( mAutoPay.showFixedAndVariableCharges() ) {
                    // Fixed tiles are built when either kind of fixed add is allowed; the variable
                    // section is added only when variable charges exist.
                    if(mAutoPay.showFixedAdd() || mAutoPay.showFixedAndVariableAdd()) {
                        mTitleLbl.setText(getString(R.string.payment_autopay_monthly_charges).toUpperCase());
                        mDescLbl.setText(getString(R.string.payment_autopay_avg_monthly_charges, formattedAverageCharge));
                        mChargeLabel.setVisibility(View.GONE);
                        mChargeTitleLabel.setVisibility(View.GONE);
                        mBottomItems.setVisibility(View.GONE);
                        mTopItems.removeAllViews();
                        initFixedTiles(mTopItems);
                        mMenuBar.setNarrativeText(Formatter.formatCustomNarrative(lateFeeWarning));
                        // The variable title, message and container are shown only for a non-empty
                        // variable list; they stay hidden otherwise.
                        if(mAutoPay.getVariableCharges().size()>0){
                            initVariablesTiles(mBottomItems);

                            mChargeTitleLabel.setText(getString(R.string.payment_autopay_variable_monthly_charges).toUpperCase());
                            mChargeLabel.setText(getString(R.string.payment_autopay_variable_confirm_message));
                            mChargeLabel.setVisibility(View.VISIBLE);
                            mBottomItems.setVisibility(View.VISIBLE);
                            mChargeTitleLabel.setVisibility(View.VISIBLE);
                            mMenuBar.setNarrativeText(Formatter.formatCustomNarrative(lateFeeWarning));
                        }
                    }

                    // Same roommate test as the pay-in-full branch, here used to decide whether
                    // the PWIO switch is offered.
                    boolean hasAddedRoomMates = false;
                    for (AutoPayVariableCharge mAutoPayVariableCharge  :  mAutoPay.getVariableCharges()  ) {
                        if (mAutoPayVariableCharge.getSelectedAccountUnmaskedForDisplay()!=null  ){
                            hasAddedRoomMates = true;
                            break;
                        }
                    }

                    // Any existing fixed charge is enough to offer the switch.
                    boolean hasFixedPayment = mAutoPay.getFixedCharges().size() > 0;
                    boolean showPWIOAddButton = mAutoPay.hasPWIOPayment() || mAutoPay.showPWIOAdd();

                    // The switch and cancel buttons show when roommates or fixed charges exist and
                    // PWIO can be added or already exists; otherwise the whole section is hidden.
                    if ((hasAddedRoomMates || hasFixedPayment) && showPWIOAddButton) {
                        mSwitchSection.setVisibility(View.VISIBLE);
                        mSwitchBtn.setVisibility(View.VISIBLE);
                        mCancelBtn.setVisibility(View.VISIBLE);
                    } else {
                        mSwitchSection.setVisibility(View.GONE);
                    }

                }
            }
        }
    }

    /**
     * Fills the container with exactly one PWIO tile after clearing it, and adds nothing when the
     * model is null.
     */
    private void initPWIOTile(ViewGroup mTopItems){
        mTopItems.removeAllViews();
        View itemView;
        if(mAutoPay!=null){
            //1. Setup the PWIO Payment Tile
            if(mAutoPay.getPWIOPayment().getSelectedAccountUnmasked() == null || mAutoPay.getPWIOPayment().getSelectedAccountUnmasked().length() <= 0){
                // A null or empty selected account means no PWIO payment is set up yet, so the
                // setup tile is shown.
                itemView = createSetupTile(mTopItems, PaymentAutopayPaymentViewFragment.ChargeMode.PWIO);
                mTopItems.addView(itemView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            }else{
                // With an account on file, the info tile shows the schedule and the amount
                // settings.
                itemView = createPWIOInfoTile(mTopItems);
                mTopItems.addView(itemView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            }
        }
    }

    /**
     * Adds one tile per variable charge, in list order, after clearing the container.
     */
    private void initVariablesTiles(ViewGroup mBottomItems){
        mBottomItems.removeAllViews();
        View itemView;

        // Counts every charge, not only the info tiles, so the index of each tile matches the
        // charge's position in the list and sets its QA labels.
        int nextIndex = 0;
        if(mAutoPay!=null){
            // 10 dp in pixels for the top margin of each tile; at a display density of 2.0 this
            // gives 20.0, cast to 20 px.
            float marginSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getActivity().getResources().getDisplayMetrics());
            for (AutoPayVariableCharge autoPayVariableCharge  :  mAutoPay.getVariableCharges()  ) {
                // A non-null, non-empty display account shows an info tile; anything else shows a
                // setup tile for that charge.
                if (autoPayVariableCharge.getSelectedAccountUnmaskedForDisplay()!=null && autoPayVariableCharge.getSelectedAccountUnmaskedForDisplay().length()>0){
                    itemView = createVariableInfoTile(mBottomItems, autoPayVariableCharge, nextIndex);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams.setMargins(0,(int)marginSize,0,0);
                    mBottomItems.addView(itemView, layoutParams);
                }else{
                    itemView = createVariableSetupTile(mBottomItems, autoPayVariableCharge, nextIndex);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams.setMargins(0,(int)marginSize,0,0);
                    mBottomItems.addView(itemView, layoutParams);
                }
                nextIndex++;
            }
        }
    }

    /**
     * Adds one info tile per fixed charge and then always a trailing setup tile for adding another
     * fixed payment.
     */
    private void initFixedTiles(ViewGroup mTopItems){
        mTopItems.removeAllViews();
        View itemView;

        float marginSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getActivity().getResources().getDisplayMetrics());

        int nextIndex = 0;
        if(mAutoPay!=null){
            //1. Setup the fixed rows of Payment Tiles
            for (AutoPayFixedCharge fixedCharge : mAutoPay.getFixedCharges()) {
                // The index starts at 0, so with two fixed charges the info tiles get indexes 0
                // and 1.
                itemView = createFixedInfoTile(mTopItems, fixedCharge, nextIndex);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(0,(int)marginSize,0,0);
                mTopItems.addView(itemView, layoutParams);
                nextIndex++;
            }

            // Created after the loop, so its QA labels use the fixed charge count as index and
            // continue the numbering; with two charges it gets 2.
            itemView = createSetupTile(mTopItems, PaymentAutopayPaymentViewFragment.ChargeMode.FIXED);
            // The whole tile, and not only its button, opens the add flow; a null charge yields
            // view mode 0.
            itemView.setOnClickListener( v -> NavToPaymentViewFragment(PaymentAutopayPaymentViewFragment.ChargeMode.FIXED, null));
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(0,(int)marginSize,0,0);
            mTopItems.addView(itemView, layoutParams);
        }
    }

    /**
     * Builds a card for one fixed charge: pay day and account in the title, date range in the
     * header, amount in the subheader and a VIEW button that opens the charge.
     */
    private View createFixedInfoTile(ViewGroup parent, final AutoPayFixedCharge fixedCharge, final int index ) {

        View infoTileView;
        ResidentProfile residentProfile = Common.getResidentProfile(getActivity());

        infoTileView = LayoutInflater.from(getContext())
                .inflate(R.layout.view_autopay_card, parent, false);

        ImageView checkImageView =  (ImageView) infoTileView.findViewById(R.id.img_view_re_autopay_card_check);
        checkImageView.setColorFilter(ColorManager.getInstance().getColor(getContext(), R.color.secondary));

        TextView lblTitle = (TextView) infoTileView.findViewById(R.id.lbl_view_re_autopay_card_title);
        // The pay-on template gets the ordinal of the pay day from Formatter and the account as
        // shown for display.
        lblTitle.setText(getString(R.string.payment_autopay_pay_on,
                Formatter.getOrdinalNumberForDateOfMonth(getActivity(), fixedCharge.getPayOnDay()),
                fixedCharge.getSelectedAccountUnmaskedForDisplay()));

        // The day-month-year setting picks "d MMM yyyy"; otherwise "MMM d, yyyy" is used.
        String dateFormat;
        if (Formatter.useDMYForDateFormat(getActivity())) {
            dateFormat = "d MMM yyyy";
        } else {
            dateFormat = "MMM d, yyyy";
        }
        String fromDate = Formatter.fromCalendarToString(fixedCharge.getStartDate(), dateFormat);
        String toDate = Formatter.fromCalendarToString(fixedCharge.getEndDate(), dateFormat);

        TextView lblPayHeader = (TextView) infoTileView.findViewById(R.id.lbl_view_re_autopay_card_header);

        // An empty end date shows the from text and the start date; otherwise both dates are
        // joined with " - ".
        lblPayHeader.setText(toDate.length() > 0 ? fromDate + " - " + toDate : getString(R.string.from) + " " + fromDate);

        TextView lblDescription = (TextView) infoTileView.findViewById(R.id.lbl_view_re_autopay_card_subheader);
        Button lblAmount = (Button) infoTileView.findViewById(R.id.lbl_view_re_autopay_card_amount);
        // The button carries the uppercased view text and no amount; it opens the charge with view
        // mode 1, since the charge is non-null.
        lblAmount.setText(getString(R.string.view).toUpperCase());
        lblAmount.setOnClickListener(v -> NavToPaymentViewFragment(PaymentAutopayPaymentViewFragment.ChargeMode.FIXED, fixedCharge));
        
        // A zero or negative amount leaves the subheader with the text from the layout.
        if (fixedCharge.getAmount() > 0) {
            NumberFormat currencyFormatter = Formatter.getCurrencyFormatter(residentProfile.getCurrencyCode());
            String fixedAmount = currencyFormatter.format(fixedCharge.getAmount());
            String lbSubHeader = getString(R.string.payment_autopay_fixed_amount, fixedAmount);
            lblDescription.setText(lbSubHeader);
        }

        // QA builds label the four views with the tile index filled into the fixed-charge format
        // strings.
        if(Common.IS_QA){
            lblTitle.setContentDescription(String.format(getString(R.string.acc_id_payment_autopay_fixed_header), index));
            lblPayHeader.setContentDescription( String.format(getString(R.string.acc_id_payment_autopay_fixed_title), index));
            lblDescription.setContentDescription( String.format( getString(R.string.acc_id_payment_autopay_fixed_subtitle), index));
            lblAmount.setContentDescription( String.format(getString(R.string.acc_id_payment_autopay_fixed_action), index));
        }

        return infoTileView;
    }

    /**
     * Builds a card for one variable charge that has an account: pay day and account in the title,
     * description in the header, percentage and optional cap in the subheader.
     */
    private View createVariableInfoTile(ViewGroup parent, final AutoPayVariableCharge autoPayVariableCharge, final int index ) {

        View infoTileView;
        infoTileView = LayoutInflater.from(getContext())
                .inflate(R.layout.view_autopay_card, parent, false);

        TextView lblTitle = (TextView) infoTileView.findViewById(R.id.lbl_view_re_autopay_card_title);
        TextView lblPayHeader = (TextView) infoTileView.findViewById(R.id.lbl_view_re_autopay_card_header);
        TextView lblDescription = (TextView) infoTileView.findViewById(R.id.lbl_view_re_autopay_card_subheader);
        Button lblAmount = (Button) infoTileView.findViewById(R.id.lbl_view_re_autopay_card_amount);
        ImageView checkImageView =  (ImageView) infoTileView.findViewById(R.id.img_view_re_autopay_card_check);
        checkImageView.setColorFilter(ColorManager.getInstance().getColor(getContext(), R.color.secondary));

        // QA labels use the variable-charge format strings with the list index.
        if(Common.IS_QA){
            lblTitle.setContentDescription(String.format(getString(R.string.acc_id_payment_autopay_variable_header), index));
            lblPayHeader.setContentDescription( String.format(getString(R.string.acc_id_payment_autopay_variable_title), index));
            lblDescription.setContentDescription( String.format( getString(R.string.acc_id_payment_autopay_variable_subtitle), index));
            lblAmount.setContentDescription( String.format(getString(R.string.acc_id_payment_autopay_variable_action), index));
        }

        // The same pay-on template as the fixed tile, filled through String.format.
        lblTitle.setText(String.format(getString(R.string.payment_autopay_pay_on),
                Formatter.getOrdinalNumberForDateOfMonth(getActivity(), autoPayVariableCharge.getPayOnDay()),
                autoPayVariableCharge.getSelectedAccountUnmaskedForDisplay()));

        // The uppercased pay text comes first, then the percentage with "% ", which is added even
        // when the percentage is zero.
        String paidOnAmountString = getString(R.string.pay).toUpperCase();
        //1. Add the percentage
        paidOnAmountString +=  autoPayVariableCharge.getPercentage() + "% ";

        //2. Add the amount if applicable
        if(autoPayVariableCharge.getMaxAmount() > 0){
            // The cap is appended only when the maximum is above zero, formatted in the currency
            // from Common's profile.
            NumberFormat currencyFormatter = Formatter.getCurrencyFormatter(Common.getResidentProfile(getActivity()).getCurrencyCode());
            String maxAmount = currencyFormatter.format(autoPayVariableCharge.getMaxAmount());
            paidOnAmountString = paidOnAmountString + getString(R.string.payment_autopay_up_to) + " " + maxAmount ;
        }
        // The header shows the charge's description, not dates.
        lblPayHeader.setText(autoPayVariableCharge.getDescription());
        lblDescription.setText(paidOnAmountString);
        lblAmount.setText(getString(R.string.view));
        // Opens the payment fragment in VARIABLE mode with this charge, so the view mode becomes
        // 1.
        lblAmount.setOnClickListener(v -> NavToPaymentViewFragment(PaymentAutopayPaymentViewFragment.ChargeMode.VARIABLE, autoPayVariableCharge));

        return infoTileView;
    }

    /**
     * Builds the card for an existing PWIO payment from the model's PWIO data, using the same card
     * layout as the charge tiles.
     */
    private View createPWIOInfoTile(ViewGroup parent) {

        View infoTileView;
        infoTileView = LayoutInflater.from(getContext())
                .inflate(R.layout.view_autopay_card, parent, false);

        TextView lblTitle = (TextView) infoTileView.findViewById(R.id.lbl_view_re_autopay_card_title);
        TextView lblPayHeader = (TextView) infoTileView.findViewById(R.id.lbl_view_re_autopay_card_header);
        TextView lblDescription = (TextView) infoTileView.findViewById(R.id.lbl_view_re_autopay_card_subheader);
        Button lblAmount = (Button) infoTileView.findViewById(R.id.lbl_view_re_autopay_card_amount);
        ImageView checkImageView =  (ImageView) infoTileView.findViewById(R.id.img_view_re_autopay_card_check);
        checkImageView.setColorFilter(ColorManager.getInstance().getColor(getContext(), R.color.secondary));

        if(Common.IS_QA){
            lblAmount.setContentDescription(getString(R.string.acc_id_payment_autopay_pwio_action));
            lblTitle.setContentDescription(getString(R.string.acc_id_payment_autopay_pwio_header));
            lblPayHeader.setContentDescription(getString(R.string.acc_id_payment_autopay_pwio_title));
            lblDescription.setContentDescription(getString(R.string.acc_id_payment_autopay_pwio_subtitle));
        }

        // The date format and the header rule are the same as in the fixed tile.
        String dateFormat;
        if (Formatter.useDMYForDateFormat(getActivity())) {
            dateFormat = "d MMM yyyy";
        } else {
            dateFormat = "MMM d, yyyy";
        }
        String fromDate = Formatter.fromCalendarToString(mAutoPay.getPWIOPayment().getStartDate(), dateFormat);
        String toDate = Formatter.fromCalendarToString(mAutoPay.getPWIOPayment().getEndDate(), dateFormat);
        lblTitle.setText(String.format(getString(R.string.payment_autopay_pay_on),
                            Formatter.getOrdinalNumberForDateOfMonth(getActivity(), mAutoPay.getPWIOPayment().getPayOnDay()),
                            mAutoPay.getPWIOPayment().getSelectedAccountUnmaskedForDisplay()));

        // With no end date the header is the from text and the start date.
        lblPayHeader.setText(toDate.length() > 0 ? fromDate + " - " + toDate : getString(R.string.from) + " " + fromDate);

        // Starts empty, so with neither a percentage nor a cap above zero the subheader is blank.
        String paidOnAmountString = "";
        // The percentage part is added only above zero, unlike the variable tile, which always
        // adds it.
        if (mAutoPay.getPWIOPayment().getPercentage() > 0) {
            paidOnAmountString = getString(R.string.pay).toUpperCase() + " " + mAutoPay.getPWIOPayment().getPercentage() + "% ";
        }
        // The cap part uses the uppercased up-to text and the formatted maximum.
        if(mAutoPay.getPWIOPayment().getMaxAmount() > 0) {
            // The comma separates the parts only when both exist; a percentage of 0 with a cap of
            // 100 gives the up-to text and the amount with no comma before them.
            if(mAutoPay.getPWIOPayment().getPercentage() > 0) {
                paidOnAmountString += ", ";
            }
            NumberFormat currencyFormatter = Formatter.getCurrencyFormatter(Common.getResidentProfile(getActivity()).getCurrencyCode());
            String maxAmount = currencyFormatter.format(mAutoPay.getPWIOPayment().getMaxAmount());
            paidOnAmountString = paidOnAmountString + getString(R.string.payment_autopay_up_to).toUpperCase()  + " " + maxAmount ;
        }

        lblDescription.setText(paidOnAmountString);

        lblAmount.setText(getString(R.string.view));
        // Opens the PWIO payment with view mode 1, since the PWIO payment object is passed as the
        // charge.
        lblAmount.setOnClickListener(v -> NavToPaymentViewFragment(PaymentAutopayPaymentViewFragment.ChargeMode.PWIO, mAutoPay.getPWIOPayment()));

        return infoTileView;
    }

    /**
     * Builds a setup card for the given mode: FIXED gets the add-fixed texts, and any other mode
     * gets the general autopay setup texts.
     */
    private View createSetupTile(ViewGroup parent, final PaymentAutopayPaymentViewFragment.ChargeMode mode) {

        View setupTileView;
        setupTileView = LayoutInflater.from(getContext())
                .inflate(R.layout.view_autopay_setup_card, parent, false);

        TextView lblSetupTitle = (TextView) setupTileView.findViewById(R.id.lbl_view_autopay_setup_card_header);
        TextView lblSetupDesc = (TextView) setupTileView.findViewById(R.id.lbl_view_autopay_setup_card_subheader);
        Button btnSetup = (Button) setupTileView.findViewById(R.id.btn_view_autopay_setup_card);

        // QA labels for the fixed setup card use the fixed charge count as index, which continues
        // the info tile numbering.
        if (mode == PaymentAutopayPaymentViewFragment.ChargeMode.FIXED) {
            lblSetupTitle.setText(getString(R.string.payment_autopay_fixed_add));
            lblSetupDesc.setText(getString(R.string.payment_autopay_fixed_customize));
            if(Common.IS_QA){
                lblSetupTitle.setContentDescription(String.format(getString(R.string.acc_id_payment_autopay_fixed_title), mAutoPay.getFixedCharges().size()));
                lblSetupDesc.setContentDescription(String.format(getString(R.string.acc_id_payment_autopay_fixed_subtitle), mAutoPay.getFixedCharges().size()));
                btnSetup.setContentDescription(getString(R.string.acc_id_payment_autopay_fixed_add));
            }
        } else {
            // This branch serves the PWIO setup card in initPWIOTile.
            lblSetupTitle.setText(getString(R.string.payment_autopay_setup_autopay));
            lblSetupDesc.setText(getString(R.string.payment_pay_never_miss_a_payment));
            if(Common.IS_QA){
                btnSetup.setContentDescription(getString(R.string.acc_id_payment_autopay_pwio_action));
            }
        }

        btnSetup.setText(getString(R.string.setup).toUpperCase());
        // Passes a null charge, so the view mode becomes 0.
        btnSetup.setOnClickListener(v -> NavToPaymentViewFragment(mode, null));

        return setupTileView;
    }

    /**
     * Builds a setup card for a variable charge that has no account yet; only the title is filled,
     * so the subheader keeps its layout text.
     */
    private View createVariableSetupTile(ViewGroup parent, final AutoPayVariableCharge autoPayVariableCharge, final int index ) {

        View setupTileView;
        setupTileView = LayoutInflater.from(getContext())
                .inflate(R.layout.view_autopay_setup_card, parent, false);

        TextView lblSetupTitle = (TextView) setupTileView.findViewById(R.id.lbl_view_autopay_setup_card_header);
        TextView lblSetupDesc = (TextView) setupTileView.findViewById(R.id.lbl_view_autopay_setup_card_subheader);
        Button btnSetup = (Button) setupTileView.findViewById(R.id.btn_view_autopay_setup_card);

        // The charge description is the card title.
        lblSetupTitle.setText(autoPayVariableCharge.getDescription());
        btnSetup.setText(getString(R.string.setup).toUpperCase());
        // Passes the charge together with an explicit view mode of 0; without it, a non-null
        // charge would give mode 1.
        btnSetup.setOnClickListener(v -> NavToPaymentViewFragment(PaymentAutopayPaymentViewFragment.ChargeMode.VARIABLE, autoPayVariableCharge, 0));

        if(Common.IS_QA){
            lblSetupTitle.setContentDescription(String.format(getString(R.string.acc_id_payment_autopay_variable_title), index));
            lblSetupDesc.setContentDescription(String.format(getString(R.string.acc_id_payment_autopay_variable_subtitle), index));
            btnSetup.setContentDescription(String.format(getString(R.string.acc_id_payment_autopay_variable_action), index));
        }

        return setupTileView;
    }
    
    /**
     * Uses -1 as the view mode, so the overload below derives the mode from whether a charge was
     * given.
     */
    private void NavToPaymentViewFragment(PaymentAutopayPaymentViewFragment.ChargeMode mode, Serializable charge ) {
        NavToPaymentViewFragment(mode, charge, -1);
    }

    /**
     * Opens the payment fragment for the given mode, charge and view mode, pushed onto the back
     * stack so Back returns here.
     */
    private void NavToPaymentViewFragment(PaymentAutopayPaymentViewFragment.ChargeMode mode, Serializable charge, int viewMode) {
        // Only -1 is rewritten: a charge gives 1, no charge gives 0, and an explicit 0 passes
        // unchanged, as with the variable setup tile.
        if(charge!=null && viewMode==-1) {
            viewMode = 1;
        }else if (charge ==null && viewMode==-1) {
            viewMode = 0;
        }

        // The fragment gets the whole AutoPay model along with the chosen view mode, charge mode
        // and charge.
        PaymentAutopayPaymentViewFragment paymentViewFragment = PaymentAutopayPaymentViewFragment.newInstance(mAutoPay, viewMode, mode, charge);

        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.container_activity_blank_content, paymentViewFragment);
        // Back stack entry so Back returns to this view; onStart then rebuilds the tiles.
        transaction.addToBackStack(null);
        transaction.commit();;
    }

    /**
     * Back closes the hosting activity instead of popping fragments, and returning true reports
     * the press as handled.
     */
    @Override
    public boolean onBackClicked() {
        getActivity().finish();

        return true;
    }


    /**
     * After confirmation, shows a progress dialog and starts every delete at once on the thread
     * pool: one PWIO delete, one per variable charge and one per fixed charge.
     */
    private void cancelAutoPay() {

        Common.showConfirmCancelDialog(getContext(), getString(R.string.payment_autopay_cancel_confirm), "",
                view -> {
                    //1. Start the PWIO, variable and fixed payment deletions
                    Common.showProgressDialog(getActivity());
                    // Reset so an earlier cancel cannot satisfy the completion check.
                    mIsPwioDeleteComplete = false;
                    // THREAD_POOL_EXECUTOR lets the deletes run in parallel instead of one after
                    // another on the serial executor.
                    new pwioDeleteTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    // Setting the counts after a task has started still works, because the tasks
                    // report back on the main thread, which is busy running this handler until it
                    // returns.
                    mVariableChargeDeleteCount = mAutoPay.getVariableCharges().size();
                    for (AutoPayVariableCharge autoPayVariableCharge : mAutoPay.getVariableCharges()) {
                        new VariablePaymentDeleteTask(autoPayVariableCharge).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }

                    // With empty lists both counts stay at 0, so finishing the PWIO delete alone
                    // completes the cancel.
                    mFixedChargeDeleteCount = mAutoPay.getFixedCharges().size();
                    for (AutoPayFixedCharge autoPayFixedCharge : mAutoPay.getFixedCharges()) {
                        new FixedPaymentDeleteTask(autoPayFixedCharge).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }

                }, null);
    }

    /**
     * Runs after each task reports back; only the last one, when both counts reach 0 and the PWIO
     * flag is set, hides the progress dialog and moves on.
     */
    private void checkCancelTaskCompleted(){
        try{
            // Also requires an attached fragment, since the transaction below goes through the
            // activity's fragment manager.
            if(mFixedChargeDeleteCount==0 && mVariableChargeDeleteCount==0 && mIsPwioDeleteComplete  && getActivity() != null && isAdded()) {
                Common.hideProgressDialog(getActivity());

                // Pops the top back stack entry first, then replaces the content with the start
                // fragment, without adding that step to the back stack.
                getActivity().getSupportFragmentManager().popBackStack();
                PaymentAutopayStartFragment fragment = new PaymentAutopayStartFragment();
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                // Fragment transactions can throw IllegalStateException, for example when
                // committed after the state is saved; it is caught below with a stack trace, while
                // other exceptions go to logException.
                transaction.replace(R.id.container_activity_blank_content, fragment);
                transaction.commit();
            }
        }
        catch (IllegalStateException e){e.printStackTrace();}
        catch (Exception ex) {Common.logException(ex);}
    }

    /**
     * Deletes the PWIO autopay in the background; each failure path calls cancel, so onCancelled
     * runs in place of onPostExecute.
     */
    private class pwioDeleteTask extends AsyncTask<Void, Void, Void> {

        /**
         * One web service object per task; it also carries the error code and message that
         * onPostExecute reads.
         */
        private final AutoPayNewStylePwioDeleteWs mWebService = new AutoPayNewStylePwioDeleteWs();

        /**
         * A resident exception stores its message, a certificate exception sets the certificate
         * error code, and any other exception is logged; all three cancel the task.
         */
        @Override
        protected Void doInBackground(final Void... params) {
            try {
                mWebService.deleteNewStyleAutoPayPwio(getActivity());
            } catch (RentCafeResidentException ex) {
                mWebService.setErrorMessage(ex.getMessage());
                cancel(true);
            } catch (RentCafeCertificateException ex) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            } catch (Exception ex) {
                Common.logException(ex);
                cancel(true);
            }

            return null;
        }

        /**
         * Runs only for a run that did not cancel; it marks the PWIO delete done before handling
         * the result.
         */
        @Override
        protected void onPostExecute(final Void result) {
            try{

                // Recorded before the checks below, so a timeout or error still counts as finished
                // and cannot hold back completion.
                mIsPwioDeleteComplete = true;
                checkCancelTaskCompleted();

                // A timeout error code logs the user out; otherwise an empty error message counts
                // as success.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(getActivity());
                }else if (mWebService.getErrorMessage().length() == 0) {

                    // On success logs the PWIO-deleted event, then pops to the base fragment in
                    // BlankActivity, or calls the target fragment's PWIO callback when it
                    // implements it.
                    Common.logAnalyticCustom(getActivity(), Common.AnalyticsEvent.PaymentAutoPayNewStylePWIODeleted.name());
                    if (getActivity() instanceof  BlankActivity){
                        ((BlankActivity)getActivity()).popToBaseFragment();

                    }else if(getTargetFragment() != null && getTargetFragment() instanceof Common.PaymentAutoPayNewStylePwioEditCallback){
                        ((Common.PaymentAutoPayNewStylePwioEditCallback) getTargetFragment()).onPwioPaymentDeleteCompleted();
                    }
                }
            }
            catch (Exception ex) {
                Common.logException(ex);
                if(getView() != null){
                    Snackbar.make(getView(), getString(R.string.err_msg_general), Snackbar.LENGTH_LONG).show();
                }
            }
        }

        /**
         * Counts a cancelled run as finished too, then shows a general error snackbar if the
         * fragment is still attached.
         */
        @Override
        protected void onCancelled(){
            try {
                mIsPwioDeleteComplete = true;
                checkCancelTaskCompleted();

                if(getView()!=null && isAdded()) {
                    Snackbar.make(getView(), getString(R.string.err_msg_general), Snackbar.LENGTH_LONG).show();
                }
            }
            catch (Exception ex) {Common.logException(ex); }
        }
    }

    /**
     * Deletes one fixed charge by its id in the background, with the same failure and reporting
     * rules as the PWIO task.
     */
    private class FixedPaymentDeleteTask extends AsyncTask<Void, Void, Void> {

        private final AutoPayNewStyleFixedDeleteWs mWebService = new AutoPayNewStyleFixedDeleteWs();
        /**
         * The charge whose id is sent to the delete service.
         */
        private AutoPayFixedCharge mSelectedFixedCharge;

        FixedPaymentDeleteTask(AutoPayFixedCharge selectedFixedCharge) {
            mSelectedFixedCharge = selectedFixedCharge;
        }

        @Override
        protected Void doInBackground(final Void... params) {
            try {
                // The id must be set on the service before the delete call.
                mWebService.setPaymentId(mSelectedFixedCharge.getId());
                mWebService.deleteNewStyleAutoPayFixed(getActivity());
            } catch (RentCafeResidentException ex) {
                mWebService.setErrorMessage(ex.getMessage());
                cancel(true);
            } catch (RentCafeCertificateException ex) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            } catch (Exception ex) {
                Common.logException(ex);
                cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            try{

                // Lowered once per task; onPostExecute and onCancelled never both run for one
                // task, so each task lowers the count exactly once.
                mFixedChargeDeleteCount = mFixedChargeDeleteCount -1;
                checkCancelTaskCompleted();

                // Same result handling as the PWIO task, with the fixed-deleted event and the
                // fixed edit callback.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(getActivity());
                } else if (mWebService.getErrorMessage().length() == 0) {

                    Common.logAnalyticCustom(getActivity(), Common.AnalyticsEvent.PaymentAutoPayNewStyleFixedDeleted.name());
                    if (getActivity() instanceof  BlankActivity){
                        ((BlankActivity)getActivity()).popToBaseFragment();

                    }else if(getTargetFragment() != null && getTargetFragment() instanceof Common.PaymentAutoPayNewStyleFixedEditCallback){
                        ((Common.PaymentAutoPayNewStyleFixedEditCallback) getTargetFragment()).onFixedPaymentDeleteCompleted();
                    }
                }
            }
            catch (Exception ex) {
                Common.logException(ex);
                if(getView() != null){
                    Snackbar.make(getView(), getString(R.string.err_msg_general), Snackbar.LENGTH_LONG).show();
                }
            }
        }

        /**
         * A failed fixed delete still lowers the count so the cancel can finish, then shows the
         * general error.
         */
        @Override
        protected void onCancelled(){
            try {
                mFixedChargeDeleteCount = mFixedChargeDeleteCount -1;
                checkCancelTaskCompleted();

                if(getView()!=null && isAdded()) {
                    Snackbar.make(getView(), getString(R.string.err_msg_general), Snackbar.LENGTH_LONG).show();
                }
            }
            catch (Exception ex) {Common.logException(ex); }
        }
    }

    /**
     * Deletes one variable charge in the background, with the same failure and reporting rules as
     * the other delete tasks.
     */
    private class VariablePaymentDeleteTask extends AsyncTask<Void, Void, Void> {

        private final AutoPayNewStyleVariableDeleteWs mWebService = new AutoPayNewStyleVariableDeleteWs();
        private AutoPayVariableCharge mSelectedVariableCharge;

        VariablePaymentDeleteTask(AutoPayVariableCharge selectedVariableCharge) {
            mSelectedVariableCharge = selectedVariableCharge;
        }

        @Override
        protected Void doInBackground(final Void... params) {
            try {
                // Variable charges are deleted by their payment id.
                mWebService.setPaymentId(mSelectedVariableCharge.getPaymentId());
                mWebService.deleteNewStyleAutoPayVariable(getActivity());
            } catch (RentCafeResidentException ex) {
                mWebService.setErrorMessage(ex.getMessage());
                cancel(true);
            } catch (RentCafeCertificateException ex) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            } catch (Exception ex) {
                Common.logException(ex);
                cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            try{
                // Lowered before the result checks; on success logs the variable-deleted event and
                // uses the variable edit dialog callback.
                mVariableChargeDeleteCount = mVariableChargeDeleteCount -1;
                checkCancelTaskCompleted();

                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(getActivity());

                } else if (mWebService.getErrorMessage().length() == 0) {

                    Common.logAnalyticCustom(getActivity(), Common.AnalyticsEvent.PaymentAutoPayNewStyleVariableDeleted.name());
                    if (getActivity() instanceof  BlankActivity){
                        ((BlankActivity)getActivity()).popToBaseFragment();

                    }else if(getTargetFragment() != null && getTargetFragment() instanceof Common.PaymentAutoPayNewStyleVariableEditDialogCallback){
                        ((Common.PaymentAutoPayNewStyleVariableEditDialogCallback) getTargetFragment()).onVariablePaymentDeleteCompleted();
                    }
                }
            }
            catch (Exception ex) {
                Common.logException(ex);
                if(getView() != null){
                    Snackbar.make(getView(), getString(R.string.err_msg_general), Snackbar.LENGTH_LONG).show();
                }
            }
        }

        @Override
        protected void onCancelled(){
            try {
                // A failed variable delete still lowers the count, so completion does not wait on
                // it.
                mVariableChargeDeleteCount = mVariableChargeDeleteCount -1;
                checkCancelTaskCompleted();

                if(getView()!=null && isAdded()) {
                    Snackbar.make(getView(), getString(R.string.err_msg_general), Snackbar.LENGTH_LONG).show();
                }
            }
            catch (Exception ex) {Common.logException(ex); }
        }
    }
}
