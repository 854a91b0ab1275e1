/*
 * Shows the first step of a concierge reservation flow: a list of reservable amenities loaded from
 * a web service, each drawn as a button that opens the options step for that amenity. A background
 * task fills two fragment-owned lists, amenities and overbook reasons, which the adapter and the
 * click handler read directly. The task starts once the activity is created and again on
 * pull-to-refresh, always cancelling any running task first, and is cancelled in onStop. On
 * success it refreshes the list and shows or hides a custom narrative bar; on failure it shows a
 * toast, calls the timeout logout, or offers a retry for certificate errors.
 */
package com.evremex.systems.rentcafe.resident.adcp.views;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.adcp.classes.ReservationAmenity;
import com.evremex.systems.rentcafe.resident.adcp.controls.BottomMenuBar;
import com.evremex.systems.rentcafe.resident.adcp.controls.PaymentStepView;
import com.evremex.systems.rentcafe.resident.adcp.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;
import com.evremex.systems.rentcafe.resident.adcp.utils.Formatter;
import com.evremex.systems.rentcafe.resident.adcp.webservices.ConciergeReservationAmenityListGetWs;

import java.util.ArrayList;

public class ConciergeReservationStepOneFragment extends Fragment {

	/**
	 * Replaced as a whole on each successful load and passed with the chosen amenity to the
	 * options step; it stays empty until a load succeeds.
	 */
	private final ArrayList<String> mOverbookReasons = new ArrayList<>();
	/**
	 * Backing list for the adapter, changed only in onPostExecute on the main thread. It is
	 * cleared before the error check there, so a failed reload leaves the list empty rather than
	 * stale.
	 */
	private final ArrayList<ReservationAmenity> mAmenities = new ArrayList<>();

	// Running task and references to controls
	private ReservationAmenityListGetTask mAmenityListTask;
	private RecyclerView mRecyclerView;
	private SwipeRefreshLayout mRefreshLayout;

