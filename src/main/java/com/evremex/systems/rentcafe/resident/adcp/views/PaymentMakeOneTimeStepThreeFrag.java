/*
 * Shows the confirmation step of a one-time payment, built from the selected payment account and
 * the resident profile held by the host PaymentMakeOneTimeActivity. onCreateView styles the
 * account card by payment type, joins the activity's narrative, a fee footnote and, for ACH, a
 * legal note, and hands that text back to the activity. initBalances fills the amount labels, the
 * confirm button and the terms line, first at view creation and again on every resume. The confirm
 * button shows a progress dialog except for ThirdParty payments, then calls makeOneTimePayment. Of
 * the listener callbacks, only OnPaymentComplete does anything: it hides that dialog.
 */
package com.evremex.systems.rentcafe.resident.adcp.views;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;

import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.classes.BankAccount;
import com.evremex.systems.rentcafe.resident.adcp.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.adcp.controls.IconTextView;
import com.evremex.systems.rentcafe.resident.adcp.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common.AnalyticsContentType;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common.PaymentBankAccountType;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common.PaymentType;
import com.evremex.systems.rentcafe.resident.adcp.utils.Formatter;

import java.text.NumberFormat;
import java.util.Locale;

public class PaymentMakeOneTimeStepThreeFrag extends Fragment implements Common.PaymentActivityListener
{
	private TextView mTotalBalanceLabel;
	private TextView mAccountBalanceLabel;
	private TextView mServiceChargeLabel;
	private Button mConfirmBtn;
	private TextView mTermsLabel;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		LinearLayout aView = (LinearLayout) inflater.inflate(R.layout.fragment_payment_make_one_time_step_three, container, false);

		TextView headerLbl = aView.findViewById(R.id.lbl_fragment_payment_make_one_time_step_three_header);
		headerLbl.setTextColor(ColorManager.getInstance().getColor(getContext(), R.color.secondary));

		if (Common.IS_QA)
		{
			aView.findViewById(R.id.lbl_fragment_payment_make_one_time_step_three_subheader).setContentDescription(
					getString(R.string.acc_id_general_header_detail));
			aView.findViewById(R.id.lbl_fragment_payment_make_one_time_step_three_header).setContentDescription(
					getString(R.string.acc_id_general_header_title));
		}

		// The unchecked cast means this fragment may only be hosted by PaymentMakeOneTimeActivity.
		// The same holds in initBalances and onActivityCreated.
		PaymentMakeOneTimeActivity activity = (PaymentMakeOneTimeActivity) getActivity();
		// Builds the fee label from the service text for PP2 profiles or the convenience text
		// otherwise, lower-cased in Locale.US, then a space, then the lower-cased fee text. The
		// same label later heads the service charge row.
		String feeLabelStr = getString( Common.getResidentProfile(getActivity()).isPP2() ? R.string.service : R.string.convenience ).toLowerCase(
				Locale.US) + " "
				+ getString(R.string.fee).toLowerCase();
		String bottomMenuText = "";
		String feeMsg = "";
		String narrativeStr = activity.getBottomMenuBar().getNarrativeText();

		PaymentMakeOneTimeActivity.PaymentAccountProxy pap = activity.getPaymentAccountProxy();
		ResidentProfile profile = Common.getResidentProfile(getActivity());
		// International profiles get neither the fee section nor a fee footnote, because feeMsg
		// then stays empty.
		aView.findViewById(R.id.section_fragment_payment_make_one_time_step_three_fee).setVisibility(profile.isInternational() ? View.GONE : View.VISIBLE);

