/*
 * Builds the information screen from the resident profile that InformationActivity holds. It shows
 * terms and privacy policy rows that either expand an HTML narrative in place or open a URL in
 * WebViewFragment, a feedback box shown only when a resident token is stored, and the app version.
 * Text typed in the feedback box is copied into mFeedback, which the submit button trims and hands
 * to a new SendFeedbackTask. Only one task is kept: a new submit or onStop cancels the previous
 * one. A send that throws marks itself failed and cancels itself, so its error is reported from
 * onCancelled, while a normal finish is reported from onPostExecute.
 */
package com.evremex.systems.rentcafe.resident.adcp.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.adcp.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.adcp.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;
import com.evremex.systems.rentcafe.resident.adcp.webservices.FeedbackSendWs;

/***********************************************************************************************************************
 * The "Information" screen's menu: the community's terms of service and privacy policy, sending feedback, and the
 * app's version
 *
 **********************************************************************************************************************/
public class InformationMenuFragment extends Fragment implements Common.OnBackClickListener {
    public static final String FRAGMENT_NAME = "information_menu_fragment";

    /**
     * The latest feedback send, kept so a new submit or onStop can cancel it; the certificate
     * retry in onCancelled replaces it too.
     */
    private SendFeedbackTask mSendFeedbackTask;
    /**
     * Copy of the feedback box's text, refreshed by afterTextChanged; it starts empty, so
     * submitting before typing shows the required-message error.
     */
    private String mFeedback = "";
    private TextInputLayout mFeedbackLayout;
    private EditText mFeedbackEditText;

    public static InformationMenuFragment newInstance() {
        return new InformationMenuFragment();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_information_menu, container, false);

        // Never null: getResidentProfile falls back to an empty ResidentProfile, so the getters
        // below can be called even when the host is not InformationActivity.
        ResidentProfile profile = getResidentProfile();

        // Terms of service and privacy policy
        boolean hasTerms = setupDocument(view,
                R.id.section_fragment_information_menu_terms,
                R.id.lbl_fragment_information_menu_terms_narrative,
                getString(R.string.information_terms_of_service),
                profile.getTermOfServiceNarrative(),
                profile.getTermOfServiceURL());
        // Both rows are set up in turn; each call hides its own row when it has neither narrative
        // nor URL.
        boolean hasPrivacyPolicy = setupDocument(view,
                R.id.section_fragment_information_menu_privacy,
                R.id.lbl_fragment_information_menu_privacy_narrative,
                getString(R.string.information_privacy_policy),
                profile.getPrivacyPolicyNarrative(),
                profile.getPrivacyPolicyURL());
        // The "no documents" note appears only when both rows are hidden; for example, terms with
        // a URL and no privacy policy give true || false, so the note stays hidden.
        view.findViewById(R.id.lbl_fragment_information_menu_no_documents)
                .setVisibility(hasTerms || hasPrivacyPolicy ? View.GONE : View.VISIBLE);

        // Feedback is sent for the signed-in resident
        view.findViewById(R.id.section_fragment_information_menu_feedback)
                .setVisibility(isSignedIn() ? View.VISIBLE : View.GONE);

