/*
 * Offers two ways to continue registration. Each button opens another fragment in the activity's
 * registration container and passes on the same UserRegistration, which this fragment never
 * changes. The verification-code button opens RegistrationPhoneNumberFragment and the manual
 * button opens RegistrationDetailsFragment. Both go on the back stack, so Back returns to this
 * choice. The action bar, status bar and menu are set up as on the email step, with a close item
 * that asks before finishing RegistrationActivity.
 */
package com.evremex.systems.rentcafe.resident.adcp.views;

import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.classes.UserRegistration;
import com.evremex.systems.rentcafe.resident.adcp.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;

public class RegistrationOptionsFragment extends Fragment {
    public static final String FRAGMENT_NAME = "registration_options";
    /**
     * Private key whose value matches the email step's argument key; used only by newInstance and
     * onCreate.
     */
    private static final String BUNDLE_USER_REGISTRATION = "user_registration";
    private UserRegistration mUserRegistration;

    /**
     * Arguments survive fragment re-creation, so the registration travels in the Bundle and not
     * only in a field.
     */
    public static RegistrationOptionsFragment newInstance(@NonNull final UserRegistration userRegistration) {
        RegistrationOptionsFragment fragment = new RegistrationOptionsFragment();
        Bundle args = new Bundle();
        args.putSerializable(BUNDLE_USER_REGISTRATION, userRegistration);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Missing arguments or a null registration fall back to an empty UserRegistration, so both
        // buttons always have an object to pass on.
        if (getArguments() != null) {
            mUserRegistration = (UserRegistration) getArguments().getSerializable(BUNDLE_USER_REGISTRATION);
        }

        if (mUserRegistration == null) {
            mUserRegistration = new UserRegistration();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_registration_options, container, false);

        final View buttonVerificationCode = view.findViewById(R.id.btn_fragment_registration_options_verification_code);
        buttonVerificationCode.getBackground().mutate().setColorFilter(ColorManager.getInstance().getColor(getContext(), R.color.secondary), PorterDuff.Mode.SRC_IN);
        // Navigates only while attached, because getFragmentManager needs a host. The transaction
        // tag and the back-stack name are the same string.
        buttonVerificationCode.setOnClickListener(view1 -> {
            if (isAdded()) {
                RegistrationPhoneNumberFragment fragment = RegistrationPhoneNumberFragment.newInstance(mUserRegistration);
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.container_activity_registration, fragment, "registration_phone_number");
                fragmentTransaction.addToBackStack("registration_phone_number");
                fragmentTransaction.commit();
            }
        });

        final View buttonManual = view.findViewById(R.id.btn_fragment_registration_options_manual);
        buttonManual.getBackground().mutate().setColorFilter(ColorManager.getInstance().getColor(getContext(), R.color.secondary), PorterDuff.Mode.SRC_IN);
        // Same replace-and-back-stack sequence, leading to the manual details step under the
        // registration_details tag.
        buttonManual.setOnClickListener(view12 -> {
            RegistrationDetailsFragment fragment = RegistrationDetailsFragment.newInstance(mUserRegistration);
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.container_activity_registration, fragment, "registration_details");
            fragmentTransaction.addToBackStack("registration_details");
            fragmentTransaction.commit();
        });

        // Accessibility identifiers are set only when Common.IS_QA is true.
        if (Common.IS_QA) {
            buttonVerificationCode.setContentDescription(getString(R.string.acc_id_registration_option_verification_code));
            buttonManual.setContentDescription(getString(R.string.acc_id_registration_option_manual));
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Common.hideSoftKeyboard(getActivity());
        Common.logAnalyticContentView(getActivity(), getClass().getSimpleName(), Common.AnalyticsContentType.Registration.name());

        // Selects index 2 of the step view, one past the index the email step selects.
        if (getActivity() instanceof RegistrationActivity) {
            ((RegistrationActivity) getActivity()).getStepView().setSelectedIndex(2);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Common.hideSoftKeyboard(getActivity());

        if (getActivity() != null) {
            // Same soft input mode as the email step: the window resizes instead of being covered
            // when a keyboard opens.
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }

        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_clickable)));
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(null);
            actionBar.setTitle(getString(R.string.registration));
        }

        // Status bar colouring needs API 21 (Lollipop) or later; older devices keep the default
        // bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getActivity().getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content));
        }
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        inflater.inflate(R.menu.close, menu);
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        // Leaves only close visible. Search is hidden, collapsed and its view set to GONE, and
        // every other item is hidden.
        for (int i = 0; i < menu.size(); i++) {
            switch (menu.getItem(i).getItemId()) {
                case R.id.action_close: {
                    menu.getItem(i).setVisible(true);
                    break;
                }
                case R.id.action_search: {
                    MenuItem menuSearch = menu.findItem(R.id.action_search);
                    if (menuSearch != null) {
                        menuSearch.setVisible(false);
                        menuSearch.collapseActionView();
                        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menuSearch);
                        if (searchView != null) {
                            searchView.setVisibility(View.GONE);
                        }
                    }
                    break;
                }
                default: {
                    menu.getItem(i).setVisible(false);
                    break;
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean menuOption = false;
        if (item.getItemId() == R.id.action_close) {
            menuOption = true;

            Common.hideSoftKeyboard(getActivity());
            // Asks before leaving. OK finishes RegistrationActivity if it is still running, and
            // Cancel only dismisses the dialog.
            Common.createWarningDialog(getActivity(), "", getString(R.string.registration_cancel), getString(android.R.string.ok), getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        if (getActivity() instanceof RegistrationActivity) {
                            getActivity().finish();
                        }
                    }
                }
            }, 
             (dialog, which) -> dialog.dismiss()
            );
        }
        // Close is consumed here; other items go to the default handling.
        return menuOption || super.onOptionsItemSelected(item);
    }
}