		if (!profile.isInternational())
		{
			if (pap != null && pap.paymentType == PaymentType.ACH)
			{
				// A non-empty ACH fee message on the profile takes priority over the default ACH
				// footnote resource.
				feeMsg = (profile.getAchFeeMessage() != null && profile.getAchFeeMessage().length() > 0) ?
						 Formatter.formatCustomNarrative(profile.getAchFeeMessage()) :
						 Formatter.formatCustomNarrative(getString(R.string.payment_fee_footnote_ach));
			}
			else if (profile.isPP2())
			{
				feeMsg = Formatter.formatCustomNarrative(getString(R.string.payment_fee_footnote_pp2, feeLabelStr));
			}
			else
			{
				feeMsg = Formatter.formatCustomNarrative(getString(R.string.payment_fee_footnote, feeLabelStr));
			}
		}

		// The fee footnote is appended to the activity's existing narrative rather than replacing
		// it.
		bottomMenuText = narrativeStr + feeMsg;

		IconTextView accountContainer = aView.findViewById(R.id.fragment_payment_step_three_account);

		if (pap != null)
		{
			// The && short-circuit ensures pap.mSource is cast to BankAccount only when the
			// payment type is ACH.
			boolean isChecking = (pap.paymentType == PaymentType.ACH && ((BankAccount) pap.mSource).getAccountType() == PaymentBankAccountType.Checking);

			switch (pap.paymentType)
			{
				case ACH:
				{
					int[] colors = new int[]{Color.parseColor("#1b5663"), Color.parseColor("#113f58")};
					GradientDrawable bankBg = new GradientDrawable(GradientDrawable.Orientation.TL_BR, colors);
					bankBg.setCornerRadius(10);
					accountContainer.setBackground(bankBg);
					accountContainer.setIcon((isChecking ? R.drawable.ic_accounts_bank_checking : R.drawable.ic_accounts_bank));
				}
				break;

				case CreditCard:
				case DebitCard:
				{
					int[] CCArray = new int[]{Color.parseColor("#1a7c59"), Color.parseColor("#0b5546")};
					GradientDrawable CCBg = new GradientDrawable(GradientDrawable.Orientation.TL_BR, CCArray);
					CCBg.setCornerRadius(10);
					accountContainer.setBackground(CCBg);
					accountContainer.setIcon(R.drawable.ic_menu_payment);
				}
				break;

				default:
				{
					int[] colors = new int[]{ContextCompat.getColor(getActivity(), R.color.c_dark), ContextCompat.getColor(getActivity(),
							R.color.background_dark_clickable)};
					GradientDrawable bgGrad = new GradientDrawable(GradientDrawable.Orientation.TL_BR, colors);
					bgGrad.setCornerRadius(10);
					accountContainer.setBackground(bgGrad);
					accountContainer.setIcon(R.drawable.ic_account_add);
				}
				break;
			}

			accountContainer.setHeaderText(pap.accountName.toUpperCase());
			accountContainer.setSubText(pap.accountNumber);
			accountContainer.setSubTextVisible(View.VISIBLE);
			// Tapping the account card returns to the previous step, where the account can be
			// changed.
			accountContainer.setOnClickListener(view -> getActivity().onBackPressed());

			if (Common.IS_QA)
			{
				accountContainer.setContentDescription(getString(R.string.acc_id_one_time_payment_confirm_account));
				accountContainer.getHeader().setContentDescription(String.format(getString(R.string.acc_id_payment_account_selected_name), 0));
			}

			// The legal label and the extra legal narrative at the next check apply only to ACH
			// payments.
			boolean showLegalInfo = pap.paymentType == PaymentType.ACH;
			TextView legalLabel = aView.findViewById(R.id.lbl_fragment_payment_make_one_time_step_three_legal);
			legalLabel.setVisibility(showLegalInfo ?
									 View.VISIBLE :
									 View.GONE);

			if (pap.paymentType == PaymentType.ACH)
			{
				bottomMenuText += Formatter.formatCustomNarrative(getString(R.string.payment_legal_one_time_2));
			}
		}

		// Any text set here is what the info button below shows through showNarrativeDialog.
		activity.setNarrativeText(bottomMenuText);

