/*
 * Shows one maintenance or leasing-office work order as a read-only form, with its photos and
 * voice memos, and offers rating and signing once the order is completed. onCreate loads the
 * Request from the arguments or the saved state, and onCreateView fills disabled form fields from
 * it. onActivityCreated starts two background AttachmentTasks, one for photos and one for the
 * recording count, and their onPostExecute rebuilds the thumbnail rows. Tapping a memo plays it
 * from the locally held data, or starts a third task that downloads it and then reopens the
 * player. Photo data is written to temp files in onSaveInstanceState and read back in onResume.
 */
package com.evremex.systems.rentcafe.resident.adcp.views;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.classes.Photo;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.adcp.classes.Request;
import com.evremex.systems.rentcafe.resident.adcp.classes.RequestRecording;
import com.evremex.systems.rentcafe.resident.adcp.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.adcp.controls.BottomMenuBar;
import com.evremex.systems.rentcafe.resident.adcp.controls.FormEditText;
import com.evremex.systems.rentcafe.resident.adcp.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;
import com.evremex.systems.rentcafe.resident.adcp.utils.RequestRating;
import com.evremex.systems.rentcafe.resident.adcp.webservices.RequestAttachmentWs;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

public class RequestViewFragment extends Fragment implements RequestRecorderView.RequestRecorderListener, RequestRecordingView.PlayerStateChangedListener, Common.WorkOrderRatingCallback, Common.WorkOrderSignatureCallback {
	static final String FRAGMENT_NAME = "fragment_name_request_view";
	/**
	 * The request key is used both in the arguments and in the saved state, and onCreate reads the
	 * saved copy last, so it wins.
	 */
	private static final String BUNDLE_KEY_REQUEST = "bundle_key_request";
	private static final String BUNDLE_KEY_REQUEST_TYPE = "argument_fragment_type";
	/**
	 * Each task is kept so that a new run can cancel the previous one and onStop can cancel all of
	 * them; AttachmentTask.onPostExecute also compares itself with these fields to decide when to
	 * hide the progress dialog.
	 */
	private AttachmentTask mPhotosTask;
	private AttachmentTask mVoiceMemoCountTask;
	private AttachmentTask mVoiceMemoTask;
	private RequestRecordingView mPlaybackView;
	/**
	 * Holds at most one open player dialog; showRecordingDialog cancels the old one before
	 * building another.
	 */
	private Dialog mRecordingDialog = null;
	/**
	 * Last recording count reported by the server. onResume takes the larger of this and the
	 * locally held recordings, e.g. a count of 2 with 3 local entries draws 3 play buttons.
	 */
	private int mRecordingCount = 0;
	
	private Request mRequest;
	/**
	 * Used when the arguments carry no type.
	 */
	private Common.RequestType mRequestType = Common.RequestType.Maintenance;

	/**
	 * The request is optional, but requestType is stored by name and parsed back with valueOf in
	 * onCreate, so it must be non-null here.
	 */
	public static RequestViewFragment newInstance(Request request, Common.RequestType requestType) {
		final RequestViewFragment fragment = new RequestViewFragment();

		final Bundle args = new Bundle();
		if (request != null) {
			args.putSerializable(BUNDLE_KEY_REQUEST, request);
		}
		args.putString(BUNDLE_KEY_REQUEST_TYPE, requestType.name());
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_request_view, container, false);
		
		final ResidentProfile configSettings = Common.getResidentProfile(getActivity());

		TextView txtHeader = (TextView) view.findViewById(R.id.lbl_fragment_request_view_header);
		txtHeader.setTextColor(ColorManager.getInstance().getColor(getContext(), R.color.secondary));
		// mRequest is non-null by now because onCreate falls back to an empty Request, and
		// onCreate always runs before onCreateView.
		txtHeader.setText(getString(R.string.wo_title) + this.mRequest.getCode());
		
		TextView txtSubHeader = (TextView) view.findViewById(R.id.lbl_fragment_request_view_subheader);

		// A missing call date shows the current date instead.
		final Date callDate = mRequest != null && mRequest.getCallDate() != null ? mRequest.getCallDate().getTime() : new Date();

		FormEditText txtDate = (FormEditText) view.findViewById(R.id.txt_fragment_request_date);
		// Every field below follows the same pattern: it is given a value and is then both
		// disabled and made non-editable, so the form is display only.
		txtDate.setValue(DateFormat.getDateInstance(DateFormat.FULL).format(callDate));
		txtDate.setEnabled(false);
		txtDate.setEditable(false);
		
		FormEditText txtStatus = (FormEditText) view.findViewById(R.id.txt_fragment_request_status);
		txtStatus.setValue(mRequest.getStatus());
		txtStatus.setEnabled(false);
		txtStatus.setEditable(false);

