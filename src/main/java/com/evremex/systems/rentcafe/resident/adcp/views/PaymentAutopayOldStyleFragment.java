/*
 * Shows a resident's automatic payment charges in a pull-to-refresh list, with three currency
 * totals, and loads them through a background task. The adapter and the task share
 * mMonthlyCharges: the task refills it on the main thread after the web service call and then
 * tells the adapter to redraw. onCreateView builds the views and adapter before onActivityCreated
 * starts the first load. Later loads come from pull-to-refresh through refreshAutopay or from the
 * certificate retry dialog, and both replace mGetTask. Error messages go through
 * onAsyncTaskFailed, which uses an inline label or a Snackbar depending on whether the list is
 * visible.
 */
package com.evremex.systems.rentcafe.resident.adcp.views;

import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.classes.MonthlyCharge;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.adcp.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.adcp.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;
import com.evremex.systems.rentcafe.resident.adcp.utils.Formatter;
import com.evremex.systems.rentcafe.resident.adcp.webservices.AutoPayOldStyleGetWs;

import java.text.NumberFormat;
import java.util.ArrayList;

public class PaymentAutopayOldStyleFragment extends Fragment {

	public static final String FRAGMENT_NAME = "payment_auto_pay_old_style";

	/**
	 * A new adapter is created on each onCreateView; onActivityCreated and onPostExecute
	 * null-check it before notifying.
	 */
	private PaymentAutoPayOldStyleListAdapter mAccountAutoPayListAdapter;
	/**
	 * Final, so the adapter and the task always work on the same list; only onPostExecute changes
	 * its contents, by clear and addAll, so an empty list means nothing has loaded yet or the last
	 * load returned no charges.
	 */
	private final ArrayList<MonthlyCharge> mMonthlyCharges = new ArrayList<>();
	/**
	 * The most recently started load, which refreshAutopay cancels before replacing it.
	 */
	private AutoPayGetTask mGetTask;

	public static PaymentAutopayOldStyleFragment newInstance() {
		return new PaymentAutopayOldStyleFragment();
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// This fragment contributes no items to the options menu.
		setHasOptionsMenu(false);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
	                         final Bundle savedInstanceState) {

		/*
		 * Use the base layout to inflate the top level Views.
		 */
		final View view = inflater.inflate(R.layout.fragment_payment_auto_pay_old_style, container, false);

		/*
		 * Pull to refresh reloads the auto pay charges.
		 */
		((SwipeRefreshLayout) view.findViewById(R.id.refresh_fragment_payment_auto_pay_old_style)).setOnRefreshListener(
				this::refreshAutopay);

		((TextView) view.findViewById(R.id.lbl_fragment_payment_auto_pay_old_style_title)).setTextColor(
				ColorManager.getInstance().getColor(getContext(), R.color.secondary));

		/*
		 * Recycler view.
		 */
		mAccountAutoPayListAdapter = new PaymentAutoPayOldStyleListAdapter();

		final RecyclerView list = view.findViewById(R.id.list_fragment_payment_auto_pay_old_style);

		final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());

		layoutManager.setSmoothScrollbarEnabled(true);

		layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

		list.setLayoutManager(layoutManager);

		list.setVerticalScrollBarEnabled(true);

		list.setAdapter(mAccountAutoPayListAdapter);

		return view;
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		Common.hideSoftKeyboard(getActivity());

		Common.logAnalyticContentView(getActivity(), getClass().getSimpleName(), Common.AnalyticsContentType.Payment.name());

