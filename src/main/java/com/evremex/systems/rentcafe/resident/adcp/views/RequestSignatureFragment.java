/*
 * Lets a resident sign a request, either by drawing on a signature pad or by picking one of three
 * script-font renderings of their full name, and uploads the chosen image as a Base64 JPEG.
 * onCreate reads the Request from the arguments and starts in handwritten mode. onCreateView wires
 * the views and click handlers, and the switch label toggles mSignatureMode along with which
 * section is visible. Submit builds the image string from the current mode and starts a
 * SaveSignatureTask on the thread pool. The task shows a progress dialog, calls the web service
 * off the main thread, then logs out on timeout, shows the error, or shows a confirmation that
 * notifies the target fragment.
 */
package com.evremex.systems.rentcafe.resident.adcp.views;

import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Base64;
import android.view.LayoutInflater;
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
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.adcp.classes.Request;
import com.evremex.systems.rentcafe.resident.adcp.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.adcp.controls.BottomMenuBar;
import com.evremex.systems.rentcafe.resident.adcp.controls.SignatureView;
import com.evremex.systems.rentcafe.resident.adcp.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;
import com.evremex.systems.rentcafe.resident.adcp.webservices.RequestSignatureSaveWs;

import java.io.ByteArrayOutputStream;

/**
 * The back-click callback returns true on every path, including when nothing is popped.
 */
public class RequestSignatureFragment extends Fragment implements Common.OnBackClickListener {

    public static final String FRAGMENT_NAME = "fragment_request_signature";

    // Bundle Keys
    private static final String BUNDLE_KEY_REQUEST = "bundle_key_request";
    /**
     * The request being signed. Only its code is sent with the signature. It becomes a blank
     * Request if the argument cannot be read as one.
     */
    private Request mRequest;
    /**
     * Holds the latest save task, so that a new submit or onStop can cancel it before it finishes.
     */
    private SaveSignatureTask mSignatureTask;
    private BottomMenuBar mBottomMenuBar;
    /**
     * Decides which source getSignatureImageString reads and which link text the switch label
     * shows.
     */
    private SignatureMode mSignatureMode;
    private View mHandwrittenSection;
    private View mScriptSection;
    private TextView mSwitchModeTextView;
    private SignatureView mSignatureView;
    /**
     * The script label the user tapped last. It stays null until one is tapped, so in Generated
     * mode with no tap there is no image, and submit shows the missing-signature dialog.
     */
    private TextView mSelectedScriptLabel;

    /**
     * Handwritten reads the drawing pad; Generated reads the selected script-font label.
     */
    private enum SignatureMode {
        Handwritten,
        Generated
    }

    /**
     * Create a new Signature Fragment
     *
     * @param request Request
     * @return RequestSignatureFragment
     */
    public static RequestSignatureFragment newInstance(final Request request) {
        RequestSignatureFragment fragment = new RequestSignatureFragment();

        Bundle args = new Bundle();
        // Storing the request in the arguments bundle as a Serializable lets the framework restore
        // it when the fragment is recreated.
        args.putSerializable(BUNDLE_KEY_REQUEST, request);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            try {
                // Any exception while reading or casting the argument falls back to a blank
                // Request instead of failing onCreate.
                mRequest = (Request) getArguments().getSerializable(BUNDLE_KEY_REQUEST);
            } catch (Exception ex) {
                mRequest = new Request();
            }
        }

