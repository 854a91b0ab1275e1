/*
 * Collects a resident's signature for an inspection form, either drawn by hand or picked from
 * three script renderings of the profile's full name, then uploads it with the form's photos and
 * submits the form. On submit, the signature is JPEG-compressed and base-64 encoded, then queued
 * as the first SaveAttachmentTask. One more task follows for each non-empty photo. The tasks run
 * one at a time: each removes itself from mAttachmentSaveTasks in onPostExecute and starts the new
 * head. When the queue empties, SubmitInspectionTask sends the form, whose image id lists the
 * attachment tasks have filled, and on success deletes the resident's locally stored inspection
 * data. mSignatureMode decides which input section is shown, the header and switch texts, and
 * where the signature bitmap is captured from.
 */
package com.evremex.systems.rentcafe.resident.adcp.views;

import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.classes.InspectionDetail;
import com.evremex.systems.rentcafe.resident.adcp.classes.InspectionForm;
import com.evremex.systems.rentcafe.resident.adcp.classes.InspectionHeader;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.adcp.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.adcp.controls.BottomMenuBar;
import com.evremex.systems.rentcafe.resident.adcp.controls.SignatureView;
import com.evremex.systems.rentcafe.resident.adcp.data.InspectionDetailTable;
import com.evremex.systems.rentcafe.resident.adcp.data.InspectionHeaderTable;
import com.evremex.systems.rentcafe.resident.adcp.data.InspectionPhotoTable;
import com.evremex.systems.rentcafe.resident.adcp.data.InspectionTable;
import com.evremex.systems.rentcafe.resident.adcp.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;
import com.evremex.systems.rentcafe.resident.adcp.webservices.InspectionAttachmentSaveWs;
import com.evremex.systems.rentcafe.resident.adcp.webservices.InspectionSubmitWs;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Fragment that shows the inspection signature screen.
 */
public class InspectionSignatureFragment  extends Fragment implements Common.OnBackClickListener {
    /**
     * Key under which newInstance stores the serialized form and onCreate reads it back.
     */
    private static final String BUNDLE_KEY_INSPECTION_FORM = "bundle_key_inspection_form";
    public static final String FRAGMENT_NAME = "fragment_inspection_signature";

    private BottomMenuBar mBottomMenuBar;
    private TextView mSubheaderTextView;
    private SignatureView mSignatureView;
    /**
     * Handwritten and script sections are toggled together by onSwitchSignatureModeButtonClicked,
     * so after a switch exactly one of them is visible.
     */
    private View mHandwrittenSection;
    /**
     * Stays null until the user taps one of the three script labels; while null, Generated mode
     * captures no bitmap and submit shows the missing-signature dialog.
     */
    private TextView mSelectedScriptLabel;
    private View mScriptSection;
    /**
     * Starts as Handwritten in onCreate; read by the header, switch text and image capture code.
     */
    private SignatureMode mSignatureMode;
    private TextView mSwitchModeTextView;

    /**
     * Taken from the fragment arguments; attachment tasks add the server's image ids to it and its
     * details before SubmitInspectionTask sends it.
     */
    private InspectionForm mInspectionForm;

    /**
     * Holds the latest submission task so a new one can cancel it and onStop can cancel it.
     */
    private SubmitInspectionTask mSubmitTask;
    /**
     * Upload queue whose element 0 is the task running or about to run; finishing tasks remove
     * themselves and start the new head, and an empty queue triggers submission.
     */
    private final ArrayList<SaveAttachmentTask> mAttachmentSaveTasks = new ArrayList<>();