		FormEditText txtId = (FormEditText) view.findViewById(R.id.txt_fragment_request_id);
		txtId.setValue(mRequest.getCode());
		txtId.setEnabled(false);
		txtId.setEditable(false);
		
		FormEditText txtOriginator = (FormEditText) view.findViewById(R.id.txt_fragment_request_originator);
		txtOriginator.setValue(mRequest.getCallerName());
		// The caller name field is hidden when it is null or empty.
		txtOriginator.setVisibility(mRequest.getCallerName() != null && mRequest.getCallerName().length() > 0 ? View.VISIBLE : View.GONE);
		txtOriginator.setEnabled(false);
		txtOriginator.setEditable(false);

		// Vendor field visibility is based on WO vendor setting and if it is filled.
		FormEditText txtVendor = (FormEditText) view.findViewById(R.id.txt_fragment_request_vendor);
		txtVendor.setValue(mRequest.getVendor());
		txtVendor.setVisibility(configSettings.shouldShowWorkOrderVendor() && mRequest.getVendor() != null && mRequest.getVendor().length() > 0 ? View.VISIBLE : View.GONE);
		txtVendor.setEnabled(false);
		txtVendor.setEditable(false);

		// Priority field visibility is based on WO Priority setting and if it is filled.
		FormEditText txtPriority = (FormEditText) view.findViewById(R.id.txt_fragment_request_priority);
		txtPriority.setValue(mRequest.getPriority());
		txtPriority.setVisibility(configSettings.shouldShowWorkOrderPriority() && mRequest.getPriority() != null && mRequest.getPriority().length() > 0 ? View.VISIBLE : View.GONE);
		txtPriority.setEnabled(false);
		txtPriority.setEditable(false);
		
		// Category field visibility is based on if it is filled.
		FormEditText txtCategory = (FormEditText) view.findViewById(R.id.txt_fragment_request_category);
		txtCategory.setValue(mRequest.getCategory());
		txtCategory.setVisibility(mRequest.getCategory() != null && mRequest.getCategory().length() > 0 ? View.VISIBLE : View.GONE);
		txtCategory.setEnabled(false);
		txtCategory.setEditable(false);
		
		// Subcategory field visibility is based on if it is filled.
		FormEditText txtSubcategory = (FormEditText) view.findViewById(R.id.txt_fragment_request_subcategory);
		txtSubcategory.setValue(mRequest.getSubcategory());
		txtSubcategory.setVisibility(mRequest.getSubcategory() != null && mRequest.getSubcategory().length() > 0 ? View.VISIBLE : View.GONE);
		txtSubcategory.setEnabled(false);
		txtSubcategory.setEditable(false);
		
		// Location field visibility is based on if it is filled.
		FormEditText txtLocation = (FormEditText) view.findViewById(R.id.txt_fragment_request_location);
		txtLocation.setValue(mRequest.getLocation());
		txtLocation.setVisibility(mRequest.getLocation() != null && mRequest.getLocation().length() > 0 ? View.VISIBLE : View.GONE);
		txtLocation.setEnabled(false);
		txtLocation.setEditable(false);

		FormEditText txtDescription = (FormEditText) view.findViewById(R.id.txt_fragment_request_description);
		txtDescription.setValue(mRequest.getProblemDescription().trim());
		txtDescription.setEnabled(false);
		txtDescription.setEditable(false);

		FormEditText txtMaintenanceNotes = (FormEditText) view.findViewById(R.id.txt_fragment_request_maintenance_notes);
		// Leasing-office requests title this field as office notes; other types use the work order
		// notes title.
		txtMaintenanceNotes.setTitle(getString(mRequestType == Common.RequestType.LeasingOffice ? R.string.wo_office_notes : R.string.wo_notes));
		txtMaintenanceNotes.setValue(mRequest.getFullDescription() != null ? mRequest.getFullDescription().trim() : "");
		// Visibility tests the untrimmed text while the value is trimmed, so notes made only of
		// spaces still show the field, with an empty value.
		txtMaintenanceNotes.setVisibility(configSettings.shouldShowWorkOrderFullDescription() && mRequest.getFullDescription() != null && mRequest.getFullDescription().length() > 0 ? View.VISIBLE : View.GONE);
		txtMaintenanceNotes.setEnabled(false);
		txtMaintenanceNotes.setEditable(false);

		FormEditText txtTechnicianNotes = (FormEditText) view.findViewById(R.id.txt_fragment_request_technician_notes);
		txtTechnicianNotes.setValue(mRequest.getTechnicianNotes() != null ? mRequest.getTechnicianNotes().trim() : "");
		txtTechnicianNotes.setVisibility(configSettings.shouldShowWorkOrderTechnicianNotes() && mRequest.getTechnicianNotes() != null && mRequest.getTechnicianNotes().length() > 0 ? View.VISIBLE : View.GONE);
		txtTechnicianNotes.setEnabled(false);
		txtTechnicianNotes.setEditable(false);

