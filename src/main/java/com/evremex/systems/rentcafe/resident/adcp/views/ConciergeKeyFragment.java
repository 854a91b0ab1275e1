/*
 * Shows one key-tracking record as read-only text. newInstance stores the KeyActivity in the
 * fragment arguments; onCreate reads it back, or uses an empty KeyActivity if none is found.
 * onCreateView fills six labels, formatting the pickup and return dates according to the day-first
 * setting. onResume sets the title and gives the action bar and status bar the dark content
 * colour.
 */
package com.evremex.systems.rentcafe.resident.adcp.views;

import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.classes.KeyActivity;
import com.evremex.systems.rentcafe.resident.adcp.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;
import com.evremex.systems.rentcafe.resident.adcp.utils.Formatter;

public class ConciergeKeyFragment extends Fragment {

    // region -- CONSTANTS --

    public static final String FRAGMENT_NAME = "concierge_key";

    /**
     * Argument key shared by newInstance, which writes it, and onCreate, which reads it.
     */
    private static final String BUNDLE_KEY_KEY_ACTIVITY = "key_activity";

    // endregion

    // region -- VARIABLES --

    private KeyActivity mKey;

    // endregion

    // region -- FRAGMENT METHODS --

    @NonNull
    public static ConciergeKeyFragment newInstance(@NonNull final KeyActivity keyActivity) {
        final ConciergeKeyFragment key = new ConciergeKeyFragment();

        final Bundle args = new Bundle();
        // KeyActivity is put into the Bundle as a Serializable, so it is read back with
        // getSerializable and a cast.
        args.putSerializable(BUNDLE_KEY_KEY_ACTIVITY, keyActivity);
        key.setArguments(args);

        return key;
    }


    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This screen adds no items to the options menu.
        setHasOptionsMenu(false);

        if (getArguments() != null) {
            mKey = (KeyActivity) getArguments().getSerializable(BUNDLE_KEY_KEY_ACTIVITY);
        }

        // The fallback makes mKey non-null, so onCreateView can call its getters without checking.
        if (mKey == null) {
            mKey = new KeyActivity();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_concierge_key, container, false);

        // Day-first locales get a 24-hour time (H), and the others get a 12-hour time with an
        // am/pm marker (h, a). Both date fields use the same pattern.
        String format;
        if (Formatter.useDMYForDateFormat(getActivity())) {
            format = "d MMM yyyy H:mm";
        } else {
            format = "MMM d yyyy h:mma";
        }

        ((TextView) view.findViewById(R.id.txt_fragment_concierge_key_code)).setText(mKey.getKeyCode());
        ((TextView) view.findViewById(R.id.txt_fragment_concierge_key_description)).setText(mKey.getKeyDescription());
        ((TextView) view.findViewById(R.id.txt_fragment_concierge_key_type)).setText(mKey.getKeyType());
        ((TextView) view.findViewById(R.id.txt_fragment_concierge_key_pickup_date)).setText(Formatter.fromCalendarToString(mKey.getPickUpDate(), format));
        ((TextView) view.findViewById(R.id.txt_fragment_concierge_key_return_date)).setText(Formatter.fromCalendarToString(mKey.getReturnDate(), format));
        ((TextView) view.findViewById(R.id.txt_fragment_concierge_key_elapsed_time)).setText(mKey.getElapsedTime());

        // Content descriptions are set only when Common.IS_QA is on.
        if (Common.IS_QA) {
            view.findViewById(R.id.txt_fragment_concierge_key_code).setContentDescription(getString(R.string.acc_id_concierge_key_code));
            view.findViewById(R.id.txt_fragment_concierge_key_description).setContentDescription(getString(R.string.acc_id_concierge_key_description));
            view.findViewById(R.id.txt_fragment_concierge_key_type).setContentDescription(getString(R.string.acc_id_concierge_key_type));
            view.findViewById(R.id.txt_fragment_concierge_key_pickup_date).setContentDescription(getString(R.string.acc_id_concierge_key_pickup_date));
            view.findViewById(R.id.txt_fragment_concierge_key_return_date).setContentDescription(getString(R.string.acc_id_concierge_key_return_date));
            view.findViewById(R.id.txt_fragment_concierge_key_elapsed_time).setContentDescription(getString(R.string.acc_id_concierge_key_time));
        }

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // log the page view
        Common.logAnalyticContentView(getActivity(), this.getClass().getSimpleName(), Common.AnalyticsContentType.Concierge.name());
    }

    @Override
    public void onResume() {
        super.onResume();
        Common.checkUserInactivity(getActivity());

        // update the title in the top bar
        Common.setCustomTitle(getActivity(), getString(R.string.menu_concierge_key_tracking));

        // The cast requires the host to be an AppCompatActivity.
        final AppCompatActivity activity = (AppCompatActivity) getActivity();
        final ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {

            // set the top bar properties
            actionBar.setBackgroundDrawable(new ColorDrawable(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content)));
            // The action bar title is shown but set to an empty string, and the up button uses the
            // theme's default indicator because null is passed.
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(null);
            actionBar.setTitle("");
        }

        // Window.setStatusBarColor exists from API 21, and it only takes effect with the
        // system-bar-background flag added first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            // change the color of status bar
            final Window window = getActivity().getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content));
        }
    }

    // endregion
}
