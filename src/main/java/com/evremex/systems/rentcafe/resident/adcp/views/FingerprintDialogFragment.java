package com.evremex.systems.rentcafe.resident.adcp.views;

import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;

/**
 * Dialog fragment for authenticating with a fingerprint
 */
public class FingerprintDialogFragment extends DialogFragment {

    /**
     * Fragment name identifier
     */
    public static final String FRAGMENT_NAME = "fragment_fingerprint_dialog";
    /**
     * Delay before calling back so the user can see the visual success indicator
     */
    private static final long SUCCESS_DELAY_MILLIS = 1000;
    /**
     * Delay to display the error text to the user
     */
    private static final long ERROR_TIMEOUT_MILLIS = 1600;
    /**
     * Cryptographic object sent to the fingerprint manager
     */
    private FingerprintManager.CryptoObject mCryptoObject;
    /**
     * Platform-specific fingerprint manager
     */
    private FingerprintManager mFingerprintManager;
    /**
     * Cancels listening for a fingerprint
     */
    private CancellationSignal mCancellationSignal;
    /**
     * Authentication callback for fingerprint manager
     */
    private FingerprintManager.AuthenticationCallback mFingerprintManagerCallBack;
    /**
     * Authentication callback for our calling activity
     */
    private Common.BiometricAuthenticationCallback mAuthenticationCallBack;
    /**
     * Set to true when listening was cancelled by this fragment
     */
    private boolean mWasSelfCancelled;
    /**
     * Displays written messages to the user
     */
    private TextView mDescriptionTextView;
    /**
     * Displays status text
     */
    private TextView mStatusTextView;
    /**
     * Displays an icon while waiting for fingerprint authentication
     */
    private ImageView mIconImageView;

