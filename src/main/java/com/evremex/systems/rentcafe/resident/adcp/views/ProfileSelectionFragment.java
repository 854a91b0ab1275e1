/*
 * Shows the signed-in user's resident profiles in a list and reports which one the user taps,
 * through ProfileSelectionCallback. Profiles arrive either through newInstance, whose Bundle is
 * read back in onCreate, or later through setProfiles. Both paths refill the same mProfiles list
 * that the inner adapter reads. The row matching mProfile gets a tinted check image, while
 * inactive profiles are dimmed, marked with a cancel icon and ignore taps. onResume restyles the
 * toolbar and status bar, and onBackClicked answers from a stored preference value.
 */
package com.evremex.systems.rentcafe.resident.adcp.views;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.adcp.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;

import java.util.ArrayList;

public class ProfileSelectionFragment extends Fragment implements Common.OnBackClickListener
{
    public static final String         FRAGMENT_NAME            = "profile_selection_fragment";

    private static final String        BUNDLE_KEY_PROFILES      = "bundle_key_profiles";

    /**
     * Final and shared with the adapter, so it is always cleared and refilled rather than
     * replaced; getItemCount and onBindViewHolder read this same instance.
     */
    private final ArrayList<ResidentProfile> mProfiles         = new ArrayList<>();

    /**
     * Marks the current profile in the list. Setting it through setSelectedProfile does not rebind
     * rows already shown; they pick it up on their next bind.
     */
    private ResidentProfile            mProfile                   = null;

    // region Interfaces

    interface ProfileSelectionCallback
    {
        void onProfileSelected(ResidentProfile selectedProfile);
    }

    // endregion

    // region private variables

    private ProfileSelectionCallback   mCallback;

    private ProfileSelectionListAdapter mListAdapter;

    // endregion

    // region Public methods

    public void setCallback(final ProfileSelectionCallback callback)
    {
        mCallback = callback;
    }

    public void setSelectedProfile(ResidentProfile selectedProfile)
    {
        mProfile = selectedProfile;
    }

