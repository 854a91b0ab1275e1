/*
 * Shows one saved card account read-only, with a delete button and an edit menu item that swaps in
 * the edit screen. newInstance stores the account as a serializable argument, onCreate reads it
 * back, and onCreateView fills disabled fields from it. Deleting starts a background task only
 * after a confirmation dialog, and onStop cancels that task. After a successful delete the screen
 * goes back and asks the hosting activity to refresh its web-service listeners.
 */
package com.evremex.systems.rentcafe.resident.adcp.views;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.snackbar.Snackbar;
import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.classes.CreditCardAccount;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.adcp.controls.FormEditText;
import com.evremex.systems.rentcafe.resident.adcp.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;
import com.evremex.systems.rentcafe.resident.adcp.webservices.PaymentCreditCardDeleteWs;

public class PaymentAccountCardViewFragment extends Fragment
{
	/**
	 * Argument key under which newInstance stores the account and onCreate reads it back.
	 */
	private static final String BUNDLE_KEY_CARD_ACCOUNT = "bundle_card_account";

	public static final String FRAGMENT_NAME = "fragment_name_payment_account_card";

	/**
	 * Not null once onCreate has run, because it falls back to an empty account when no argument
	 * was passed.
	 */
	private CreditCardAccount mCardAccount;
	/**
	 * Holds the latest delete task, so a new request or onStop can cancel it.
	 */
	private CreditCardDeleteTask mDeleteTask;

	/**
	 * Puts the account into the fragment's arguments rather than a constructor parameter, because
	 * the framework keeps arguments when it recreates the fragment through the empty constructor.
	 */
	public static PaymentAccountCardViewFragment newInstance(final CreditCardAccount cardAccount) {
		Bundle args = new Bundle();
		args.putSerializable(BUNDLE_KEY_CARD_ACCOUNT, cardAccount);

		PaymentAccountCardViewFragment fragment = new PaymentAccountCardViewFragment();
		fragment.setArguments(args);

		return fragment;
	}

	public PaymentAccountCardViewFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without this, onCreateOptionsMenu and onPrepareOptionsMenu are not called for this
		// fragment.
		setHasOptionsMenu(true);

		if (getArguments() != null && getArguments().containsKey(BUNDLE_KEY_CARD_ACCOUNT)) {
			mCardAccount = (CreditCardAccount) getArguments().getSerializable(BUNDLE_KEY_CARD_ACCOUNT);
		}

		// Gives the getters used later a non-null account even when no argument was supplied.
		if (mCardAccount == null) {
			mCardAccount = new CreditCardAccount();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_view_card_account, container, false);
		TextView landlordHeading = rootView.findViewById(R.id.lbl_fragment_view_card_account_heading);

		// A debit card gets the debit heading, and every other card type falls back to the credit
		// heading.
		String type = getString(mCardAccount.getCardType() == Common.PaymentType.DebitCard ? R.string.payment_account_db : R.string.payment_account_cc).toUpperCase();
		landlordHeading.setText(type);
		// These content descriptions are set only when Common.IS_QA is true.
		if (Common.IS_QA) {
			landlordHeading.setContentDescription(getString(R.string.acc_id_general_header_title));
		}

		landlordHeading.setTextColor(ColorManager.getInstance().getColor(getActivity(), R.color.secondary));

		TextView headingDescription = rootView.findViewById(R.id.lbl_fragment_view_card_account_desc);

		if (Common.IS_QA) {
			headingDescription.setContentDescription(getString(R.string.acc_id_general_header_detail));
		}


		String cardAssociation = mCardAccount.getCardAssociation();

		// The association code "UPay", in any letter case, is shown as "UnionPay", and other
		// values pass through unchanged.
		if(cardAssociation.equalsIgnoreCase("UPay")){
			cardAssociation = "UnionPay";
		}


		FormEditText landlordNetwork = rootView.findViewById(R.id.input_fragment_view_card_account_network);
		landlordNetwork.setValue(cardAssociation );
		// The fields are for display only, and changes go through the edit screen opened from the
		// menu.
		landlordNetwork.setEnabled(false);

		FormEditText landlordCardNumber = rootView.findViewById(R.id.input_fragment_view_card_account_card_number);
		landlordCardNumber.setValue(mCardAccount.getCardNumber());
		landlordCardNumber.setEnabled(false);


		if (Common.IS_QA) {
			landlordCardNumber.getEditText().setContentDescription(getString(R.string.acc_id_pay_account_card_number));
		}

		Button btnNetworkDelete = rootView.findViewById(R.id.btn_fragment_view_card_account_network_delete);

		if (Common.IS_QA) {
			btnNetworkDelete.setContentDescription(getString(R.string.acc_id_delete));
		}

		// Deleting asks for confirmation first. On confirm, any running delete task is cancelled
		// before a new one starts, so mDeleteTask tracks only the newest request. The task runs on
		// the shared thread pool, so it does not queue behind other serial tasks.
		btnNetworkDelete.setOnClickListener(v -> Common.showConfirmCancelDialog(getContext(), getString(R.string.are_you_sure),  "", retValue -> {
			if (mDeleteTask != null) mDeleteTask.cancel(true);

			mDeleteTask = new CreditCardDeleteTask();
			mDeleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}, null));