    /**
     * Callback to reset the error text
     */
    private final Runnable mResetErrorTextRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                mStatusTextView.setTextColor(getResources().getColor(R.color.gray, null));
                mStatusTextView.setText(getString(R.string.biometric_setup_hint));
                mIconImageView.setImageResource(R.drawable.ic_fingerprint);
            } catch (Exception ex) {
                // Fires up to 1.6 seconds after posting. getResources and getString throw
                // IllegalStateException once the fragment is no longer attached.
                ex.printStackTrace();
            }
        }
    };

    /**
     * This and the callback setter are not kept in arguments. They persist across configuration
     * changes only through setRetainInstance.
     */
    void setCryptoObject(final FingerprintManager.CryptoObject cryptoObject) {
        mCryptoObject = cryptoObject;
    }

    void setAuthenticationCallBack(final Common.BiometricAuthenticationCallback callback) {
        mAuthenticationCallBack = callback;
    }

    /**
     * Creates and initializes this fragment
     *
     * @param savedInstanceState The current activity state
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining keeps the crypto object, both callbacks and the fingerprint manager when the
        // activity is recreated.
        setRetainInstance(true);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.RedesignBaseTheme_AlertDialog);
        mFingerprintManager = getActivity().getSystemService(FingerprintManager.class);
        // Fingerprint manager call back for processing fingerprint
        mFingerprintManagerCallBack = new FingerprintManager.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationError(final int errorCode, final CharSequence errString) {
                        // Cancelling in onPause also ends in this callback. The flag keeps that
                        // from showing an error or dismissing the dialog.
                        if (!mWasSelfCancelled) {
                            showError(errString);
                            // Waits the error timeout so the message stays readable, then notifies
                            // and dismisses only while added and resumed.
                            mIconImageView.postDelayed(() -> {
                                if (mAuthenticationCallBack != null) {
                                    mAuthenticationCallBack.onAuthenticationError();
                                }
                                // Only dismiss while the fragment is added and resumed
                                if (isAdded() && isResumed()) {
                                    dismissAllowingStateLoss();
                                }
                            }, ERROR_TIMEOUT_MILLIS);
                        }
                    }

                    @Override
                    public void onAuthenticationHelp(final int helpCode, final CharSequence helpString) {
                        // Help messages use the same red status and 1.6 second reset as errors.
                        showError(helpString);
                    }

            /**
             * Notifies the user when the fingerprint read fails
             */
            @Override
            public void onAuthenticationFailed() {
                try {
                    if (isAdded()) {
                        showError(getString(R.string.biometric_setup_not_recognized));
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

                    @Override
                    public void onAuthenticationSucceeded( final FingerprintManager.AuthenticationResult result) {
                        try {
                            if (!isDetached()) {
                                // Removes any pending error reset so it cannot overwrite the
                                // success text. It must use the same view the reset was posted on.
                                mDescriptionTextView.removeCallbacks(mResetErrorTextRunnable);
                                mIconImageView.setImageResource(R.drawable.ic_fingerprint_success);
                                mStatusTextView.setTextColor(
                                        getResources().getColor(R.color.gray, null));
                                mStatusTextView.setText(
                                        getString(R.string.biometric_setup_recognized));
                                // Keeps the success icon visible for one second before notifying
                                // and dismissing.
                                mIconImageView.postDelayed(() -> {
                                    try {
                                        if (mAuthenticationCallBack != null) {
                                            mAuthenticationCallBack.onAuthenticationSucceeded();
                                        }
                                        dismissAllowingStateLoss();
                                    } catch (Exception ex){
                                        ex.printStackTrace();
                                    }
                                }, SUCCESS_DELAY_MILLIS);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                };
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        getDialog().setTitle(getString(R.string.biometric_sign_in));
        getDialog().setCancelable(true);
        // Back cancels the dialog, but touching outside does not.
        getDialog().setCanceledOnTouchOutside(false);

        final View v = inflater.inflate(R.layout.fragment_fingerprint_dialog, container, false);
        v.findViewById(R.id.btn_fragment_fingerprint_dialog_cancel).setOnClickListener(v1 -> dismissAllowingStateLoss());
        mDescriptionTextView = (TextView) v.findViewById(R.id.lbl_fragment_fingerprint_dialog_description);
        mStatusTextView = (TextView) v.findViewById(R.id.lbl_fragment_fingerprint_dialog_status);
        mStatusTextView.setText(getString(R.string.biometric_setup_hint));
        mIconImageView = (ImageView) v.findViewById(R.id.img_fragment_fingerprint_dialog);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Listening matches the resumed state: started here and cancelled in onPause.
        startListening(mCryptoObject);
    }

    @Override
    public void onPause() {
        super.onPause();
        stopListening();
    }

    /**
     * Shows an error to the user for 1.6 seconds, then resets the status text and icon
     *
     * @param error description of the fingerprint error
     */
    private void showError(final CharSequence error) {
        if (!isDetached()) {
            mIconImageView.setImageResource(R.drawable.ic_fingerprint_error);
            mStatusTextView.setText(error);
            mStatusTextView.setTextColor(
                    mDescriptionTextView.getResources().getColor(R.color.tertiary, null));
            // Removing first makes a repeated error restart the 1.6 second timer instead of
            // queuing extra resets.
            mDescriptionTextView.removeCallbacks(mResetErrorTextRunnable);
            mDescriptionTextView.postDelayed(mResetErrorTextRunnable, ERROR_TIMEOUT_MILLIS);
        }
    }

    /**
     * Starts listening for fingerprint events
     *
     * @param cryptoObject the crypto object passed to the fingerprint manager
     */
    private void startListening(final FingerprintManager.CryptoObject cryptoObject) {
        // Without biometric support, nothing is listened for and the dialog keeps showing the
        // hint.
        if (!Common.isBiometricSupported(getActivity())) {
            return;
        }

        try {
            // A cancelled signal cannot be reused, so each resume gets a fresh one.
            mCancellationSignal = new CancellationSignal();
            // Cleared before authenticating so errors from this session are shown.
            mWasSelfCancelled = false;
            // The variable flags must be 0 according to documentation
            mFingerprintManager.authenticate(cryptoObject, mCancellationSignal, 0, mFingerprintManagerCallBack, null);
            mIconImageView.setImageResource(R.drawable.ic_fingerprint);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Stops listening for a fingerprint
     */
    private void stopListening() {
        try {
            if (mCancellationSignal != null) {
                // Set before cancel so the error callback that cancel triggers is ignored.
                mWasSelfCancelled = true;
                mCancellationSignal.cancel();
                // Nulling makes a second stop a no-op.
                mCancellationSignal = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
