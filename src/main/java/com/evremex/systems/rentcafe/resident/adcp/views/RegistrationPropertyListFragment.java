/*
 * Shows the first registration step: a searchable list of properties, with a hint label in its
 * place while there is nothing to list. Data arrives from the host through setPropertyList, and
 * the inner adapter binds rows straight from the shared mPropertyList, loading each photo in a
 * background task. Tapping a row starts a fresh UserRegistration holding that property and
 * replaces this screen with RegistrationEmailFragment. When Common.getWhiteLabelProperty() is
 * positive, the root view is hidden and the host activity is asked to fetch that single property
 * instead.
 */
package com.evremex.systems.rentcafe.resident.adcp.views;

import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.classes.Property;
import com.evremex.systems.rentcafe.resident.adcp.classes.UserRegistration;
import com.evremex.systems.rentcafe.resident.adcp.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;
import com.evremex.systems.rentcafe.resident.adcp.utils.Formatter;

import java.util.ArrayList;

public class RegistrationPropertyListFragment extends Fragment {

    public static final String FRAGMENT_NAME = "registration_property_list";

    /**
     * Created in onCreateView and reused afterwards; setPropertyList only notifies it of changes.
     */
    private RegistrationPropertyListAdapter mPropertyListAdapter;
    private RecyclerView mPropertyListView;

    /**
     * List owned by this fragment and read by the adapter. setPropertyList copies elements into
     * it, so replacing the caller's list object later does not swap what the adapter sees.
     */
    private final ArrayList<Property> mPropertyList = new ArrayList<>();

