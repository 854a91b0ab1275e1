/*
 * Shows the last review step for creating or rescheduling a concierge amenity reservation, then
 * sends it to the server. onCreate gets a Reservation from the arguments or the saved state, and
 * onCreateView fills the summary rows from it. Tapping reserve starts ReservationCreateTask, which
 * shows a progress dialog and calls the web service off the main thread. On success it shows a
 * confirmation dialog that may open document signing, then finishes the host activity with
 * RESULT_OK. Errors caught in the background cancel the task, so onCancelled shows the message or
 * a certificate prompt that can retry. The fragment and its task share mReservation and
 * mCreateTask.
 */
package com.evremex.systems.rentcafe.resident.adcp.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.transition.Slide;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;

import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.adcp.classes.Reservation;
import com.evremex.systems.rentcafe.resident.adcp.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.adcp.controls.PaymentStepView;
import com.evremex.systems.rentcafe.resident.adcp.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;
import com.evremex.systems.rentcafe.resident.adcp.utils.Formatter;
import com.evremex.systems.rentcafe.resident.adcp.webservices.ConciergeReservationCreateWs;

import java.text.NumberFormat;

public class ConciergeReservationNewReviewFragment extends Fragment
{
	/**
	 * Public constants
	 */
	public static final String FRAGMENT_NAME = "concierge_reservation_new_review";

	/**
	 * Private constants
	 */
	private static final String BUNDLE_KEY_RESERVATION = "bundle_key_reservation";

	/**
	 * Private variables
	 */
	private Reservation mReservation;
	/**
	 * The task started most recently, kept so that a later tap or onStop can cancel it before it
	 * is replaced.
	 */
	private ReservationCreateTask mCreateTask;
	/**
	 * Step indicator in the host's header: an existing first child is reused if it is a
	 * PaymentStepView, otherwise one is built when the header is empty.
	 */
	private PaymentStepView mStepView;

	/**
	 * Puts the reservation into the arguments under BUNDLE_KEY_RESERVATION, the same key that
	 * onCreate reads back.
	 */
	public static ConciergeReservationNewReviewFragment newInstance(final Reservation reservation)
	{
		ConciergeReservationNewReviewFragment fragment = new ConciergeReservationNewReviewFragment();

		Bundle data = new Bundle();
		data.putSerializable(BUNDLE_KEY_RESERVATION, reservation);
		fragment.setArguments(data);

		return fragment;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The exit slide exists only on API 21 and up. START is resolved to an absolute edge by
		// layout direction, so in a right-to-left layout the fragment slides out to the right.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			Slide exitTrans = new Slide();
			exitTrans.setSlideEdge(GravityCompat.getAbsoluteGravity(Gravity.START, getResources().getConfiguration().getLayoutDirection()));
			exitTrans.setDuration(300);
			setExitTransition(exitTrans);
		}

		if (getArguments() != null)
		{
			mReservation = (Reservation)getArguments().getSerializable(BUNDLE_KEY_RESERVATION);
		}

		// A non-null saved reservation overrides the arguments, because onSaveInstanceState wrote
		// the latest object under the same key.
		if (savedInstanceState != null)
		{
			if (savedInstanceState.getSerializable(BUNDLE_KEY_RESERVATION) != null)
			{
				mReservation = (Reservation)savedInstanceState.getSerializable(BUNDLE_KEY_RESERVATION);
			}
		}