		return rootView;
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Common.logAnalyticContentView(getActivity(), getClass().getSimpleName(), Common.AnalyticsContentType.Payment.name());
	}

	@Override
	public void onStop() {
		try {
			if (mDeleteTask != null) {
				// cancel(true) interrupts the background call and sends the task to onCancelled
				// instead of onPostExecute.
				mDeleteTask.cancel(true);
			}
		} catch (Exception ex) {
			Common.logException(ex);
		}

		super.onStop();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.edit, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Shows the edit item and hides the save item, since this screen only views the account.
		MenuItem editItem = menu.findItem(R.id.action_edit_general);
		editItem.setVisible(true);
		if (Common.IS_QA) {
			MenuItemCompat.setContentDescription(editItem, getString(R.string.acc_id_edit));
		}


		MenuItem updateItem = menu.findItem(R.id.action_save_general);
		updateItem.setVisible(false);
		if (Common.IS_QA) {
			MenuItemCompat.setContentDescription(editItem, getString(R.string.acc_id_edit));
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		switch (itemId) {
			case R.id.action_edit_general:
				// The edit screen receives only the card type and id, not the whole account
				// object.
				PaymentAccountCardEditFragment fragment = PaymentAccountCardEditFragment.newInstance(mCardAccount.getCardType(), mCardAccount.getCardId());
				FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
				transaction.setCustomAnimations(R.anim.frag_slide_in_right, R.anim.frag_slide_out_left, R.anim.frag_slide_in_left, R.anim.frag_slide_out_right);
				transaction.replace(R.id.container_activity_blank_content, fragment);
				// The back-stack entry lets Back return to this view after editing.
				transaction.addToBackStack(null);
				transaction.commit();
				return true;
			case android.R.id.home:
				// When the host is PaymentMakeOneTimeActivity, its progress UI is shown before
				// navigating back.
				if (getActivity() instanceof PaymentMakeOneTimeActivity) {
					((PaymentMakeOneTimeActivity) getActivity()).showProgressUI();
				}
				getActivity().onBackPressed();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Calls the delete web service off the main thread. Errors are recorded on the web-service
	 * object and signalled by cancelling the task, which moves the result handling to onCancelled.
	 */
	private class CreditCardDeleteTask extends AsyncTask<Void, Void, Void> {
		private final PaymentCreditCardDeleteWs mWebService = new PaymentCreditCardDeleteWs();

		@Override
		protected void onPreExecute() {
			Common.showProgressDialog(getActivity());
		}

		@Override
		protected Void doInBackground(Void... voids) {
			try {
				// Each exception cancels the task. A resident error keeps its message, a
				// certificate error sets CERTIFICATE_ERROR, and any other exception is only
				// logged.
				mWebService.deleteCreditCard(getActivity(), mCardAccount);
			} catch (RentCafeResidentException ex) {
				mWebService.setErrorMessage(ex.getMessage());
				this.cancel(true);
			} catch (RentCafeCertificateException ex) {
				mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
				cancel(true);
			} catch (Exception ex) {
				Common.logException(ex);
				this.cancel(true);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void retValue) {
			try {
				Common.hideProgressDialog(getActivity());

				// A timeout logs the user out, and an empty error message counts as a successful
				// delete.
				if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
					Common.timeoutLogout(getActivity());
				} else if (mWebService.getErrorMessage().length() == 0) {
					Common.logAnalyticCustom(getActivity(), Common.AnalyticsEvent.PaymentAccountDeleted.name());

					// Only a BlankActivity host is popped back and told to refresh its web-service
					// listeners.
					if (getActivity() instanceof BlankActivity) {
						getActivity().onBackPressed();

						((BlankActivity) getActivity()).refreshWebserviceListeners();
					}
				} else {
					if(getActivity() != null) {
						// A non-empty error message is shown in an information dialog with an
						// empty title.
						Common.createInformationDialog(getActivity(), "", mWebService.getErrorMessage());
					}
				}
			} catch (Exception ex) {
				Common.logException(ex);

				if (getView() != null) {
					Snackbar.make(getView(), getString(R.string.err_msg_general), Snackbar.LENGTH_LONG).show();
				}
			}
		}

		@Override
		protected void onCancelled() {
			try {
				Common.hideProgressDialog(getActivity());

				// Skips UI work when the fragment is detached or its view is gone, for example
				// after onStop has cancelled the task.
				if (getView() != null && isAdded()) {
					if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
						// A certificate failure opens a dialog whose callback starts a new delete
						// task and stores it in mDeleteTask.
						Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
							mDeleteTask = new CreditCardDeleteTask();
							mDeleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						}).show();
					} else {
						Snackbar.make(getView(), getString(R.string.err_msg_general), Snackbar.LENGTH_LONG).show();
					}
				}
			} catch (Exception ex) {
				Common.logException(ex);
			}
		}
	}
}