		// Ok to enter is shown only if permission to enter logic is not set to Hide, and the request is not
		// created from the Leasing Office screen.
		FormEditText txtOkToEnter = (FormEditText) view.findViewById(R.id.txt_fragment_request_ok_to_enter);
		// The flag is shown as the localized Yes or No string.
		txtOkToEnter.setValue(getString(mRequest.isOkToEnter() ? R.string.yes : R.string.no));
		txtOkToEnter.setVisibility(configSettings.getWorkOrderPermissionToEnterDefault() != Common.WorkOrderPermissionToEnter.Hide
				&& mRequestType != Common.RequestType.LeasingOffice ? View.VISIBLE : View.GONE);
		txtOkToEnter.setEnabled(false);
		txtOkToEnter.setEditable(false);
		
		// Access notes are shown for non leasing office requests when they are filled.
		FormEditText txtAccessNotes = (FormEditText) view.findViewById(R.id.txt_fragment_request_access_notes);
		txtAccessNotes.setValue(mRequest.getAccessNotes() != null ? mRequest.getAccessNotes().trim() : "");
		txtAccessNotes.setVisibility(mRequestType != Common.RequestType.LeasingOffice && mRequest.getAccessNotes() != null && mRequest.getAccessNotes().length() != 0 ? View.VISIBLE : View.GONE);
		txtAccessNotes.setEnabled(false);
		txtAccessNotes.setEditable(false);

		// checking both status fields for completion
		final boolean workCompleted = (mRequest.getVoyagerStatus() != null && mRequest.getVoyagerStatus().equalsIgnoreCase("Work Completed")) ||
				(mRequest.getStatus() != null && mRequest.getStatus().equalsIgnoreCase("Work Completed"));

		// Rating needs the rating feature enabled, a completion date and a completed status, all
		// three.
		boolean canRate = configSettings.isUsingWorkOrderRating() && mRequest.getCompletionDate() != null && workCompleted;

		FormEditText txtRating = (FormEditText) view.findViewById(R.id.txt_fragment_request_rating);
		// The rating field shows only when a rating above 0 exists; the Rate Us button below uses
		// the opposite test, so when canRate holds exactly one of the two is visible.
		txtRating.setVisibility(canRate && mRequest.getTenantRating() > 0 ? View.VISIBLE : View.GONE);
		txtRating.setValue(Integer.toString(this.mRequest.getTenantRating()));
		txtRating.setEnabled(false);
		txtRating.setEditable(false);

		boolean canSign = configSettings.isUsingWorkOrderSignature() && mRequest.getCompletionDate() != null && workCompleted;

		FormEditText txtSignBy = (FormEditText) view.findViewById(R.id.txt_fragment_request_sign_by);
		// The signer field and the Sign on date below are shown only when a signer name exists,
		// while the Sign button is shown only when it is missing, so they never appear together.
		txtSignBy.setVisibility(canSign && mRequest.getSignerName() != null && mRequest.getSignerName().length() > 0 ? View.VISIBLE : View.GONE);
		txtSignBy.setValue(mRequest.getSignerName());
		txtSignBy.setEnabled(false);
		txtSignBy.setEditable(false);

		// Falls back to now, but that value is only visible when a signer name is present.
		final Date signDate = mRequest != null && mRequest.getSignDate() != null ? mRequest.getSignDate().getTime() : new Date();
		
		FormEditText txtSignOn = (FormEditText) view.findViewById(R.id.txt_fragment_request_sign_on);
		txtSignOn.setVisibility(canSign && mRequest.getSignerName() != null && mRequest.getSignerName().length() > 0 ? View.VISIBLE : View.GONE);
		txtSignOn.setValue(DateFormat.getDateInstance(DateFormat.FULL).format(signDate));
		txtSignOn.setEnabled(false);
		txtSignOn.setEditable(false);

		Button btnRateUs = view.findViewById(R.id.btn_fragment_request_rate_us);
		// mutate() gives this button its own drawable state, so the tint does not spread to other
		// views sharing the same background drawable.
		btnRateUs.getBackground().mutate().setColorFilter(ColorManager.getInstance().getColor(getContext(), R.color.secondary), PorterDuff.Mode.SRC_IN);
		btnRateUs.setVisibility(canRate && mRequest.getTenantRating() <= 0 ? View.VISIBLE : View.GONE);
		btnRateUs.setOnClickListener(v -> {
			// canRate was captured when the view was built, but the rating is read again at click
			// time, so a request that has already been rated does not open the dialog.
			if (canRate && mRequest.getTenantRating() <= 0) {
				ArrayList<Request> requests = new ArrayList<>();
				requests.add(mRequest);
				// The dialog takes a list, so the single request is wrapped; this fragment is the
				// callback, so onRatingSubmitted lands here.
				RequestRating.showWORatingDialog(getActivity(), requests, RequestViewFragment.this);
			}
		});