		// With no arguments and no saved state, an empty Reservation gives onCreateView and the
		// task an object to read.
		if (mReservation == null)
		{
			mReservation = new Reservation();
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		View layout = inflater.inflate(R.layout.fragment_concierge_reservation_new_review, container, false);
		ColorManager.getInstance().styleAllElementsInLayout(getContext(), layout.findViewById(R.id.scroll_fragment_concierge_reservation_new_review_container));

		// The step header is only managed when hosted by BlankActivity, whose layout supplies the
		// header container.
		if (getActivity() instanceof BlankActivity)
		{
			RelativeLayout headerContainer = getActivity().findViewById(R.id.container_activity_blank_header);
			if (headerContainer.getChildCount() > 0)
			{
				if (headerContainer.getChildAt(0) instanceof PaymentStepView)
				{
					mStepView = (PaymentStepView)headerContainer.getChildAt(0);
				}
			}
			else
			{
				headerContainer.removeAllViews();
				mStepView = new PaymentStepView(getContext());
				// Three labels make up the steps, so index 2 below is the third, the verify step.
				mStepView.setLabels(new String[]{ getString(R.string.concierge_reservation_amenity), getString(R.string.concierge_reservation_options), getString(R.string.concierge_reservation_verify) });

				headerContainer.addView(mStepView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

				int dp = getResources().getDimensionPixelSize(R.dimen.tile_home_padding);
				mStepView.setPadding(dp, dp, dp, dp);
			}

			// The index is zero-based, so 2 marks the third label as the current step.
			mStepView.setSelectedIndex(2);
		}

		View amenityButton = layout.findViewById(R.id.btn_fragment_concierge_reservation_new_review_amenity);
		((TextView)amenityButton.findViewById(R.id.lbl_list_item_general_title)).setText(getString(R.string.concierge_reservation_amenity));
		((TextView)amenityButton.findViewById(R.id.lbl_list_item_general_detail)).setText(mReservation.getAmenity().getAmenityName());

		String dateFormat;
		// The day-first pattern uses a 24-hour clock; the other puts the month first and uses a
		// 12-hour clock with an AM/PM marker.
		if (Formatter.useDMYForDateFormat(getActivity()))
		{
			dateFormat = "d MMM yyyy H:mm";
		}
		else
		{
			dateFormat = "MMM d yyyy h:mm a";
		}

		View startButton = layout.findViewById(R.id.btn_fragment_concierge_reservation_new_review_start);
		((TextView)startButton.findViewById(R.id.lbl_list_item_general_title)).setText(getString(R.string.start_date));
		((TextView)startButton.findViewById(R.id.lbl_list_item_general_detail)).setText(Formatter.fromCalendarToString(mReservation.getStartDate(), dateFormat));

		View endButton = layout.findViewById(R.id.btn_fragment_concierge_reservation_new_review_end);
		((TextView)endButton.findViewById(R.id.lbl_list_item_general_title)).setText(getString(R.string.end_date));
		((TextView)endButton.findViewById(R.id.lbl_list_item_general_detail)).setText(Formatter.fromCalendarToString(mReservation.getEndDate(), dateFormat));

		ResidentProfile profile = Common.getResidentProfile(getActivity());
		// With no resident profile, an empty currency code is passed to get the formatter used for
		// cost and deposit.
		NumberFormat formatter = Formatter.getCurrencyFormatter(profile != null ? profile.getCurrencyCode() : "");

		View costButton = layout.findViewById(R.id.btn_fragment_concierge_reservation_new_review_cost);
		((TextView)costButton.findViewById(R.id.lbl_list_item_general_title)).setText(getString(R.string.concierge_reservation_cost));
		((TextView)costButton.findViewById(R.id.lbl_list_item_general_detail)).setText(formatter.format(mReservation.getCost()));

		View depositButton = layout.findViewById(R.id.btn_fragment_concierge_reservation_new_review_deposit);
		((TextView)depositButton.findViewById(R.id.lbl_list_item_general_title)).setText(getString(R.string.concierge_reservation_deposit));
		((TextView)depositButton.findViewById(R.id.lbl_list_item_general_detail)).setText(formatter.format(mReservation.getDeposit()));

		// The charges section is shown only if cost or deposit is above zero. For example, cost 0
		// and deposit 25 show it, but both 0 hide it.
		layout.findViewById(R.id.section_fragment_concierge_reservation_new_review_charges).setVisibility((mReservation.getCost() > 0 || mReservation.getDeposit() > 0) ? View.VISIBLE : View.GONE);

		TextView reserveButton = layout.findViewById(R.id.btn_fragment_concierge_reservation_new_review_reserve);
		ViewCompat.setElevation(reserveButton, getResources().getDimension(R.dimen.elevation));
		// An id above 0 marks an existing reservation, so the button reads reschedule; a new one
		// with id 0 reads reserve. Both are upper-cased.
		reserveButton.setText(getString((mReservation.getReservationId() > 0) ? R.string.concierge_reservation_reschedule : R.string.concierge_reservation_reserve).toUpperCase());
		reserveButton.setOnClickListener(view -> {
			// Any earlier task is cancelled before a new one replaces it in mCreateTask.
			if (mCreateTask != null)
			{
				mCreateTask.cancel(true);
			}

			mCreateTask = new ReservationCreateTask();
			mCreateTask.execute();
		});

		// mutate gives this button its own drawable state, so the color filter does not tint other
		// views that share the same background.
		Drawable mutableDrawable = reserveButton.getBackground().mutate();
		mutableDrawable.setColorFilter(ColorManager.getInstance().getColor(getActivity(), R.color.secondary), PorterDuff.Mode.SRC_IN);

		// Only QA builds set these content descriptions, which give test tools stable ids for each
		// detail label.
		if (Common.IS_QA)
		{
			amenityButton.findViewById(R.id.lbl_list_item_general_detail).setContentDescription(getString(R.string.acc_id_concierge_reservation_new_review_amenity));
			startButton.findViewById(R.id.lbl_list_item_general_detail).setContentDescription(getString(R.string.acc_id_concierge_reservation_new_review_start_time));
			endButton.findViewById(R.id.lbl_list_item_general_detail).setContentDescription(getString(R.string.acc_id_concierge_reservation_new_review_end_time));
			costButton.findViewById(R.id.lbl_list_item_general_detail).setContentDescription(getString(R.string.acc_id_concierge_reservation_new_review_cost));
			depositButton.findViewById(R.id.lbl_list_item_general_detail).setContentDescription(getString(R.string.acc_id_concierge_reservation_new_review_deposit));
			reserveButton.setContentDescription(getString(R.string.acc_id_concierge_reservation_new_review_reserve));
		}

		return layout;
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		Common.hideSoftKeyboard(getActivity());
		Common.logAnalyticContentView(getActivity(), this.getClass().getSimpleName(), Common.AnalyticsContentType.Concierge.name());
	}

	@Override
	public void onResume()
	{
		super.onResume();
		Common.hideSoftKeyboard(getActivity());
		Common.checkUserInactivity(getActivity());
		Common.setCustomTitle(getActivity(), getString(R.string.concierge_reservation));
		// Status bar coloring needs the system-bar flag and exists only on API 21 and up.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			Window window = getActivity().getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content));
		}
	}

