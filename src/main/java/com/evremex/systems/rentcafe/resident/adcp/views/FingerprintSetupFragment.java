/*
 * Runs the screen where a signed-in resident turns biometric sign-in on or off. On creation it
 * prepares an AES/CBC cipher over a Keystore key that needs user authentication, and it builds a
 * BiometricPrompt whose success callback encrypts the saved password with that cipher and writes
 * the ciphertext, its IV and the account name to shared preferences. The setup button opens
 * security settings, starts the prompt, or falls back to a FingerprintDialogFragment that reports
 * back through the Common.BiometricAuthenticationCallback methods. On each resume the message and
 * button are rebuilt from the permission, enrollment and stored-account state. The enable path and
 * the cancel path both replace this fragment with FingerprintSetupCompleteFragment on the back
 * stack.
 */
package com.evremex.systems.rentcafe.resident.adcp.views;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.transition.Slide;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.snackbar.Snackbar;
import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;

import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * Acts as its own back handler and as the callback target for the fallback dialog. mCipher is
 * shared by initFingerprint, the prompt callback and the dialog callbacks, so it must be
 * initialised in ENCRYPT_MODE before either success path calls doFinal.
 */
public class FingerprintSetupFragment extends Fragment implements Common.OnBackClickListener, Common.BiometricAuthenticationCallback {
   public static final String FRAGMENT_NAME = "fingerprint_setup";

   /**
    * Set in onCreate only when initFingerprint returns without throwing, so it stays null after a
    * setup failure and the click handler checks for that before use.
    */
   private BiometricPrompt mBiometricPrompt;
   private BiometricPrompt.PromptInfo mBiometricPromptInfo;

   /**
    * Encrypting cipher built by initFingerprint on API 23 and above and left null below it. CBC
    * needs the same IV to decrypt, so the success paths save getIV next to the ciphertext.
    */
   private Cipher mCipher;

   public static FingerprintSetupFragment newInstance() {
      FingerprintSetupFragment fragment = new FingerprintSetupFragment();
      return fragment;
   }

   public FingerprintSetupFragment() {
   }

   @Override
   public void onCreate(final Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      // The exit slide starts from the start edge and lasts 300 ms. getAbsoluteGravity resolves
      // START against the layout direction, so in a right-to-left layout it uses the mirrored
      // side.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
         Slide slide = new Slide();
         slide.setSlideEdge(GravityCompat.getAbsoluteGravity(Gravity.START, getResources().getConfiguration().getLayoutDirection()));
         slide.setDuration(300L);
         this.setExitTransition(slide);
      }