		Button btnSign = view.findViewById(R.id.btn_fragment_request_sign);
		btnSign.getBackground().mutate().setColorFilter(ColorManager.getInstance().getColor(getContext(), R.color.secondary), PorterDuff.Mode.SRC_IN);
		btnSign.setVisibility(canSign && (mRequest.getSignerName() == null || mRequest.getSignerName().length() == 0) ? View.VISIBLE : View.GONE);
		btnSign.setOnClickListener((v -> {
			if (getActivity() != null && canSign && (mRequest.getSignerName() == null || mRequest.getSignerName().length() == 0)) {
				final RequestSignatureFragment fragment = RequestSignatureFragment.newInstance(mRequest);
				// Makes this fragment the target of the signature screen; its onSignatureSubmitted
				// in turn relays to this fragment's own target.
				fragment.setTargetFragment(RequestViewFragment.this, 0);
				final FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();

				// Replaces the shared content container and adds the change to the back stack, so
				// Back returns to this view.
				transaction.replace(R.id.container_activity_common_content, fragment);
				transaction.addToBackStack(null);
				transaction.commit();
			}
		}));

		// Only in QA builds: content descriptions serve as accessibility ids for the listed
		// fields.
		if (Common.IS_QA) {
			txtHeader.setContentDescription(getString(R.string.acc_id_general_header_title));
			txtSubHeader.setContentDescription(getString(R.string.acc_id_general_header_detail));
			txtDate.setContentDescription(getString(R.string.acc_id_wo_date));
			txtStatus.setContentDescription(getString(R.string.acc_id_wo_status));
			txtId.setContentDescription(getString(R.string.acc_id_wo_id));
			txtPriority.setContentDescription(getString(R.string.acc_id_wo_priority));
			txtCategory.setContentDescription(getString(R.string.acc_id_wo_category));
			txtSubcategory.setContentDescription(getString(R.string.acc_id_wo_subcategory));
			txtLocation.setContentDescription(getString(R.string.acc_id_wo_location));
			txtDescription.setContentDescription(getString(R.string.acc_id_wo_description));
			txtMaintenanceNotes.setContentDescription(getString(R.string.acc_id_wo_maintenance_notes));
			txtTechnicianNotes.setContentDescription(getString(R.string.acc_id_wo_technician_notes));
			txtOkToEnter.setContentDescription(getString(R.string.acc_id_wo_ok_to_enter));
			txtAccessNotes.setContentDescription(getString(R.string.acc_id_wo_access_notes));
		}

		return view;
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Logs this screen as a work order content view for analytics.
		Common.logAnalyticContentView(getActivity(), getClass().getSimpleName(), Common.AnalyticsContentType.WorkOrder.name());

