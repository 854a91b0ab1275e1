package com.evremex.systems.rentcafe.resident.adcp.views;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;

import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;

/**
 * The registration complete fragment is used to show the users that they registered.
 */
public class RegistrationCompleteFragment extends Fragment implements Common.OnBackClickListener {
    /**
     * The fragment name for transactions.
     */
    public static final String FRAGMENT_NAME = "user_registration_complete";

    /**
     * Initialise a new instance of this fragment.
     * @return A new instance of this fragment.
     */
    public static RegistrationCompleteFragment newInstance() {
        return new RegistrationCompleteFragment();
    }

    /**
     * Called when the fragment is creating to initialise action bar items.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Required so onPrepareOptionsMenu is called and can hide the activity's menu items.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // load the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_registration_complete, container, false);

        // The step bar is hidden on this final screen. The instanceof check lets the fragment run
        // in other hosts.
        if (getActivity() instanceof RegistrationActivity) {
            ((RegistrationActivity) getActivity()).getStepView().setVisibility(View.GONE);
        }

        View btnSignIn = view.findViewById(R.id.btn_fragment_registration_complete_sign_in);
        // mutate keeps the tint off other views that share this drawable. The icon below is tinted
        // the same way.
        btnSignIn.getBackground().mutate().setColorFilter(ColorManager.getInstance().getColor(getActivity(), R.color.secondary), PorterDuff.Mode.SRC_IN);
        btnSignIn.setOnClickListener(v -> {
            Common.hideSoftKeyboard(getActivity());
            // Signing in finishes the activity. Back is consumed in onBackClicked, so this button
            // is the only way out.
            getActivity().finish();
        });

        View imgIcon = view.findViewById(R.id.img_fragment_registration_complete_icon);
        imgIcon.getBackground().mutate().setColorFilter(ColorManager.getInstance().getColor(getActivity(), R.color.secondary), PorterDuff.Mode.SRC_IN);

        // QA content descriptions
        if (Common.IS_QA) {
            imgIcon.setContentDescription(getString(R.string.img_description_registration_success));
            btnSignIn.setContentDescription(getString(R.string.acc_id_completion_positive_button));
            view.findViewById(R.id.lbl_fragment_registration_complete_title).setContentDescription(getString(R.string.acc_id_completion_title));
            view.findViewById(R.id.lbl_fragment_registration_complete_subtitle).setContentDescription(getString(R.string.acc_id_completion_subtitle));
        }

        return view;
    }

    /**
     * Called when the fragment has completed its creation and is viewable.
     */
    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // log page tracking event
        Common.hideSoftKeyboard(getActivity());
        Common.logAnalyticContentView(getActivity(), getClass().getSimpleName(), Common.AnalyticsContentType.Registration.name());
    }

    /**
     * Called when the fragment has resumed.
     */
    @Override
    public void onResume() {
        super.onResume();

        Common.hideSoftKeyboard(getActivity());
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            // The up arrow is hidden because back does nothing on this screen.
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setTitle(getString(R.string.registration));
        }
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        // hide all the menu items
        for (int i = 0; i < menu.size(); i++) {
            // Every menu item is hidden, the search view included.
            // RegistrationActivity.enableSearch makes the search view visible again.
            menu.getItem(i).setVisible(false);
        }

        // collapse the menu search item
        MenuItem searchMenuItem = menu.findItem(R.id.action_search);
        if (searchMenuItem != null) {
            searchMenuItem.setVisible(false);
            searchMenuItem.collapseActionView();
            SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
            if (searchView != null) {
                searchView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Returning false passes every item on to the activity.
        return false;
    }

    /**
     * Fires when the user presses the back button.
     * @return True, the event is always handled here.
     */
    @Override
    public boolean onBackClicked() {
        // Always consumed, so the activity's onBackPressed neither pops the back stack nor
        // finishes.
        return true;
    }
}