        mFeedbackLayout = view.findViewById(R.id.input_fragment_information_menu_feedback);
        mFeedbackEditText = view.findViewById(R.id.txt_fragment_information_menu_feedback);
        // Keeps mFeedback in step with the box and clears any error that is showing as soon as the
        // resident edits.
        mFeedbackEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
                mFeedback = s.toString();
                mFeedbackLayout.setError(null);
                mFeedbackLayout.setErrorEnabled(false);
            }
        });

        Button submitButton = view.findViewById(R.id.btn_fragment_information_menu_feedback_submit);
        // mutate() gives this button's background its own drawable state, so the secondary-colour
        // filter does not spread to other views sharing the same drawable.
        submitButton
                .getBackground()
                .mutate()
                .setColorFilter(
                        ColorManager
                                .getInstance()
                                .getColor(getActivity(), R.color.secondary),
                        PorterDuff.Mode.SRC_IN);
        submitButton.setOnClickListener(v -> {
            Common.hideSoftKeyboard(getActivity());

            // Whitespace counts as empty: "   " trims to length 0, so the error shows and nothing
            // is sent.
            if (mFeedback.trim().length() == 0) {
                mFeedbackLayout.setErrorEnabled(true);
                mFeedbackLayout.setError(getString(R.string.contact_us_message_invalid));
                mFeedbackLayout.requestFocus();
            } else {
                try {
                    // Only one send runs at a time. The cancelled task's onCancelled sees mFailed
                    // false and only hides the progress dialog.
                    if (mSendFeedbackTask != null) {
                        mSendFeedbackTask.cancel(true);
                    }

                    // The trimmed text is sent; mFeedback itself keeps the untrimmed text.
                    mSendFeedbackTask = new SendFeedbackTask(mFeedback.trim());
                    mSendFeedbackTask.execute();
                } catch (Exception e) {
                    Common.logException(e);
                }
            }
        });

        // The app's version
        TextView versionTextView = view.findViewById(R.id.lbl_fragment_information_menu_version);
        // The version name fills the format argument of the information_version string.
        versionTextView.setText(getString(R.string.information_version, Common.getVersionName(getActivity())));

        return view;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Common.hideSoftKeyboard(getActivity());

        Common.logAnalyticContentView(getActivity(),
                getClass().getSimpleName(),
                Common.AnalyticsContentType.Settings.name());
    }

    @Override
    public void onResume() {
        super.onResume();

        Common.hideSoftKeyboard(getActivity());

        // Only an AppCompatActivity has a support action bar; any other host skips this restyling.
        if (getActivity() instanceof AppCompatActivity) {
            ActionBar supportActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

            if (supportActionBar != null) {
                supportActionBar.setBackgroundDrawable(new ColorDrawable(ColorManager
                        .getInstance()
                        .getColor(getActivity(), R.color.background_dark_content)));
                supportActionBar.setDisplayShowTitleEnabled(true);
                supportActionBar.setDisplayHomeAsUpEnabled(true);
                supportActionBar.setHomeAsUpIndicator(null);
                supportActionBar.setTitle(getString(R.string.terms_and_conditions));
            }
        }

        // setStatusBarColor exists only from API 21, and the window needs
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS for the colour to show.
        if (getActivity() != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getActivity().getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ColorManager
                    .getInstance()
                    .getColor(getActivity(), R.color.background_dark_content));
        }
    }

    @Override
    public void onStop() {
        // Cancelling here keeps a send from reporting to a stopped screen; mFailed stays false, so
        // onCancelled only hides the progress dialog.
        try {
            if (mSendFeedbackTask != null) {
                mSendFeedbackTask.cancel(true);
            }
        } catch (Exception e) {
            Common.logException(e);
        }

        super.onStop();
    }

    @Override
    public boolean onBackClicked() {
        return false;
    }

    /**
     * Takes the profile from the host InformationActivity, or returns an empty ResidentProfile
     * when there is no such host or it has none, so callers need no null checks.
     */
    private ResidentProfile getResidentProfile() {
        ResidentProfile profile = null;
        if (getActivity() instanceof InformationActivity) {
            profile = ((InformationActivity) getActivity()).getResidentProfile();
        }
        return profile == null ? new ResidentProfile() : profile;
    }

    /**
     * Signed in means a non-empty resident reference is saved in the app's private preferences;
     * with no activity attached, the answer is false.
     */
    private boolean isSignedIn() {
        if (getActivity() == null) {
            return false;
        }
        SharedPreferences preferences = getActivity().getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE);
        String residentToken = preferences.getString(getString(R.string.pref_key_pmuserexresxrefid), "");
        return residentToken != null && residentToken.length() > 0;
    }

    /**
     * Shows a document's row: a click shows its narrative text below the row, or else opens its address
     *
     * @return whether the document has a narrative or an address, else its row is hidden
     */
    private boolean setupDocument(final View view, final int sectionId, final int narrativeId, final String title,
                                  final String narrative, final String url) {
        // The narrative wins over the URL: when both are set, a click only toggles the narrative
        // and the URL is never opened.
        View section = view.findViewById(sectionId);
        TextView narrativeTextView = view.findViewById(narrativeId);
        // The narrative always starts collapsed, whatever state the layout gives it.
        narrativeTextView.setVisibility(View.GONE);

        final boolean hasNarrative = narrative != null && narrative.trim().length() > 0;
        final boolean hasUrl = url != null && url.trim().length() > 0;

        if (hasNarrative) {
            narrativeTextView.setText(Common.fromHtml(narrative));
            // LinkMovementMethod makes links inside the HTML narrative clickable.
            narrativeTextView.setMovementMethod(LinkMovementMethod.getInstance());
            // Each click flips the narrative between shown and hidden.
            section.setOnClickListener(v -> narrativeTextView.setVisibility(
                    narrativeTextView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE));
        } else if (hasUrl) {
            section.setOnClickListener(v -> openUrl(title, url.trim()));
        }

        section.setVisibility(hasNarrative || hasUrl ? View.VISIBLE : View.GONE);
        return hasNarrative || hasUrl;
    }

    private void openUrl(final String title, final String url) {
        // A click that arrives after the fragment is detached has no fragment manager to replace
        // with, so it is ignored.
        if (!isAdded() || getFragmentManager() == null) {
            return;
        }

        String address = url.startsWith("http://") || url.startsWith("https://") ? url : "https://" + url;

        WebViewFragment fragment = WebViewFragment.newInstance(address, title, true, false, null);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.replace(R.id.container_activity_information, fragment, WebViewFragment.FRAGMENT_NAME);
        // Putting the transaction on the back stack lets Back return to this menu.
        transaction.addToBackStack(WebViewFragment.FRAGMENT_NAME);
        transaction.commit();
    }

    /**
     * Sends one feedback message. The outcome is read back from mWebService's error code and
     * message, since the task's result type is Void.
     */
    private class SendFeedbackTask extends AsyncTask<Void, Void, Void> {
        private final FeedbackSendWs mWebService = new FeedbackSendWs();
        private final String mMessage;
        // Whether the call failed, as opposed to the task being cancelled because the screen stopped
        private boolean mFailed = false;

        SendFeedbackTask(final String message) {
            mMessage = message;
        }

        @Override
        protected void onPreExecute() {
            // The dialog opened here is closed in onPostExecute or onCancelled, whichever
            // AsyncTask calls.
            Common.showProgressDialog(getActivity());
        }

        @Override
        protected Void doInBackground(final Void... voids) {
            // Every caught failure sets mFailed and cancels the task. AsyncTask then calls
            // onCancelled instead of onPostExecute, so failures are reported there.
            try {
                mWebService.sendFeedback(getActivity(), mMessage);
            } catch (RentCafeResidentException e) {
                // The service's message is kept for the dialog that onCancelled shows.
                mWebService.setErrorMessage(e.getMessage());
                mFailed = true;
                cancel(true);
            } catch (RentCafeCertificateException e) {
                // The certificate error code makes onCancelled offer the invalid-certificate
                // dialog with a retry.
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                mFailed = true;
                cancel(true);
            } catch (Exception e) {
                // No message is stored here, so onCancelled falls back to the general error text.
                Common.logException(e);
                mFailed = true;
                cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(final Void aVoid) {
            try {
                Common.hideProgressDialog(getActivity());

                // The dialog is hidden first; if the screen is gone or finishing, nothing more is
                // shown.
                if (getView() == null || getActivity() == null || getActivity().isFinishing()) {
                    return;
                }

                // This branch runs only when no exception reached doInBackground's catches, so
                // only what mWebService itself recorded is checked: a timeout code signs the
                // resident out, a message is shown, and otherwise the send succeeded.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(getActivity());
                } else if (mWebService.getErrorMessage().length() > 0) {
                    Common.createInformationDialog(getActivity(), "", mWebService.getErrorMessage());
                } else {
                    // Clearing the box also fires afterTextChanged, which empties mFeedback.
                    mFeedbackEditText.setText("");
                    Snackbar.make(getView(), getString(R.string.feedback_thank_you), Snackbar.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                Common.logException(e);
                // Anything thrown while showing the result becomes the general error dialog.
                Common.createInformationDialog(getActivity(), "", getString(R.string.err_msg_general));
            }
        }

        @Override
        protected void onCancelled() {
            try {
                Common.hideProgressDialog(getActivity());

                // Returns early after a cancel from onStop or a new submit (mFailed false), or
                // once the fragment has left the screen.
                if (!mFailed || !isAdded() || getView() == null) {
                    return;
                }

                // A certificate failure offers a retry that starts a new task with the same
                // message and stores it in mSendFeedbackTask, so onStop can still cancel it.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                    Common
                            .getInvalidCertificateAlertDialog(getActivity(), () -> {
                                InformationMenuFragment.this.mSendFeedbackTask = new SendFeedbackTask(mMessage);
                                // THREAD_POOL_EXECUTOR runs the retry on the parallel pool rather
                                // than the serial queue that execute() uses.
                                InformationMenuFragment.this.mSendFeedbackTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            })
                            .show();
                } else if (mWebService.getErrorMessage().length() > 0) {
                    Common.createInformationDialog(getActivity(), "", mWebService.getErrorMessage());
                } else {
                    Common.createInformationDialog(getActivity(), "", getString(R.string.err_msg_general));
                }
            } catch (Exception e) {
                Common.logException(e);
            }
        }
    }
}
