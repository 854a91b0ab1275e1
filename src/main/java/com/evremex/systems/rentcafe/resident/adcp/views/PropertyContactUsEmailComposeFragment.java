/*
 * Lets a resident write and send an email to a property contact. onCreate takes the contact from
 * the fragment arguments. onCreateView shows the saved username as a read-only sender and attaches
 * blank-checks to the subject and message fields. A valid Send starts ContactUsSendEmailTask,
 * which reads the fields on the UI thread, calls the web service in the background, then shows a
 * confirmation, the server's error, or a general snackbar if it was cancelled. onStop cancels any
 * task still pending.
 */
package com.evremex.systems.rentcafe.resident.adcp.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.adcp.classes.ResidentContact;
import com.evremex.systems.rentcafe.resident.adcp.controls.FormEditText;
import com.evremex.systems.rentcafe.resident.adcp.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;
import com.evremex.systems.rentcafe.resident.adcp.webservices.ResidentContactUsEmailSendWs;

public class PropertyContactUsEmailComposeFragment extends Fragment {
    /**
     * Argument key under which the caller passes a Serializable ResidentContact.
     */
    public static final String BUNDLE_KEY_CONTACT = "bundle_key_contact";

    private ResidentContact mResidentContact;

    private FormEditText mSubjectText;
    private FormEditText mMessageText;
    private ContactUsSendEmailTask mSubmitTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mResidentContact = (ResidentContact) getArguments().getSerializable(BUNDLE_KEY_CONTACT);
        }

        // Missing arguments or a missing entry fall back to an empty contact, so the send task
        // never passes a null contact to the web service.
        if (mResidentContact == null)
            mResidentContact = new ResidentContact();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_property_contact_us_compose_email, container, false);
        FormEditText fetFrom = null;
        
        // The username is read from private preferences and defaults to an empty string when
        // nothing is stored.
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE);
        String userName = sharedPreferences.getString(getString(R.string.pref_key_username), "");

        // From
        fetFrom = (FormEditText) rootView.findViewById(R.id.fet_fragment_contact_us_compose_email_from);
        fetFrom.getEditText().setText(userName);
        // Disabled so the sender shown is always the stored username and cannot be edited.
        fetFrom.getEditText().setEnabled(false);
        
        // Subject line
        mSubjectText = (FormEditText) rootView.findViewById(R.id.fet_fragment_contact_us_compose_email_subject);
        mSubjectText.getEditText().setImeOptions(EditorInfo.IME_ACTION_NEXT);
        mSubjectText.getEditText().setRawInputType(InputType.TYPE_CLASS_TEXT);
        mSubjectText.setValidationMode(7);
        mSubjectText.addValidationRule(control -> {
            boolean result = true;

            // Whitespace-only input fails, for example "   " trims to length 0.
            if (mSubjectText == null || mSubjectText.getValue() == null || mSubjectText.getValue().trim().length() <= 0)
                result = false;

            // On success the error is set to an empty string, which clears any message left from
            // an earlier failed check.
            mSubjectText.getTextLayout().setError(result ? "" : getString(R.string.contact_us_subject_invalid));

            return result;
        });
        
        // Message
        mMessageText = (FormEditText) rootView.findViewById(R.id.fet_fragment_contact_us_compose_email_message);
        mMessageText.getEditText().setImeOptions(EditorInfo.IME_ACTION_DONE);
        mMessageText.getEditText().setRawInputType(InputType.TYPE_CLASS_TEXT);
        mMessageText.setSeparatorVisible(false);
        mMessageText.setValidationMode(7);
        mMessageText.addValidationRule(control -> {
            boolean result = true;

            // Same blank check as the subject, for example "\n " trims to length 0 and fails.
            if (mMessageText == null || mMessageText.getValue() == null || mMessageText.getValue().trim().length() <= 0)
                result = false;

            mMessageText.getTextLayout().setError(result ? "" : getString(R.string.contact_us_message_invalid));

            return result;
        });
        
        // Send Button
        Button btnSend = (Button) rootView.findViewById(R.id.btn_fragment_bulletin_board_new_post_submit);
        // mutate() gives this button its own drawable state, so the colour filter does not tint
        // other views that share the same background resource.
        btnSend.getBackground().mutate().setColorFilter(ColorManager.getInstance().getColor(getContext(), R.color.secondary), PorterDuff.Mode.SRC_IN);
        btnSend.setEnabled(true);
        btnSend.setOnClickListener(view -> {
            // The && short-circuits, so the subject rule only runs (and shows its error) once the
            // message passes.
            if (mMessageText.validate() && mSubjectText.validate()) {
                // Any earlier task is asked to cancel before the field is pointed at the new one,
                // so onStop only needs to track the latest send.
                if (mSubmitTask != null)
                    mSubmitTask.cancel(true);

                // Send to server
                mSubmitTask = new ContactUsSendEmailTask();
                // Runs on the thread pool rather than AsyncTask's default serial executor, so it
                // is not queued behind other AsyncTasks.
                mSubmitTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });


        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Common.logAnalyticContentView(getActivity(), getClass().getSimpleName(), Common.AnalyticsContentType.Property.name());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked on every resume, so returning to this screen after a period away goes through
        // the inactivity check.
        Common.checkUserInactivity(getActivity());
        Common.setCustomTitle(getActivity(), getString(R.string.menu_contact_us));

    }

    @Override
    public void onStop() {
        // Cancelling here sends the task's completion to onCancelled instead of onPostExecute once
        // the fragment is no longer visible.
        try {
            if (mSubmitTask != null)
                mSubmitTask.cancel(true);
        } catch (Exception ex) {
            Common.logException(ex);
        }

        super.onStop();
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toolbar home arrow behaves like the system back button.
		if(item.getItemId() == android.R.id.home) {
            getActivity().onBackPressed();
            return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}
    
    private class ContactUsSendEmailTask extends AsyncTask<Void, Void, Void> {
        /**
         * One web service instance per task; its error message and code carry the outcome from
         * doInBackground to onPostExecute.
         */
        private final ResidentContactUsEmailSendWs mWebService = new ResidentContactUsEmailSendWs();
        private String mSubject = "";
        private String mMessage = "";

        @Override
        protected void onPreExecute() {
            Common.showProgressDialog(getActivity());

            // The text is read here, on the UI thread, because doInBackground runs off the main
            // thread and should not touch the views.
            mSubject = mSubjectText.getEditText().getText().toString();
            mMessage = mMessageText.getEditText().getText().toString();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Each failure path calls cancel(true), so the task ends in onCancelled, which
                // shows the general snackbar rather than onPostExecute.
                mWebService.sendEmailToContact(getActivity(), mResidentContact, mSubject, mMessage);
            } catch (RentCafeResidentException ex) {
                mWebService.setErrorMessage(ex.getMessage());
                cancel(true);
            } catch (RentCafeCertificateException e) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            } catch (Exception ex) {
                Common.logException(ex);
                cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void results) {
            try {
                Common.hideProgressDialog(getActivity());

                // A timeout error code wins first and logs the user out. Otherwise an empty error
                // message counts as success, and any other message is shown to the user.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(getActivity());
                } else if (mWebService.getErrorMessage().length() == 0) {
                    // Keep from causing a crash
                    if (getActivity() == null || !(getActivity() instanceof BlankActivity))
                        return;

                    // Show confirmation
                    SpannableString confirmationText = new SpannableString(getString(R.string.contact_us_confirm));
                    // The confirmation's Done button goes back, leaving the compose screen once
                    // the email has been sent.
                    Common.showConfirmationDialog(getContext(), confirmationText, "", "", true, null, null,
                            getString(R.string.done).toUpperCase(), view -> {
                                getActivity().onBackPressed();
                            });

                } else if (!isDetached()) {
                    // The server's error text is shown in a dialog only while the fragment is
                    // still attached.
                    Common.createInformationDialog(getActivity(), "", mWebService.getErrorMessage());
                }

            } catch (Exception ex) {
                // Stop a crash
                try {
                    Common.logException(ex);
                    // The snackbar needs a live root view, so it is skipped once the fragment's
                    // view is gone or the fragment is removed.
                    if (getView() != null && isAdded())
                        Snackbar.make(getView(), getString(R.string.err_msg_general), Snackbar.LENGTH_LONG).show();
                } catch (Exception innerException) {
                    Common.logException(innerException);
                }
            }
        }

        @Override
        protected void onCancelled() {
            try {
                // The progress dialog opened in onPreExecute is closed here as well, because a
                // cancelled task never reaches onPostExecute.
                Common.hideProgressDialog(getActivity());
                // Inform user that an error occurred
                if (getView() != null && isAdded())
                    Snackbar.make(getView(), getString(R.string.err_msg_general), Snackbar.LENGTH_LONG).show();
            } catch (Exception ex) {
                Common.logException(ex);
            }
        }
    }
}