		mAccountBalanceLabel = aView.findViewById(R.id.fragment_payment_make_one_time_step_three_account_balance);
		mTotalBalanceLabel = aView.findViewById(R.id.fragment_payment_make_one_time_step_three_total_balance);
		mServiceChargeLabel = aView.findViewById(R.id.fragment_payment_make_one_time_step_three_service_charge);
		if (Common.IS_QA)
		{

			mTotalBalanceLabel.setContentDescription(getString(R.string.acc_id_one_time_payment_confirm_total));
			mAccountBalanceLabel.setContentDescription(getString(R.string.acc_id_one_time_payment_confirm_amount));
			mServiceChargeLabel.setContentDescription(getString(R.string.acc_id_one_time_payment_confirm_fee));
		}

		TextView feeHeader = aView.findViewById(R.id.lbl_fragment_payment_make_one_time_step_three_service_charge);
		feeHeader.setText(Formatter.capitalizeFirstLetter(feeLabelStr));

		mConfirmBtn = aView.findViewById(R.id.btn_fragment_payment_make_one_time_confirm_payment);
		if (Common.IS_QA)
			mConfirmBtn.setContentDescription(getString(R.string.acc_id_submit));

		Drawable confirmBtnBg = mConfirmBtn.getBackground();
		confirmBtnBg.setColorFilter(ColorManager.getInstance().getColor(getContext(), R.color.secondary), PorterDuff.Mode.SRC_IN);

		mConfirmBtn.setOnClickListener(v ->
		{
			// ThirdParty payments skip the progress dialog; for the others it stays open until
			// OnPaymentComplete hides it.
			if (pap != null && pap.paymentType != PaymentType.ThirdParty)
				activity.showProgressDialog(false);

			activity.makeOneTimePayment();
		});

		ImageView couponsButton = aView.findViewById(R.id.btn_fragment_payment_make_one_time_step_three_service_info);
		couponsButton.setColorFilter(ColorManager.getInstance().getColor(getContext(), R.color.secondary));

		couponsButton.setOnClickListener(view ->
		{
			if (getActivity() instanceof PaymentMakeOneTimeActivity)
			{
				((PaymentMakeOneTimeActivity) getActivity()).getBottomMenuBar().showNarrativeDialog();
			}
		});

		// This terms text uses the plain pay string. initBalances, called at the end of this
		// method, replaces it with a version that names the total amount.
		String termsAndConds = getString(R.string.by_clicking_i_agree_to, getString(R.string.pay), getString(R.string.terms_and_conditions));
		SpannableStringBuilder termsSpan = new SpannableStringBuilder(termsAndConds);
		ClickableSpan activateSpan = new ClickableSpan()
		{
			@Override
			public void onClick(View view)
			{
				Intent i = new Intent(getActivity(), InformationActivity.class);
				Bundle b = new Bundle();
				b.putSerializable("bundle_key_selected_profile", Common.getResidentProfile(getActivity()));
				i.putExtras(b);
				startActivity(i);
			}
		};

