/*
 * Shows the last screen of password recovery: a message passed in through the arguments bundle and
 * a Done button that closes the hosting ForgotPasswordActivity. newInstance stores the message,
 * onCreate reads it back into mMessage, and onCreateView puts it in the label. While this fragment
 * is shown it hides the action bar and every menu item and swallows back presses, so Done is the
 * way out.
 */
package com.evremex.systems.rentcafe.resident.adcp.views;

import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;

public class ForgotPasswordConfirmationFragment extends Fragment implements Common.OnBackClickListener {
    private static final String BUNDLE_MESSAGE = "bundle_key_message";
    public static final String FRAGMENT_NAME = "forgot_password_confirm";

    /**
     * Stays empty when the arguments hold no message key, so the label then shows no text.
     */
    private String mMessage = "";

    public static ForgotPasswordConfirmationFragment newInstance(final String message) {
        ForgotPasswordConfirmationFragment fragment = new ForgotPasswordConfirmationFragment();
        Bundle args = new Bundle();
        args.putString(BUNDLE_MESSAGE, message);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onPrepareOptionsMenu below is called for this fragment and can hide the
        // activity's menu items.
        setHasOptionsMenu(true);

        if (getArguments() != null && getArguments().containsKey(BUNDLE_MESSAGE)) {
            mMessage = getArguments().getString(BUNDLE_MESSAGE);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_forgot_password_confirm, container, false);

        TextView messageTextView = view.findViewById(R.id.lbl_fragment_forgot_password_confirmation_message);
        messageTextView.setText(mMessage);

        view.findViewById(R.id.btn_fragment_forgot_password_confirmation_done).setOnClickListener(v -> {
            Common.hideSoftKeyboard(getActivity());

            // Finishes only when the host is a ForgotPasswordActivity that is not already
            // finishing, so another host, or a second tap while finishing, does nothing.
            if (getActivity() != null && !getActivity().isFinishing() && getActivity() instanceof ForgotPasswordActivity) {
                getActivity().finish();
            }
        });

        // mutate gives this button its own drawable state, so tinting it with the secondary color
        // does not change other views that share the same background drawable.
        view
                .findViewById(R.id.btn_fragment_forgot_password_confirmation_done)
                .getBackground()
                .mutate()
                .setColorFilter(ColorManager
                        .getInstance()
                        .getColor(getActivity(), R.color.secondary), PorterDuff.Mode.SRC_IN);

        return view;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Common.hideSoftKeyboard(getActivity());

        Common.logAnalyticContentView(getActivity(),
                getClass().getSimpleName(),
                Common.AnalyticsContentType.ForgotPassword.name());
    }

    @Override
    public void onResume() {
        super.onResume();

        Common.hideSoftKeyboard(getActivity());

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        ActionBar supportActionBar = activity.getSupportActionBar();

        if (supportActionBar != null) {
            // The bar is hidden first; the calls below still set its color, close indicator and
            // empty title on the bar object.
            supportActionBar.hide();
            supportActionBar.setBackgroundDrawable(new ColorDrawable(ColorManager
                    .getInstance()
                    .getColor(getActivity(), R.color.background_dark_content)));
            supportActionBar.setDisplayShowTitleEnabled(true);
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setHomeAsUpIndicator(R.drawable.ic_action_close_light);
            supportActionBar.setTitle("");
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getActivity().getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ColorManager
                    .getInstance()
                    .getColor(getActivity(), R.color.background_dark_content));
        }
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        // Hides every item, including the country flag the activity adds, for as long as this
        // fragment is in the container.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            item.setVisible(false);
        }
    }

    @Override
    public boolean onBackClicked() {
        // Returning true makes ForgotPasswordActivity.onBackPressed skip both popping and
        // finishing, so the back key does nothing on this screen.
        return true;
    }
}