		// If this instance still holds charges from an earlier load, the freshly created adapter
		// only needs a redraw; otherwise the charges are fetched.
		if (mMonthlyCharges.size() == 0) {

			refreshAutopay();

		} else if (mAccountAutoPayListAdapter != null) {

			mAccountAutoPayListAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onResume() {

		super.onResume();

		Common.checkUserInactivity(getActivity());

		final String defaultTitle = getString(R.string.menu_payments_auto_pay);
		final ResidentProfile residentProfile = Common.getResidentProfile(getActivity());
		// A null or zero-length autopay label from the profile falls back to the
		// menu_payments_auto_pay string.
		final String title = (residentProfile.getAutopayLabel() != null && residentProfile.getAutopayLabel().length() > 0) ? residentProfile.getAutopayLabel() : defaultTitle;

		Common.setCustomTitle(getActivity(), title);

		// The cast assumes the host is an AppCompatActivity and throws ClassCastException
		// otherwise.
		final ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

		if (actionBar != null) {

			actionBar.setBackgroundDrawable(new ColorDrawable(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content)));
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle("");
		}

		// setStatusBarColor exists only from API 21, and the window paints the status bar colour
		// only with FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

			final Window window = getActivity().getWindow();

			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

			window.setStatusBarColor(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content));
		}


	}

	private void refreshAutopay() {

		// A running task is cancelled with interruption before the reference is overwritten.
		if (mGetTask != null) {

			mGetTask.cancel(true);
		}

		mGetTask = new AutoPayGetTask();

		// THREAD_POOL_EXECUTOR lets the task run alongside other AsyncTasks instead of queuing
		// behind them on the default serial executor.
		mGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Reads mMonthlyCharges directly, so after a notify it shows whatever onPostExecute last
	 * stored there.
	 */
	private class PaymentAutoPayOldStyleListAdapter extends RecyclerView.Adapter<PaymentAutoPayOldStyleListAdapter.AccountAutoPayViewHolder> {

		@Override
		public int getItemCount() {

			return mMonthlyCharges.size();
		}

		@Override
		public AccountAutoPayViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int viewType) {

			return new AccountAutoPayViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_simple, viewGroup,
			                                                                                        false));
		}

		@Override
		public void onBindViewHolder(final AccountAutoPayViewHolder holder, final int position) {

			final ResidentProfile residentProfile = Common.getResidentProfile(getActivity());

			// Amounts are formatted in the currency code of the current resident profile, looked
			// up on every bind.
			final NumberFormat currencyFormatter = Formatter.getCurrencyFormatter(residentProfile.getCurrencyCode());

			MonthlyCharge monthlyCharge = null;
			MonthlyCharge previousMonthlyCharge = null;

			if (position >= 0 && position < mMonthlyCharges.size()) {

				monthlyCharge = mMonthlyCharges.get(position);
			}

			// A previous charge exists only from position 1 on, so the first row always gets a
			// header.
			if (position > 0 && position - 1 < mMonthlyCharges.size()) {

				previousMonthlyCharge = mMonthlyCharges.get(position - 1);
			}

			/*
			 * Show a date header only on the first charge of each from date.
			 */
			if (monthlyCharge != null && (previousMonthlyCharge == null || monthlyCharge.getFromDate().compareTo(previousMonthlyCharge.getFromDate()) != 0)) {

				// Headers depend only on the neighbouring row, so charges must be grouped by from
				// date: from dates A, A, B at positions 0 to 2 give headers on rows 0 and 2, while
				// a later A after B would get a second A header.
				holder.getHeaderView().setVisibility(View.VISIBLE);

				holder.getHeaderView().setText(Formatter.fromCalendarToString(monthlyCharge.getFromDate(), Formatter.getLocalizedDatePattern(getActivity())));

			} else {

				// Hidden explicitly because a recycled holder may still show a header from an
				// earlier row.
				holder.getHeaderView().setVisibility(View.GONE);
			}

			if (monthlyCharge != null) {

				holder.getTitleView().setText(monthlyCharge.getDescription());

				holder.getDetailView().setText(currencyFormatter.format(monthlyCharge.getTotalAmount()));
			}
		}

		/**
		 * Looks up the three labels of list_item_simple once per holder, so binding needs no view
		 * lookups.
		 */
		class AccountAutoPayViewHolder extends RecyclerView.ViewHolder {

			TextView getHeaderView() {

				return mHeader;
			}

			private TextView mHeader;

			TextView getTitleView() {

				return mTitle;
			}

			private TextView mTitle;

			TextView getDetailView() {

				return mDetail;
			}

			private TextView mDetail;

			AccountAutoPayViewHolder(final View view) {

				super(view);

				mHeader = view.findViewById(R.id.lbl_list_item_simple_header);

				mTitle = view.findViewById(R.id.lbl_list_item_simple_title);

				mDetail = view.findViewById(R.id.lbl_list_item_simple_detail);
			}
		}
	}

	/**
	 * Performs one web service call; doInBackground cancels the task on any exception, so
	 * AsyncTask then calls onCancelled instead of onPostExecute.
	 */
	private class AutoPayGetTask extends AsyncTask<Void, Void, Void> {

		/**
		 * Each task has its own web service, so error code, message, charges and totals belong to
		 * this run only.
		 */
		private final AutoPayOldStyleGetWs mWebService = new AutoPayOldStyleGetWs();

		@Override
		protected void onPreExecute() {

			// During a swipe refresh the list stays in place under the spinner; otherwise the list
			// and the empty label are swapped for the progress bar.
			if (getView() != null && !((SwipeRefreshLayout) getView().findViewById(R.id.refresh_fragment_payment_auto_pay_old_style)).isRefreshing()) {

				getView().findViewById(R.id.list_fragment_payment_auto_pay_old_style).setVisibility(View.GONE);

				getView().findViewById(R.id.lbl_fragment_payment_auto_pay_old_style_no_auto_pay).setVisibility(View.GONE);

				getView().findViewById(R.id.progressbar_fragment_payment_auto_pay_old_style).setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected Void doInBackground(final Void... args) {

			try {

				mWebService.autoPayGet(getActivity());

			} catch (final RentCafeResidentException e) {

				// The resident exception's message is kept for onCancelled to show, and a
				// certificate error is recorded as an error code so onCancelled offers a retry
				// dialog.
				mWebService.setErrorMessage(e.getMessage());

				this.cancel(true);

			} catch (final RentCafeCertificateException e) {

				mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);

				this.cancel(true);

			} catch (final Exception e) {

				// Other exceptions are only logged; onCancelled then shows the service's message
				// if it has one, or err_msg_general.
				Common.logException(e);

				this.cancel(true);
			}

			return null;
		}

		@Override
		protected void onPostExecute(final Void args) {

			try {

				// Results are dropped if the activity is missing or finishing, is not a
				// BlankActivity holding a profile, or the view is gone.
				if (getActivity() == null || getActivity().isFinishing() || !(getActivity() instanceof BlankActivity) || ((BlankActivity) getActivity()).getResidentProfile() == null || getView() == null) {

					return;
				}

				((SwipeRefreshLayout) getView().findViewById(R.id.refresh_fragment_payment_auto_pay_old_style)).setRefreshing(false);

				getView().findViewById(R.id.progressbar_fragment_payment_auto_pay_old_style).setVisibility(View.GONE);

				getView().findViewById(R.id.lbl_fragment_payment_auto_pay_old_style_error).setVisibility(View.GONE);

				final ResidentProfile residentProfile = ((BlankActivity) getActivity()).getResidentProfile();

				// Cleared before branching, so a timeout or error message leaves the list empty
				// instead of showing old charges.
				mMonthlyCharges.clear();

				// A timeout is checked first and logs the user out instead of showing any message.
				if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {

					Common.timeoutLogout(getActivity());

				} else if (mWebService.getErrorMessage().length() == 0) {

					mMonthlyCharges.addAll(mWebService.getMonthlyCharges());

				} else {

					// The list's visibility at this moment decides where the message goes: after
					// onPreExecute hid the list it lands in the error label, but during a swipe
					// refresh over a visible list it becomes a Snackbar.
					onAsyncTaskFailed(mWebService.getErrorMessage());
				}

				if (mAccountAutoPayListAdapter != null) {

					mAccountAutoPayListAdapter.notifyDataSetChanged();
				}

				/*
				 * If we don't have any information to display, hide everything except a label saying so.
				 */
				if (mMonthlyCharges.size() == 0) {

					getView().findViewById(R.id.list_fragment_payment_auto_pay_old_style).setVisibility(View.GONE);

					// The error label was hidden at the start of this method, so it is visible
					// here only if onAsyncTaskFailed just showed it, and then it stays instead of
					// the empty label.
					if (getView().findViewById(R.id.lbl_fragment_payment_auto_pay_old_style_error).getVisibility() != View.VISIBLE) {

						getView().findViewById(R.id.lbl_fragment_payment_auto_pay_old_style_error).setVisibility(View.GONE);

						getView().findViewById(R.id.lbl_fragment_payment_auto_pay_old_style_no_auto_pay).setVisibility(View.VISIBLE);
					}

				} else {

					getView().findViewById(R.id.list_fragment_payment_auto_pay_old_style).setVisibility(View.VISIBLE);

					getView().findViewById(R.id.lbl_fragment_payment_auto_pay_old_style_no_auto_pay).setVisibility(View.GONE);
				}

				// The three totals are written from the web service even when an error or timeout
				// was handled above.
				final NumberFormat currencyFormatter = Formatter.getCurrencyFormatter(residentProfile.getCurrencyCode());

				((TextView) getView().findViewById(R.id.lbl_fragment_payment_auto_pay_old_style_total_charges)).setText(
						currencyFormatter.format(mWebService.getTotalChargeAmount()));

				((TextView) getView().findViewById(R.id.lbl_fragment_payment_auto_pay_old_style_current_auto_pay)).setText(
						currencyFormatter.format(mWebService.getTotalAutoPayAmount()));

				((TextView) getView().findViewById(R.id.lbl_fragment_payment_auto_pay_old_style_remaining_amount)).setText(
						currencyFormatter.format(mWebService.getRemainingBalance()));

				((BlankActivity) getActivity()).setResidentProfile(residentProfile);

			} catch (Exception e) {

				Common.logException(e);

				// Any failure while updating the views is logged and reported with the general
				// error message.
				onAsyncTaskFailed(getString(R.string.err_msg_general));
			}
		}

		@Override
		protected void onCancelled() {

			try {

				// Skipped once the fragment is detached, since getString and the dialog need an
				// attached activity.
				if (isAdded()) {

					/*
					 * On a certificate error, let the user retry the request from the dialog.
					 */
					if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {

						// The retry starts a fresh task, and with it a fresh web service, directly
						// rather than through refreshAutopay, and stores it in mGetTask.
						Common.getInvalidCertificateAlertDialog(getActivity(), () -> {

							mGetTask = new AutoPayGetTask();

							mGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

						}).show();

					} else {

						onAsyncTaskFailed(mWebService.getErrorMessage().length() > 0 ? mWebService.getErrorMessage() : getString(R.string.err_msg_general));
					}
				}

			} catch (final Exception e) {

				Common.logException(e);
			}
		}

		/**
		 * Stops both loading indicators and hides the empty label before placing the message.
		 */
		private void onAsyncTaskFailed(final String errorMessage) {

			try {

				if (getView() != null) {

					((SwipeRefreshLayout) getView().findViewById(R.id.refresh_fragment_payment_auto_pay_old_style)).setRefreshing(false);

					getView().findViewById(R.id.progressbar_fragment_payment_auto_pay_old_style).setVisibility(View.GONE);

					getView().findViewById(R.id.lbl_fragment_payment_auto_pay_old_style_no_auto_pay).setVisibility(View.GONE);

					/*
					 * If the list is hidden, show the error in the label; otherwise show it as a Snack Bar message.
					 */
					if (getView().findViewById(R.id.list_fragment_payment_auto_pay_old_style).getVisibility() == View.GONE) {

						// The inline label is used when the list is hidden, so the message appears
						// where the list would be.
						final TextView label = getView().findViewById(R.id.lbl_fragment_payment_auto_pay_old_style_error);
						label.setVisibility(View.VISIBLE);
						label.setText(errorMessage);

					} else {

						final Snackbar snackbar = Snackbar.make(getView(), errorMessage, Snackbar.LENGTH_LONG);

						snackbar.show();
					}
				}

			} catch (final Exception e) {

				Common.logException(e);
			}
		}
	}
}
