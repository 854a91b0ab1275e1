/*
 * Shows the last screen of the fingerprint flow, reporting either a completed setup or a
 * cancellation based on a flag passed in the fragment arguments. newInstance stores the flag, and
 * onCreate reads it back before onCreateView chooses the title and message, so the arguments must
 * be set before the fragment is created. The Done button and onBackClicked both set RESULT_OK on
 * the host activity and finish it, so the caller gets the same result either way.
 */
package com.evremex.systems.rentcafe.resident.adcp.views;

import static android.app.Activity.RESULT_OK;

import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.transition.Slide;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.fragment.app.Fragment;

import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;

public class FingerprintSetupCompleteFragment extends Fragment implements Common.OnBackClickListener {

    /**
     * Tag name for this fragment class instance (optional).
     */
    public static final String FRAGMENT_NAME = "fingerprint_setup_complete";
    /**
     * Argument key under which newInstance stores the mode flag; onCreate reads it with the same
     * constant.
     */
    private static final String BUNDLE_KEY_WAS_CANCELED = "bundle_key_was_cancel";

    /**
     * Stays false unless the arguments contain the key, so a fragment built without newInstance
     * shows the setup-success text.
     */
    private boolean isCancelMode = false;

    /**
     * The flag goes into the arguments rather than a field because the framework restores
     * arguments when it recreates the fragment.
     */
    public static FingerprintSetupCompleteFragment newInstance(boolean isCancelMode) {
        Bundle args = new Bundle();
        args.putBoolean(BUNDLE_KEY_WAS_CANCELED, isCancelMode);
        FingerprintSetupCompleteFragment instance = new FingerprintSetupCompleteFragment();
        instance.setArguments(args);
        return instance;
    }

    @Override
    public void onCreate(final @Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Slide slide = new Slide();
            // Turns START into an absolute LEFT or RIGHT from the layout direction, so in a
            // right-to-left layout the screen slides out to the right.
            slide.setSlideEdge(
                    GravityCompat.getAbsoluteGravity(
                            Gravity.START, getResources().getConfiguration().getLayoutDirection()));
            slide.setDuration(300);
            setExitTransition(slide);
        }
        if (getArguments() != null && getArguments().containsKey(BUNDLE_KEY_WAS_CANCELED)) {
            isCancelMode = getArguments().getBoolean(BUNDLE_KEY_WAS_CANCELED);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_fingerprint_setup_complete, container, false);
        TextView lblTitle = rootView.findViewById(R.id.lbl_fragment_fingerprint_setup_complete_title);
        TextView lblMessage = rootView.findViewById(R.id.lbl_fragment_fingerprint_setup_complete_message);
        // True gives the cancel-success title with the re-enable hint; false gives the
        // setup-success title with the completion message.
        if (isCancelMode) {
            lblTitle.setText(getString(R.string.biometric_cancel_success));
            lblMessage.setText(getString(R.string.biometric_re_enable));
        } else {
            lblTitle.setText(getString(R.string.biometric_setup_success));
            // The completion string is a format string, filled here with the fingerprint label.
            lblMessage.setText(getString(R.string.biometric_complete, getString(R.string.biometric_fingerprint)));
        }
        View btnDone = rootView.findViewById(R.id.btn_fragment_fingerprint_setup_complete_done);
        // mutate() gives this button its own drawable state, so the tint does not reach other
        // views that share the background; SRC_IN keeps the shape and replaces its colour.
        btnDone.getBackground().mutate()
                .setColorFilter(ColorManager.getInstance().getColor(getContext(), R.color.secondary), PorterDuff.Mode.SRC_IN);
        btnDone.setOnClickListener(view -> {
            // If the fragment is no longer attached, a click does nothing.
            if (getActivity() != null) {
                getActivity().setResult(RESULT_OK);
                getActivity().finish();
            }
        });
        ImageView imgIcon = rootView.findViewById(R.id.img_fragment_fingerprint_setup_complete_icon);
        imgIcon.setColorFilter(ColorManager.getInstance().getColor(getContext(), R.color.secondary));
        return rootView;
    }

    @Override
    public void onActivityCreated(final @Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Common.hideSoftKeyboard(getActivity());
        Common.logAnalyticContentView(getActivity(), getClass().getSimpleName(),
                Common.AnalyticsContentType.Settings.name());
    }

    @Override
    public void onResume() {
        super.onResume();

        // Requires the host to be an AppCompatActivity.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            // The bar is hidden but still styled with the dark background and the close icon.
            actionBar.hide();
            actionBar.setBackgroundDrawable(new ColorDrawable(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content)));
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_action_close_light);
            actionBar.setTitle("");
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getActivity().getWindow();
            // This flag is needed for setStatusBarColor to take effect.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content));
        }
    }


    @Override
    public boolean onBackClicked() {
        if (getActivity() != null) {
            getActivity().setResult(RESULT_OK);
            getActivity().finish();
        }
        // Returns true even when no activity is attached and nothing was finished.
        return true;
    }

}