	@Override
	public void onStop()
	{
		// Cancellation is wrapped so a failure is only logged and super.onStop still runs.
		try
		{
			if (mCreateTask != null)
			{
				mCreateTask.cancel(true);
			}
		}
		catch (Exception e)
		{
			Common.logException(e);
		}

		super.onStop();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState)
	{
		// Stores the current reservation under the key that onCreate checks first when it
		// restores.
		outState.putSerializable(BUNDLE_KEY_RESERVATION, mReservation);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Reservation creation async task.
	 */
	@SuppressLint("StaticFieldLeak")
	private class ReservationCreateTask extends AsyncTask<Void, Void, Void>
	{
		/**
		 * Each task owns a fresh web service object; onPostExecute and onCancelled read the error
		 * code and messages it collects.
		 */
		private final ConciergeReservationCreateWs mWebService = new ConciergeReservationCreateWs();
		/**
		 * Built when the task object is created, which is on the click, so it uses the activity
		 * attached at that moment.
		 */
		private final ProgressDialog mProgressDialog = new ProgressDialog(getActivity(), R.style.RedesignBaseTheme_AlertDialog);

		@Override
		protected void onPreExecute()
		{
			mProgressDialog.setMessage(getString(R.string.loading));
			// Not cancelable, so the user cannot dismiss it while the request is in flight.
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			// Each caught exception calls cancel(true). AsyncTask then runs onCancelled instead of
			// onPostExecute. A resident exception stores its message, a certificate exception sets
			// an error code, and any other exception is only logged.
			try
			{
				mWebService.setReservation(mReservation);
				mWebService.createReservation(getActivity());
			}
			catch (RentCafeResidentException rex)
			{
				mWebService.setErrorMessage(rex.getMessage());
				cancel(true);
			}
			catch (RentCafeCertificateException cex)
			{
				mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
				cancel(true);
			}
			catch (Exception ex)
			{
				Common.logException(ex);
				cancel(true);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			try
			{
				if (mProgressDialog != null && mProgressDialog.isShowing())
				{
					mProgressDialog.dismiss();
				}

				// A timeout is checked first and logs the user out instead of showing any dialog.
				if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR)
				{
					Common.timeoutLogout(getActivity());
				}
				else
				{
					// A non-empty payment error message takes precedence over the general error
					// message.
					if (mWebService.getPaymentErrorMessage() != null && mWebService.getPaymentErrorMessage().length() > 0)
					{
						if (getActivity() != null)
						{
							Common.createInformationDialog(getActivity(), "", mWebService.getPaymentErrorMessage());
						}
					}
					else
					{
						// An empty error message, or "success" in any letter case, counts as a
						// created reservation.
						if (mWebService.getErrorMessage().length() == 0 || mWebService.getErrorMessage().equalsIgnoreCase("success"))
						{
							Common.logAnalyticCustom(getActivity(), Common.AnalyticsEvent.ConciergeReservationCreated.name());

							if (getActivity() instanceof BlankActivity)
							{
								// Whether an addendum must be signed decides both the extra button
								// label and the main button's text (doc signing or done).
								final boolean showButton = mWebService.hasAddendumToSign();

								SpannableString confirmationText = new SpannableString(mWebService.getPaymentConfirmationMessage());

								Common.showConfirmationDialog(getContext(), confirmationText, showButton ? getString(R.string.concierge_reservation_sign) : "", null,true,
										null, null, showButton ? getString(R.string.menu_doc_signing) : getString(R.string.done), v -> {
											Activity activity = getActivity();
											Intent intent = new Intent();
											// The result intent carries a flag asking the caller
											// to show the rate-us prompt.
											intent.putExtra("bundle_key_show_rate_us", true);
											if(showButton)
											{
												Intent launchIntent = new Intent(getActivity(), BlankActivity.class);
												Bundle fragmentArgs = new Bundle();
												Bundle args = new Bundle();
												ResidentProfile currentProfile = Common.getResidentProfile(activity);

												// The signing URL is passed as both the start URL
												// and the closing URL of the web view.
												args.putString("bundle_key_url", mWebService.getSignatureUrl());
												args.putString("bundle_key_url_closing", mWebService.getSignatureUrl());
												args.putString("bundle_key_title", activity.getString(R.string.menu_doc_signing));
												args.putBoolean("bundle_key_can_go_back", true);
												args.putBoolean("bundle_key_show_cancel", false);
												args.putInt("bundle_key_closing_hit_count", 2);

												// BlankActivity is told which fragment to start and
												// gets its arguments as a nested bundle, along with
												// a title and the current profile.
												fragmentArgs.putString("bundle_key_start_with_fragment_name", WebViewFragment.class.getCanonicalName());
												fragmentArgs.putParcelable("bundle_key_start_fragment_with_args", args);
												fragmentArgs.putString("bundle_key_fragment_title", getString(R.string.menu_doc_signing).toUpperCase());
												fragmentArgs.putSerializable("bundle_key_selected_profile", currentProfile);
												launchIntent.putExtras(fragmentArgs);

												activity.startActivityForResult(launchIntent, 12);
											}

											// With or without signing, the host activity returns
											// RESULT_OK with the rate-us extra and finishes right
											// after any signing launch.
											getActivity().setResult(Activity.RESULT_OK, intent);
											getActivity().finish();
										});

							}

						}
						else
						{
							if (getActivity() != null)
							{
								Common.createInformationDialog(getActivity(), "", mWebService.getErrorMessage());
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				Common.logException(e);
				if (getActivity() != null)
				{
					Common.createInformationDialog(getActivity(), "", mWebService.getErrorMessage());
				}
			}
		}

		@Override
		protected void onCancelled()
		{
			try
			{
				// Dialogs are shown only while the fragment is still added to an activity;
				// otherwise the cancellation passes silently.
				if ((getActivity() != null) && (isAdded()))
				{
					if (mProgressDialog != null && mProgressDialog.isShowing())
					{
						mProgressDialog.dismiss();
					}

					if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR)
					{
						// The certificate alert's callback starts a fresh task on the thread pool
						// executor. That retry shows a new progress dialog and repeats the
						// request.
						Common.getInvalidCertificateAlertDialog(ConciergeReservationNewReviewFragment.this.getActivity(), () -> {
							mCreateTask = new ReservationCreateTask();
							mCreateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						}).show();
					}
					else
					{
						// For other cancellations, including a second tap or onStop, the web
						// service's current error message is shown.
						Common.createInformationDialog(getActivity(), "", mWebService.getErrorMessage());
					}
				}
			}
			catch (Exception e)
			{
				Common.logException(e);
			}
		}
	}
}