    /**
     * Creates a new instance of this fragment.
     */
    public static InspectionSignatureFragment newInstance(final InspectionForm inspectionForm) {
        // The form travels as a Serializable argument, so it is rebuilt from the Bundle when the
        // framework recreates the fragment.
        InspectionSignatureFragment fragment = new InspectionSignatureFragment();
        Bundle args = new Bundle();
        args.putSerializable(BUNDLE_KEY_INSPECTION_FORM, inspectionForm);
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Enum that defines the modes supported by the signature view.
     */
    private enum SignatureMode {
        Handwritten,
        Generated
    }


    /**
     * AsyncTask that submits the inspection data to the server.
     */
    private class SubmitInspectionTask extends AsyncTask<Void, Void, Void> {
        /**
         * Each task owns its own web service object, which carries the error code and message from
         * doInBackground to onPostExecute or onCancelled.
         */
        private final InspectionSubmitWs mWebService = new InspectionSubmitWs();

        @Override
        protected void onPreExecute() {
            Common.showProgressDialog(getActivity());
        }

        /**
         * Each failure branch calls cancel(true), so the framework runs onCancelled on the UI
         * thread instead of onPostExecute, and the error branching happens there.
         */
        @Override
        protected Void doInBackground(final Void... params) {
            try {
                mWebService.submitInspection(getActivity(), mInspectionForm);

            } catch (RentCafeResidentException residentException) {
                mWebService.setErrorMessage(residentException.getMessage());
                cancel(true);

            } catch (RentCafeCertificateException certificateException) {
                // A connection timeout already recorded by the web service is kept rather than
                // overwritten, because onCancelled treats CONNECTION_ERROR_TIMED_OUT as a
                // successful submission.
                if (mWebService.getErrorCode() != Common.WebServiceErrorCode.CONNECTION_ERROR_TIMED_OUT) {
                    mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                }
                cancel(true);

            } catch (Exception exception) {
                Common.logException(exception);
                cancel(true);
            }
            return null;
        }

        /**
         * Runs only when the task was not cancelled. A session timeout is checked before the error
         * message so the user is logged out even if a message is also set; a non-empty message
         * reports failure; otherwise the form counts as submitted.
         */
        @Override
        protected void onPostExecute(final Void result) {
            try {
                // The fragment's view may be gone by the time the background call finishes, so no
                // UI work is done then.
                if (getView() == null) {
                    return; // view destroyed
                }
                Common.hideProgressDialog(getActivity());

                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    // Logout user if session ended
                    Common.timeoutLogout(getActivity());

                } else if (mWebService.getErrorMessage().length() > 0) {
                    // Server error
                    onAsyncTaskFailed(mWebService.getErrorMessage());

                } else {
                    onInspectionFormSubmitted();
                }

            } catch (Exception exception) {
                Common.logException(exception);
                onAsyncTaskFailed(getString(R.string.err_msg_general));
            }
        }

        /**
         * Certificate errors offer a retry dialog. A timed-out connection is handled as though the
         * form went through. Every other cancellation, including the resident-exception branch and
         * a cancel from onStop, shows the general error string; onAsyncTaskFailed ignores it if
         * the view is gone.
         */
        @Override
        protected void onCancelled() {
            try {
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                    Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
                        // Retry
                        mSubmitTask = new SubmitInspectionTask();
                        mSubmitTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }).show();

                } else if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CONNECTION_ERROR_TIMED_OUT) {
                    onInspectionFormSubmitted();

                } else {
                    onAsyncTaskFailed(getString(R.string.err_msg_general));
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * Clears the local copy of the submitted inspection and then shows the thank-you dialog.
         * The resident's forms are removed first, then the form's headers, then the details under
         * each header, then the photos under each detail. Parsing the resident cross-reference id
         * as a long throws if it is not numeric; the caller's catch then handles it.
         */
        private void onInspectionFormSubmitted() {
            ResidentProfile profile = Common.getResidentProfile(getActivity());

            // Delete all forms for the resident
            InspectionTable inspectionDb = new InspectionTable(getActivity());
            inspectionDb.open();
            inspectionDb.deleteForms(Long.parseLong(profile.getPmUserExResXRefId()));
            inspectionDb.close();

            // Delete all headers/details/photos
            if (mInspectionForm != null && mInspectionForm.getFormId() > 0) {
                InspectionHeaderTable headerDb = new InspectionHeaderTable(getActivity());
                headerDb.open();
                headerDb.deleteHeaders(mInspectionForm.getFormId());
                headerDb.close();

                for (InspectionHeader header : mInspectionForm.getHeaders()) {
                    // A table helper is opened and closed for each header, and a photo helper for
                    // each detail, rather than one being shared across the loops.
                    InspectionDetailTable detailDb = new InspectionDetailTable(getActivity());
                    detailDb.open();
                    detailDb.deleteDetails(header.getHeaderId());
                    detailDb.close();

                    for (InspectionDetail detail : header.getDetails()) {
                        InspectionPhotoTable photoDb = new InspectionPhotoTable(getActivity());
                        photoDb.open();
                        photoDb.deletePhotos(detail.getDetailId());
                        photoDb.close();
                    }
                }
            }

            //noinspection ConstantConditions
            Common.showConfirmationDialog(
                    getContext(),
                    new SpannableString(getString(R.string.inspection_confirm_title)),
                    getString(R.string.thank_you),
                    null,
                    true,
                    null,
                    null,
                    getString(R.string.done).toUpperCase(),
                    (v) -> {
                        // The Done button may fire after the fragment has detached, so the
                        // activity is null-checked before it is finished.
                        if (getActivity() != null) {
                            getActivity().finish();
                        }
                    });
        }
    }


    /**
     * AsyncTask that sends a request to the server to save an inspection attachment.
     */
    private class SaveAttachmentTask extends AsyncTask<Void, Void, Void> {
        /**
         * Each task keeps its own web service object, whose image id and error code are read in
         * onPostExecute.
         */
        private final InspectionAttachmentSaveWs mWebService = new InspectionAttachmentSaveWs();
        /**
         * Base-64 text of the JPEG to upload; for a signature it comes from
         * getSignatureImageString, for a photo from the stored encoded photo string.
         */
        private final String mImageString;
        private final String mFileName;
        private final String mFileExtension;
        private final Common.InspectionAttachmentType mAttachmentType;
        /**
         * Holds the form id for signature uploads and the detail id for photo uploads;
         * onPostExecute matches it against details only for photo types.
         */
        private final long mDetailId;

        SaveAttachmentTask(final String imageString, final String filename,
                final String fileExtension, final Common.InspectionAttachmentType attachmentType,
                final long detailId) {
            mImageString = imageString;
            mFileName = filename;
            mFileExtension = fileExtension;
            mAttachmentType = attachmentType;
            mDetailId = detailId;
        }

        @Override
        protected void onPreExecute() {
            Common.showProgressDialog(getActivity());
        }

        /**
         * Unlike the submit task, a certificate exception always overwrites the error code here;
         * any failure cancels the task, and onCancelled reports it.
         */
        @Override
        protected Void doInBackground(final Void... params) {
            try {
                mWebService.saveInspectionAttachment(
                        getActivity(),
                        mImageString,
                        mFileName,
                        mFileExtension,
                        mAttachmentType,
                        mDetailId);

            } catch (RentCafeResidentException residentException) {
                mWebService.setErrorMessage(residentException.getMessage());
                cancel(true);

            } catch (RentCafeCertificateException certificateException) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);

            } catch (Exception exception) {
                Common.logException(exception);
                cancel(true);
            }
            return null;
        }

        /**
         * A returned image id above zero is recorded: signature types add it to the form-level
         * list, and photo types add it to the first detail whose id matches mDetailId. The queue
         * then advances whether or not an id came back.
         */
        @Override
        protected void onPostExecute(final Void result) {
            try {
                if (getView() == null) {
                    return; // view destroyed
                }
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    // Logout user if session ended
                    Common.timeoutLogout(getActivity());

                } else {
                    long imageId = mWebService.getImageId();

                    // A non-positive image id is not stored anywhere, but the chain still
                    // continues to the next upload.
                    if (imageId > 0) {
                        if (mAttachmentType == Common.InspectionAttachmentType.MoveInSignature ||
                                mAttachmentType == Common.InspectionAttachmentType.MoveOutSignature) {
                            // Add generated image id to form
                            mInspectionForm.addImageId(imageId);

                        } else {
                           // Add generated image id to photo list
                            boolean added = false;
                            // The paired breaks stop both loops at the first matching detail, so
                            // an id is added to one detail only even if detail ids repeat.
                            for (InspectionHeader header : mInspectionForm.getHeaders()) {
                                for (InspectionDetail detail : header.getDetails()) {
                                    if (detail.getDetailId() == mDetailId) {
                                        detail.addImageId(imageId);
                                        added = true;
                                        break;
                                    }
                                }
                                if (added) {
                                    break;
                                }
                            }
                        }
                    }

                    // Call next task
                    mAttachmentSaveTasks.remove(this);
                    if (mAttachmentSaveTasks.size() == 0) {
                        // Any earlier submission task is cancelled before a new one starts, so
                        // only one submit runs from this fragment.
                        if (mSubmitTask != null) {
                            mSubmitTask.cancel(true);
                        }
                        mSubmitTask = new SubmitInspectionTask();
                        // Submission runs on the thread pool, while the uploads below use plain
                        // execute().
                        mSubmitTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        //noinspection deprecation
                        mAttachmentSaveTasks.get(0).execute();
                    }
                }

            } catch (Exception exception) {
                Common.logException(exception);
                onAsyncTaskFailed(getString(R.string.err_msg_general));
            }
        }

        /**
         * Every upload failure, certificate errors included, ends in the general error message.
         * Because onAsyncTaskFailed clears the queue, no later upload and no submission will run.
         */
        @Override
        protected void onCancelled() {
            try {
                onAsyncTaskFailed(getString(R.string.err_msg_general));

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }


    /**
     * Enables the options menu, loads the form from the arguments and starts in handwritten mode.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Configure options menu
        setHasOptionsMenu(true);

        if (getArguments() != null) {
            try {
                // If deserializing the argument fails, an empty InspectionForm is used instead.
                mInspectionForm = (InspectionForm)getArguments().getSerializable(
                        BUNDLE_KEY_INSPECTION_FORM);

            } catch (Exception ex) {
                mInspectionForm = new InspectionForm();
            }
        }
        mSignatureMode = SignatureMode.Handwritten;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstance) {
        // Builds the view and wires the listeners. The header and switch texts are not set here,
        // because their update methods return early while getView() is still null;
        // onActivityCreated sets them.
        View rootView = inflater.inflate(R.layout.fragment_inspection_sign, container, false);

        // Initialize bottom menu bar
        mBottomMenuBar = rootView.findViewById(R.id.bmb_fragment_inspection_sign);
        // This screen never shows the bottom bar's action button; the bar is used for the
        // narrative text only.
        mBottomMenuBar.getActionButton().setVisibility(View.GONE);

        // Initialize sections
        mHandwrittenSection = rootView.findViewById(R.id.section_fragment_inspection_sign_signature);
        mScriptSection = rootView.findViewById(R.id.section_fragment_inspection_sign_script);

        // Initialize subheader text view
        mSubheaderTextView = rootView.findViewById(R.id.lbl_fragment_inspection_sign_subheader);

        // Initialize switch text view
        mSwitchModeTextView = rootView.findViewById(R.id.lbl_fragment_inspection_sign_switch);
        mSwitchModeTextView.setOnClickListener((v) -> onSwitchSignatureModeButtonClicked());

        // Initialize signature view
        mSignatureView = rootView.findViewById(R.id.signature_fragment_inspection_sign);
        // Width 2 in the separator color is the unselected border style; the script labels use
        // width 6 in the secondary color to show the selected label.
        Common.updateDrawableBorderColor(
                mSignatureView,
                2,
                ContextCompat.getColor(getActivity(), R.color.separator));

        // Initialize signature view script section
        final ResidentProfile profile = Common.getResidentProfile(getActivity());

        final TextView script1Label = rootView.findViewById(R.id.lbl_fragment_inspection_sign_script_1);
        final TextView script2Label = rootView.findViewById(R.id.lbl_fragment_inspection_sign_script_2);
        final TextView script3Label = rootView.findViewById(R.id.lbl_fragment_inspection_sign_script_3);

        Common.updateDrawableBorderColor(
                script1Label,
                2,
                ContextCompat.getColor(getActivity(), R.color.separator));

        Common.updateDrawableBorderColor(
                script2Label,
                2,
                ContextCompat.getColor(getActivity(), R.color.separator));

        Common.updateDrawableBorderColor(
                script3Label,
                2,
                ContextCompat.getColor(getActivity(), R.color.separator));

        // All three labels show the same full name, each in a different font asset, and the tapped
        // one is captured as the generated signature.
        script1Label.setText(profile.getFullName());
        script1Label.setTypeface(
                Typeface.createFromAsset(getResources().getAssets(), "GreatVibes-Regular.ttf"));
        // Marks this label as selected with the thick secondary border and resets the other two to
        // the thin separator border; mSelectedScriptLabel then points to this label for capture.
        script1Label.setOnClickListener((v) -> {
            Common.updateDrawableBorderColor(
                    script1Label,
                    6,
                    ContextCompat.getColor(getActivity(), R.color.secondary));
            Common.updateDrawableBorderColor(
                    script2Label,
                    2,
                    ContextCompat.getColor(getActivity(), R.color.separator));
            Common.updateDrawableBorderColor(
                    script3Label,
                    2,
                    ContextCompat.getColor(getActivity(), R.color.separator));
            mSelectedScriptLabel = script1Label;
        });

        script2Label.setText(profile.getFullName());
        script2Label.setTypeface(
                Typeface.createFromAsset(getResources().getAssets(), "MarckScript-Regular.ttf"));
        // Same selection logic as the first label, with this second label highlighted.
        script2Label.setOnClickListener((v) -> {
            Common.updateDrawableBorderColor(
                    script1Label,
                    2,
                    ContextCompat.getColor(getActivity(), R.color.separator));
            Common.updateDrawableBorderColor(
                    script2Label,
                    6,
                    ContextCompat.getColor(getActivity(), R.color.secondary));
            Common.updateDrawableBorderColor(
                    script3Label,
                    2,
                    ContextCompat.getColor(getActivity(), R.color.separator));
            mSelectedScriptLabel = script2Label;
        });

        script3Label.setText(profile.getFullName());
        script3Label.setTypeface(
                Typeface.createFromAsset(getResources().getAssets(), "Satisfy-Regular.ttf"));
        // Same selection logic as the first label, with this third label highlighted.
        script3Label.setOnClickListener((v) -> {
            Common.updateDrawableBorderColor(
                    script1Label,
                    2,
                    ContextCompat.getColor(getActivity(), R.color.separator));
            Common.updateDrawableBorderColor(
                    script2Label,
                    2,
                    ContextCompat.getColor(getActivity(), R.color.separator));
            Common.updateDrawableBorderColor(
                    script3Label,
                    6,
                    ContextCompat.getColor(getActivity(), R.color.secondary));
            mSelectedScriptLabel = script3Label;
        });

        // Initialize clear button
        Button clearButton = rootView.findViewById(R.id.btn_fragment_inspection_sign_clear);
        // mutate() gives this button its own drawable state, so the color filter does not tint
        // other views that share the same background drawable.
        clearButton.getBackground()
                .mutate()
                .setColorFilter(ContextCompat
                    .getColor(getActivity(), R.color.background_dark_clickable),
                        PorterDuff.Mode.SRC_IN);
        clearButton.setOnClickListener((v) -> onClearButtonClicked());

        // Initialize submit button
        Button submitButton = rootView.findViewById(R.id.btn_fragment_inspection_sign_submit);
        // The submit button is tinted through ColorManager, while the clear button uses a plain
        // resource color.
        submitButton.getBackground()
                .mutate()
                // Tint with the color manager's secondary color
                .setColorFilter(ColorManager.getInstance().getColor(getContext(), R.color.secondary),
                        PorterDuff.Mode.SRC_IN);
        submitButton.setOnClickListener((v) -> onSubmitButtonClicked());

        return rootView;
    }

    /**
     * Runs after onCreateView has returned, so getView() is no longer null and the header and
     * switch texts can be filled in. The bottom bar is kept and its narrative dialog opened only
     * for a non-empty custom narrative; otherwise the whole bar is hidden.
     */
    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Common.hideSoftKeyboard(getActivity());
        Common.logAnalyticContentView(
                getActivity(),
                getClass().getSimpleName(),
                Common.AnalyticsContentType.Inspection.name());

        updateHeaderView();
        updateSwitchSignatureModeButton();

        // Show inspection terms if available
        if (mInspectionForm.getCustomNarrative() != null &&
                mInspectionForm.getCustomNarrative().length() > 0) {
            mBottomMenuBar.setNarrativeText(mInspectionForm.getCustomNarrative());
            mBottomMenuBar.showNarrativeDialog();
        } else {
            mBottomMenuBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Common.hideSoftKeyboard(getActivity());

        // Update title text
        Common.setCustomTitle(getActivity(), getString(R.string.inspection_terms));

        // The title, action bar and status bar colors are reapplied on each resume, because other
        // screens in the same activity may have changed them.
        ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(ColorManager
                    .getInstance()
                    .getColor(getContext(), R.color.background_dark_content)));
            actionBar.setDisplayHomeAsUpEnabled(true);
            // Passing null restores the theme's default up indicator.
            actionBar.setHomeAsUpIndicator(null);
        }

        // Change status bar color on Lollipop and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // setStatusBarColor exists only from API 21, hence the version check; the flag lets
            // the window draw the status bar background so the color takes effect.
            Window window = getActivity().getWindow();

            // Let the window draw the system bar background
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            window.setStatusBarColor(ColorManager
                    .getInstance()
                    .getColor(getActivity(), R.color.background_dark_content));
        }
    }

    /**
     * Cancels the submission and every queued upload so no task goes on after the fragment stops.
     * Tasks that never started do not run, and started ones report through onCancelled.
     */
    @Override
    public void onStop() {
        // Cancel any async task(s)
        try {

            if (mSubmitTask != null) {
                mSubmitTask.cancel(true);
            }
            for (SaveAttachmentTask task : mAttachmentSaveTasks) {
                task.cancel(true);
            }

        } catch (Exception e) {
            Common.logException(e);
        }
        super.onStop();
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        inflater.inflate(R.menu.close, menu);
    }

    /**
     * Shows only the first action_close item and hides every other item, including any duplicate
     * close items and items added by other menus.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        boolean closeItemFound = false;

        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getItemId() == R.id.action_close && !closeItemFound) {
                item.setVisible(true);
                closeItemFound = true;
            } else {
                item.setVisible(false);
            }
        }
    }

    /**
     * The close action finishes the whole activity instead of popping back; other items go to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.action_close:
                if (getActivity() != null) {
                    getActivity().finish();
                }
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }


    /**
     * Called when one of the background tasks failed for any reason.
     *
     * @param errorMessage Message that contains the error detail.
     */
    private void onAsyncTaskFailed(final String errorMessage) {
        try {
            if (getView() == null || !isAdded()) {
                return; // view destroyed
            }
            Common.hideProgressDialog(getActivity());

            // Drop any pending async task(s)
            mAttachmentSaveTasks.clear();

            // Show error message
            Snackbar.make(getView(), errorMessage, Snackbar.LENGTH_LONG).show();

        } catch (Exception exception) {
            Common.logException(exception);
        }
    }

    /**
     * Updates the screen header view.
     */
    private void updateHeaderView() {
        // Picks the instruction text for the current signature mode and does nothing while the
        // view is absent.
        try {
            if (getView() == null || mSubheaderTextView == null) {
                return; // view destroyed
            }
            mSubheaderTextView.setText(getString((mSignatureMode == SignatureMode.Handwritten
                    ? R.string.inspection_sign_message_handwritten
                    : R.string.inspection_sign_message_script)));

        } catch (Exception exception) {
            Common.logException(exception);
        }
    }

    /**
     * Updates the text of the switch submission mode button.
     */
    private void updateSwitchSignatureModeButton() {
        // Builds a two-part label: a fixed first line in the default size and light color, then a
        // mode-specific second part in the secondary color and underlined, joined by a single
        // space.
        try {
            if (getView() == null || mSwitchModeTextView == null) {
                return; // view destroyed
            }
            String textFirstLine = getString(R.string.inspection_sign_switch_1);
            String textSecondLine = getString((mSignatureMode == SignatureMode.Handwritten
                    ? R.string.inspection_sign_switch_2_handwritten
                    : R.string.inspection_sign_switch_2_script));

            // Create spannable strings to apply markup
            SpannableString firstLine = new SpannableString(textFirstLine);
            firstLine.setSpan(
                    new AbsoluteSizeSpan(getResources().getDimensionPixelSize(
                            R.dimen.txt_size_default)),
                    0,
                    textFirstLine.length(),
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            firstLine.setSpan(
                    new ForegroundColorSpan(ContextCompat.getColor(
                            getActivity(),
                            R.color.c_light_x3)),
                    0,
                    textFirstLine.length(),
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE);

            SpannableString secondLine = new SpannableString(textSecondLine);
            secondLine.setSpan(
                    new AbsoluteSizeSpan(getResources().getDimensionPixelSize(
                            R.dimen.txt_size_default)),
                    0,
                    textSecondLine.length(),
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            secondLine.setSpan(
                    new ForegroundColorSpan(ContextCompat.getColor(
                            getActivity(),
                            R.color.secondary)),
                    0,
                    textSecondLine.length(),
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            secondLine.setSpan(
                    new UnderlineSpan(),
                    0,
                    textSecondLine.length(),
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE);

            // Update text view text
            mSwitchModeTextView.setText(TextUtils.concat(firstLine, " ", secondLine));

        } catch (Exception exception) {
            Common.logException(exception);
        }
    }

    /**
     * Returns the base-64 encoded string of the generated image, based on the selected signature
     * mode.
     */
    private String getSignatureImageString() {
        // Returns base-64 JPEG text of the current signature, or null when the handwritten view is
        // empty, no script label is selected, or capture or encoding throws. Throwable is caught
        // as well, so errors such as running out of memory while compressing also produce null.
        String imageString = null;
        Bitmap bitmap = null;

        try {
            if (mSignatureMode == SignatureMode.Handwritten) {
                // Capture signature view
                if (mSignatureView != null && mSignatureView.hasDrawing()) {
                    bitmap = mSignatureView.capture();
                }
            } else {
                // Capture generated image
                if (mSelectedScriptLabel != null) {
                    // The label's drawing cache serves as the bitmap of the rendered script name,
                    // so what is uploaded is what the label shows, border included.
                    mSelectedScriptLabel.buildDrawingCache();
                    //noinspection deprecation
                    bitmap = mSelectedScriptLabel.getDrawingCache();
                }
            }
            if (bitmap != null) {
                // Base 64 encode bitmap
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // Quality 80 JPEG; Base64.DEFAULT output contains line breaks, which the upload
                // receives as-is.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);

                imageString = Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);
            }
        } catch (Exception ex) {
            Common.logException(ex);
        } catch (Throwable th) {
            Common.logException(th);
        }
        return imageString;
    }

    /**
     * Always reports the back press as handled, even if popping the back stack throws, so the host
     * does not process it again.
     */
    @Override
    public boolean onBackClicked() {
        // Update title text
        try {
            Common.setCustomTitle(getActivity(), getString(R.string.inspection_terms));

            // Return to previous fragment
            getFragmentManager().popBackStack();

        } catch (Exception e) {
            Common.logException(e);
        }
        return true;
    }


    //------------------------------------
    // Events
    //------------------------------------

    /**
     * Called when the switch signature mode text view is tapped by the user.
     */
    private void onSwitchSignatureModeButtonClicked() {
        // Toggles between the two modes, swaps the visible section and refreshes both texts. A
        // script selection made earlier is kept when switching away and back.
        try {
            if (getView() == null || !isAdded() || mHandwrittenSection == null
                    || mScriptSection == null) {
                return; // view destroyed
            }
            if (mSignatureMode == SignatureMode.Handwritten) {
                mSignatureMode = SignatureMode.Generated;
                mHandwrittenSection.setVisibility(View.GONE);
                mScriptSection.setVisibility(View.VISIBLE);
            } else {
                mSignatureMode = SignatureMode.Handwritten;
                mHandwrittenSection.setVisibility(View.VISIBLE);
                mScriptSection.setVisibility(View.GONE);
            }
            updateHeaderView();
            updateSwitchSignatureModeButton();

        } catch (Exception exception) {
            Common.logException(exception);
        }
    }

    /**
     * Called when the submit button is tapped by the user.
     */
    private void onSubmitButtonClicked() {
        // Requires a non-empty signature, resets the queue and all image id lists, and queues the
        // signature upload ahead of the photo uploads. The queue always holds the signature task
        // here, so starting get(0) below is within range.
        if (getView() == null || !isAdded()) {
            return; // view destroyed
        }
        String base64EncodedImgString = getSignatureImageString();
        if (base64EncodedImgString == null || base64EncodedImgString.length() == 0) {
            Common.createInformationDialog(
                    getActivity(),
                    getString(R.string.inspection_submit_missing_signature_title),
                    getString(R.string.inspection_submit_missing_signature_message));
            return;
        }

        // Drop any pending task(s)
        mAttachmentSaveTasks.clear();

        // Clear signature image id list
        mInspectionForm.clearImageIds();

        // Create attachment save tasks
        ResidentProfile profile = Common.getResidentProfile(getActivity());
        // Example: a cross-reference id of 123 gives the signature file name inspect_123.
        String fileName = String.format(Locale.US, "inspect_%s", profile.getPmUserExResXRefId());
        // Move-in forms use the move-in signature type; every other form type falls into the
        // move-out branch.
        Common.InspectionAttachmentType attachmentType = (mInspectionForm.getType() ==
                Common.InspectionType.MoveIn
                ? Common.InspectionAttachmentType.MoveInSignature
                : Common.InspectionAttachmentType.MoveOutSignature);

        // Create signature attachment task and add to array
        SaveAttachmentTask signatureTask = new SaveAttachmentTask(
                base64EncodedImgString,
                fileName,
                "jpg",
                attachmentType,
                mInspectionForm.getFormId());
        mAttachmentSaveTasks.add(signatureTask);

        // Create photo upload tasks
        for (InspectionHeader header : mInspectionForm.getHeaders()) {
            for (InspectionDetail detail : header.getDetails()) {
                // Clear photo id list
                detail.clearImageIds();

                for (int i = 0; i < detail.getPhotos().size(); i++) {
                    String photoString = detail.getPhotos().get(i).getEncodedPhotoString();

                    // Create photo attachment task and add to arrays
                    if (photoString != null && photoString.length() > 0) {
                        fileName = String.format(
                                Locale.US,
                                "inspect_%s_%d",
                                Common.getResidentProfile(getActivity()).getPmUserExResXRefId(),
                                i);

                        attachmentType = (mInspectionForm.getType() == Common.InspectionType.MoveIn
                                ? Common.InspectionAttachmentType.MoveInImage
                                : Common.InspectionAttachmentType.MoveOutImage);

                        SaveAttachmentTask photoTask = new SaveAttachmentTask(
                                photoString,
                                fileName,
                                "jpg",
                                attachmentType,
                                detail.getDetailId());

                        mAttachmentSaveTasks.add(photoTask);
                    }
                }
            }
        }
        // Start upload(s)
        //noinspection deprecation
        mAttachmentSaveTasks.get(0).execute();
    }

    /**
     * Called when the clear button is tapped by the user.
     */
    private void onClearButtonClicked() {
        // Clears only the handwritten drawing; a selected script label is left selected.
        if (getView() == null || !isAdded()) {
            return; // view destroyed
        }
        try {
            mSignatureView.clear();

        } catch (Exception exception) {
            Common.logException(exception);
        }
    }
}