      // Any exception from key or cipher setup is printed and swallowed, which leaves the prompt
      // fields null so a later button tap retries initFingerprint.
      try {
         if (initFingerprint()) {

            BiometricPrompt.AuthenticationCallback authenticationCallback = new BiometricPrompt.AuthenticationCallback() {

               @Override
               public void onAuthenticationError(int errorCode, CharSequence errString) {
                  super.onAuthenticationError(errorCode, errString);
                  // ERROR_NEGATIVE_BUTTON comes from the Cancel button set on the prompt info, so
                  // cancelling just closes the prompt. Any other error code shows a warning whose
                  // OK closes the whole activity.
                  if (errorCode != BiometricPrompt.ERROR_NEGATIVE_BUTTON) {
                     if (isAdded() && getActivity() != null) {
                        Common.createWarningDialog(getActivity(), "", getString(R.string.biometric_setup_max_retry), getString(android.R.string.ok), null, (dialog, which) -> getActivity().finish(), null);
                     }
                  }
               }

               @Override
               public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                  super.onAuthenticationSucceeded(result);
                  // Stays false unless every preference write was queued. The second try block
                  // uses it to choose between moving on and showing the error dialog.
                  boolean shouldSaveLoginToken = false;
                  // Stores the encrypted password for biometric sign in
                  try {
                     if (getActivity() != null && isAdded()) {
                        SharedPreferences prefs = getActivity().getSharedPreferences(getString(R.string.pref_key), 0);
                        SharedPreferences.Editor prefsEditor = prefs.edit();

                        String userName = prefs.getString(getString(R.string.pref_key_username), "");
                        String passwd = prefs.getString(getString(R.string.pref_key_password), "");
                        String passwdEncrypted;

                        // The stored username and password must both be non-empty. If either is
                        // missing nothing is written and the error dialog follows.
                        if (userName != null && userName.length() > 0 && passwd != null && passwd.length() > 0) {
                           // The key requires user authentication, so doFinal works here because
                           // this same cipher was handed to authenticate inside the CryptoObject.
                           // URL_SAFE Base64 turns the ciphertext bytes into a string that can be
                           // stored in preferences.
                           passwdEncrypted = Base64.encodeToString(mCipher.doFinal(passwd.getBytes()), Base64.URL_SAFE);

                           if (passwdEncrypted != null && passwdEncrypted.length() > 0) {
                              // Turns biometric sign-in on and clears the disabled flag. The
                              // copied username is what updateUI later compares against the
                              // current login.
                              prefsEditor.putBoolean(getString(R.string.pref_key_is_using_fingerprint), true);
                              prefsEditor.putBoolean(getString(R.string.pref_key_is_fingerprint_disabled), false);
                              prefsEditor.putString(getString(R.string.pref_key_username_for_fingerprint_sign_in), userName);
                              prefsEditor.putString(getString(R.string.pref_key_password_encrypted), passwdEncrypted);
                              // getIV returns the random IV that init chose in ENCRYPT_MODE.
                              // Without it the CBC ciphertext could not be decrypted.
                              prefsEditor.putString(getString(R.string.pref_key_fingerprint_iv_parameter), Base64.encodeToString(mCipher.getIV(), Base64.URL_SAFE));
                              prefsEditor.apply();
                              shouldSaveLoginToken = true;
                           }
                        }
                     }
                  } catch (Exception ex) {
                     // Any cipher or preferences failure, such as a bad block size, lands here and
                     // leads to the error dialog instead of the complete screen.
                     shouldSaveLoginToken = false;
                  }
                  try {
                     if (shouldSaveLoginToken) {
                        // Skips navigation while the activity is finishing or the fragment has
                        // been detached from its manager.
                        if (getActivity() != null && !getActivity().isFinishing() && getFragmentManager() != null) {
                           // Show setup complete fragment
                           Common.logAnalyticCustom(getActivity(), Common.AnalyticsEvent.SettingsBiometricSetupSaved.name());
                           FingerprintSetupCompleteFragment fragment = FingerprintSetupCompleteFragment.newInstance(false);
                           // Passes this fragment's own target on, so the complete screen gets the
                           // same target fragment that this one had.
                           fragment.setTargetFragment(getTargetFragment(), 0);
                           // The end-edge slide is the enter transition of both fragments, and the
                           // start-edge slide is the reenter transition of both. Moving forward
                           // and going back therefore slide in opposite directions.
                           Slide slide = new Slide();
                           slide.setSlideEdge(GravityCompat.getAbsoluteGravity(Gravity.END, getResources().getConfiguration().getLayoutDirection()));
                           slide.setDuration(300L);
                           FingerprintSetupFragment.this.setEnterTransition(slide);
                           fragment.setEnterTransition(slide);
                           Slide slide1 = new Slide();
                           slide1.setSlideEdge(GravityCompat.getAbsoluteGravity(Gravity.START, getResources().getConfiguration().getLayoutDirection()));
                           slide1.setDuration(300L);
                           fragment.setReenterTransition(slide1);
                           FingerprintSetupFragment.this.setReenterTransition(slide1);
                           FragmentTransaction ft = getFragmentManager().beginTransaction();
                           ft.replace(R.id.container_activity_fingerprint, fragment, "fingerprint_setup_complete");
                           ft.addToBackStack("fingerprint_setup_complete");
                           // commitAllowingStateLoss lets the swap go through even if state was
                           // saved before the callback fired. The back-stack entry lets Back
                           // return to this screen.
                           ft.commitAllowingStateLoss();
                        }
                     } else {
                        Common.createInformationDialog(getActivity(), "", getString(R.string.biometric_error));
                     }
                  } catch (IllegalStateException ise) {
                     // A fragment transaction on a fragment in the wrong state ends here and is
                     // only printed.
                     ise.printStackTrace();
                  } catch (Exception ex) {
                     Common.logException(ex);
                  }
               }

               @Override
               public void onAuthenticationFailed() {
                  // Called for a fingerprint that does not match, while the prompt stays open. The
                  // snackbar is shown only while the fragment still has a view.
                  super.onAuthenticationFailed();
                  if (getView() != null)
                     Snackbar.make(getView(), getString(R.string.biometric_setup_not_recognized), Snackbar.LENGTH_SHORT).show();
               }
            };
            // The prompt is tied to this fragment's lifecycle, and the main-thread executor runs
            // the callbacks above on the UI thread, where they touch views and preferences.
            mBiometricPrompt = new BiometricPrompt(this, ContextCompat.getMainExecutor(getActivity()), authenticationCallback);
            // Without confirmation, a passive biometric finishes without an extra tap. The
            // negative button text is needed when there is no device-credential fallback, and
            // pressing it produces the ERROR_NEGATIVE_BUTTON case handled above.
            mBiometricPromptInfo = new BiometricPrompt.PromptInfo.Builder()
               .setTitle(getString(R.string.menu_biometric_setup))
               .setDescription(getString(R.string.biometric_reminder))
               .setConfirmationRequired(false)
               .setNegativeButtonText(getString(R.string.cancel))
               .build();
         }
      } catch (Exception ex) {
         ex.printStackTrace();
      }
   }

   @Override
   public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
      // Inflate the layout for this fragment
      View view = inflater.inflate(R.layout.fragment_fingerprint_setup, container, false);

      // Both services are fetched once per view, and the click handler reads their current state
      // on every tap.
      KeyguardManager keyguardManager = getActivity().getSystemService(KeyguardManager.class);
      FingerprintManager fingerprintManager = getActivity().getSystemService(FingerprintManager.class);

      TextView lblFragmentFingerprint = view.findViewById(R.id.lbl_fragment_fingerprint_setup);
      lblFragmentFingerprint.setText(getString(R.string.biometric_sign_in));

      Button btnFingerprintSetup = view.findViewById(R.id.btn_fragment_fingerprint_setup);
      btnFingerprintSetup.setText(getString(R.string.biometric_setup_sign_in));
      // mutate gives this button its own background drawable, so the color filter does not tint
      // other views that share the same drawable.
      btnFingerprintSetup.getBackground().mutate().setColorFilter(ColorManager.getInstance().getColor(getContext(), R.color.secondary), PorterDuff.Mode.SRC_IN);
      // Follows the same three cases as updateUI: a missing permission opens settings, a secure
      // lock screen with enrolled fingerprints starts authentication, and anything else opens
      // settings so a lock or fingerprint can be added.
      btnFingerprintSetup.setOnClickListener(v -> {
         if (getActivity().checkSelfPermission(Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            this.onSettingsButtonClicked();
         } else if (keyguardManager.isKeyguardSecure() && fingerprintManager.hasEnrolledFingerprints()) {
            try {
               // Retries cipher setup when onCreate failed. A throw here goes to the catch below
               // and shows the error dialog.
               if (mBiometricPrompt == null) initFingerprint();
               // The prompt is used when all three fields exist and BiometricManager reports
               // BIOMETRIC_SUCCESS. Otherwise the fallback dialog wraps the same cipher in a
               // FingerprintManager CryptoObject and calls back onAuthenticationSucceeded or
               // onAuthenticationError on this fragment.
               if (mBiometricPrompt != null && mBiometricPromptInfo != null && mCipher != null && BiometricManager.from(getActivity()).canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS) {
                  mBiometricPrompt.authenticate(mBiometricPromptInfo, new BiometricPrompt.CryptoObject(mCipher));
               } else {
                  FingerprintDialogFragment fragment = new FingerprintDialogFragment();
                  fragment.setAuthenticationCallBack(this);
                  fragment.setCryptoObject(new FingerprintManager.CryptoObject(mCipher));
                  fragment.show(getFragmentManager(), "fragment_fingerprint_dialog");
               }
            } catch (Exception ex) {
               Common.createInformationDialog(getActivity(), null, getString(R.string.biometric_error));
            }
         } else {
            this.onSettingsButtonClicked();
         }
      });

      view.findViewById(R.id.btn_fragment_fingerprint_setup_not_now).setOnClickListener(v -> {
         // Result 0 is the value of Activity.RESULT_CANCELED, so the host activity closes with a
         // cancelled result.
         getActivity().setResult(0);
         getActivity().finish();
      });

      // When Common.IS_QA is set, the image and both buttons get accessibility-id content
      // descriptions.
      if (Common.IS_QA) {
         view.findViewById(R.id.img_fragment_fingerprint_setup).setContentDescription(getString(R.string.acc_id_icon_login_touch_id));
         btnFingerprintSetup.setContentDescription(getString(R.string.acc_id_submit));
         view.findViewById(R.id.btn_fragment_fingerprint_setup_not_now).setContentDescription(getString(R.string.acc_id_cancel));
      }

      return view;
   }

   @Override
   public void onActivityCreated(final Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);
      // Hides any keyboard left open by the previous screen and logs the view under the class's
      // simple name.
      Common.hideSoftKeyboard(getActivity());
      Common.logAnalyticContentView(getActivity(), this.getClass().getSimpleName(), Common.AnalyticsContentType.Settings.name());
   }

   @Override
   public void onResume() {
      super.onResume();

      // The cast assumes the host is an AppCompatActivity. The bar is hidden but is still styled
      // with the dark background and a close icon.
      ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
      if (null != actionBar) {
         actionBar.hide();
         actionBar.setBackgroundDrawable(new ColorDrawable(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content)));
         actionBar.setDisplayShowTitleEnabled(false);
         actionBar.setDisplayHomeAsUpEnabled(true);
         actionBar.setHomeAsUpIndicator(R.drawable.ic_action_close_light);
         actionBar.setTitle("");
      }

      // Color the status bar
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
         // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is needed for setStatusBarColor to take effect.
         getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
         getActivity().getWindow().setStatusBarColor(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content));
      }

      // Running updateUI on each resume refreshes the texts after the user returns from security
      // settings.
      updateUI();
   }

   /**
    * Sets the message and button text from the same three cases the click handler uses. In the
    * enrolled case it compares the stored fingerprint username with the current username, ignoring
    * case. For example, stored "Ann" with current "ann" counts as a match and enters cancel mode,
    * while stored "ann" with current "bob" shows the different-account message.
    */
   private void updateUI() {
      // Skips the update when there is no view yet or the activity is closing.
      if (getView() != null && getActivity() != null && !getActivity().isFinishing()) {
         TextView lblMessage = getView().findViewById(R.id.lbl_fragment_fingerprint_setup_message);
         Button btnFingerprintSetup = getView().findViewById(R.id.btn_fragment_fingerprint_setup);
         KeyguardManager keyguardManager = getActivity().getSystemService(KeyguardManager.class);
         FingerprintManager fingerprintManager = getActivity().getSystemService(FingerprintManager.class);

         if (getActivity().checkSelfPermission(Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            lblMessage.setText(getString(R.string.biometric_setup_requirement, getString(R.string.biometric_fingerprint)));
            btnFingerprintSetup.setText(getString(R.string.biometric_permission, getString(R.string.biometric_fingerprint)));
         } else if (keyguardManager.isKeyguardSecure() && fingerprintManager.hasEnrolledFingerprints()) {
            SharedPreferences prefs = getActivity().getSharedPreferences(getString(R.string.pref_key), 0);

            String userName = prefs.getString(getString(R.string.pref_key_username), "");
            String userNameForFingerprint = prefs.getString(getString(R.string.pref_key_username_for_fingerprint_sign_in), "");
            // For a different account only the message changes. The button keeps its text and
            // setup listener from onCreateView, so setting up again overwrites the stored account.
            if (userNameForFingerprint != null && userNameForFingerprint.length() > 0 && !userNameForFingerprint.equalsIgnoreCase(userName)) {
               lblMessage.setText(getString(R.string.biometric_setup_different_account, getString(R.string.biometric_fingerprint)));
            } else if (userNameForFingerprint != null && userNameForFingerprint.length() > 0 && userNameForFingerprint.equalsIgnoreCase(userName)) {
               lblMessage.setText(getString(R.string.biometric_cancel));
               btnFingerprintSetup.setText(getString(android.R.string.cancel).toUpperCase());
               // Replaces the setup listener from onCreateView with one that turns biometric
               // sign-in off.
               btnFingerprintSetup.setOnClickListener(v -> {
                  // Save data.
                  SharedPreferences.Editor prefsEditor = prefs.edit();
                  // Clears the enabled flag, the stored account and the ciphertext. The IV and the
                  // disabled flag are left as they were.
                  prefsEditor.putBoolean(getString(R.string.pref_key_is_using_fingerprint), false);
                  prefsEditor.putString(getString(R.string.pref_key_username_for_fingerprint_sign_in), "");
                  prefsEditor.putString(getString(R.string.pref_key_password_encrypted), "");
                  prefsEditor.apply();

                  // Show setup complete fragment
                  if (getActivity() != null && !getActivity().isFinishing()) {
                     Common.logAnalyticCustom(getActivity(), Common.AnalyticsEvent.SettingsBiometricSetupSaved.name());
                     // Passes true here and false on both enable paths.
                     FingerprintSetupCompleteFragment fragment = FingerprintSetupCompleteFragment.newInstance(true);
                     fragment.setTargetFragment(getTargetFragment(), 0);
                     Slide slide = new Slide();
                     slide.setSlideEdge(GravityCompat.getAbsoluteGravity(Gravity.END, getResources().getConfiguration().getLayoutDirection()));
                     slide.setDuration(300L);
                     FingerprintSetupFragment.this.setEnterTransition(slide);
                     fragment.setEnterTransition(slide);
                     Slide slide1 = new Slide();
                     slide1.setSlideEdge(GravityCompat.getAbsoluteGravity(Gravity.START, getResources().getConfiguration().getLayoutDirection()));
                     slide1.setDuration(300L);
                     fragment.setReenterTransition(slide1);
                     FingerprintSetupFragment.this.setReenterTransition(slide1);
                     FragmentTransaction ft = getFragmentManager().beginTransaction();
                     ft.replace(R.id.container_activity_fingerprint, fragment, "fingerprint_setup_complete");
                     ft.addToBackStack("fingerprint_setup_complete");
                     ft.commitAllowingStateLoss();
                  }
               });
            } else {
               // No account is stored yet, so the screen shows the normal setup prompt.
               lblMessage.setText(getString(R.string.biometric_reminder));
               btnFingerprintSetup.setText(getString(R.string.biometric_setup_sign_in));
            }
         } else {
            // There is no secure lock screen or no enrolled fingerprint. The button invites the
            // user to set one up, and a tap opens security settings.
            lblMessage.setText(getString(R.string.biometric_setup_requirement, getString(R.string.biometric_fingerprint)));
            btnFingerprintSetup.setText(getString(R.string.biometric_setup_title, getString(R.string.biometric_fingerprint)));
         }
      }
   }

   /**
    * Opens the system security settings screen. Both the missing-permission case and the
    * not-enrolled case end up here.
    */
   private void onSettingsButtonClicked() {
      startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
   }

   /**
    * Success path for the fallback dialog. It encrypts and saves with mCipher in the same way as
    * the prompt callback, then opens the complete screen with newInstance(false). Before reading
    * preferences it checks only isAdded.
    */
   @Override
   public void onAuthenticationSucceeded() {
      boolean shouldSaveLoginToken = false;
      // Stores the encrypted password for biometric sign in
      try {
         // When the fragment is detached, nothing is saved and the error dialog is attempted.
         if (isAdded()) {
            SharedPreferences prefs = getActivity().getSharedPreferences(getString(R.string.pref_key), 0);
            SharedPreferences.Editor prefsEditor = prefs.edit();

            String userName = prefs.getString(getString(R.string.pref_key_username), "");
            String passwd = prefs.getString(getString(R.string.pref_key_password), "");
            String passwdEncrypted;

            if (userName != null && userName.length() > 0 && passwd != null && passwd.length() > 0) {
               passwdEncrypted = Base64.encodeToString(mCipher.doFinal(passwd.getBytes()), Base64.URL_SAFE);

               if (passwdEncrypted != null && passwdEncrypted.length() > 0) {
                  prefsEditor.putBoolean(getString(R.string.pref_key_is_using_fingerprint), true);
                  prefsEditor.putBoolean(getString(R.string.pref_key_is_fingerprint_disabled), false);
                  prefsEditor.putString(getString(R.string.pref_key_username_for_fingerprint_sign_in), userName);
                  prefsEditor.putString(getString(R.string.pref_key_password_encrypted), passwdEncrypted);
                  prefsEditor.putString(getString(R.string.pref_key_fingerprint_iv_parameter), Base64.encodeToString(mCipher.getIV(), Base64.URL_SAFE));
                  prefsEditor.apply();
                  shouldSaveLoginToken = true;
               }
            }
         }
      } catch (Exception ex) {
         shouldSaveLoginToken = false;
      }

      try {
         if (shouldSaveLoginToken) {
            if (getActivity() != null && !getActivity().isFinishing()) {
               Common.logAnalyticCustom(getActivity(), Common.AnalyticsEvent.SettingsBiometricSetupSaved.name());
               FingerprintSetupCompleteFragment fragment = FingerprintSetupCompleteFragment.newInstance(false);
               fragment.setTargetFragment(getTargetFragment(), 0);
               Slide slide = new Slide();
               slide.setSlideEdge(GravityCompat.getAbsoluteGravity(Gravity.END, getResources().getConfiguration().getLayoutDirection()));
               slide.setDuration(300L);
               FingerprintSetupFragment.this.setEnterTransition(slide);
               fragment.setEnterTransition(slide);
               Slide slide1 = new Slide();
               slide1.setSlideEdge(GravityCompat.getAbsoluteGravity(Gravity.START, getResources().getConfiguration().getLayoutDirection()));
               slide1.setDuration(300L);
               fragment.setReenterTransition(slide1);
               FingerprintSetupFragment.this.setReenterTransition(slide1);
               FragmentTransaction ft = getFragmentManager().beginTransaction();
               ft.replace(R.id.container_activity_fingerprint, fragment, "fingerprint_setup_complete");
               ft.addToBackStack("fingerprint_setup_complete");
               ft.commitAllowingStateLoss();
            }
         } else {
            // Reached when nothing was saved, for example with an empty stored password or a
            // failed doFinal.
            Common.createInformationDialog(getActivity(), "", getString(R.string.biometric_error));
         }
      } catch (IllegalStateException ise) {
         ise.printStackTrace();
      } catch (Exception ex) {
         Common.logException(ex);
      }
   }

   /**
    * Error from the fallback dialog that carries no message. It shows the max-retry warning, and
    * OK closes the activity.
    */
   @Override
   @TargetApi(23)
   public void onAuthenticationError() {
      // Any exception while building the dialog is only printed.
      try {
         if (isAdded()) {
            Common.createWarningDialog(getActivity(), "", getString(R.string.biometric_setup_max_retry), getString(android.R.string.ok), null, (dialog, which) -> {
               getActivity().finish();
            }, null);
         }
      }  catch (Exception ex) {
         ex.printStackTrace();
      }
   }

   @Override
   @TargetApi(23)
   public void onAuthenticationError(final String errorMessage) {
      try {
         if (isAdded()) {
            // Show the error and close the setup screen
            Common.createWarningDialog(getActivity(), "", errorMessage, getString(android.R.string.ok), null, (dialog, which) -> {
               getActivity().finish();
            }, null);
         }
      }  catch (Exception ex) {
         ex.printStackTrace();
      }
   }

   /**
    * Returns true on every path that does not throw. Below API 23 it does nothing, so mCipher
    * stays null. It loads the keystore, describes an AES/CBC/PKCS7 key that needs user
    * authentication, generates the key only when the alias is missing, and then initialises
    * mCipher for encryption.
    */
   @TargetApi(23)
   private boolean initFingerprint() throws Exception {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         // Generate a key to decrypt password in the future
         KeyStore keyStore;
         KeyGenerator keyGenerator;

         keyStore = KeyStore.getInstance(getString(R.string.keystore_name));
         keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, getString(R.string.keystore_name));
         mCipher = Cipher.getInstance(
            KeyProperties.KEY_ALGORITHM_AES + '/'
               + KeyProperties.BLOCK_MODE_CBC + '/'
               + KeyProperties.ENCRYPTION_PADDING_PKCS7);

         // The keystore must be loaded before it can be queried. A null parameter loads it without
         // an input stream.
         keyStore.load(null);
         KeyGenParameterSpec.Builder builder =
            new KeyGenParameterSpec.Builder(getString(R.string.key_name),
               KeyProperties.PURPOSE_ENCRYPT |
                  KeyProperties.PURPOSE_DECRYPT);

         builder.setBlockModes(KeyProperties.BLOCK_MODE_CBC);
         builder.setUserAuthenticationRequired(true);
         builder.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7);

         // Invalidate the keys if the user has registered a new biometric
         // credential, such as a new fingerprint. Can call this method only
         // on Android 7.0 (API level 24) and higher.
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setInvalidatedByBiometricEnrollment(true);
         }

         // Reuse the existing key so a stored encrypted password stays readable
         if (!keyStore.containsAlias(getString(R.string.key_name))) {
            keyGenerator.init(builder.build());
            keyGenerator.generateKey();
         }
         // Loaded again so the lookup sees a key that may have just been generated.
         keyStore.load(null);
         SecretKey key = (SecretKey) keyStore.getKey(getString(R.string.key_name), null);
         try {
            // Each init in ENCRYPT_MODE picks a fresh random IV.
            mCipher.init(Cipher.ENCRYPT_MODE, key);
         } catch (KeyPermanentlyInvalidatedException kpie) {
            keyGenerator.init(builder.build());
            keyGenerator.generateKey();
            key = (SecretKey) keyStore.getKey(getString(R.string.key_name), null);
            mCipher.init(Cipher.ENCRYPT_MODE, key);
         }
      }
      return true;
   }

   // Handle back button
   @Override
   public boolean onBackClicked() {
      // Ends the activity with the same cancelled result as the Not now button and returns true.
      getActivity().setResult(0);
      getActivity().finish();
      return true;
   }
}