        // Every new instance starts in handwritten mode, and the switch text is first built from
        // this value in onActivityCreated.
        mSignatureMode = SignatureMode.Handwritten;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_inspection_sign, container, false);

        mBottomMenuBar = view.findViewById(R.id.bmb_fragment_inspection_sign);
        // The bottom bar's action button is hidden; the bar itself is hidden again in
        // onActivityCreated.
        mBottomMenuBar.getActionButton().setVisibility(View.GONE);
        mHandwrittenSection = view.findViewById(R.id.section_fragment_inspection_sign_signature);
        mScriptSection = view.findViewById(R.id.section_fragment_inspection_sign_script);

        TextView subheaderText = view.findViewById(R.id.lbl_fragment_inspection_sign_subheader);
        subheaderText.setText(getString(R.string.wo_sign_title));

        mSwitchModeTextView = (TextView) view.findViewById(R.id.lbl_fragment_inspection_sign_switch);
        mSwitchModeTextView.setOnClickListener(v -> onSwitchSignatureModeButtonClicked());

        mSignatureView = (SignatureView) view.findViewById(R.id.signature_fragment_inspection_sign);
        // Border width 2 with the separator colour is the unselected look. The script labels below
        // start the same way, and a tapped label gets width 6 in the secondary colour.
        Common.updateDrawableBorderColor(mSignatureView, 2, ContextCompat.getColor(getActivity(), R.color.separator));

        // The profile's full name is the text for all three script labels, so only their fonts
        // tell the choices apart.
        ResidentProfile residentProfile = Common.getResidentProfile(getActivity());

        // Handle the first script label
        TextView scriptLabel1 = (TextView) view.findViewById(R.id.lbl_fragment_inspection_sign_script_1);
        TextView scriptLabel2 = (TextView) view.findViewById(R.id.lbl_fragment_inspection_sign_script_2);
        TextView scriptLabel3 = (TextView) view.findViewById(R.id.lbl_fragment_inspection_sign_script_3);
        Common.updateDrawableBorderColor(scriptLabel1, 2, ContextCompat.getColor(getActivity(), R.color.separator));
        Common.updateDrawableBorderColor(scriptLabel2, 2, ContextCompat.getColor(getActivity(), R.color.separator));
        Common.updateDrawableBorderColor(scriptLabel3, 2, ContextCompat.getColor(getActivity(), R.color.separator));
        scriptLabel1.setText(residentProfile.getFullName());
        // Each label loads a different font file from the app's assets.
        scriptLabel1.setTypeface(Typeface.createFromAsset(getResources().getAssets(), "GreatVibes-Regular.ttf"));
        // Tapping resets the other two labels to the unselected border and marks this one. This
        // keeps exactly one label highlighted, and mSelectedScriptLabel always points at the
        // highlighted one.
        scriptLabel1.setOnClickListener(v -> {
            Common.updateDrawableBorderColor(scriptLabel1, 6, ContextCompat.getColor(getActivity(), R.color.secondary));
            Common.updateDrawableBorderColor(scriptLabel2, 2, ContextCompat.getColor(getActivity(), R.color.separator));
            Common.updateDrawableBorderColor(scriptLabel3, 2, ContextCompat.getColor(getActivity(), R.color.separator));
            mSelectedScriptLabel = scriptLabel1;
        });

        // Handle the second script label
        scriptLabel2.setText(residentProfile.getFullName());
        scriptLabel2.setTypeface(Typeface.createFromAsset(getResources().getAssets(), "MarckScript-Regular.ttf"));
        scriptLabel2.setOnClickListener(v -> {
            Common.updateDrawableBorderColor(scriptLabel1, 2, ContextCompat.getColor(getActivity(), R.color.separator));
            Common.updateDrawableBorderColor(scriptLabel2, 6, ContextCompat.getColor(getActivity(), R.color.secondary));
            Common.updateDrawableBorderColor(scriptLabel3, 2, ContextCompat.getColor(getActivity(), R.color.separator));
            mSelectedScriptLabel = scriptLabel2;
        });
        // Handle the third script label
        scriptLabel3.setText(residentProfile.getFullName());
        scriptLabel3.setTypeface(Typeface.createFromAsset(getResources().getAssets(), "Satisfy-Regular.ttf"));
        scriptLabel3.setOnClickListener(v -> {
            Common.updateDrawableBorderColor(scriptLabel1, 2, ContextCompat.getColor(getActivity(), R.color.separator));
            Common.updateDrawableBorderColor(scriptLabel2, 2, ContextCompat.getColor(getActivity(), R.color.separator));
            Common.updateDrawableBorderColor(scriptLabel3, 6, ContextCompat.getColor(getActivity(), R.color.secondary));
            mSelectedScriptLabel = scriptLabel3;
        });

        Button clearButton = (Button) view.findViewById(R.id.btn_fragment_inspection_sign_clear);
        // mutate() gives this button its own drawable state, so the colour filter does not spread
        // to other views that share the same background drawable.
        clearButton.getBackground().mutate()
                .setColorFilter(ContextCompat.getColor(getActivity(), R.color.background_dark_clickable),
                        PorterDuff.Mode.SRC_IN);
        clearButton.setOnClickListener(v -> onClearButtonClicked());

        Button saveButton = (Button) view.findViewById(R.id.btn_fragment_inspection_sign_submit);
        saveButton.getBackground().mutate()
                .setColorFilter(ColorManager.getInstance().getColor(getContext(), R.color.secondary),
                        PorterDuff.Mode.SRC_IN);
        saveButton.setOnClickListener(v -> onSubmitButtonClicked());

        // Shows the agreement text that sits next to the submit button.
        view.findViewById(R.id.lbl_fragment_inspection_sign_agree).setVisibility(View.VISIBLE);

        // Hide the bottom menu bar container
        View bottomMenuBarContainer = view.findViewById(R.id.container_fragment_inspection_sign_bmb);
        // The container is hidden as well as the bar, so the bar leaves no empty space in the
        // layout.
        bottomMenuBarContainer.setVisibility(View.GONE);

        return view;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Hides any keyboard left open by the previous screen; onResume does this again when
        // returning.
        Common.hideSoftKeyboard(getActivity());

        Common.logAnalyticContentView(getActivity(), getClass().getSimpleName(),
                Common.AnalyticsContentType.Inspection.name());

        // This runs here, after onCreateView, because updateSwitchSignatureModeButton returns
        // early while getView() or the switch label is null.
        updateSwitchSignatureModeButton();

        mBottomMenuBar.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();

        Common.hideSoftKeyboard(getActivity());

        Common.setCustomTitle(getActivity(), getString(R.string.inspection_sign_title));

        if (getActivity() != null) {
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

            if (actionBar != null) {
                actionBar.setBackgroundDrawable(new ColorDrawable(ColorManager.getInstance().getColor(getContext(), R.color.background_dark_content)));
                actionBar.setDisplayHomeAsUpEnabled(true);
                // Passing null restores the theme's default up indicator.
                actionBar.setHomeAsUpIndicator(null);
            }

            // Set status bar color
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = getActivity().getWindow();

                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content));
            }
        }
    }

    @Override
    public void onStop() {
        try {
            if (mSignatureTask != null) {
                // Cancelling makes AsyncTask call onCancelled instead of onPostExecute. That path
                // goes through onAsyncTaskFailed, which returns early once the view is gone or the
                // fragment is detached.
                mSignatureTask.cancel(true);
            }
        } catch (Exception ex) {
            Common.logException(ex);
        }

        super.onStop();
    }

    /**
     * Hide the progress dialog and show the error message
     *
     * @param errorMessage string
     */
    private void onAsyncTaskFailed(final String errorMessage) {
        try {
            // The task can finish after the fragment has left the screen; without a view there is
            // nothing to anchor the snackbar to.
            if (getView() == null || !isAdded()) {
                return;
            }

            // Closes the dialog that onPreExecute opened before the error is shown.
            Common.hideProgressDialog(getActivity());

            Snackbar.make(getView(), errorMessage, Snackbar.LENGTH_LONG).show();
        } catch (Exception ex) {
            Common.logException(ex);
        }
    }

    private void updateSwitchSignatureModeButton() {
        try {
            if (getView() == null) {
                return;
            }

            if (mSwitchModeTextView == null) {
                return;
            }

            String message1Text = getString(R.string.inspection_sign_switch_1);
            // The link text names the mode to switch to, derived from the current one. In
            // Handwritten mode the handwritten variant of the string is used; in Generated mode
            // the script variant is used.
            String messageLinkText = getString(mSignatureMode == SignatureMode.Handwritten ? R.string.inspection_sign_switch_2_handwritten : R.string.inspection_sign_switch_2_script);

            SpannableString spannableMessage1Text = new SpannableString(message1Text);
            // Each span covers the whole string, from 0 to its length. The first part is in the
            // default size and a light colour; the link part gets the secondary colour and an
            // underline.
            spannableMessage1Text.setSpan(new AbsoluteSizeSpan(getResources()
                            .getDimensionPixelSize(R.dimen.txt_size_default)), 0,
                    message1Text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            spannableMessage1Text.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getActivity(), R.color.c_light_x3)), 0,
                    message1Text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

            SpannableString spannableMessageLinkText = new SpannableString(messageLinkText);
            spannableMessageLinkText.setSpan(new AbsoluteSizeSpan(getResources()
                            .getDimensionPixelSize(R.dimen.txt_size_default)), 0,
                    messageLinkText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            spannableMessageLinkText.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getActivity(), R.color.secondary)), 0,
                    messageLinkText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            spannableMessageLinkText.setSpan(new UnderlineSpan(), 0,
                    messageLinkText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

            // TextUtils.concat keeps the spans of each part, joining them with a plain space.
            CharSequence finalText = TextUtils.concat(spannableMessage1Text, " ", spannableMessageLinkText);

            mSwitchModeTextView.setText(finalText);
        } catch (Exception ex) {
            Common.logException(ex);
        }
    }

    /**
     * Create the base 64 string from the signature image
     *
     * @return string
     */
    private String getSignatureImageString() {
        Bitmap signatureBitmap = null;

        try {
            // In handwritten mode an empty pad yields no bitmap, so the method returns null.
            if (mSignatureMode == SignatureMode.Handwritten) {
                if (mSignatureView != null && mSignatureView.hasDrawing()) {
                    signatureBitmap = mSignatureView.capture();
                }
            } else {
                if (mSelectedScriptLabel != null) {
                    // buildDrawingCache must run before getDrawingCache, so that the label's
                    // current rendering is captured as a bitmap.
                    mSelectedScriptLabel.buildDrawingCache();
                    signatureBitmap = mSelectedScriptLabel.getDrawingCache();
                }
            }

            if (signatureBitmap != null) {
                ByteArrayOutputStream signatureByteArrayOS = new ByteArrayOutputStream();
                // The image is compressed to JPEG at quality 50. Base64.DEFAULT inserts line
                // breaks into the encoded text.
                signatureBitmap.compress(Bitmap.CompressFormat.JPEG, 50, signatureByteArrayOS);

                return Base64.encodeToString(signatureByteArrayOS.toByteArray(), Base64.DEFAULT);
            }
        } catch (Exception ex) {
            Common.logException(ex);
        } catch (Throwable er) {
            Common.logException(er);
        }

        return null;
    }

    @Override
    public boolean onBackClicked() {
        try {
            // A pop only happens when this fragment is nested in a parent fragment.
            if (getParentFragment() != null) {
                getFragmentManager().popBackStack();
            }
        } catch (Exception ex) {
            Common.logException(ex);
        }

        return true;
    }

    /**
     * Handler for when the switch signature button is clicked
     */
    private void onSwitchSignatureModeButtonClicked() {
        try {
            if (getView() == null || !isAdded()) {
                return;
            }

            if (mHandwrittenSection == null || mScriptSection == null) {
                return;
            }

            // Each call flips the mode and swaps which section is visible. Handwritten shows the
            // pad; Generated shows the three script labels. The switch text is then rebuilt to
            // match.
            if (mSignatureMode == SignatureMode.Handwritten) {
                mSignatureMode = SignatureMode.Generated;
                mHandwrittenSection.setVisibility(View.GONE);
                mScriptSection.setVisibility(View.VISIBLE);
            } else {
                mSignatureMode = SignatureMode.Handwritten;
                mHandwrittenSection.setVisibility(View.VISIBLE);
                mScriptSection.setVisibility(View.GONE);
            }

            updateSwitchSignatureModeButton();
        } catch (Exception ex) {
            Common.logException(ex);
        }
    }

    /**
     * Handle the onclick of the Submit button. This will submit the signature image
     */
    private void onSubmitButtonClicked() {
        if (getView() == null || !isAdded()) {
            return;
        }

        String signatureString = getSignatureImageString();

        // A null or empty image string shows an information dialog, and no upload starts.
        if (signatureString == null || signatureString.length() == 0) {
            Common.createInformationDialog(getActivity(), getString(R.string.inspection_submit_missing_signature_title),
                    getString(R.string.inspection_submit_missing_signature_message));
            return;
        }

        // Cancel the task if it is running
        if (mSignatureTask != null) {
            // Cancelling the earlier task leaves mSignatureTask pointing at the newest upload.
            mSignatureTask.cancel(true);
        }

        mSignatureTask = new SaveSignatureTask(signatureString);
        // THREAD_POOL_EXECUTOR lets this upload run in parallel, rather than queue behind other
        // AsyncTasks on the default serial executor.
        mSignatureTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Handle the onclick of the Clear button. This will clear the screen
     */
    private void onClearButtonClicked() {
        if (getView() == null || !isAdded()) {
            return;
        }

        try {
            // Only the drawing pad is cleared; a selected script label stays selected.
            mSignatureView.clear();
        } catch (Exception ex) {
            Common.logException(ex);
        }
    }

    /**
     * Save the signature for the system
     */
    private class SaveSignatureTask extends AsyncTask<Void, Void, Void> {

        /**
         * Carries the error code and message from doInBackground to onPostExecute on the main
         * thread.
         */
        private final RequestSignatureSaveWs mWebService;
        private final String mImageString;

        SaveSignatureTask(final String imageString) {
            mWebService = new RequestSignatureSaveWs();
            mImageString = imageString;
        }

        /**
         * Show the progress dialog before the signature is saved
         */
        @Override
        protected void onPreExecute() {
            Common.showProgressDialog(getActivity());
        }

        /**
         * Save the signature data.
         *
         * @param voids Void
         * @return void
         */
        @Override
        protected Void doInBackground(final Void... voids) {
            try {
                // Runs on a worker thread and sends the request code with the encoded image.
                mWebService.saveSignature(getActivity(), mRequest.getCode(), mImageString);
            } catch (RentCafeResidentException ex) {
                // After cancel(true), onCancelled runs instead of onPostExecute, so the generic
                // error text is the one shown.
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
         * Execute after the web service completes and show the result
         *
         * @param aVoid Void
         */
        @Override
        protected void onPostExecute(final Void aVoid) {
            try {
                if (getView() == null) {
                    return;
                }

                Common.hideProgressDialog(getActivity());

                // Branch order matters: a timeout logs out before any error message is checked,
                // and success needs an empty error message.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    // Session timed out; log out
                    Common.timeoutLogout(getActivity());
                } else if (mWebService.getErrorMessage().length() > 0) {
                    onAsyncTaskFailed(mWebService.getErrorMessage());
                } else {
                    Common.getResidentProfile(getActivity());

                    // Create generic signature message dialog
                    Common.showConfirmationDialog(getContext(), new SpannableString(getString(R.string.wo_sign_confirm_title)),
                            getString(R.string.thank_you), null, true,
                            null, null, getString(R.string.done).toUpperCase(),
                            view -> {
                                // The callback only fires when the target fragment implements
                                // WorkOrderSignatureCallback; otherwise the Done button does
                                // nothing more here.
                                if (getTargetFragment() != null) {
                                    if (getTargetFragment() instanceof Common.WorkOrderSignatureCallback) {
                                        ((Common.WorkOrderSignatureCallback) getTargetFragment()).onSignatureSubmitted();
                                    }
                                }
                            });
                }
            } catch (Exception ex) {
                // Any exception while handling the result falls back to the generic error message.
                Common.logException(ex);

                // Default error message
                onAsyncTaskFailed(getString(R.string.err_msg_general));
            }
        }

        /**
         * Handle onCancelled event
         */
        @Override
        protected void onCancelled() {
            // Reached when the task is cancelled from onStop, from a new submit, or from
            // doInBackground after a failed save.
            try {
                // Default error message
                onAsyncTaskFailed(getString(R.string.err_msg_general));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
