/*
 * Edits an authorized guest on a working copy (mEditedGuest) cloned from the guest passed in
 * arguments (mGuest), binding each text field, switch, date picker, dropdown and vehicle row so
 * user input is written straight into that copy. When the copy has a guest id of 0 and no fetch
 * has completed, GuestGetTask loads the guest from the web service, replaces the copy and
 * repopulates the controls through onGuestUpdated; the save menu item stays hidden until that flag
 * is set. Saving runs the recurrence checks and both validators, then GuestSetTask sends the copy
 * and tells the target fragment through ConciergeAuthorizedGuestEditCallback. Camera or gallery
 * photos are encoded to Base64 on background tasks and stored on the copy. Back presses compare
 * the copy with the original to decide whether to ask before discarding.
 */
package com.evremex.systems.rentcafe.resident.adcp.views;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.snackbar.Snackbar;
import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.classes.AuthorizedGuest;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.adcp.classes.Vehicle;
import com.evremex.systems.rentcafe.resident.adcp.controls.FormEditText;
import com.evremex.systems.rentcafe.resident.adcp.controls.IconActionDropDown;
import com.evremex.systems.rentcafe.resident.adcp.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;
import com.evremex.systems.rentcafe.resident.adcp.utils.FormValidator;
import com.evremex.systems.rentcafe.resident.adcp.utils.Formatter;
import com.evremex.systems.rentcafe.resident.adcp.webservices.ConciergeAuthorizedGuestGetWs;
import com.evremex.systems.rentcafe.resident.adcp.webservices.ConciergeAuthorizedGuestSetWs;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Fragment for the guest form; it handles back presses through Common.OnBackClickListener and
 * receives picked or cleared dates from DatePickerFragment, which is given this fragment as its
 * target.
 */
public class ConciergeAuthorizedGuestEditFragment extends Fragment implements Common.OnBackClickListener, DatePickerFragment.DatePickerCaller {

	/**
	 * Implemented by the target fragment to hear about a successful save; GuestSetTask calls the
	 * created method when the edited guest's id is 0 and the edited method otherwise.
	 */
	interface ConciergeAuthorizedGuestEditCallback {
		void onAuthorizedGuestCreated();
		void onAuthorizedGuestEditCompleted();
	}

	public static final String FRAGMENT_NAME = "concierge_authorized_guest_edit";
	private static final String BUNDLE_KEY_GUEST = "bundle_key_guest_edit";
	private static final String BUNDLE_KEY_STATES = "bundle_key_states";

	/**
	 * Unedited guest from the arguments, or a blank guest; onBackClicked compares it with
	 * mEditedGuest through equals to decide whether unsaved changes exist.
	 */
	private AuthorizedGuest mGuest;
	/**
	 * Working copy that every listener writes into; GuestGetTask replaces it after a fetch,
	 * GuestSetTask sends it, and onGuestUpdated copies it back into the controls.
	 */
	private AuthorizedGuest mEditedGuest;
	private GuestSetTask mGuestSetTask;
	private GuestGetTask mGuestGetTask;
	/**
	 * Gates the save menu item in onPrepareOptionsMenu; set at once in onActivityCreated when the
	 * guest already has an id, otherwise set only after GuestGetTask reaches onPostExecute with a
	 * live view.
	 */
	private boolean mHasCompletedAuthorizedGuestGetTask = false;
	private FormValidator mFormValidator;
	private boolean mHasValidatedFirstName = false;
	private boolean mHasValidatedLastName = false;
	private FormEditText mFirstNameText;
	private FormEditText mLastNameText;
	private FormEditText mNoteText;
	private SwitchCompat mAnnounceGuestSwitch;
	private SwitchCompat mAuthorizedForKeySwitch;
	private SwitchCompat mLockOutAssistSwitch;
	private SwitchCompat mHasKeySwitch;
	private SwitchCompat mInactiveSwitch;
	private SwitchCompat mAccessBlockSwitch;
	private FormEditText mStartDateText;
	private FormEditText mEndDateText;
	private ImageView mProfileImageView;
	private ImageView mCameraImageView;
	private TextView mInitialLabel;
	/**
	 * Absolute path of the temporary file the camera app writes into; set in takePhoto and read
	 * when request 200 returns, and reset to empty before each new capture.
	 */
	private String mProfilePhotoPath = "";
	/**
	 * License plate state options for every vehicle row's dropdown; filled from arguments only
	 * when the supplied list is non-empty, otherwise it stays empty.
	 */
	private final ArrayList<String> mStates = new ArrayList<>();
	/**
	 * Holds the make and model controls of the vehicle rows on screen; updateVehicleSection
	 * replaces it on every rebuild, so it never keeps controls from rows that no longer exist.
	 */
	private FormValidator mVehicleValidator = null;
	/**
	 * Occurrence picker currently on screen, if any; showOccurrenceDialog dismisses the previous
	 * one before opening another, and onBackClicked closes it before anything else.
	 */
	private DialogFragment mDialogFragment = null;

	public ConciergeAuthorizedGuestEditFragment() {

	}

	/**
	 * Replaces the working copy; the controls are refreshed only when the view exists, because
	 * onGuestUpdated reads controls that are null before onCreateView.
	 */
	void updateEditedGuest( AuthorizedGuest authorizedGuest ) {
		mEditedGuest = authorizedGuest;
		if( getView() != null ) {
			onGuestUpdated();
		}
	}

	/**
	 * Only a non-null guest and a non-empty state list are stored, so a missing argument reads
	 * back as absent in onCreate and is replaced by defaults there.
	 */
	public static ConciergeAuthorizedGuestEditFragment newInstance(AuthorizedGuest guest, ArrayList<String> states ) {
		final ConciergeAuthorizedGuestEditFragment fragment = new ConciergeAuthorizedGuestEditFragment();
		final Bundle args = new Bundle();
		if( guest != null ) {
			args.putSerializable(BUNDLE_KEY_GUEST, guest );
		}
		if( states != null && states.size() > 0 ) {
			args.putStringArrayList( BUNDLE_KEY_STATES, states );
		}
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed so onCreateOptionsMenu is called and the save action appears.
		setHasOptionsMenu(true);

		// fetch data from arguments supplied during construction
		final Bundle args = getArguments();
		if( args != null ) {
			if (args.containsKey(BUNDLE_KEY_GUEST)) {
				mGuest = (AuthorizedGuest) args.getSerializable(BUNDLE_KEY_GUEST);
			}
			if (args.containsKey(BUNDLE_KEY_STATES)) {
				final ArrayList<String> states = args.getStringArrayList(BUNDLE_KEY_STATES);
				if (states != null && states.size() > 0) {
					mStates.clear();
					mStates.addAll(states);
				}
			}
		}

		// A missing guest argument becomes a blank guest, so mGuest and mEditedGuest are never
		// null after this method.
		if( mGuest == null ) {
			mGuest = new AuthorizedGuest();
		}

		// create copy of guest for editing
		mEditedGuest = mGuest.clone();
		// The copy starts with the image-updated flag cleared; onPhotoUpdated sets it to true.
		mEditedGuest.setDidUpdateImage( false );
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.fragment_concierge_authorized_guest_edit, container, false);

		// Two validators: one for the fixed form fields, and one for vehicle rows that
		// updateVehicleSection recreates whenever the rows are rebuilt.
		mFormValidator = new FormValidator( getActivity() );
		mVehicleValidator = new FormValidator( getActivity() );

		mProfileImageView = rootView.findViewById(R.id.img_fragment_concierge_guest_edit);
		mInitialLabel = rootView.findViewById(R.id.lbl_fragment_concierge_guest_edit_initials);
		mCameraImageView = rootView.findViewById(R.id.img_fragment_concierge_guest_camera);
		mCameraImageView.setColorFilter(ContextCompat.getColor(getActivity(), R.color.c_light_x1));

		mAnnounceGuestSwitch = rootView.findViewById(R.id.switch_fragment_concierge_guest_edit_announce_guest);
		mAuthorizedForKeySwitch = rootView.findViewById(R.id.switch_fragment_concierge_guest_edit_authorized_for_key);
		mLockOutAssistSwitch = rootView.findViewById(R.id.switch_fragment_concierge_guest_edit_lockout_assistance);
		mHasKeySwitch = rootView.findViewById(R.id.switch_fragment_concierge_guest_edit_has_key);
		mInactiveSwitch = rootView.findViewById(R.id.switch_fragment_concierge_guest_edit_guest_inactive);
		mAccessBlockSwitch = rootView.findViewById(R.id.switch_fragment_concierge_guest_edit_access_blocked);
		Common.setDrawableBackgroundColor( getActivity(), mInitialLabel, R.color.c_dark );