    @SuppressLint("SetTextI18n")
    public void setProfiles(final ArrayList<ResidentProfile> newProfiles)
    {
        // Clearing first means a null or empty argument leaves the list empty and skips the header
        // update below.
        mProfiles.clear();
        if (newProfiles != null && newProfiles.size() != 0)
        {
            mProfiles.addAll(newProfiles);

            // The header always uses the first profile's initials and full name. The email comes
            // from the stored username preference and defaults to an empty string.
            ResidentProfile currentProfile = mProfiles.get(0);
            // Before onCreateView has run, getView is null, so only the list is kept and the
            // header labels are left untouched.
            if(currentProfile != null &&  getActivity() != null && getView() != null)
            {
                SharedPreferences preferences   = getActivity().getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE);
                String email                    = preferences.getString(getString(R.string.pref_key_username), "");

                ((TextView)getView().findViewById(R.id.lbl_fragment_profile_selection_email_address)).setText(email);
                ((TextView)getView().findViewById(R.id.lbl_fragment_profile_selection_initials)).setText(currentProfile.getInitials());
                ((TextView)getView().findViewById(R.id.lbl_fragment_profile_selection_full_name)).setText(currentProfile.getFullName());
            }

            if (mListAdapter != null)
            {
                mListAdapter.notifyDataSetChanged();
            }
        }
    }

    // endregion

    // region Creation and Start methods

    /**
     * Required Empty public constructor
     */
    public ProfileSelectionFragment()
    {
        // Required empty public constructor
    }

    /**
     * The list is stored under BUNDLE_KEY_PROFILES and read back by onCreate, so it survives the
     * fragment being recreated from its arguments.
     */
    public static ProfileSelectionFragment newInstance(final ArrayList<ResidentProfile> profiles)
    {
        ProfileSelectionFragment fragment = new ProfileSelectionFragment();
        Bundle args = new Bundle();
        args.putSerializable(BUNDLE_KEY_PROFILES, profiles);
        fragment.setArguments(args);

        return fragment;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);

        if (getArguments() != null)
        {
            // Unchecked cast of the serialized list. A missing key gives null, which leaves
            // mProfiles empty.
            ArrayList<ResidentProfile> profiles  = (ArrayList<ResidentProfile>) getArguments().getSerializable(BUNDLE_KEY_PROFILES);

            mProfiles.clear();
            if(profiles != null)
            {
                mProfiles.addAll(profiles);
            }
        }
    }

    @Override
    public View onCreateView(
            final LayoutInflater inflater,
            final ViewGroup      container,
            final Bundle         savedInstanceState)
    {
        // Inflate the layout for this fragment
        final View fragmentView = inflater.inflate(R.layout.fragment_profile_selection, container, false);
        final RecyclerView recyclerView = fragmentView.findViewById(R.id.list_fragment_profile_selection);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        mLayoutManager.setSmoothScrollbarEnabled(true);
        mLayoutManager.setOrientation(RecyclerView.VERTICAL);

        // Set Layout and adapter on recycler
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setVerticalScrollBarEnabled(true);

        // The adapter outlives the view. When the view is recreated, the existing adapter is
        // reattached and told to rebind against the current mProfiles.
        if(mListAdapter == null)
        {
            mListAdapter = new ProfileSelectionListAdapter();
        }
        else
        {
            mListAdapter.notifyDataSetChanged();
        }
        recyclerView.setAdapter(mListAdapter);

        return fragmentView;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        Common.hideSoftKeyboard(getActivity());

        Common.logAnalyticContentView(this.getActivity(), this.getClass().getSimpleName(), Common.AnalyticsContentType.Settings.name());
    }

    @TargetApi(21)
    @SuppressWarnings("deprecation")
    @Override
    public void onResume()
    {
        super.onResume();
        Common.hideSoftKeyboard(getActivity());

        if(getActivity() instanceof AppCompatActivity)
        {
            ActionBar toolbar = ((AppCompatActivity)getActivity()).getSupportActionBar();

            if (toolbar != null)
            {
                // The up arrow is hidden only when this fragment is hosted by
                // ProfileSelectionActivity; any other AppCompatActivity host shows it.
                boolean hideBackButton = getActivity() != null && (getActivity() instanceof ProfileSelectionActivity);

                toolbar.setBackgroundDrawable(new ColorDrawable(
                        ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content)));

                toolbar.setDisplayShowTitleEnabled(true);
                toolbar.setDisplayHomeAsUpEnabled(!hideBackButton);
                toolbar.setTitle(getString(R.string.login_select_account));
            }
        }

        // setStatusBarColor exists only from API 21. The color only takes effect when
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is set, which is why the flag is added first.
        if (getActivity() != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            Window window = getActivity().getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            window.setStatusBarColor(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content));
        }
    }

    // endregion

    // region OnBackClickListener

    @Override
    public boolean onBackClicked()
    {
        // Defaults to true when the fragment has no activity.
        boolean handled = true;
        if (getActivity() != null)
        {
            SharedPreferences preferences   = getActivity().getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE);
            // An empty string is the default when the key is absent. In that case the result is
            // true, and any non-empty stored value gives false.
            String residentToken            = preferences.getString(getString(R.string.pref_key_pmuserexresxrefid), "");

            // Block going back only while no resident profile is stored
            handled = (residentToken != null && residentToken.length() == 0);
        }

        return handled;
    }

    // endregion

    // region Class: ProfileSelectionListAdapter

    class ProfileSelectionListAdapter extends RecyclerView.Adapter<ProfileSelectionListAdapter.AccountRecentActivityViewHolder>
    {
        // region ViewHolder

        class AccountRecentActivityViewHolder extends RecyclerView.ViewHolder
        {
            private final View mItemView;
            private final TextView mTitle;
            private final TextView mDetail;
            private final ImageView mImageView;
            private final Drawable mDefaultImage;

            View getItemView()
            {
                return mItemView;
            }

            TextView getTitle()
            {
                return mTitle;
            }

            TextView getDetail()
            {
                return mDetail;
            }

            ImageView getImage()
            {
                return mImageView;
            }

            AccountRecentActivityViewHolder(@NonNull View itemView)
            {
                super(itemView);
                mItemView   = itemView.findViewById(R.id.container_list_item_profile);
                mTitle      = itemView.findViewById(R.id.lbl_list_item_profile_title);
                mDetail     = itemView.findViewById(R.id.lbl_list_item_profile_detail);
                mImageView  = itemView.findViewById(R.id.img_list_item_profile_select);
                // Captured from the inflated layout so a recycled row that last showed an inactive
                // profile's cancel icon can be restored in onBindViewHolder.
                mDefaultImage = mImageView.getDrawable();

                // Assumes the row background is a GradientDrawable. The stroke width of 4 is in
                // pixels, and the colors are applied only while an activity is available.
                GradientDrawable border = (GradientDrawable) itemView.getBackground();
                if (border != null && getActivity() != null)
                {
                    border.setStroke(4, ContextCompat.getColor(getActivity(), R.color.separator));
                    border.setColor(ContextCompat.getColor(getActivity(), R.color.background_dark_content));
                }
            }
        }

        // endregion

        @NonNull
        @Override
        public AccountRecentActivityViewHolder onCreateViewHolder(
                @NonNull final ViewGroup parent,
                final int                viewType)
        {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_profile, parent, false);
            return new AccountRecentActivityViewHolder(view);
        }

        @Override
        public void onBindViewHolder(
                @NonNull final AccountRecentActivityViewHolder holder,
                final int                                      position)
        {
            final ResidentProfile profile = mProfiles.get(position);
            // Guarantor profiles show a generic label and clear the detail line instead of a
            // property, unit and address.
            if(profile.isStudentGuarantor())
            {
                holder.getTitle().setText(getString(R.string.guarantor));
                holder.getDetail().setText("");
            }
            else
            {
                // For example, property "Oak Court" with unit code "12B" gives the title "Oak
                // Court, 12B".
                holder.getTitle().setText(profile.getPropertyName() + ", " + profile.getUnitCode());
                holder.getDetail().setText(profile.getPropertyAddress());
            }

            // Check if the profile is current
            if(mProfile != null)
            {
                // A row counts as current only when both the PM user id and the cross-reference id
                // match. When mProfile is null, the image visibility is left as the layout or
                // previous bind set it.
                if(mProfile.getPmUserExId() == profile.getPmUserExId() && mProfile.getPmUserExResXRefId().equals(profile.getPmUserExResXRefId()))
                {
                    holder.getImage().setVisibility(View.VISIBLE);

                    holder.getImage().setColorFilter(
                            ColorManager.getInstance().getColor(getContext(), R.color.secondary));
                }
                else
                {
                    holder.getImage().setVisibility(View.INVISIBLE);
                }
            }

            // Select the profile on click unless it is inactive
            holder.getItemView().setOnClickListener(view -> {
                // The profile is captured per bind, so a recycled row always reports the profile
                // it currently shows.
                if(!profile.isInactive() && mCallback != null)
                {
                    mCallback.onProfileSelected(profile);
                }
            });

            if (Common.IS_QA)
            {
                // For QA builds, each row gets a position-based content description so UI tests
                // can find it.
                holder.getItemView().setContentDescription(String.format(getString(R.string.acc_id_login_profile), position));
            }

            // Runs after the selection check, so an inactive profile's cancel icon replaces the
            // check mark even when it is the current profile.
            if (profile.isInactive())
            {
                holder.getItemView().setAlpha(0.4f);
                holder.getImage().setVisibility(View.VISIBLE);

                //set warning color to cancel image
                holder.getImage().setColorFilter(
                        ColorManager.getInstance().getColor(getContext(), R.color.warning));

                //set image to cancel image for inactive profiles
                if(getActivity() != null)
                {
                    holder.getImage().setImageDrawable(
                            ContextCompat.getDrawable(getActivity(), R.drawable.ic_cancel));
                }
            }
            else
            {
                // Resets the alpha and the default image because recycled holders may carry the
                // dimmed, cancel-icon state from an inactive profile.
                holder.getItemView().setAlpha(1f);
                holder.getImage().setImageDrawable(holder.mDefaultImage);
            }
        }

        @Override
        public int getItemCount()
        {
            return mProfiles.size();
        }
    }

    // endregion
}