		if (getActivity() instanceof CommonActivity) {
			final CommonActivity commonActivity = ((CommonActivity)getActivity());
			// The view pager stays visible only for maintenance requests; the header tabs and
			// bottom menu are hidden while this screen is shown.
			commonActivity.setViewPagerVisibility(mRequestType == Common.RequestType.Maintenance ? View.VISIBLE : View.GONE);
			commonActivity.findViewById(R.id.tabs_activity_common_header).setVisibility(View.GONE);
			final BottomMenuBar bottomMenu = commonActivity.getBottomMenuBar();
			bottomMenu.setVisibility(View.GONE);
			// On Back the listener restores the list screen's title, bottom menu, action button
			// and tabs. Errors are caught and printed, because getString throws if the fragment is
			// no longer attached.
			commonActivity.addOnBackPressedListener(() -> {
				// restore the title, bottom menu and tabs
				try {
					// The restored title depends on the type: the office requests string, or the
					// work order string in upper case.
					Common.setCustomTitle(getActivity(), mRequestType == Common.RequestType.LeasingOffice ? getString(R.string.wo_office_requests) : getString(R.string.wo).toUpperCase());
					bottomMenu.setVisibility(View.VISIBLE);
					bottomMenu.getActionButton().setVisibility(View.VISIBLE);
					commonActivity.findViewById(R.id.tabs_activity_common_header).setVisibility(mRequestType == Common.RequestType.LeasingOffice ? View.GONE : View.VISIBLE);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				return true;
			});
		}

		// Cancels a task left from an earlier call before replacing the field, so two photo loads
		// never both update the list.
		if (mPhotosTask != null) {
			mPhotosTask.cancel(true);
		}

		// The index -1 is ignored here; doInBackground uses the index only for RECORDING_BY_ID.
		mPhotosTask = new AttachmentTask(RequestAttachmentWs.RequestAttachmentRequestType.PHOTOS, -1);
		// The thread pool executor lets the photo and count requests run in parallel instead of
		// one after the other on AsyncTask's default serial executor.
		mPhotosTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		if (mVoiceMemoCountTask != null) {
			mVoiceMemoCountTask.cancel(true);
		}

		mVoiceMemoCountTask = new AttachmentTask(RequestAttachmentWs.RequestAttachmentRequestType.RECORDING_COUNT, -1);
		mVoiceMemoCountTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		if (getView() != null) {
			// Tells accessibility users that content is loading; the matching finished
			// announcement comes from AttachmentTask.onPostExecute.
			getView().announceForAccessibility(getString(R.string.loading_content));
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		Common.checkUserInactivity(getActivity());
		// The title uses the office request string for leasing-office requests and the new work
		// order menu string otherwise.
		Common.setCustomTitle(getActivity(), getString(mRequestType == Common.RequestType.LeasingOffice ? R.string.wo_office_request : R.string.menu_wo_new).toUpperCase());

		// Reloads photo data that onSaveInstanceState moved into temp files, then redraws the
		// thumbnails.
		restorePhotos();

		// Uses the larger of the server count and the locally held recordings, so memos that are
		// already held still get buttons before the count task returns.
		onRecordingCountUpdated(Math.max(this.mRecordingCount, this.mRequest.getRecordings().size()));

		if (getActivity() instanceof CommonActivity) {
			final CommonActivity commonActivity = ((CommonActivity)getActivity());
			// Nothing is edited on this screen, so Back needs no confirmation, and the bottom
			// action button is hidden.
			commonActivity.setNeedsBackConfirm(false);
			commonActivity.getBottomMenuBar().getActionButton().setVisibility(View.GONE);
		}
	}

	@Override
	public void onStop() {
		// Cancels all three tasks; each cancelled task then runs onCancelled, which hides the
		// progress dialog. Errors are logged, so super.onStop always runs.
		try {
			if (mPhotosTask != null) {
				mPhotosTask.cancel(true);
			}
			if (mVoiceMemoCountTask != null) {
				mVoiceMemoCountTask.cancel(true);
			}
			if (mVoiceMemoTask != null) {
				mVoiceMemoTask.cancel(true);
			}
		} catch (Exception ex) {
			Common.logException(ex);
		}
		super.onStop();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		// The photo's index is the temp file name suffix, e.g. the photo at index 2 is written
		// under "2".
		for (int i = 0; i < mRequest.getPhotos().size(); i++) {
			final Photo photo = mRequest.getPhotos().get(i);
			if (photo.getEncodedPhotoString() != null && photo.getEncodedPhotoString().length() > 0) {
				// save the photos as a temporary file, then clear the encoded string
				photo.setPhotoFilePath(Common.saveEncodedBitmapToTempFile(getActivity(), photo.getEncodedPhotoString(), Integer.toString(i)));
				// Clearing the encoded string means only the file path goes into the bundle, not
				// the image data; restorePhotos reads the data back.
				photo.setEncodedPhotoString("");
			}
		}

		// Saved under the same key as the argument, so onCreate restores this copy, paths
		// included.
		outState.putSerializable(BUNDLE_KEY_REQUEST, mRequest);

		super.onSaveInstanceState(outState);
	}

	/**
	 * This screen only plays memos: it reports that no new recording may be added and no audio
	 * permission is held, and the recorder events below do nothing.
	 */
	@Override
	public boolean canAddNewRecording() {
		return false;
	}

	@Override
	public boolean hasAudioPermission() {
		return false;
	}

	@Override
	public void requestAudioPermission() { }

	@Override
	public void onRecorderStartedRecording() { }

	@Override
	public void onRecorderSavedRecording(RequestRecording newRecording) { }

	@Override
	public void onPlayerDeletedRecording(int index) { }

	@Override
	public void onRatingSubmitted() {
		// Relays the rating result to this fragment's target, when it implements the callback.
		if (getTargetFragment() instanceof Common.WorkOrderRatingCallback) {
			((Common.WorkOrderRatingCallback)getTargetFragment()).onRatingSubmitted();
		}
	}

	@Override
	public void onSignatureSubmitted() {
		// Relays the signature result to the target fragment the same way.
		if (getTargetFragment() instanceof Common.WorkOrderSignatureCallback) {
			((Common.WorkOrderSignatureCallback)getTargetFragment()).onSignatureSubmitted();
		}
	}

	/**
	 * Refills only photos that have a temp file path but no encoded data, so photos already
	 * holding data, or saved with no file, are left as they are.
	 */
	private void restorePhotos() {
		// restore the encoded photos from the temporary files
		for (final Photo photo : mRequest.getPhotos()) {
			if (photo.getPhotoFilePath() != null && photo.getPhotoFilePath().length() > 0 && (photo.getEncodedPhotoString() == null || photo.getEncodedPhotoString().length() == 0)) {
				photo.setEncodedPhotoString(Common.readEncodedBitmapFromTempFile(getActivity(), photo.getPhotoFilePath()));
			}
		}

		onPhotosUpdated();
	}

	private void onPhotosUpdated() {
		// Tasks can finish after the view or activity is gone; the guard skips drawing then.
		if (getView() == null || getActivity() == null) {
			return;
		}

		// A missing request or photo list gives 0 thumbnails.
		final int count = this.mRequest != null && this.mRequest.getPhotos() != null ? this.mRequest.getPhotos().size() : 0;
		final LinearLayout photoContainer = (LinearLayout) getView().findViewById(R.id.container_fragment_request_photos);
		// The row is rebuilt from scratch on each call, so repeated updates never duplicate
		// thumbnails.
		photoContainer.removeAllViews();

		// Thumbnails are square; the same dimension gives both sides and the decode size.
		int width = (int) getResources().getDimension(R.dimen.button_height_2_extra_large);
		int height = (int) getResources().getDimension(R.dimen.button_height_2_extra_large);

		for (int i = 0; i < count; i++) {
			final Photo photo = this.mRequest.getPhotos().get(i);
			LinearLayout.LayoutParams trLayoutParams = new LinearLayout.LayoutParams(width, height);
			// The margins are raw pixels, not dp.
			trLayoutParams.setMargins(5, 5, 5, 5);

			final ImageView imgView = new ImageView(getActivity());
			imgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imgView.setLayoutParams(trLayoutParams);
			final int photoIndex = i;
			imgView.setOnClickListener(v -> {
				// A photo with local data opens the photo viewer at its own index within the full
				// list; a photo with only a URL opens the web view instead. A photo with neither
				// does nothing.
				if (photo.getEncodedPhotoString() != null && photo.getEncodedPhotoString().length() > 0) {
					final PhotoFragment fragment = PhotoFragment.newInstance(this.mRequest.getPhotos(), photoIndex);
					final FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();

					transaction.replace(R.id.container_activity_common_content, fragment);
					transaction.addToBackStack(null);
					transaction.commit();
				} else if (photo.getPhotoUrl() != null && photo.getPhotoUrl().length() > 0) {
					final WebViewFragment fragment = WebViewFragment.newInstance(photo.getPhotoUrl(), getString(R.string.photos),
							true, false, "");
					final FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();

					transaction.replace(R.id.container_activity_common_content, fragment);
					transaction.addToBackStack(null);
					transaction.commit();
				}
			});
			
			try {
				if (photo.getEncodedPhotoString() != null && photo.getEncodedPhotoString().length() > 0) {
					// Decodes at thumbnail size, not full resolution.
					Bitmap bitmap = Common.decodeBitmap(getActivity(), photo.getEncodedPhotoString(), width, height);
					imgView.setImageBitmap(bitmap);
				} else if (photo.getPhotoUrl() != null && photo.getPhotoUrl().length() > 0) {
					// A photo that has only a URL gets a tinted placeholder icon on a dark
					// background; the image itself is loaded only when the photo is opened.
					imgView.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_park));
					imgView.setBackgroundColor(ColorManager.getInstance().getColor(getContext(), R.color.c_dark));
					imgView.setColorFilter(ColorManager.getInstance().getColor(getActivity(), R.color.c_light_x3));

					final int padding = (int) getResources().getDimension(R.dimen.margin);
					imgView.setPadding(padding, padding, padding, padding);
				}
			} catch (Exception ex) {
				Common.logException(ex);
			} catch (Throwable ex) {
				Common.logException(ex);
			}

			photoContainer.addView(imgView);
		}
	}

	/**
	 * Draws one play button per recording, where button i opens recording i.
	 */
	private void onRecordingCountUpdated(final int count) {
		if (getView() == null || getActivity() == null) {
			return;
		}

		final LinearLayout recordingContainer = (LinearLayout) getView().findViewById(R.id.container_fragment_request_voice_memo);
		recordingContainer.removeAllViews();

		final int padding = (int) getResources().getDimension(R.dimen.margin);
		final int buttonSize = (int) getResources().getDimension(R.dimen.button_height_2_extra_large);

		for (int i = 0; i < count; i++) {
			LinearLayout.LayoutParams trLayoutParams = new LinearLayout.LayoutParams(buttonSize, buttonSize);
			// Like the photo thumbnails, these buttons use square raw-pixel margins.
			trLayoutParams.setMargins(5, 5, 5, 5);

			final ImageView imgView = new ImageView(getContext());
			imgView.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_request_recorder_play));
			imgView.setBackgroundColor(ColorManager.getInstance().getColor(getContext(), R.color.c_dark));
			imgView.setColorFilter(ColorManager.getInstance().getColor(getActivity(), R.color.c_light_x3));
			imgView.setLayoutParams(trLayoutParams);
			final int photoIndex = i;
			imgView.setOnClickListener(v -> this.showRecordingDialog(photoIndex));
			imgView.setPadding(padding, padding, padding, padding);

			recordingContainer.addView(imgView);
		}
	}

	private void showRecordingDialog(final int index) {
		if (getView() == null || getActivity() == null) {
			return;
		}

		// A negative index is ignored.
		if (index >= 0) {
			// Plays only when the local list has a non-null entry with encoded data at this index;
			// otherwise the memo is downloaded. For example, index 1 with a local list of size 1
			// takes the download branch.
			if (this.mRequest.getRecordings().size() > index && this.mRequest.getRecordings().get(index) != null && this.mRequest.getRecordings().get(index).getEncodedRecordingString() != null && this.mRequest.getRecordings().get(index).getEncodedRecordingString().length() != 0) {
				// Closes any earlier player dialog so that only one is open.
				if (this.mRecordingDialog != null) {
					this.mRecordingDialog.cancel();
					this.mRecordingDialog = null;
				}

				this.mRecordingDialog = new Dialog(getActivity(), R.style.PaymentConfirmationDialog);
				this.mRecordingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				this.mRecordingDialog.setContentView(R.layout.dialog_record_container);
				// The dialog fills the whole screen.
				this.mRecordingDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

				this.mPlaybackView = new RequestRecordingView(getContext());
				this.mPlaybackView.setPlayerListener(this);
				this.mPlaybackView.setRecording(this.mRequest.getRecordings().get(index), index);

				this.mPlaybackView.setBackgroundColor(ColorManager.getInstance().getColor(getContext(), R.color.background_dark_content));
				final LinearLayout recorderContainer = (LinearLayout) this.mRecordingDialog.findViewById(R.id.section_dialog_record_container_recorder_view);
				recorderContainer.addView(this.mPlaybackView);

				// Only the positive button is offered; it stops playback before dismissing, so
				// audio does not keep playing after the dialog closes.
				this.mRecordingDialog.findViewById(R.id.btn_dialog_record_container_negative).setVisibility(View.GONE);
				this.mRecordingDialog.findViewById(R.id.btn_dialog_record_container_positive).setOnClickListener((v) -> {
					if (this.mPlaybackView != null) {
						this.mPlaybackView.stopPlaying();
					}
					this.mRecordingDialog.dismiss();
				});

				this.mRecordingDialog.show();
			} else {
				// need to download this voice memo
				if (this.mVoiceMemoTask != null) {
					this.mVoiceMemoTask.cancel(true);
				}

				this.mVoiceMemoTask = new AttachmentTask(RequestAttachmentWs.RequestAttachmentRequestType.RECORDING_BY_ID, index);
				this.mVoiceMemoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);

		if (getArguments() != null) {
			if (getArguments().containsKey(BUNDLE_KEY_REQUEST)) {
				// The request from the arguments is read first and may be replaced by the saved
				// state below.
				this.mRequest = (Request)getArguments().getSerializable(BUNDLE_KEY_REQUEST);
			}
			if (getArguments().containsKey(BUNDLE_KEY_REQUEST_TYPE)) {
				// valueOf throws if the stored name matches no RequestType.
				this.mRequestType = Common.RequestType.valueOf(getArguments().getString(BUNDLE_KEY_REQUEST_TYPE));
			}
		}

		// A saved request overrides the argument one. If reading it fails, the error is logged and
		// the argument request is kept.
		if (savedInstanceState != null && savedInstanceState.getSerializable(BUNDLE_KEY_REQUEST) != null) {
			try {
				this.mRequest = (Request) savedInstanceState.getSerializable(BUNDLE_KEY_REQUEST);
				savedInstanceState.remove(BUNDLE_KEY_REQUEST);
			} catch (Exception e) {
				Common.logException(e);
			}
		}

		// Falls back to an empty Request, so later code can use mRequest without null checks.
		if (this.mRequest == null) {
			this.mRequest = new Request();
		}
	}

	/**
	 * Each instance makes one web call; the type chooses photos, the recording count or a single
	 * recording, and the index matters only for RECORDING_BY_ID.
	 */
	private class AttachmentTask extends AsyncTask<Void, Void, Void> {
		private final RequestAttachmentWs.RequestAttachmentRequestType mAttachmentRequestType;
		private final int mVoiceMemoIndex;

		/**
		 * Each task has its own web service object, which holds the results and error state that
		 * onPostExecute reads.
		 */
		private final RequestAttachmentWs mWebService = new RequestAttachmentWs();

		AttachmentTask(final RequestAttachmentWs.RequestAttachmentRequestType type, final int voiceMemoId) {
			this.mAttachmentRequestType = type;
			this.mVoiceMemoIndex = voiceMemoId;
		}

		@Override
		protected void onPreExecute() {
			// Every run shows the progress dialog; hiding it is coordinated in onPostExecute and
			// onCancelled.
			if (RequestViewFragment.this.getActivity() instanceof CommonActivity) {
				((CommonActivity) RequestViewFragment.this.getActivity()).showProgressDialog(true);
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				if (this.mAttachmentRequestType == RequestAttachmentWs.RequestAttachmentRequestType.RECORDING_BY_ID) {
					// The memo's list index is passed to the web service as the recording id.
					this.mWebService.setRecordingId(this.mVoiceMemoIndex);
				}
				// The request code selects the work order on the server.
				mWebService.getAttachment(RequestViewFragment.this.getActivity(), mRequest.getCode(), this.mAttachmentRequestType);
			} catch (RentCafeResidentException e) {
				// Every failure cancels the task, so onCancelled runs in place of onPostExecute. A
				// resident error stores its message, a certificate error stores a code, and any
				// other error is only logged.
				mWebService.setErrorMessage(e.getMessage());
				cancel(true);
			} catch (RentCafeCertificateException e) {
				mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
				cancel(true);
			} catch (Exception e) {
				Common.logException(e);
				cancel(true);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void param) {
			try {
				// The progress dialog is hidden only when both loads are done: the photo task
				// hides it only if the count task has already finished, and the count task only if
				// the photo task has. For example, if photos return first, the dialog stays up
				// until the count returns. A memo download always hides it.
				final boolean photoFinished = RequestViewFragment.this.mPhotosTask == null || RequestViewFragment.this.mPhotosTask.getStatus() == AsyncTask.Status.FINISHED;
				final boolean countFinished = RequestViewFragment.this.mVoiceMemoCountTask == null || RequestViewFragment.this.mVoiceMemoCountTask.getStatus() == AsyncTask.Status.FINISHED;

				if (RequestViewFragment.this.getActivity() instanceof CommonActivity && ((this == RequestViewFragment.this.mPhotosTask && countFinished) ||
						(this == RequestViewFragment.this.mVoiceMemoCountTask && photoFinished) || (this == RequestViewFragment.this.mVoiceMemoTask))) {
					Common.hideProgressDialog(RequestViewFragment.this.getActivity());
					if (RequestViewFragment.this.getView() != null) {
						RequestViewFragment.this.getView().announceForAccessibility(getString(R.string.loading_finished));
					}
				}
				// A timeout logs the user out; results are applied only when no error message was
				// stored.
				if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
					Common.timeoutLogout(RequestViewFragment.this.getActivity());
				} else if (mWebService.getErrorMessage().length() == 0) {
					if (mAttachmentRequestType == RequestAttachmentWs.RequestAttachmentRequestType.PHOTOS) {
						if (RequestViewFragment.this.mRequest.getPhotos() != null) {
							// The list is refilled in place, so the same list object held by the
							// request keeps the server photos.
							RequestViewFragment.this.mRequest.getPhotos().clear();
							RequestViewFragment.this.mRequest.getPhotos().addAll(mWebService.getPhotos());
							RequestViewFragment.this.onPhotosUpdated();
						}
					} else if (mAttachmentRequestType == RequestAttachmentWs.RequestAttachmentRequestType.RECORDING_COUNT) {
						// The count is kept for onResume's comparison as well as drawn now.
						RequestViewFragment.this.mRecordingCount = mWebService.getRecordingCount();
						RequestViewFragment.this.onRecordingCountUpdated(mWebService.getRecordingCount());
					} else if (mAttachmentRequestType == RequestAttachmentWs.RequestAttachmentRequestType.RECORDING_BY_ID) {
						if (RequestViewFragment.this.mRequest.getRecordings() != null && !mWebService.getRecordings().isEmpty()) {
							// Pads the list with nulls up to the index so that set() is in range.
							// For example, an empty list and index 2 add three nulls, then slot 2
							// is filled. Only the first returned recording is used.
							while (RequestViewFragment.this.mRequest.getRecordings().size() <= mVoiceMemoIndex) {
								RequestViewFragment.this.mRequest.getRecordings().add(null);
							}
							RequestViewFragment.this.mRequest.getRecordings().set(mVoiceMemoIndex, mWebService.getRecordings().get(0));
							// Reopening now finds the downloaded data and shows the player.
							RequestViewFragment.this.showRecordingDialog(mVoiceMemoIndex);
						}
					}
				}
			} catch (Exception ex) {
				Common.logException(ex);
			}
		}

		@Override
		protected void onCancelled() {
			// A cancelled task, from an error or from onStop, still hides the progress dialog.
			Common.hideProgressDialog(RequestViewFragment.this.getActivity());
		}
	}
}