    /**
     * Replaces the list contents and refreshes the rows. It relies on onCreateView having already
     * run, since it uses the list view and adapter set there. Example: an empty list hides the
     * list and shows the hint; three properties show the list and hide the hint.
     */
    void setPropertyList(@NonNull ArrayList<Property> propertiesList) {
        mPropertyList.clear();
        mPropertyList.addAll(propertiesList);

        if (mPropertyListAdapter == null) {
            mPropertyListAdapter = new RegistrationPropertyListAdapter();
            mPropertyListView.setAdapter(mPropertyListAdapter);
        } else {
            mPropertyListAdapter.notifyDataSetChanged();
        }

        // Visibility is toggled only while the fragment has a view; otherwise only the data
        // changes.
        if (mPropertyList.size() == 0 && mPropertyListView != null && getView() != null) {
            mPropertyListView.setVisibility(View.GONE);
            getView().findViewById(R.id.lbl_fragment_registration_property_list_hint).setVisibility(View.VISIBLE);
        } else {
            if (getView() != null) {
                mPropertyListView.setVisibility(View.VISIBLE);
                getView().findViewById(R.id.lbl_fragment_registration_property_list_hint).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Each selection starts from a new UserRegistration that holds only the chosen property.
     * Unlike the phone step, this transaction is not added to the back stack. The activity is then
     * made visible.
     */
    void onPropertySelected(@NonNull final Property property) {
        final UserRegistration userRegistration = new UserRegistration();
        userRegistration.setProperty(property);
        final RegistrationEmailFragment fragment = RegistrationEmailFragment.newInstance(userRegistration);
        final FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.container_activity_registration, fragment,
                "registration_email");
        transaction.commit();
        getActivity().setVisible(true);
    }

    public RegistrationPropertyListFragment() {
        // Required empty public constructor
    }

    /**
     * Takes no arguments; the properties arrive later through setPropertyList.
     */
    public static RegistrationPropertyListFragment newInstance() {
        final RegistrationPropertyListFragment fragment = new RegistrationPropertyListFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View rootView = inflater.inflate(R.layout.fragment_registration_property_list, container, false);

        final LinearLayoutManager propertyListLayoutManager = new LinearLayoutManager(getActivity());
        propertyListLayoutManager.setSmoothScrollbarEnabled(true);
        propertyListLayoutManager.setOrientation(RecyclerView.VERTICAL);
        mPropertyListView = (RecyclerView) rootView.findViewById(R.id.list_fragment_registration_property_list);
        mPropertyListView.setLayoutManager(propertyListLayoutManager);
        mPropertyListView.setVerticalScrollBarEnabled(true);
        // The list stays hidden and the hint stays shown until setPropertyList supplies data.
        mPropertyListView.setVisibility(View.GONE);
        mPropertyListAdapter = new RegistrationPropertyListAdapter();
        mPropertyListView.setAdapter(mPropertyListAdapter);
        rootView.findViewById(R.id.lbl_fragment_registration_property_list_hint).setVisibility(View.VISIBLE);

        // Moves the registration step indicator to the first step when hosted by
        // RegistrationActivity.
        if (getActivity() instanceof RegistrationActivity) {
            ((RegistrationActivity) getActivity()).getStepView().setSelectedIndex(0);
        }

        // A positive white-label value makes the activity load that one property, and the root
        // goes INVISIBLE, keeping its layout space but drawing nothing.
        if (Common.getWhiteLabelProperty() > 0) {
            ((RegistrationActivity) getActivity()).startWebserviceForSingleProperty();
            rootView.setVisibility(View.INVISIBLE);
        }

        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Common.hideSoftKeyboard(getActivity());
        Common.logAnalyticContentView(getActivity(),
                getClass().getSimpleName(),
                Common.AnalyticsContentType.Registration.name());
    }

    @Override
    public void onResume() {
        super.onResume();
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(ColorManager.getInstance()
                    .getColor(getActivity(), R.color.c_dark)));
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            // Uses the close icon as the home indicator on this first step, where the phone step
            // clears the custom indicator.
            actionBar.setHomeAsUpIndicator(R.drawable.ic_action_close_light);
            actionBar.setTitle(getString(R.string.registration));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getActivity().getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content));
        }
        // Turns on the activity's search and expands both the search view and its menu item, so
        // the search field is open as soon as the screen resumes.
        if (getActivity() != null
                && getActivity() instanceof RegistrationActivity) {
            ((RegistrationActivity) getActivity()).enableSearch();
            final SearchView propertySearchView = ((RegistrationActivity) getActivity()).getSearchView();
            final MenuItem searchMenuItem = ((RegistrationActivity) getActivity()).getSearchMenuItem();
            if (propertySearchView != null) {
                propertySearchView.onActionViewExpanded();
                if (Common.IS_QA) {
                    propertySearchView.setContentDescription(
                            getString(R.string.accessibility_id_fragment_reg_prop_search_txt_search_bar));
                }
            }
            if (searchMenuItem != null) {
                MenuItemCompat.expandActionView(searchMenuItem);
            }
        }
    }

    /**
     * Has no data of its own: item count and binding read the outer mPropertyList, so
     * notifyDataSetChanged is needed after each replacement.
     */
    class RegistrationPropertyListAdapter
            extends RecyclerView.Adapter<RegistrationPropertyListAdapter.UserRegistrationPropertyViewHolder> {

        @Override
        public int getItemCount() {
            return mPropertyList.size();
        }

        @Override
        public UserRegistrationPropertyViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            return new UserRegistrationPropertyViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_property, parent, false));
        }

        @Override
        public void onBindViewHolder(final UserRegistrationPropertyViewHolder holder, final int position) {
            // Binds the property at the current position
            final Property property = mPropertyList.get(position);
            // A null entry is skipped, leaving whatever the recycled holder showed before.
            if (property != null) {
                holder.getNameTextView().setText(property.getName());
                holder.getAddressTextView().setText(property.getAddress());
                holder.getCityStateZipTextView()
                        .setText(Formatter.buildAddressCityLine(property.getCity(),
                                property.getState(),
                                property.getZipCode()));

                // Load image from URL
                final ImageView imageView = holder.getImageView();
                // Clears the previous image first, because holders are recycled between rows.
                imageView.setBackgroundDrawable(null);
                imageView.setImageResource(android.R.color.transparent);
                // The property id tag, together with the property handed to the task with the
                // validity check turned on, ties the fetch to this row, since a recycled view may
                // show another property before the image arrives.
                imageView.setTag(property.getId());
                holder.getProgressBar().setVisibility(View.VISIBLE);
                try {
                    final Common.FetchImageFromUrlTask fetchImageFromUrlTask =
                            new Common.FetchImageFromUrlTask(property.getImageUrl(), imageView);
                    fetchImageFromUrlTask.setProperty(property);
                    fetchImageFromUrlTask.setProgressBar(holder.getProgressBar());
                    fetchImageFromUrlTask.setCheckImageViewValidityUsingProperty(true);
                    // The thread pool executor lets images for several rows load in parallel
                    // instead of one after another on the default serial executor.
                    fetchImageFromUrlTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // The listener captures this row's property, so a rebind replaces it with the new
                // one.
                holder.getItemView().setOnClickListener(v -> onPropertySelected(property));
                if (Common.IS_QA) {
                    holder.getNameTextView().setContentDescription(
                            String.format(getString(R.string.acc_id_registration_property_name), position));
                    imageView.setContentDescription(
                            String.format(getString(R.string.acc_id_registration_property), position));
                    if (position == 0) {
                        holder.getItemView()
                                .setContentDescription(getString(R.string.accessibility_id_fragment_reg_prop_search_btn_top_property));
                    }
                }
            }
        }

        /**
         * Looks up the row's views once per holder, so binding does not repeat findViewById calls.
         */
        class UserRegistrationPropertyViewHolder extends RecyclerView.ViewHolder {
            private final View mItemView;
            private final ImageView mImageView;
            private final ProgressBar mProgressBar;
            private final TextView mNameTextView;
            private final TextView mAddressTextView;
            private final TextView mCityStateZipTextView;

            public View getItemView() {
                return mItemView;
            }

            ImageView getImageView() {
                return mImageView;
            }

            ProgressBar getProgressBar() {
                return mProgressBar;
            }

            TextView getNameTextView() {
                return mNameTextView;
            }

            TextView getAddressTextView() {
                return mAddressTextView;
            }

            TextView getCityStateZipTextView() {
                return mCityStateZipTextView;
            }

            UserRegistrationPropertyViewHolder(View itemView) {
                super(itemView);
                mItemView = itemView;
                mImageView = (ImageView) itemView.findViewById(R.id.img_list_item_property_photo);
                mProgressBar = (ProgressBar) itemView.findViewById(R.id.progressbar_list_item_property_photo);
                mNameTextView = (TextView) itemView.findViewById(R.id.lbl_list_item_property_name);
                mAddressTextView = (TextView) itemView.findViewById(R.id.lbl_list_item_property_address);
                mCityStateZipTextView = (TextView) itemView.findViewById(R.id.lbl_list_item_property_city_state_zip);
            }
        }

    }
}