		if (termsSpan.length() > 0)
		{
			// The link covers everything from the first occurrence of the terms-and-conditions
			// text to the end of the string. Tapping it opens InformationActivity with the
			// resident profile in the bundle.
			termsSpan.setSpan(activateSpan, termsAndConds.indexOf(getString(R.string.terms_and_conditions)), termsAndConds.length(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		mTermsLabel = aView.findViewById(R.id.lbl_fragment_payment_make_one_time_step_three_terms);
		mTermsLabel.setText(termsSpan);
		// LinkMovementMethod is needed for the ClickableSpan to receive taps.
		mTermsLabel.setMovementMethod(LinkMovementMethod.getInstance());
		initBalances();

		return aView;
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		Common.logAnalyticContentView(getActivity(), getClass().getSimpleName(), AnalyticsContentType.Payment.name());

		((PaymentMakeOneTimeActivity) getActivity()).setPaymentStep(2);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Re-reads the activity's balance and service charge so the labels show the current values
		// after the fragment resumes.
		initBalances();
	}

	@Override
	public void OnPaymentConfigComplete(boolean isSuccessful)
	{

	}

	@Override
	public void OnGetPaymentAccountComplete(boolean isSuccessful)
	{

	}

	@Override
	public void OnPaymentDetailUpdate()
	{

	}

	@Override
	public void OnGetAccountBalanceComplete(boolean isSuccessful)
	{

	}

	@Override
	public void OnGetPaymentFeeComplete(boolean isSuccessful)
	{

	}

	@Override
	public void OnPaymentComplete(boolean isSuccessful)
	{
		Common.hideProgressDialog(getActivity());
	}

	@Override
	public void OnErrorMessage(String message)
	{

	}

	@Override
	public void OnCancelWebservice()
	{

	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater)
	{
		inflater.inflate(R.menu.fragment_payment_one_time_step, menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.action_close:
				// Close first asks for confirmation and only then finishes the whole activity.
				Common.showConfirmCancelDialog(getContext(), view -> getActivity().finish());
				return true;

			case android.R.id.home:
				getActivity().onBackPressed();
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		MenuItem close = menu.findItem(R.id.action_close);
		if (close != null)
		{
			// QA builds use the automation id as the close item's content description; other
			// builds use the readable action text.
			MenuItemCompat.setContentDescription(close, getString(Common.IS_QA ?
																  R.string.acc_id_close :
																  R.string.action_close));
			// The icon is wrapped before tinting so the tint applies through DrawableCompat on
			// every API level.
			Drawable icon = DrawableCompat.wrap(close.getIcon());
			DrawableCompat.setTint(icon, ColorManager.getInstance().getColor(getContext(), R.color.c_text_color_base));
			close.setIcon(icon);
		}

		super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Depends on the labels, the button and mTermsLabel assigned in onCreateView, so it must not
	 * run before that method has set them.
	 */
	private void initBalances()
	{
		NumberFormat nf = Formatter.getCurrencyFormatter(Common.getResidentProfile(getActivity()).getCurrencyCode());

		PaymentMakeOneTimeActivity activity = (PaymentMakeOneTimeActivity) getActivity();

		mAccountBalanceLabel.setText(nf.format(activity.getSelectedAccountBalance()));
		// The total is the selected balance plus the service charge, added as doubles. For
		// example, 100.00 plus 3.50 is formatted as 103.50 in the profile's currency.
		mTotalBalanceLabel.setText(nf.format(activity.getSelectedAccountBalance().doubleValue() + activity.getServiceCharge().doubleValue()));
		mServiceChargeLabel.setText(nf.format(activity.getServiceCharge()));
		// The formatted total goes into the pay_amount string and is upper-cased. The confirm
		// button and the terms line then show the same text.
		String payText = getString(R.string.pay_amount, nf.format(
				activity.getSelectedAccountBalance().doubleValue() + activity.getServiceCharge().doubleValue())).toUpperCase();
		mConfirmBtn.setText(payText);

		String termsAndConds = getString(R.string.by_clicking_i_agree_to, payText, getString(R.string.terms_and_conditions));
		SpannableStringBuilder termsSpan = new SpannableStringBuilder(termsAndConds);
		ClickableSpan activateSpan = new ClickableSpan()
		{
			@Override
			public void onClick(View view)
			{
				Intent i = new Intent(getActivity(), InformationActivity.class);
				Bundle b = new Bundle();
				b.putSerializable("bundle_key_selected_profile", Common.getResidentProfile(getActivity()));
				i.putExtras(b);
				startActivity(i);
			}
		};

		if (termsSpan.length() > 0)
		{
			termsSpan.setSpan(activateSpan, termsAndConds.indexOf(getString(R.string.terms_and_conditions)), termsAndConds.length(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		mTermsLabel.setText(termsSpan);
	}
}