		// Photo source menu: position 0 starts the camera and position 1 the gallery; request
		// codes 1 and 2 here must match the cases in onRequestPermissionsResult.
		final IconActionDropDown photoDropDown = new IconActionDropDown(getContext());
		photoDropDown.setTitle(getString( R.string.profile_edit_photo));
		photoDropDown.setOptions(new ArrayList<>(Arrays.asList(getString(R.string.camera), getString(R.string.album))));
		photoDropDown.setOnOptionSelectedListener((parent, item, pos) -> {
			if (pos == 0) {
				try {
					// Without camera permission the request is made with code 1, and takePhoto
					// runs later from onRequestPermissionsResult only if the permission is
					// granted.
					if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
						requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);
					} else {
						takePhoto();
					}
				} catch (Exception exc) {
					Common.logException(exc);
				}
			} else if (pos == 1) {
				// request permission to read from storage
				try {
					// Gallery access first checks read-storage permission and requests it with
					// code 2; getLibraryPhoto runs later only if the permission is granted.
					if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
						requestPermissions( new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE }, 2 );
					} else {
						getLibraryPhoto();
					}
				} catch( Exception exc ) {
					Common.logException(exc);
				}
			}
		});
		// All three avatar views open the same menu because onPhotoUpdated shows exactly one of
		// them: the photo, the initials or the camera icon.
		mProfileImageView.setOnClickListener( view -> photoDropDown.showOptionsDialog());
		mInitialLabel.setOnClickListener( view -> photoDropDown.showOptionsDialog());
		mCameraImageView.setOnClickListener( view -> photoDropDown.showOptionsDialog());

		// setup first name field
		mFirstNameText = rootView.findViewById(R.id.txt_fragment_concierge_guest_edit_first_name);
		mFirstNameText.setSeparatorVisible( true );
		mFirstNameText.setValidationMode(4);
		// Passes only when the trimmed text is non-empty; for example "  " fails, while " Ann "
		// passes.
		mFirstNameText.addValidationRule(control -> {
			return mFirstNameText.getValue() != null && mFirstNameText.getValue().trim().length() > 0;
		});
		mFirstNameText.setTextChangedListener( new TextWatcher() {
			@Override
			public void afterTextChanged( final Editable s ) {
				// Every change is copied into the working copy at once, so save and the back-press
				// comparison read the guest rather than the field.
				mEditedGuest.setFirstName( s.toString() );
				mHasValidatedFirstName = true;
			}

			@Override
			public void beforeTextChanged( final CharSequence s, final int start, final int count, final int after ) {}

			@Override
			public void onTextChanged( final CharSequence s, final int start, final int before, final int count ) {}
		} );
		mFormValidator.addControl( mFirstNameText );

		// setup last name field
		mLastNameText = rootView.findViewById(R.id.txt_fragment_concierge_guest_edit_last_name);
		mLastNameText.setSeparatorVisible( true );
		mLastNameText.setValidationMode(4);
		mLastNameText.addValidationRule(control -> {
			return mLastNameText.getValue() != null && mLastNameText.getValue().trim().length() > 0;
		});
		mLastNameText.setTextChangedListener( new TextWatcher() {
			@Override
			public void afterTextChanged( final Editable s ) {
				mEditedGuest.setLastName( s.toString() );
				mHasValidatedLastName = true;
			}

			@Override
			public void beforeTextChanged( final CharSequence s, final int start, final int count, final int after ) {}

			@Override
			public void onTextChanged( final CharSequence s, final int start, final int before, final int count ) {}
		} );
		mFormValidator.addControl( mLastNameText );

		// get notes text
		mNoteText = rootView.findViewById(R.id.txt_fragment_concierge_guest_edit_notes);
		mNoteText.setSeparatorVisible( true );
		// Notes are optional: there is no rule and the field is not added to the validator.
		mNoteText.setValidationMode(0);
		mNoteText.setTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(final Editable s) {
				mEditedGuest.setNotes(s.toString());
			}

			@Override
			public void beforeTextChanged( final CharSequence s, final int start, final int count, final int after ) {}

			@Override
			public void onTextChanged( final CharSequence s, final int start, final int before, final int count ) {}
		});

		// setup switches
		mAnnounceGuestSwitch.setOnCheckedChangeListener((compoundButton, b) -> {
			Common.hideSoftKeyboard(getActivity());
			mEditedGuest.setShouldAnnounceGuest( b );
		});
		mAuthorizedForKeySwitch.setOnCheckedChangeListener((compoundButton, b) -> {
			Common.hideSoftKeyboard(getActivity());
			mEditedGuest.setIsAuthorizedForKey( b );
		});
		mLockOutAssistSwitch.setOnCheckedChangeListener((compoundButton, b) -> {
			Common.hideSoftKeyboard(getActivity());
			mEditedGuest.setIsAuthorizedForLockoutAssist( b );
		});
		mHasKeySwitch.setOnCheckedChangeListener((compoundButton, b) -> {
			Common.hideSoftKeyboard(getActivity());
			mEditedGuest.setHasKey( b );
		});
		mInactiveSwitch.setOnCheckedChangeListener((compoundButton, b) -> {
			Common.hideSoftKeyboard(getActivity());
			mEditedGuest.setIsInactive( b );
		});
		mAccessBlockSwitch.setOnCheckedChangeListener((compoundButton, b) -> {
			Common.hideSoftKeyboard(getActivity());
			mEditedGuest.setIsBlocked( b );
		});

		Formatter.removeTimeInDate( Calendar.getInstance() );

		// initialize from date
		mStartDateText = rootView.findViewById(R.id.txt_fragment_concierge_guest_edit_start_date);
		// The start date is required: this rule fails while the working copy has no start date.
		mStartDateText.addValidationRule(control -> mEditedGuest.getStartDate() != null);
		// The field is not focusable, so a tap opens the date picker instead of the keyboard.
		mStartDateText.getEditText().setFocusable( false );
		mStartDateText.getEditText().setOnClickListener( view -> {
			// The picker reports back through onDateSelected or onDateCleared on this fragment,
			// tagged with the start-date context so the right field is updated.
			final DatePickerFragment picker = DatePickerFragment.newInstance( DatePickerFragment.DatePickerCallerContext.AUTHORIZED_GUEST_START_DATE, mEditedGuest.getStartDate(), null, getString( R.string.start_date ), false, false, false, false );
			picker.setCancelable( true );
			picker.setTargetFragment(ConciergeAuthorizedGuestEditFragment.this, 0 );
			picker.show(getFragmentManager(), "date_picker" );
		} );
		mFormValidator.addControl( mStartDateText );

		// initialize to date
		mEndDateText = rootView.findViewById(R.id.btn_fragment_concierge_guest_edit_end_date);
		// The end date is optional; when set, it passes only if it is not before the start date,
		// with both values passed through Formatter.removeTimeInDate before the comparison.
		mEndDateText.addValidationRule(control -> {
			return mEditedGuest.getEndDate() == null || !Formatter.removeTimeInDate( mEditedGuest.getEndDate() ).before( Formatter.removeTimeInDate( mEditedGuest.getStartDate() ) );
		});
		mEndDateText.getEditText().setFocusable( false );
		// The end-date picker opens with the current end date and the end-date context; picking a
		// date earlier than the start is clamped in onDateSelected.
		mEndDateText.getEditText().setOnClickListener( view -> {
			final DatePickerFragment picker = DatePickerFragment.newInstance( DatePickerFragment.DatePickerCallerContext.AUTHORIZED_GUEST_END_DATE, mEditedGuest.getEndDate(), null, getString( R.string.end_date ), false, false, false, false );
			picker.setCancelable( true );
			picker.setTargetFragment(ConciergeAuthorizedGuestEditFragment.this, 0 );
			picker.show(getFragmentManager(), "date_picker" );
		} );
		mFormValidator.addControl( mEndDateText );

		// setup frequency dropdown
		final IconActionDropDown frequencyDropDown = rootView.findViewById(R.id.dd_fragment_concierge_guest_edit_frequency_weekly);
		frequencyDropDown.setTitle(getString( R.string.concierge_guest_recurring_frequency) );
		final ArrayList<String> frequencyOptions = new ArrayList<>();
		// Builds the 1000 options "0" to "999", so an option's position equals its numeric value;
		// saveGuest rejects 0 for every type except Yearly.
		for( int i = 0; i <= 999; i++ ) {
			frequencyOptions.add( String.valueOf( i ) );
		}
		frequencyDropDown.setOptions(frequencyOptions);
		frequencyDropDown.setOnOptionSelectedListener((parent, item, pos) -> {
			// The chosen text is parsed back into the frequency, which is always a digit string
			// built above.
			mEditedGuest.setFrequency( Integer.parseInt( item ) );
		} );
		// A frequency of 0 leaves the dropdown without a preselected option.
		if( mEditedGuest.getFrequency() != 0 ) {
			frequencyDropDown.selectOption(Integer.toString(mEditedGuest.getFrequency()));
		}

		// The recurring section is shown only when all four profile checks pass: Voyager Connect
		// version at least 8.8, a Voyager version starting with "7", and Concierge Connect version
		// at least 1.5; saveGuest's frequency and weekday checks do not read this flag.
		final boolean showRecurringOptions = Common.getResidentProfile(getActivity()).getVoyagerConnectVersion() >= 8.8 &&
				Common.getResidentProfile(getActivity()).getVoyagerVersion() != null &&
				Common.getResidentProfile(getActivity()).getVoyagerVersion().startsWith("7") &&
				Common.getResidentProfile(getActivity()).getConciergeConnectVersion() >= 1.5;
		final View recurringSection = rootView.findViewById(R.id.section_fragment_concierge_guest_edit_recurring);
		recurringSection.setVisibility( showRecurringOptions ? View.VISIBLE : View.GONE );

		// color all widgets appropriately
		ColorManager.getInstance().styleAllElementsInLayout(getActivity(), rootView );

		// setup quality automation accessibility IDs if instructed
		if( Common.IS_QA ) {
			mFirstNameText.setContentDescription( getString( R.string.acc_id_concierge_guest_first_name ) );
			mLastNameText.setContentDescription( getString( R.string.acc_id_concierge_guest_last_name ) );
			mAnnounceGuestSwitch.setContentDescription( getString( R.string.acc_id_concierge_guest_announce ) );
			mAuthorizedForKeySwitch.setContentDescription( getString( R.string.acc_id_concierge_guest_authorized_for_key ) );
		}

		// setup onClick for Add Vehicle button
		rootView.findViewById(R.id.btn_fragment_concierge_guest_edit_vehicle_add).setOnClickListener(v -> {
			mEditedGuest.addVehicle(new Vehicle());
			updateVehicleSection();
		});

		return rootView;
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Common.logAnalyticContentView(getActivity(), this.getClass().getSimpleName(), Common.AnalyticsContentType.Concierge.name() );

		// The fetch is skipped when the guest already has an id or a fetch already finished, for
		// example when the view is recreated from the back stack; otherwise any running fetch is
		// cancelled and a fresh task starts on the thread pool.
		boolean hasExistingGuestData = mEditedGuest != null && mEditedGuest.getGuestId() != 0;
		if( hasExistingGuestData || mHasCompletedAuthorizedGuestGetTask ) {
			mHasCompletedAuthorizedGuestGetTask = true;
			onGuestUpdated();
		} else {
			if (mGuestGetTask != null) {
				mGuestGetTask.cancel(true);
			}
			mGuestGetTask = new GuestGetTask();
			mGuestGetTask.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
		}
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Codes 1 and 2 come from the photo menu; a denied or empty result does nothing, so the
		// user must pick the option again.
		switch( requestCode ) {
			case 1:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					takePhoto();
				}
				break;
			case 2:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					getLibraryPhoto();
				}
				break;
		}
	}

	@Override
	public void onActivityResult( final int requestCode, final int resultCode, final Intent data ) {
		super.onActivityResult(requestCode, resultCode, data );

		// The result code is checked first: RESULT_OK then dispatches on the request code, cancel
		// is ignored, and any other result shows error code 300.
		switch (resultCode) {
			case Activity.RESULT_OK:
				switch( requestCode ) {
					// Request 200 comes from takePhoto: the camera wrote the full image to
					// mProfilePhotoPath, which is encoded off the main thread.
					case 200: {
						try {
							new RequestPhotoEncodeFromFileTask().execute( mProfilePhotoPath );
						} catch( OutOfMemoryError error ) {
							Common.logException(error);
							if (getView() != null) {
								Snackbar.make(getView(), getString(R.string.err_msg_general) + ". Error Code: 302", Snackbar.LENGTH_LONG).show();
							}
						} catch( Exception exc ) {
							Common.logException(exc);
							if (getView() != null) {
								Snackbar.make(getView(), getString(R.string.err_msg_general) + ". Error Code: 301", Snackbar.LENGTH_LONG).show();
							}
						}
						break;
					}
					// Request 100 comes from getLibraryPhoto. The image is decoded twice: a
					// bounds-only pass fills the size into options, then the stream is reopened
					// because the first pass consumed it, and a sampled decode aims at 1024 by
					// 1024.
					case 100: {
						InputStream inputStream = null;
						try {
							Bitmap bitmap = null;

							try {
								inputStream = getActivity().getContentResolver().openInputStream(data.getData());

								// decode image
								final BitmapFactory.Options options = new BitmapFactory.Options();
								options.inJustDecodeBounds = true;
								BitmapFactory.decodeStream(inputStream, null, options);
								inputStream.close();
								inputStream = getActivity().getContentResolver().openInputStream(data.getData());
								options.inJustDecodeBounds = false;
								try {
									options.inSampleSize = Common.calculateInSampleSize(options, 1024, 1024);
									bitmap = BitmapFactory.decodeStream(inputStream, null, options);
								} catch( OutOfMemoryError | Exception exc ) {
									// try decoding again with a smaller image size
									inputStream.close();
									inputStream = getActivity().getContentResolver().openInputStream(data.getData());
									options.inSampleSize = Common.calculateInSampleSize(options, 512, 512 );
									options.inJustDecodeBounds = false;
									bitmap = BitmapFactory.decodeStream(inputStream, null, options);
								}

								// The decoded bitmap is handed to the Base64 encode task, which
								// stores it on the working copy and refreshes the avatar.
								new RequestPhotoEncodeFromBitmapTask().execute( bitmap );
							} catch( FileNotFoundException fnfExc ) {
								if (getView() != null) {
									Snackbar.make(getView(), getString(R.string.err_msg_general) + ". Error Code: 304", Snackbar.LENGTH_LONG).show();
								}
							} catch( OutOfMemoryError error ) {
								if (getView() != null) {
									Snackbar.make(getView(), getString(R.string.err_msg_general) + ". Error Code: 303", Snackbar.LENGTH_LONG).show();
								}
							} catch( Exception exc ) {
								Common.logException(exc);
								if (getView() != null) {
									Snackbar.make(getView(), getString(R.string.err_msg_general) + ". Error Code: 303", Snackbar.LENGTH_LONG).show();
								}
							}
						} finally {
							// Closes whichever stream was opened last; the earlier ones were
							// closed before reopening.
							if( inputStream != null ) {
								try {
									inputStream.close();
								} catch( Exception exc ) {
									Common.logException(exc);
								}
							}
						}
						break;
					}
				}
				break;
			case Activity.RESULT_CANCELED:
				break;
			default:
				if (getView() != null && isAdded()) {
					try {
						Snackbar.make(getView(), getString(R.string.err_msg_general) + ". Error Code: 300", Snackbar.LENGTH_LONG).show();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The title shows the edit wording when the guest has an id and the add wording when the
		// id is 0.
		Common.checkUserInactivity(getActivity());
		Common.setCustomTitle(getActivity(), mEditedGuest != null && mEditedGuest.getGuestId() != 0 ? getString(R.string.concierge_guest) : getString(R.string.concierge_guest_add));
		if (getActivity() != null) {
			// Status bar coloring uses window APIs that exist only from Lollipop on.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
				Window window = getActivity().getWindow();
				window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
				window.setStatusBarColor(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content));
			}
		}
	}

	@Override
	public void onDestroyView() {
		try {
			if( getActivity() != null ) {
				// Clears any custom up indicator so it does not stay on the shared action bar
				// after this view is gone.
				final ActionBar supportActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
				if( supportActionBar != null ) {
					supportActionBar.setHomeAsUpIndicator(null);
				}
			}
		} catch( Exception exc ) {
			Common.logException(exc);
		}
		super.onDestroyView();
	}

	@Override
	public void onStop() {
		try {
			// Cancelling stops both network tasks when the fragment stops; a cancelled fetch
			// leaves mHasCompletedAuthorizedGuestGetTask false, so onActivityCreated fetches again
			// when the view is rebuilt.
			if( mGuestSetTask != null ) {
				mGuestSetTask.cancel(true );
			}
			if( mGuestGetTask != null ) {
				mGuestGetTask.cancel(true);
			}
		} catch( Exception exc ) {
			Common.logException(exc);
		}
		super.onStop();
	}

	@Override
	public void onCreateOptionsMenu( final Menu menu, final MenuInflater inflater ) {
		inflater.inflate( R.menu.save, menu );
	}

	@Override
	public void onPrepareOptionsMenu( final Menu menu ) {
		for( int i = 0; i < menu.size(); i++ ) {
			final MenuItem item = menu.getItem( i );
			if( item.getItemId() == R.id.action_save ) {
				// The save action is visible only once guest data is ready; invalidateOptionsMenu
				// in GuestGetTask re-runs this method after the fetch.
				item.setVisible( mHasCompletedAuthorizedGuestGetTask );
				if( item.getActionView() != null ) {
					// An item with an action view does not reach onOptionsItemSelected when
					// tapped, so its view gets its own save listener.
					item.getActionView().setOnClickListener(view -> saveGuest());
				}
				break;
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected( final MenuItem item ) {
		boolean retValue = false;

		switch( item.getItemId() ) {
			case R.id.action_save: {
				retValue = true;
				this.saveGuest();
				break;
			}
		}

		if( !retValue ) {
			retValue = super.onOptionsItemSelected( item );
		}

		return retValue;
	}

	/**
	 * Runs three checks before sending. The frequency must be 1 to 999 unless the type is Yearly.
	 * Weekly needs at least one weekday, and the weekly field turns the warning color when none is
	 * picked. The two validators run only if both checks passed. For example, a Daily guest with
	 * frequency 0 shows the missing-field dialog without running the validators. With the
	 * or-expression, the vehicle validator is skipped once the main form fails.
	 */
	private void saveGuest() {
		// Nothing is done without an activity, since colors, dialogs and the web call all need it.
		if( getActivity() == null ) {
			return;
		}

		Common.hideSoftKeyboard( getActivity() );
		boolean hasInvalidFields = false;

		final int colorPrimaryDark = ContextCompat.getColor(getActivity(), R.color.warning);
		ContextCompat.getColor(getActivity(), R.color.c_light_x1);

		if( mEditedGuest.getRecurType() != AuthorizedGuest.RecurringType.Yearly ) {
			if (mEditedGuest.getFrequency() <= 0 || mEditedGuest.getFrequency() > 999) {
				hasInvalidFields = true;
			}
		}
		if( mEditedGuest.getRecurType() == AuthorizedGuest.RecurringType.Weekly ) {
			if (!mEditedGuest.isMondaySelected() &&
					!mEditedGuest.isTuesdaySelected() &&
					!mEditedGuest.isWednesdaySelected() &&
					!mEditedGuest.isThursdaySelected() &&
					!mEditedGuest.isFridaySelected() &&
					!mEditedGuest.isSaturdaySelected() &&
					!mEditedGuest.isSundaySelected()) {
				if( getView() != null ) {
					FormEditText daysOfWeek = getView().findViewById(R.id.input_fragment_concierge_guest_edit_weekly);
					daysOfWeek.getEditText().setTextColor(colorPrimaryDark);
				}
				hasInvalidFields = true;
			}
		}
		if( !hasInvalidFields ) {
			hasInvalidFields = !mFormValidator.validate() || !mVehicleValidator.validate();
		}

		if( hasInvalidFields ) {
			Common.createInformationDialog(getActivity(), getString(R.string.missing_required_field), getString(R.string.review_information) );
		} else {

			// save authorized guest
			try {
				// Any save already in flight is cancelled before a new task starts, so only the
				// latest save reports back.
				if( mGuestSetTask != null ) {
					mGuestSetTask.cancel(true);
				}
				mGuestSetTask = new GuestSetTask();
				mGuestSetTask.execute();
			} catch( Exception exc ) {
				Common.logException(exc);
			}
		}
	}

	private void confirmCancelEdit() {
		Common.hideSoftKeyboard( getActivity() );
		// Confirming pops the back stack and drops the edits; the working copy is never sent.
		Common.createWarningDialog(getActivity(), "", getString( R.string.discard_your_changes ), getString( android.R.string.ok ), getString(android.R.string.cancel), (dialog, which) -> getFragmentManager().popBackStack(), (dialog, which) -> dialog.dismiss() );
	}

	/**
	 * Copies the working copy into every control and rebuilds the relation and recurrence dropdown
	 * listeners; it runs after a fetch, from onActivityCreated and from updateEditedGuest, and
	 * does nothing without a view. setText fires the text watchers, which write the same values
	 * back.
	 */
	private void onGuestUpdated() {
		if( getView() != null && mEditedGuest != null ) {
			mFirstNameText.setText( mEditedGuest.getFirstName() );
			mLastNameText.setText( mEditedGuest.getLastName() );
			mNoteText.setText( mEditedGuest.getNotes() );

			mStartDateText.setValue( Formatter.fromCalendarToString( mEditedGuest.getStartDate(), Formatter.getLocalizedDatePattern( getActivity() ) ) );
			mEndDateText.setValue( Formatter.fromCalendarToString( mEditedGuest.getEndDate(), Formatter.getLocalizedDatePattern( getActivity() ) ) );

			mAnnounceGuestSwitch.setChecked( mEditedGuest.shouldAnnounceGuest() );
			mAuthorizedForKeySwitch.setChecked( mEditedGuest.isAuthorizedForKey() );
			mLockOutAssistSwitch.setChecked( mEditedGuest.isAuthorizedForLockoutAssist() );
			mHasKeySwitch.setChecked( mEditedGuest.hasKey() );
			mInactiveSwitch.setChecked( mEditedGuest.isInactive() );
			mAccessBlockSwitch.setChecked( mEditedGuest.isBlocked() );

			// setup drop down for guest relationships
			final String[] relationshipList = mEditedGuest.getRelationList();
			final IconActionDropDown actionDropDown = getView().findViewById(R.id.dd_fragment_concierge_guest_edit_relation);
			actionDropDown.setOptions(new ArrayList<>(Arrays.asList( relationshipList )));
			actionDropDown.setOnOptionSelectedListener((parent, selectedItem, pos) -> {
				if( relationshipList.length > pos && pos >= 0 ) {
					mEditedGuest.setRelation( relationshipList[pos] );
				}
			} );
			actionDropDown.setTitle(getString( R.string.concierge_guest_relation));
			if( mEditedGuest.getRelation() != null && mEditedGuest.getRelation().length() > 0 ) {
				// Preselects the stored relation by looking up its position in the option list.
				actionDropDown.selectOption( Arrays.asList( relationshipList ).indexOf(mEditedGuest.getRelation()) );
				actionDropDown.setText( actionDropDown.getSelectedOption() );
			}

			final View frequencyDropDown = getView().findViewById(R.id.dd_fragment_concierge_guest_edit_frequency_weekly);
			final FormEditText weeklyRecurTypeText = getView().findViewById(R.id.input_fragment_concierge_guest_edit_weekly);
			final FormEditText monthlyRecurTypeText = getView().findViewById(R.id.input_fragment_concierge_guest_edit_monthly);
			final FormEditText yearlyRecurTypeText = getView().findViewById(R.id.input_fragment_concierge_guest_edit_yearly);
			final String[] recurrenceTypes = getResources().getStringArray(R.array.concierge_guest_recurring_type);

			// Maps the stored type to a dropdown position: Weekly 1, Monthly 2, Yearly 3, and 0
			// for any other value; this order must match R.array.concierge_guest_recurring_type
			// and the position switch in the listener below.
			int selectedItem = 0;
			switch( mEditedGuest.getRecurType() ) {
				case Weekly: selectedItem = 1; break;
				case Monthly: selectedItem = 2; break;
				case Yearly: selectedItem = 3; break;
			}
			final IconActionDropDown recurTypeDropDown = getView().findViewById(R.id.dd_fragment_concierge_guest_edit_recurring_type);
			recurTypeDropDown.setOptions(new ArrayList<>(Arrays.asList(recurrenceTypes)));
			recurTypeDropDown.setTitle(getString(R.string.concierge_guest_recurring_pattern));
			if( mEditedGuest.getRecurType() != null ) {
				recurTypeDropDown.selectOption( selectedItem );
				recurTypeDropDown.setText( recurTypeDropDown.getSelectedOption() );
			}
			final int finalSelectedItem = selectedItem;
			// Maps a position back to a type and shows that type's detail control; the frequency
			// dropdown is hidden only for Yearly, which is also the one type saveGuest does not
			// check for frequency.
			recurTypeDropDown.setOnOptionSelectedListener((parent, selectedOption, pos) -> {
				AuthorizedGuest.RecurringType newType = AuthorizedGuest.RecurringType.Daily;
				switch( pos ) {
					case 0:
						newType = AuthorizedGuest.RecurringType.Daily;
						frequencyDropDown.setVisibility(View.VISIBLE);
						weeklyRecurTypeText.setVisibility(View.GONE);
						monthlyRecurTypeText.setVisibility(View.GONE);
						yearlyRecurTypeText.setVisibility(View.GONE);
						break;
					case 1:
						newType = AuthorizedGuest.RecurringType.Weekly;
						frequencyDropDown.setVisibility(View.VISIBLE);
						weeklyRecurTypeText.setVisibility(View.VISIBLE);
						monthlyRecurTypeText.setVisibility(View.GONE);
						yearlyRecurTypeText.setVisibility(View.GONE);
						break;
					case 2:
						newType = AuthorizedGuest.RecurringType.Monthly;
						frequencyDropDown.setVisibility(View.VISIBLE);
						weeklyRecurTypeText.setVisibility(View.GONE);
						monthlyRecurTypeText.setVisibility(View.VISIBLE);
						yearlyRecurTypeText.setVisibility(View.GONE);
						break;
					case 3:
						newType = AuthorizedGuest.RecurringType.Yearly;
						frequencyDropDown.setVisibility(View.GONE);
						weeklyRecurTypeText.setVisibility(View.GONE);
						monthlyRecurTypeText.setVisibility(View.GONE);
						yearlyRecurTypeText.setVisibility(View.VISIBLE);
						break;
				}

				mEditedGuest.setRecurType( newType );
			} );
			// Replays the listener once for the preselected position so the detail controls match
			// the stored type before the user touches anything; with no selection, the layout's
			// default visibility stays.
			if( recurTypeDropDown.getSelectedOption() != null && recurTypeDropDown.getSelectedOption().length() > 0 ) {
				recurTypeDropDown.onOptionSelected(finalSelectedItem, recurTypeDropDown.getSelectedOption(), recurTypeDropDown);
			}

			// format weekly text
			weeklyRecurTypeText.setTitle( getString( R.string.concierge_guest_recurring_weekly_title ) );
			// Taps open the occurrence picker with control code 1; the monthly and yearly fields
			// below use codes 2 and 3.
			weeklyRecurTypeText.getEditText().setOnClickListener(view -> showOccurrenceDialog( 1 ) );
			weeklyRecurTypeText.setValue( formatWeeklyRecurrenceString( mEditedGuest ) );
			weeklyRecurTypeText.setFocusable( false );
			weeklyRecurTypeText.getEditText().setFocusable( false );
			weeklyRecurTypeText.setFocusableInTouchMode( false );
			weeklyRecurTypeText.getEditText().setFocusableInTouchMode( false );
			// At least one weekday must be selected, the same condition saveGuest checks directly
			// for Weekly.
			weeklyRecurTypeText.addValidationRule(control -> mEditedGuest.isMondaySelected() ||
					mEditedGuest.isTuesdaySelected() ||
					mEditedGuest.isWednesdaySelected() ||
					mEditedGuest.isThursdaySelected() ||
					mEditedGuest.isFridaySelected() ||
					mEditedGuest.isSaturdaySelected() ||
					mEditedGuest.isSundaySelected());
			weeklyRecurTypeText.setValidationMode( 4 );

			// format monthly text
			final ArrayList<String> dayIndicatorList = new ArrayList<>(Arrays.asList( getResources().getStringArray( R.array.concierge_guest_recurring_week_of_month ) ));
			monthlyRecurTypeText.setTitle( getString( R.string.concierge_guest_recurring_monthly_title ) );
			monthlyRecurTypeText.getEditText().setOnClickListener(view -> {
				showOccurrenceDialog( 2 );
			} );
			// An occurrence of 0 shows an ordinal day, such as the ordinal for day 15 followed by
			// the "of the month" text; any other occurrence shows a week label and the weekday
			// name.
			monthlyRecurTypeText.setValue( mEditedGuest.getOccurrence() == 0 ? Formatter.getOrdinalNumberForDateOfMonth( getActivity(), mEditedGuest.getDayOfMonth() ) + " " + getString( R.string.of_the_month ) : dayIndicatorList.get( mEditedGuest.getWeekDayOfMonth() - 1 ) + " " + mEditedGuest.getWeekDay() );
			monthlyRecurTypeText.setFocusable( false );
			monthlyRecurTypeText.getEditText().setFocusable( false );
			monthlyRecurTypeText.setFocusableInTouchMode( false );
			monthlyRecurTypeText.getEditText().setFocusableInTouchMode( false );

			// format yearly text
			yearlyRecurTypeText.setTitle( getString( R.string.concierge_guest_recurring_yearly_title ) );
			yearlyRecurTypeText.getEditText().setOnClickListener(view -> {
				showOccurrenceDialog( 3 );
			} );
			// A year pattern of 0 shows an ordinal day plus the month name; any other pattern
			// shows a week label, the weekday and the month name, all read from the working copy.
			yearlyRecurTypeText.setValue( mEditedGuest.getYearPattern() == 0 ? Formatter.getOrdinalNumberForDateOfMonth( getActivity(), mEditedGuest.getYearDayOfMonth() ) + " " + getString( R.string.of ) + " " + Formatter.getMonthString( getActivity(), mEditedGuest.getMonthOfYear() ) : dayIndicatorList.get( mEditedGuest.getYearWeekOfMonth() - 1 ) + " " + mEditedGuest.getYearDayOfWeek() + " " + getString( R.string.of ) + " " + Formatter.getMonthString( getActivity(), mEditedGuest.getMonthOfYear() ) );
			yearlyRecurTypeText.setFocusable( false );
			yearlyRecurTypeText.getEditText().setFocusable( false );
			yearlyRecurTypeText.setFocusableInTouchMode( false );
			yearlyRecurTypeText.getEditText().setFocusableInTouchMode( false );

			// The avatar is refreshed first and the vehicle rows last, so both reflect the copy
			// just bound.
			onPhotoUpdated();

			updateVehicleSection();
		}
	}

	/**
	 * Rebuilds every vehicle row from the working copy and creates a new vehicle validator. Each
	 * row's listeners close over their own Vehicle and write edits straight into it, so no
	 * separate copy back is needed at save time.
	 */
	private void updateVehicleSection() {
		if( getView() == null || getActivity() == null ) {
			return;
		}

		getView().findViewById(R.id.section_fragment_concierge_guest_edit_vehicles).setVisibility( View.VISIBLE );

		mVehicleValidator = new FormValidator( getActivity() );

		final LinearLayout vehicleLayout = getView().findViewById(R.id.root_fragment_concierge_guest_edit_vehicles);
		vehicleLayout.removeAllViews();

		final LayoutInflater inflater = LayoutInflater.from(getActivity());
		// Deleted vehicles stay in the list but are skipped here, so they get no row and no
		// validator entry.
		for (int i = 0; i < mEditedGuest.getVehicles().size(); i++) {
			final Vehicle vehicle = mEditedGuest.getVehicles().get(i);
			if( vehicle.isDeleted() ) {
				continue;
			}

			final int padding = (int) getResources().getDimension(R.dimen.margin);
			final View vehicleView = inflater.inflate(R.layout.list_item_vehicle_edit, vehicleLayout, false);
			vehicleView.setPadding(padding, 0, padding, 0);

			final FormEditText makeInput = vehicleView.findViewById(R.id.txt_list_item_vehicle_edit_make);
			makeInput.setValue(vehicle.getMake());
			makeInput.setValidationMode(4);
			// Make is required; the rule also sets or clears the field's error text, so each
			// invalid row shows its own message when validation runs.
			makeInput.addValidationRule(control -> {
				final boolean isValid = makeInput.getValue() != null && makeInput.getValue().trim().length() > 0;
				makeInput.getTextLayout().setError(isValid ? "" : getString(R.string.required_field));
				return isValid;
			});
			makeInput.setTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(final Editable s) {
					vehicle.setMake( s.toString() );
				}

				@Override
				public void beforeTextChanged( final CharSequence s, final int start, final int count, final int after ) {}

				@Override
				public void onTextChanged( final CharSequence s, final int start, final int before, final int count ) {}
			});
			mVehicleValidator.addControl( makeInput );

			final FormEditText modelInput = vehicleView.findViewById(R.id.txt_list_item_vehicle_edit_model);
			modelInput.setValue(vehicle.getModel());
			modelInput.setValidationMode(4);
			modelInput.addValidationRule(control -> {
				final boolean isValid = modelInput.getValue() != null && modelInput.getValue().trim().length() > 0;
				modelInput.getTextLayout().setError(isValid ? "" : getString(R.string.required_field));
				return isValid;
			});
			modelInput.setTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(final Editable s) {
					vehicle.setModel( s.toString() );
				}

				@Override
				public void beforeTextChanged( final CharSequence s, final int start, final int count, final int after ) {}

				@Override
				public void onTextChanged( final CharSequence s, final int start, final int before, final int count ) {}
			});
			mVehicleValidator.addControl( modelInput );

			final FormEditText colorInput = vehicleView.findViewById(R.id.txt_list_item_vehicle_edit_color);
			colorInput.setValue(vehicle.getColor());
			colorInput.setValidationMode(0);
			colorInput.setTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(final Editable s) {
					vehicle.setColor( s.toString() );
				}

				@Override
				public void beforeTextChanged( final CharSequence s, final int start, final int count, final int after ) {}

				@Override
				public void onTextChanged( final CharSequence s, final int start, final int before, final int count ) {}
			});

			final FormEditText yearInput = vehicleView.findViewById(R.id.txt_list_item_vehicle_edit_year);
			// A year of 0 or less shows as an empty field.
			yearInput.setValue(vehicle.getYear() > 0 ? Integer.toString(vehicle.getYear()) : "" );
			yearInput.setValidationMode(0);
			yearInput.getEditText().setInputType(4096);
			yearInput.setTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(final Editable s) {
					try {
						// Text that is not a whole number, including an empty field, stores 0,
						// which the next rebuild shows as blank.
						vehicle.setYear( Integer.parseInt(s.toString()) );
					} catch( Exception exc ) {
						vehicle.setYear( 0 );
						exc.printStackTrace();
					}
				}

				@Override
				public void beforeTextChanged( final CharSequence s, final int start, final int count, final int after ) {}

				@Override
				public void onTextChanged( final CharSequence s, final int start, final int before, final int count ) {}
			});

			final IconActionDropDown stateDropDown = vehicleView.findViewById(R.id.dd_list_item_vehicle_edit_state);
			stateDropDown.setTitle(getString( R.string.profile_vehicle_plate_state));
			stateDropDown.setOptions( mStates );
			// An empty state shows a single space, and the current state is preselected in the
			// option list.
			stateDropDown.setText(vehicle.getLicensePlateState() == null || vehicle.getLicensePlateState().length() == 0 ? " " : vehicle.getLicensePlateState());
			stateDropDown.selectOption(vehicle.getLicensePlateState());
			stateDropDown.setEnabled(true);
			stateDropDown.setShowSearchBar(true);
			stateDropDown.setOnOptionSelectedListener((parent, item, pos) -> vehicle.setLicensePlateState( item ));

			final FormEditText plateNumberInput = vehicleView.findViewById(R.id.txt_list_item_vehicle_edit_plate);
			plateNumberInput.setValue(vehicle.getLicensePlateNumber());
			plateNumberInput.setValidationMode(0);
			plateNumberInput.setTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(final Editable s) {
					vehicle.setLicensePlateNumber(s.toString());
				}

				@Override
				public void beforeTextChanged( final CharSequence s, final int start, final int count, final int after ) {}

				@Override
				public void onTextChanged( final CharSequence s, final int start, final int before, final int count ) {}
			});

			final FormEditText permitInput = vehicleView.findViewById(R.id.txt_list_item_vehicle_edit_permit);
			permitInput.setSeparatorVisible( false );
			permitInput.setValue(vehicle.getPermit());
			permitInput.setValidationMode(0);
			permitInput.setTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(final Editable s) {
					vehicle.setPermit( s.toString() );
				}

				@Override
				public void beforeTextChanged( final CharSequence s, final int start, final int count, final int after ) {}

				@Override
				public void onTextChanged( final CharSequence s, final int start, final int before, final int count ) {}
			});

			final View deleteVehicleButton = vehicleView.findViewById(R.id.btn_list_item_vehicle_edit_delete);
			// After confirmation, the vehicle is flagged deleted and its row removed, and its make
			// and model controls leave the validator so a removed row cannot block saving; the
			// Vehicle stays in the guest's list.
			deleteVehicleButton.setOnClickListener(v -> Common.createWarningDialog(getActivity(), getString(R.string.concierge_guest_vehicles_delete), "", getString(R.string.label_continue), getString(android.R.string.cancel), (dialog, which) -> {
				vehicle.setDeleted(true);
				vehicleLayout.removeView(vehicleView);
				mVehicleValidator.removeControl(makeInput);
				mVehicleValidator.removeControl(modelInput);
			}, (dialog, which) -> dialog.dismiss()));
			vehicleLayout.addView(vehicleView);
		}

		// Newly inflated rows are styled here because the styling in onCreateView ran before they
		// existed.
		ColorManager.getInstance().styleAllElementsInLayout(getActivity(), vehicleLayout );
	}

	/**
	 * Opens the occurrence picker for the working copy and the given control code (1 weekly, 2
	 * monthly, 3 yearly). It replaces the activity content through a transaction rather than
	 * showing as a dialog, with this fragment as its target, and any earlier picker is dismissed
	 * first.
	 */
	private void showOccurrenceDialog( final int selectedControl ) {
		if( mDialogFragment != null ) {
			mDialogFragment.dismiss();
		}
		mDialogFragment = ConciergeAuthorizedGuestOccurrencePickerFragment.newInstance( mEditedGuest, selectedControl );
		mDialogFragment.setTargetFragment(ConciergeAuthorizedGuestEditFragment.this, 1 );
		final FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
		transaction.setTransition( FragmentTransaction.TRANSIT_FRAGMENT_OPEN );
		transaction.replace( android.R.id.content, mDialogFragment ).commit();
	}

	@Override
	public void onDateSelected( final DatePickerFragment.DatePickerCallerContext context, Calendar date, final boolean isLeaseDate ) {
		switch( context ) {
			// handle start date
			case AUTHORIZED_GUEST_START_DATE: {
				mEditedGuest.setStartDate( date );

				if( mEditedGuest.getEndDate() != null && mEditedGuest.getEndDate().getTimeInMillis() < date.getTimeInMillis() ) {
					mEditedGuest.setEndDate( date );
				}

				// set both start and end date strings to ensure they're both up-to-date,
				// since they're interrelated
				mStartDateText.setText( Formatter.fromCalendarToString( mEditedGuest.getStartDate(), Formatter.getLocalizedDatePattern( getActivity() ) ) );
				mEndDateText.setText( Formatter.fromCalendarToString( mEditedGuest.getEndDate(), Formatter.getLocalizedDatePattern( getActivity() ) ) );
				break;
			}

			case AUTHORIZED_GUEST_END_DATE: {
				// make sure the end date >= start date
				if( mEditedGuest.getStartDate() != null && mEditedGuest.getStartDate().getTimeInMillis() > date.getTimeInMillis() ) {
					date = mEditedGuest.getStartDate();
				}

				mEditedGuest.setEndDate( date );
				mEndDateText.setText( Formatter.fromCalendarToString( mEditedGuest.getEndDate(), Formatter.getLocalizedDatePattern( getActivity() ) ) );
				break;
			}
		}
	}

	@Override
	public void onDateCleared( final DatePickerFragment.DatePickerCallerContext context ) {
		switch (context) {
			case AUTHORIZED_GUEST_START_DATE: {
				mEditedGuest.setStartDate(null);
				mStartDateText.setText( Formatter.fromCalendarToString( mEditedGuest.getStartDate(), Formatter.getLocalizedDatePattern( getActivity() ) ) );
				break;
			}

			case AUTHORIZED_GUEST_END_DATE: {
				mEditedGuest.setEndDate( null );
				mEndDateText.setText( Formatter.fromCalendarToString( mEditedGuest.getEndDate(), Formatter.getLocalizedDatePattern( getActivity() ) ) );
				break;
			}
		}
	}

	/**
	 * Joins the day abbreviations from Monday through Sunday with ", " separators, using days[0]
	 * for Monday through days[6] for Sunday. For example, Tuesday and Friday give days[1] + ", " +
	 * days[4]. A null guest or no selected days gives "".
	 */
	private String formatWeeklyRecurrenceString( final AuthorizedGuest guest ) {
		String retVal = "";
		if( guest != null ) {
			final String[] days = getResources().getStringArray(R.array.day_of_week_abbr);

			retVal += guest.isMondaySelected() ? days[0] : "";
			if( guest.isTuesdaySelected() ) {
				if( retVal.length() > 0 ) {
					retVal += ", ";
				}
				retVal += days[1];
			}
			if( guest.isWednesdaySelected() ) {
				if( retVal.length() > 0 ) {
					retVal += ", ";
				}
				retVal += days[2];
			}
			if( guest.isThursdaySelected() ) {
				if( retVal.length() > 0 ) {
					retVal += ", ";
				}
				retVal += days[3];
			}
			if( guest.isFridaySelected() ) {
				if( retVal.length() > 0 ) {
					retVal += ", ";
				}
				retVal += days[4];
			}
			if( guest.isSaturdaySelected() ) {
				if( retVal.length() > 0 ) {
					retVal += ", ";
				}
				retVal += days[5];
			}
			if( guest.isSundaySelected() ) {
				if( retVal.length() > 0 ) {
					retVal += ", ";
				}
				retVal += days[6];
			}
		}
		return retVal;
	}

	/**
	 * Creates a temporary JPEG in the app's external pictures folder, remembers its path and
	 * exposes it through a FileProvider URI whose authority is the package name plus ".provider".
	 * The camera intent is then started with request code 200. Write access is granted through
	 * intent flags on Lollipop and later, and by granting it to each matching camera activity on
	 * older versions.
	 */
	private void takePhoto() {
		// Cleared first so a failed file creation leaves no stale path from an earlier capture.
		mProfilePhotoPath = "";
		File photoFile = null;
		try {
			String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
			String imageFileName = "ResidentGuest" + timeStamp + "_";
			// createTempFile adds its own unique part between the timestamped prefix and ".jpg",
			// so two captures in the same second still get separate files.
			photoFile = File.createTempFile(
					imageFileName,
					".jpg",
					getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES)
			);
		} catch (IOException ioExc) {
			ioExc.printStackTrace();
			if( getView() != null ) {
				Snackbar.make(getView(), getString(R.string.err_msg_general) + " (301)", Snackbar.LENGTH_LONG).show();
			}
		} catch( Exception exc ) {
			Common.logException(exc);
			if( getView() != null ) {
				Snackbar.make(getView(), getString(R.string.err_msg_general) + " (301)", Snackbar.LENGTH_LONG).show();
			}
		}

		// If the file was created, start the intent to take the picture
		try {
			if (photoFile != null) {
				mProfilePhotoPath = photoFile.getAbsolutePath();
				Uri tempFileUri = FileProvider.getUriForFile(getActivity(),
						getActivity().getApplicationContext().getPackageName() + ".provider",
						photoFile);
				Intent takePictureIntent = new Intent( MediaStore.ACTION_IMAGE_CAPTURE );
				takePictureIntent.putExtra( MediaStore.EXTRA_OUTPUT, tempFileUri );
				if( android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
					// setFlags replaces any existing flags, and the write grant is then added on
					// top.
					takePictureIntent.setFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION );
					takePictureIntent.addFlags( Intent.FLAG_GRANT_WRITE_URI_PERMISSION );
				} else {
					if( getActivity() != null && getActivity().getPackageManager() != null ) {
						List<ResolveInfo> resInfoList = getActivity().getPackageManager().queryIntentActivities( takePictureIntent, PackageManager.MATCH_DEFAULT_ONLY );
						for( ResolveInfo resolveInfo : resInfoList ) {
							String packageName = resolveInfo.activityInfo.packageName;
							getActivity().grantUriPermission( packageName, tempFileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION );
						}
					}
				}
				startActivityForResult( takePictureIntent, 200 );
			} else {
				if( getView() != null ) {
					Snackbar.make( getView(), getString( R.string.err_msg_general ) + " Error Code: 301", Snackbar.LENGTH_LONG ).show();
				}
			}
		} catch (Exception exc) {
			if( getView() != null ) {
				Snackbar.make(getView(), getString(R.string.err_msg_general) + " (301)", Snackbar.LENGTH_LONG).show();
			}
		}
	}

	private void getLibraryPhoto() {
		try {
			// Asks any app that returns openable content of an image type, through a chooser, and
			// the result arrives as request code 100.
			Intent intent = new Intent();
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			startActivityForResult(Intent.createChooser(intent, getString(R.string.photos)), 100);
		} catch( Exception exc ) {
			Common.logException(exc);
		}
	}

	/**
	 * Sets the image-updated flag whenever the view exists, then shows one of three states: a
	 * decoded custom image, initials built from the first letter of each name (for example "Ann"
	 * and "Lee" give "AL"), or the camera icon when both names are empty.
	 */
	private void onPhotoUpdated() {
		if( getView() == null || mProfileImageView == null || mInitialLabel == null || mCameraImageView == null) {
			return;
		}
		mEditedGuest.setDidUpdateImage(true);

		boolean hasCustomImage = mEditedGuest.getImage() != null && mEditedGuest.getImage().length() > 0;
		if( hasCustomImage ) {
			mProfileImageView.setVisibility(View.VISIBLE);
			mInitialLabel.setVisibility(View.GONE);
			mCameraImageView.setVisibility(View.GONE);

			final Display display = getActivity().getWindowManager().getDefaultDisplay();
			final int screenWidth = display.getWidth();
			// The Base64 image is decoded at a size based on the screen width for both dimensions.
			mProfileImageView.setImageBitmap(Common.decodeBitmap(getActivity(), mEditedGuest.getImage(), screenWidth, screenWidth));
		} else {
			// default profile photo controls, in case there is no image set for this guest
			mProfileImageView.setVisibility(View.GONE);
			final StringBuilder initials = new StringBuilder();
			if( mEditedGuest.getFirstName() != null && mEditedGuest.getFirstName().length() > 0 ) {
				initials.append(mEditedGuest.getFirstName().substring(0, 1));
			}
			if( mEditedGuest.getLastName() != null && mEditedGuest.getLastName().length() > 0 ) {
				initials.append(mEditedGuest.getLastName().substring(0, 1));
			}
			if( initials.toString().trim().length() == 0 ) {
				mInitialLabel.setVisibility(View.GONE);
				mCameraImageView.setVisibility(View.VISIBLE);
			} else {
				mInitialLabel.setVisibility(View.VISIBLE);
				mCameraImageView.setVisibility(View.GONE);
				mInitialLabel.setText(initials);
			}
		}
	}

	@Override
	public boolean onBackClicked() {
		boolean retValue = true;
		if( mDialogFragment != null ) {
			mDialogFragment.dismiss();
			mDialogFragment = null;
			Common.setCustomTitle(getActivity(), mEditedGuest != null && mEditedGuest.getGuestId() != 0 ? getString(R.string.concierge_guest) : getString(R.string.concierge_guest_add));
		} else if( !mEditedGuest.equals( mGuest ) ) {
			confirmCancelEdit();
		} else {
			retValue = false;
		}
		return retValue;
	}

	/**
	 * Sends the working copy with a blocking progress dialog. Any exception in the background
	 * stores error details and cancels the task, and AsyncTask then calls onCancelled instead of
	 * onPostExecute.
	 */
	private class GuestSetTask extends AsyncTask<Void, Void, Void> {

		private final ConciergeAuthorizedGuestSetWs mWebService = new ConciergeAuthorizedGuestSetWs();
		/**
		 * The dialog is built when the task is constructed, so it binds to the activity present at
		 * that moment.
		 */
		private final ProgressDialog mProgressDialog = new ProgressDialog( getActivity(), R.style.RedesignBaseTheme_AlertDialog );

		@Override
		protected void onPreExecute() {
			try {
				mProgressDialog.setMessage(getString(R.string.loading));
				mProgressDialog.setCancelable(false);
				mProgressDialog.show();
			} catch (Exception e) {
				Common.logException(e);
			}
		}

		@Override
		protected Void doInBackground( final Void... params ) {
			try {
				mWebService.setAuthorizedGuest( getActivity(), mEditedGuest );
			} catch( RentCafeResidentException exc ) {
				mWebService.setErrorMessage(exc.getMessage());
				// A service error keeps its message and then cancels; onCancelled shows a generic
				// snackbar for it, and the certificate path is handled separately there.
				cancel(true);
			} catch (RentCafeCertificateException certExc) {
				mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
				cancel(true);
			} catch( Exception exc ) {
				Common.logException(exc);
				cancel( true );
			}
			return null;
		}

		@Override
		protected void onPostExecute( final Void result ) {
			try {
				if( mProgressDialog != null && mProgressDialog.isShowing() ) {
					mProgressDialog.dismiss();
				}
				// Checks run in order: a timeout logs the user out; a non-empty message other than
				// "Success" (any case) is shown in a dialog; only otherwise, and if not cancelled,
				// is success logged and reported.
				if( mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR ) {
					Common.timeoutLogout( getActivity() );
				} else if( mWebService.getErrorMessage().length() != 0 && !mWebService.getErrorMessage().equalsIgnoreCase("Success")) {
					if (getActivity() != null) {
						Common.createInformationDialog(getActivity(), "", mWebService.getErrorMessage());
					}
				} else if( !isCancelled() ) {
					Common.logAnalyticCustom(getActivity(), mEditedGuest.getGuestId() == 0 ? Common.AnalyticsEvent.ConciergeAuthorizedGuestCreated.name() : Common.AnalyticsEvent.ConciergeAuthorizedGuestEdited.name());
					if (getTargetFragment() != null && getTargetFragment() instanceof ConciergeAuthorizedGuestEditCallback) {
						// Whether the target hears created or edited is decided by the working
						// copy's id at this point: 0 means created.
						if( mEditedGuest.getGuestId() == 0 ) {
							((ConciergeAuthorizedGuestEditCallback) getTargetFragment()).onAuthorizedGuestCreated();
						} else {
							((ConciergeAuthorizedGuestEditCallback) getTargetFragment()).onAuthorizedGuestEditCompleted();
						}
					}
				}
			} catch( Exception exc ) {
				Common.logException(exc);
				if( getView() != null ) {
					Snackbar.make(getView(), getString(R.string.err_msg_general), Snackbar.LENGTH_LONG).show();
				}
			}
		}

		@Override
		protected void onCancelled() {
			try {
				if( mProgressDialog != null && mProgressDialog.isShowing() ) {
					mProgressDialog.dismiss();
				}

				if( getView() != null && isAdded() ) {
					if( mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR ) {
						// A certificate failure offers a retry that starts a new task on the
						// thread pool, because an AsyncTask instance can run only once.
						Common.getInvalidCertificateAlertDialog( getActivity(), () -> {
							mGuestSetTask = new GuestSetTask();
							mGuestSetTask.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
						} ).show();
					} else {
						Snackbar.make(getView(), getString(R.string.err_msg_general), Snackbar.LENGTH_LONG).show();
					}
				}
			} catch( Exception exc ) {
				Common.logException(exc);
			}
		}
	}

	/**
	 * Loads the guest by the working copy's id; on success the loaded guest replaces the working
	 * copy and the controls are repopulated.
	 */
	private class GuestGetTask extends AsyncTask<Void, Void, Void> {

		private final ConciergeAuthorizedGuestGetWs mWebService = new ConciergeAuthorizedGuestGetWs();

		@Override
		protected void onPreExecute() {
			// Clears the completion flag so the save action stays hidden while loading.
			mHasCompletedAuthorizedGuestGetTask = false;
			Common.showProgressDialog(getActivity());
		}

		@Override
		protected Void doInBackground( final Void... params ) {
			try {
				mWebService.setGuestId( mEditedGuest.getGuestId() );
				mWebService.getAuthorizedGuest( getActivity() );
			} catch( RentCafeResidentException exc ) {
				mWebService.setErrorMessage(exc.getMessage());
				cancel(true);
			} catch (RentCafeCertificateException certExc) {
				mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
				cancel(true);
			} catch( Exception exc ) {
				Common.logException(exc);
				cancel( true );
			}
			return null;
		}

		@Override
		protected void onPostExecute( final Void result ) {
			try {
				// If the view or activity is gone, it returns before setting the completion flag,
				// so a rebuilt view fetches again.
				if (getView() == null || getActivity() == null || getActivity().isFinishing()) {
					return;
				}

				mHasCompletedAuthorizedGuestGetTask = true;
				// Re-runs onPrepareOptionsMenu now that the flag is set, making the save action
				// visible.
				getActivity().invalidateOptionsMenu();
				Common.hideProgressDialog(getActivity());
				if( mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR ) {
					Common.timeoutLogout( getActivity() );
				} else if( mWebService.getErrorMessage().length() == 0 ) {
					// Only the working copy is replaced; mGuest keeps the argument version, and
					// onBackClicked compares against that.
					mEditedGuest = mWebService.getGuest();
					onGuestUpdated();
				} else {
					showFatalErrorMessage();
				}
			} catch( Exception exc ) {
				Common.logException(exc);
				showFatalErrorMessage();
			}
		}

		@Override
		protected void onCancelled() {
			try {
				if( isAdded() ) {
					// A certificate failure offers a retry with a new task; any other
					// cancellation, including a service error, shows the fatal dialog.
					if( mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR ) {
						Common.getInvalidCertificateAlertDialog( getActivity(), () -> {
							mGuestGetTask = new GuestGetTask();
							mGuestGetTask.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
						} ).show();
					} else {
						showFatalErrorMessage();
					}
				}
			} catch( Exception exc ) {
				Common.logException(exc);
			}
		}

		/**
		 * Hides the progress indicator, turns the title back on and shows a dialog whose OK button
		 * pops the back stack, leaving the screen because no guest data could be loaded.
		 */
		private void showFatalErrorMessage() {
			try {
				Common.hideProgressDialog(getActivity());
				if( getActivity() != null ) {
					final ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
					if( actionBar != null ) {
						actionBar.setDisplayShowTitleEnabled(true);
					}
				}
				Common.createWarningDialog(getActivity(), "", getString(R.string.err_msg_general_try_again), getString(android.R.string.ok), "", (dialog, which) -> {
					getFragmentManager().popBackStack();
					dialog.dismiss();
				}, null );
			} catch( Exception exc ) {
				Common.logException(exc);
			}
		}
	}

	/**
	 * Encodes the captured photo file to Base64 at up to 1024 by 1024 on a background thread, then
	 * stores it on the working copy and refreshes the avatar.
	 */
	private class RequestPhotoEncodeFromFileTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			Common.showProgressDialog( getActivity() );
		}

		@Override
		protected String doInBackground( String... params ) {
			String retVal = "";
			try {
				if( params.length > 0 ) {
					retVal = Common.imageFileToBase64String( params[0], 1024, 1024 );
				}
			} catch( Throwable throwable ) {
				Common.logException( throwable );
				this.cancel( true );
			}
			return retVal;
		}

		@Override
		protected void onPostExecute( final String base64String ) {
			try {
				Common.hideProgressDialog( getActivity() );
				// The encoded string replaces the working copy's image, and onPhotoUpdated then
				// shows it and sets the image-updated flag.
				mEditedGuest.setImage( base64String );
				onPhotoUpdated();
			} catch( Exception exc ) {
				Common.logException( exc );
				if( getView() != null ) {
					Snackbar.make( getView(), getString( R.string.err_msg_general ), Snackbar.LENGTH_LONG ).show();
				}
			}
		}

		@Override
		protected void onCancelled() {
			Common.hideProgressDialog(getActivity());
		}
	}

	/**
	 * Encodes a decoded gallery bitmap to Base64 at up to 1024 by 1024 in the background, with the
	 * same store, refresh and failure handling as the file task.
	 */
	private class RequestPhotoEncodeFromBitmapTask extends AsyncTask<Bitmap, Void, String> {

		@Override
		protected void onPreExecute() {
			Common.showProgressDialog( getActivity() );
		}

		@Override
		protected String doInBackground( Bitmap... params ) {
			String retVal = "";
			try {
				if( params != null && params.length > 0 ) {
					retVal = Common.bitmapToBase64String( params[0], 1024, 1024 );
				}
			} catch( Throwable throwable ) {
				Common.logException( throwable );
				this.cancel( true );
			}
			return retVal;
		}

		@Override
		protected void onPostExecute( final String base64String ) {
			try {
				Common.hideProgressDialog( getActivity() );
				mEditedGuest.setImage( base64String );
				onPhotoUpdated();
			} catch( Throwable tex) {
				Common.logException( tex );
				if( getView() != null ) {
					Snackbar.make( getView(), getString( R.string.err_msg_general ), Snackbar.LENGTH_LONG ).show();
				}
			}
		}

		@Override
		protected void onCancelled() {
			Common.hideProgressDialog(getActivity());
		}
	}
}