	/* **************************************************
	// OVERRIDDEN METHODS
	****************************************************/

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_concierge_reservation_step_one, container, false);

		mRecyclerView = rootView.findViewById(R.id.recycler_fragment_reservation_step_one_amenities);
		// The adapter is created once and reads mAmenities live, so a reload only needs
		// notifyDataSetChanged.
		mRecyclerView.setAdapter(new ViewAdapter());
		mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));

		if (Common.IS_QA) {
			// Set accessibility ID for automation
			rootView.findViewById(R.id.lbl_fragment_reservation_step_one_detail).setContentDescription(getString(R.string.acc_id_general_header_detail));
		}

		// Setup the swipe-to-refresh progress spinner and refresh listener
		mRefreshLayout = rootView.findViewById(R.id.refresh_fragment_reservation_step_one_container);
		// Cancelling the old task sends it to onCancelled instead of onPostExecute, so only the
		// new task writes the shared lists.
		mRefreshLayout.setOnRefreshListener(() -> {
			if (mAmenityListTask != null) {
				mAmenityListTask.cancel(true);
			}

			mAmenityListTask = new ReservationAmenityListGetTask();
			// THREAD_POOL_EXECUTOR runs the task in parallel with other AsyncTasks instead of
			// queueing it on the default serial executor.
			mAmenityListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		});

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Common.hideSoftKeyboard(getActivity());
		Common.logAnalyticContentView(getActivity(), getClass().getSimpleName(), Common.AnalyticsContentType.Concierge.name());

		if (getActivity() != null) {
			// Initialize the step view
			RelativeLayout stepContainer = getActivity().findViewById(R.id.container_activity_blank_header);
			// The step indicator is built only when the host activity has this header container;
			// other hosts get none.
			if (stepContainer != null) {
				// Create the step view
				PaymentStepView stepView = new PaymentStepView(getContext());
				// Three labels for amenity, options and verify; only the first is upper-cased.
				stepView.setLabels(new String[]{ getString(R.string.concierge_reservation_amenity).toUpperCase(), getString(R.string.concierge_reservation_options), getString(R.string.concierge_reservation_verify) });

				// Put the step view into the header
				stepContainer.removeAllViews();
				// Clearing the header first keeps repeated calls from stacking several step views.
				stepContainer.addView(stepView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

				// Pad the step view
				int padding = getResources().getDimensionPixelSize(R.dimen.tile_home_padding);
				stepView.setPadding(padding, padding, padding, padding);

				// Select the first item
				stepView.setSelectedIndex(0);
			}
		}

		// Start the amenities query task
		if (mAmenityListTask != null) {
			mAmenityListTask.cancel(true);
		}

		// First load. It runs after onCreateView, so mRefreshLayout is already set when
		// onPreExecute reads it.
		mAmenityListTask = new ReservationAmenityListGetTask();
		mAmenityListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public void onStop() {
		// Cancelling here routes the task to onCancelled, which checks isAdded before touching the
		// UI.
		try {
			if (mAmenityListTask != null) {
				mAmenityListTask.cancel(true);
			}
		} catch (Exception ex) {
			Common.logException(ex);
		}

		super.onStop();
	}

	/* **************************************************
	// CLASS: VIEW ADAPTER
	****************************************************/

	private class ViewAdapter extends RecyclerView.Adapter<ViewAdapter.Holder> {

		@Override
		public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
			// Each row is a bare wrapper layout; the Holder adds the actual button to it.
			LinearLayout ll = new LinearLayout(getContext());
			ll.setLayoutParams(new LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.MATCH_PARENT, LinearLayoutCompat.LayoutParams.WRAP_CONTENT));

			return new Holder(ll);
		}

		@Override
		public void onBindViewHolder(Holder itemHolder, final int position) {
			// Positions index mAmenities directly, matching getItemCount.
			final ReservationAmenity amenity = mAmenities.get(position);

			itemHolder.mButton.setText(amenity.getAmenityName());

			// The content description is the format string filled with the row position, e.g. the
			// third row gets 2.
			if (Common.IS_QA) {
				// Set accessibility ID for automation
				itemHolder.mButton.setContentDescription(String.format(getString(R.string.acc_id_general_list_cell_title), position));
			}

			// Navigation only happens under BlankActivity. The options fragment replaces the
			// content and is put on the back stack, so Back returns to this list.
			itemHolder.mButton.setOnClickListener(v -> {
				if (getActivity() instanceof BlankActivity) {
					// Mark the button as selected before starting the new fragment
					v.setSelected(true);

					FragmentManager manager = getActivity().getSupportFragmentManager();
					FragmentTransaction transaction = manager.beginTransaction();
					// Hands over the overbook reasons from the most recent successful load.
					transaction.replace(R.id.container_activity_blank_content, ConciergeReservationOptionsFragment.newInstance(amenity, mOverbookReasons));
					transaction.addToBackStack(null);
					transaction.commit();
				}
			});
		}

		@Override
		public int getItemCount() {
			return mAmenities.size();
		}

		/* **************************************************
		// VIEW CLASS: HOLDER
		****************************************************/

		private class Holder extends RecyclerView.ViewHolder {

			Button mButton;

			Holder(LinearLayout v) {
				super(v);

				// The button is built in code rather than inflated, and is the only child of the
				// row.
				mButton = new Button(getActivity());
				mButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.background_border_solid_gray));
				mButton.setTextColor(ColorManager.getInstance().getColor(getContext(), R.color.c_light_x3));
				mButton.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
				mButton.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
				mButton.setSelected(false);

				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				// The fixed height overrides the WRAP_CONTENT height given to the constructor.
				params.height = (int) getResources().getDimension(R.dimen.button_height_large);

				int margins = getResources().getDimensionPixelSize(R.dimen.tile_home_padding);
				// The bottom margin is zero, so the gap between rows equals one top margin.
				params.setMargins(margins, margins, margins, 0);

				v.addView(mButton, params);
			}
		}
	}

	/* **************************************************
	// CLASS: ASYNC TASK
	****************************************************/

	/**
	 * Queries for the list of reservation amenities.
	 */
	private class ReservationAmenityListGetTask extends AsyncTask<Void, Void, Void> {

		/**
		 * Holds the results and the error state that onPostExecute and onCancelled read. An
		 * AsyncTask runs only once, so each load creates a new task and a new service object.
		 */
		private final ConciergeReservationAmenityListGetWs mWebService = new ConciergeReservationAmenityListGetWs();

		@Override
		protected void onPreExecute() {
			if (getView() != null) {
				getView().announceForAccessibility(getString(R.string.loading_content));
			}

			// Show processing dialog if we're not refreshing
			if (!mRefreshLayout.isRefreshing()) {
				// During a pull-to-refresh the swipe spinner is already showing, so the modal
				// progress dialog is skipped.
				Common.showProgressDialog(getActivity());
			}
		}

		@Override
		protected Void doInBackground(final Void... unused) {
			try {
				// Runs off the main thread; results and errors are stored in mWebService instead
				// of being returned.
				mWebService.getReservationAmenityList(getActivity());
			} catch (RentCafeResidentException re) {
				mWebService.setErrorMessage(re.getMessage());
				this.cancel(true);
			} catch (RentCafeCertificateException ce) {
				mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
				this.cancel(true);
			} catch (Exception ex) {
				Common.logException(ex);
				this.cancel(true);
			}

			return null;
		}

		@Override
		protected void onPostExecute(final Void unused) {
			try {
				// No view means the fragment's view is gone, so all UI work is skipped.
				if (getView() == null) {
					return;
				} else {
					getView().announceForAccessibility(getString(R.string.loading_finished));
				}

				// Hide the progress spinner
				mRefreshLayout.setRefreshing(false);
				Common.hideProgressDialog(getActivity());

				// Remove the amenities before adding the new ones
				mAmenities.clear();

				// Checks run in order: a timeout first, then any non-empty message. A message
				// containing the "No Resources" text falls through to the success branch, so it
				// fills the list with whatever amenities came back, possibly none.
				if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
					// Timeout -- go back to the login page
					Common.timeoutLogout(getActivity());
				} else if (mWebService.getErrorMessage().length() > 0 && !mWebService.getErrorMessage().contains("No Resources exist for given input values.")) {
					// Stop the progress indicators
					onAsyncTaskFailed(mWebService.getErrorMessage());
				} else {
					// A "No Resources" message is not treated as an error
					// Add the new amenities
					mAmenities.addAll(mWebService.getAmenities());

					// Save the overbook reasons
					mOverbookReasons.clear();
					mOverbookReasons.addAll(mWebService.getOverbookReasons());

					if (getView() != null) {
						// Get a reference to the custom narrative control
						BottomMenuBar narrativeControl = getView().findViewById(R.id.bmb_fragment_concierge_reservation_step_one);

						// The narrative bar is shown only for a non-null, non-empty narrative;
						// otherwise it is removed from the layout.
						if (mWebService.getCustomNarrative() != null && mWebService.getCustomNarrative().length() > 0) {
							// Show the narrative
							narrativeControl.setVisibility(View.VISIBLE);
							narrativeControl.setNarrativeText(Formatter.formatCustomNarrative(mWebService.getCustomNarrative()));
						} else {
							// No narrative --> hide the control
							narrativeControl.setVisibility(View.GONE);
						}
					}
				}

				// Runs after every outcome, so a failed load also redraws the now empty list.
				if (mRecyclerView.getAdapter() != null) {
					// Refresh the list
					mRecyclerView.getAdapter().notifyDataSetChanged();
				}

				if (getActivity() != null && !getActivity().isFinishing()) {
					// Refresh the options menu
					getActivity().invalidateOptionsMenu();
				}

			} catch (Exception ex) {
				Common.logException(ex);
				// Any exception while updating the UI becomes the general error toast.
				onAsyncTaskFailed(getString(R.string.err_msg_general));
			}
		}

		@Override
		protected void onCancelled() {
			try {
				// onCancelled also fires after onStop cancels the task, when the fragment may be
				// detached, so all UI work is guarded.
				if (ConciergeReservationStepOneFragment.this.isAdded()) {
					Common.hideProgressDialog(getActivity());
					// The retry callback stores the new task in mAmenityListTask, so onStop and a
					// refresh can still cancel it.
					if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
						// Show custom alert
						Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
							// Queue the web service again
							mAmenityListTask = new ReservationAmenityListGetTask();
							mAmenityListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						}).show();
					} else if (mWebService.getErrorMessage() != null && mWebService.getErrorMessage().length() > 0) {
						onAsyncTaskFailed(mWebService.getErrorMessage());
					} else {
						onAsyncTaskFailed(getString(R.string.err_msg_general));
					}
				}
			} catch (Exception ex) {
				Common.logException(ex);
			}
		}

		/**
		 * Stops both progress indicators and shows the message, but only while the view still
		 * exists.
		 */
		private void onAsyncTaskFailed(final String errorMessage) {
			try {
				if (getView() != null) {
					mRefreshLayout.setRefreshing(false);
					Common.hideProgressDialog(getActivity());
					Toast.makeText(getContext(), errorMessage, Toast.LENGTH_LONG).show();
				}
			} catch (Exception ex) {
				Common.logException(ex);
			}
		}
	}
}
