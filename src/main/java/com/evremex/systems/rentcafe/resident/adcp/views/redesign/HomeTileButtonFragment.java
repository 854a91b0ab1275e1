/*
 * Builds a two-column grid of home-screen tiles and starts whatever a tapped tile points to. The
 * tile list comes from server menu items, which are resolved through CustomNavigationView against
 * the stored custom pages and the resident profile. When no menu items are stored, a fixed list is
 * used instead, with each tile gated by a profile flag. OnEvent stores new menu items or custom
 * pages in fields and then replaces the adapter with one built from the current data. A tap goes
 * through navToLink, which opens a contact picker, the review dialog or the tile's activity. A
 * call from the picker may first wait for CALL_PHONE, with the chosen number parked in a field
 * until the permission result arrives.
 */
package com.evremex.systems.rentcafe.resident.adcp.views.redesign;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.classes.CustomPage;
import com.evremex.systems.rentcafe.resident.adcp.classes.MenuItemData;
import com.evremex.systems.rentcafe.resident.adcp.classes.ResidentContact;
import com.evremex.systems.rentcafe.resident.adcp.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.adcp.controls.IconActionDropDown;
import com.evremex.systems.rentcafe.resident.adcp.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;
import com.evremex.systems.rentcafe.resident.adcp.utils.PropertyRatingReview;
import com.evremex.systems.rentcafe.resident.adcp.views.BlankActivity;
import com.evremex.systems.rentcafe.resident.adcp.views.CommonActivity;
import com.evremex.systems.rentcafe.resident.adcp.views.ConciergeReservationsFragment;
import com.evremex.systems.rentcafe.resident.adcp.views.PropertyAnnouncementFragment;
import com.evremex.systems.rentcafe.resident.adcp.views.PropertyContactUsEmailComposeFragment;
import com.evremex.systems.rentcafe.resident.adcp.views.PropertyEventsFragment;
import com.evremex.systems.rentcafe.resident.adcp.views.SmartHomeFragment;

import java.util.ArrayList;

// display tile menu using a grid layout
// Tiles without a header are shown as blank fillers.

public class HomeTileButtonFragment extends Fragment implements HomeActivity.HomeActivityListener {
    public static final String FRAGMENT_NAME = "fragment_home_tile_button";
    /**
     * Request code passed to requestPermissions for CALL_PHONE and matched in
     * onRequestPermissionsResult. This fragment makes only this one kind of request.
     */
    private static final int PERMISSION_REQUEST_CODE_CALL_PHONE = 0;
    private RecyclerView mRecycler;
    /**
     * Menu items stored from event code 6. Until that event arrives the list is empty, so
     * getGridLinks(mTileData) falls back to the static tile list.
     */
    private ArrayList<MenuItemData> mTileData = new ArrayList<>();
    /**
     * Custom pages stored from event code 7. CustomPage and ItemOfInterest tiles are resolved
     * against this list.
     */
    private ArrayList<CustomPage> mCustomPages = new ArrayList<>();
    /**
     * Holds the number picked in the contact menu while the permission dialog is open, because the
     * permission callback carries only the request code and results.
     */
    private String mPhoneNumberToCall;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.fragment_home_tile_button, container, false);
        mRecycler = view.findViewById(R.id.grid_fragment_re_home_tile_grid);
        int columnCount = 2;
        // Two columns. The static fallback pads its list to an even count to fill every row, so
        // changing this value needs the same change in that padding.
        mRecycler.setLayoutManager(new GridLayoutManager(getActivity().getBaseContext(), columnCount));
        // Usually mTileData is still empty at this point, so the first grid shows the static tiles
        // until OnEvent delivers menu items and rebuilds the adapter.
        TileGridAdapter mAdapter = new TileGridAdapter(getActivity().getBaseContext(), getGridLinks(mTileData));
        mRecycler.setAdapter(mAdapter);
        // Turns off the grid's own nested scrolling, so scrolling is left to an enclosing
        // scrolling parent, if there is one.
        mRecycler.setNestedScrollingEnabled(false);
        return view;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST_CODE_CALL_PHONE) {
            // grantResults can be empty when the request is cancelled, so its length is checked
            // before the first entry is read. On a denial nothing happens and the parked number
            // stays stored.
            if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                onHasCallPhonePermission(mPhoneNumberToCall);
            }
        }
    }

    /**
     * Keeps the server order of the menu items. CustomPage and ItemOfInterest items are looked up
     * by object pointer in mCustomPages, Standard items are looked up by key against the profile,
     * and anything that resolves to null or has another type is dropped. Contact Us is then
     * appended unless the resident is a student guarantor. Example: three items, one of whose
     * pages is not found, give two tiles plus Contact Us, which is three, and the odd count is
     * left unpadded.
     */
    private ArrayList<GridLink> getGridLinks(final ArrayList<MenuItemData> tileData) {
        ResidentProfile selectedProfile = Common.getResidentProfile(getActivity());
        // A null or empty list means no menu items have been stored yet, so the static list is
        // built instead.
        if (getActivity() == null || tileData == null || tileData.size() == 0) {
            // fail over to the old way if tile data is missing
            return getGridLinks();
        }
        ArrayList<GridLink> gridLinks = new ArrayList<>();
        CustomNavigationView.GridLink navLink;
        for (MenuItemData tileItem : tileData) {
            if (tileItem.getType() == MenuItemData.MenuItemType.CustomPage || tileItem.getType() == MenuItemData.MenuItemType.ItemOfInterest) {
                // The item's icon and caption are passed to the lookup together with the pages
                // stored by the latest event 7.
                navLink = CustomNavigationView.GetCustomPageLinkForId(getContext(), mCustomPages, tileItem.getObjectPointer(), tileItem.getIcon(), tileItem.getCaption());
                if (navLink != null) {
                    // Server-resolved links are wrapped in this fragment's GridLink, so the
                    // adapter handles one tile type whichever source built it.
                    gridLinks.add(new GridLink(navLink));
                }
            } else if (tileItem.getType() == MenuItemData.MenuItemType.Standard) {
                navLink = CustomNavigationView.GetLinkForKey(getContext(), selectedProfile, tileItem, true);
                if (navLink != null) {
                    gridLinks.add(new GridLink(navLink));
                }
            }
        }
        // Now add in contact us if needed
        if (!selectedProfile.isStudentGuarantor()) {
            // This tile has no extras. navToLink recognises it by its header text, so the header
            // must stay equal to menu_contact_us.
            gridLinks.add((new GridLink(getString(R.string.menu_contact_us), ContextCompat.getDrawable(getActivity(), R.drawable.ic_phone_call), BlankActivity.class, null, getString(R.string.acc_id_home_contact_us))));
        }
        // no blank filler items here; only the selected tiles are shown
        return gridLinks;
    }

    // OLD WAY OF SHOWING A STATIC LIST OF TILES
    private ArrayList<GridLink> getGridLinks() {
        // Tiles are added in a fixed order: Maintenance, Reservations, then Smart Home or else
        // Bulletin Board, then Events and Announcements, then Contact Us. Each tile depends on a
        // profile flag, and the finished list is padded to an even count.
        ArrayList<GridLink> gridLinks = new ArrayList<>();
        // Strings and drawables need the activity, so without one an empty list is returned and
        // the grid shows no tiles.
        if (getActivity() == null) {
            return gridLinks;
        }
        // The variable is reused, but each tile gets a new Bundle, so no tile's extras carry keys
        // from another tile.
        Bundle extras;
        // use same bundle key for all common activities
        final String BUNDLE_KEY_COMMONACTIVITY_TYPE = "bundle_key_common_activity_type";

        // When adding items to the tile, make sure you use the string resource to get the proper translation
        // MAINTENANCE
        ResidentProfile selectedProfile = Common.getResidentProfile(getActivity());
        if (!selectedProfile.shouldHideMaintenanceRequest()) {
            extras = new Bundle();
            // Type 0 is the value this tile sends to CommonActivity; the bulletin board tile sends
            // 2 under the same key.
            extras.putInt(BUNDLE_KEY_COMMONACTIVITY_TYPE, 0);
            // Request code 11 is read back in navToLink and handed to startActivityForResult. The
            // host activity can then tell that the result came from this screen.
            extras.putInt("KEY_START_ACTIVITY_FOR_RESULT_CODE", 11);
            gridLinks.add(new GridLink(getString(R.string.menu_wo), ContextCompat.getDrawable(getActivity(), R.drawable.ic_maintenance), CommonActivity.class, extras, getString(R.string.acc_id_home_maintenance)));
        }
        // RESERVATIONS
        if (!selectedProfile.shouldHideConcierge()) {
            extras = new Bundle();
            // BlankActivity gets the canonical name of the fragment to host and a title for it,
            // both under string keys.
            extras.putString("bundle_key_start_with_fragment_name", ConciergeReservationsFragment.class.getCanonicalName());
            extras.putString("bundle_key_fragment_title", getString(R.string.menu_concierge_reservation_history));
            // Request code 12 marks results coming back from the reservations screen, in the same
            // way as 11 does for maintenance.
            extras.putInt("KEY_START_ACTIVITY_FOR_RESULT_CODE", 12);
            gridLinks.add(new GridLink(getString(R.string.menu_concierge_reservations), ContextCompat.getDrawable(getActivity(), R.drawable.ic_concierge_tile), BlankActivity.class, extras, getString(R.string.acc_id_home_reservations)));
        }

        // SMART HOME
        if (selectedProfile.shouldShowSmartHome()) {
            extras = new Bundle();
            extras.putString("bundle_key_start_with_fragment_name", SmartHomeFragment.class.getCanonicalName());
            gridLinks.add(new GridLink(getString(R.string.menu_smart_home),  ContextCompat.getDrawable(getActivity(), R.drawable.ic_smart_home), BlankActivity.class, extras, getString(R.string.acc_id_home_smart_home)));
        } else {
            // BULLETIN BOARD
            if (selectedProfile.showBulletinBoard()) {
                extras = new Bundle();
                extras.putInt(BUNDLE_KEY_COMMONACTIVITY_TYPE, 2);
                gridLinks.add(new GridLink(getString(R.string.menu_property_bulletin_board), ContextCompat.getDrawable(getActivity(), R.drawable.ic_bulleting_board), CommonActivity.class, extras, getString(R.string.acc_id_home_bulletin_board)));
            }
        }
        //   EVENTS
        if (!selectedProfile.isStudentGuarantor()) {
            // Events and Announcements share the guarantor check, so either both tiles appear or
            // neither does.
            extras = new Bundle();
            extras.putString("bundle_key_start_with_fragment_name", PropertyEventsFragment.class.getCanonicalName());
            gridLinks.add(new GridLink(getString(R.string.menu_property_events), ContextCompat.getDrawable(getActivity(), R.drawable.ic_calendar), BlankActivity.class, extras, getString(R.string.acc_id_home_events)));
            // ANNOUNCEMENTS
            extras = new Bundle();
            extras.putString("bundle_key_start_with_fragment_name", PropertyAnnouncementFragment.class.getCanonicalName());
            // Only the title passed to the hosted fragment is upper-cased; the tile header keeps
            // its normal case.
            extras.putString("bundle_key_fragment_title", getString(R.string.menu_property_announcements).toUpperCase());
            gridLinks.add(new GridLink(getString(R.string.menu_property_announcements), ContextCompat.getDrawable(getActivity(), R.drawable.ic_megaphone), BlankActivity.class, extras, getString(R.string.acc_id_home_announcements)));

        }
        //   CONTACT US
        if (!selectedProfile.isStudentGuarantor()) {
            gridLinks.add(new GridLink(getString(R.string.menu_contact_us), ContextCompat.getDrawable(getActivity(), R.drawable.ic_phone_call), BlankActivity.class, null, getString(R.string.acc_id_home_contact_us)));
        }

        // With no tiles at all, four blanks fill two full rows of the two-column grid.
        if (gridLinks.size() == 0) {
            // fill the empty grid with blank items
            gridLinks.add(new GridLink(null, null, null, null));
            gridLinks.add(new GridLink(null, null, null, null));
            gridLinks.add(new GridLink(null, null, null, null));
            gridLinks.add(new GridLink(null, null, null, null));
        }
        else if (gridLinks.size() % 2 != 0) {  // 2 per row, matching the column count in setLayoutManager
            // add extra blank item so that the number of items are perfectly divided by the number of columns
            gridLinks.add(new GridLink(null, null, null, null));
        }

        // Example: all six tiles shown give 6, which is not padded. Hiding Maintenance gives 5, so
        // one blank is added to make 6, which is three full rows.
        return gridLinks;
    }

    /**
     * Chooses what to do by the tile's header text. Contact Us opens a picker of the host's
     * contacts, the review tile opens a rating dialog, and any other tile with a class starts that
     * activity. Blank fillers never reach here, because the adapter sets no click listener for
     * them.
     */
    private void navToLink(final GridLink gridLink) {
        Intent intent;
        Bundle extras;

        //Check for a null activity Class and throw it out since this is the contact us section
        if (gridLink.getHeader().equals(getString(R.string.menu_contact_us))) {
            // The email branch below starts this class, so a Contact Us tile without one does
            // nothing.
            if (gridLink.getActivityClass() == null) {
                return;
            }

            // Taps on Contact Us are ignored until the profile reports the resident contact task
            // as completed.
            if (!Common.getResidentProfile(getActivity()).isResidentContactTaskCompleted()) {
                return;
            }

            // Contacts are read from a HomeActivity field, so any other host activity stops here.
            if (getActivity() == null || !((getActivity()) instanceof HomeActivity)) {
                return;
            }

            ArrayList<ResidentContact> residentContacts = ((HomeActivity) getActivity()).mResidentContacts;
            if (residentContacts == null || residentContacts.size() == 0) {
                String message =  getString(R.string.contact_us_unavailable);
                Common.createInformationDialog(getActivity(), "", message);
            }

            IconActionDropDown contactUsMenu = new IconActionDropDown(getActivity());
            contactUsMenu.setObjects(residentContacts);
            contactUsMenu.setTitle(getString(R.string.menu_contact_us));
            // objectIndex is checked against the list bounds before use. A contact with a phone
            // number leads to a call, and one without leads to the email compose screen.
            contactUsMenu.setOnOptionSelectedListener((view, selection, objectIndex) -> {
                if (residentContacts != null && objectIndex >= 0 && objectIndex < residentContacts.size()) {
                    ResidentContact residentContact = residentContacts.get(objectIndex);
                    if (residentContact.getPhoneNumber() != null && residentContact.getPhoneNumber().length() > 0) {
                        // Without the permission, the number is parked and the call goes on in
                        // onRequestPermissionsResult once the permission is granted.
                        if (!Common.hasCallPhonePermission(getActivity())) {
                            mPhoneNumberToCall = residentContact.getPhoneNumber();
                            requestPermissions(new String[] { Manifest.permission.CALL_PHONE}, PERMISSION_REQUEST_CODE_CALL_PHONE );
                        } else {
                            onHasCallPhonePermission(residentContact.getPhoneNumber());
                        }

                    } else {
                        //Email a team
                        Bundle bundle = new Bundle();
                        // The contact is put in an inner bundle stored under the
                        // start-fragment-args key, next to the fragment name and the profile.
                        bundle.putSerializable("bundle_key_contact", residentContact);

                        Bundle emailExtras = new Bundle();
                        emailExtras.putString("bundle_key_start_with_fragment_name", PropertyContactUsEmailComposeFragment.class.getCanonicalName());
                        emailExtras.putSerializable("bundle_key_selected_profile", Common.getResidentProfile(getActivity()));
                        emailExtras.putParcelable("bundle_key_start_fragment_with_args", bundle);

                        // Starts the tile's own activity class with plain startActivity, so no
                        // result code comes back, unlike other tiles.
                        Intent emailIntent = new Intent(getActivity(), gridLink.getActivityClass());
                        emailIntent.putExtras(emailExtras);
                        getActivity().startActivity(emailIntent);
                        // fade between screens
                        getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                    }
                }
            });
            contactUsMenu.showOptionsDialog();

            // All other cases
        } else {
            //Check to see if the gridLink is for Review
            if (gridLink.getHeader().equalsIgnoreCase(getString(R.string.menu_property_review))) {
                // Matched ignoring case, and it opens a dialog instead of an activity, so this
                // tile's class and extras are never used.
                PropertyRatingReview.showPropertyReviewCategoryDialog(getActivity());
            } else {
                if (gridLink.getActivityClass() == null) {
                    return;
                }
                intent = new Intent(getActivity(), gridLink.getActivityClass());
                // When the tile has extras, the profile is written into that stored Bundle itself,
                // so each tap overwrites it with the current profile.
                extras = gridLink.getExtras() != null ? gridLink.getExtras() : new Bundle();
                extras.putSerializable("bundle_key_selected_profile", Common.getResidentProfile(getActivity()));
                // use the request code from the extras if present, otherwise 0
                int startCode = extras.containsKey("KEY_START_ACTIVITY_FOR_RESULT_CODE") ? extras.getInt("KEY_START_ACTIVITY_FOR_RESULT_CODE") : 0;
                intent.putExtras(extras);
                // Called on the activity, so any result goes to the host activity's
                // onActivityResult, not to this fragment.
                getActivity().startActivityForResult(intent, startCode);
                // fade between screens
                getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        }
    }

    /**
     * Describes one tile. A null header marks a blank filler, which the adapter shows with no
     * icon, no text and no click action.
     */
    protected class GridLink {
        private final Class<?> mActivityClass;
        private final String mHeader;
        private final Bundle mExtras;
        private final Drawable mIcon;
        /**
         * Not final because only the five-argument constructor sets it. Tiles built any other way
         * keep null.
         */
        private String mAccessibilityId;

        Class<?> getActivityClass() {
            return mActivityClass;
        }

        String getHeader() {
            return mHeader;
        }

        Drawable getIcon() {
            return mIcon;
        }

        Bundle getExtras() {
            return mExtras;
        }

        String getAccessibilityId() {
            return mAccessibilityId;
        }

        /**
         * Used with all arguments null to make the blank filler tiles.
         */
        GridLink(String header, Drawable iconResource, Class<?> nonManagerActivity, Bundle extras) {
            this.mHeader = header;
            this.mIcon = iconResource;
            this.mActivityClass = nonManagerActivity;
            this.mExtras = extras;
        }

        GridLink(String header, Drawable iconResource, Class<?> nonManagerActivity, Bundle extras, String accessibilityId) {
            this.mHeader = header;
            this.mIcon = iconResource;
            this.mActivityClass = nonManagerActivity;
            this.mExtras = extras;
            this.mAccessibilityId = accessibilityId;
        }
        // create grid link from Custom Navigation controls grid link to have the same iterator for both grid link types
        GridLink(CustomNavigationView.GridLink gLink) {
            this.mHeader = gLink.getTitle();
            // Loads the drawable through the host activity, so the fragment must be attached. A
            // link without an icon gets the circle outline instead.
            this.mIcon = ContextCompat.getDrawable(getActivity(), gLink.getIcon() == null ? R.drawable.ic_circle_outline : gLink.getIcon());
            this.mActivityClass = gLink.getActivityClass();
            this.mExtras = gLink.getExtras();
        }
    }

    /**
     * Creates one tile view per GridLink in the list it was given. OnEvent replaces the whole
     * adapter instead of changing this list.
     */
    protected class TileGridAdapter extends RecyclerView.Adapter<TileGridAdapter.ViewHolder> {
        private final LayoutInflater mLayoutInflater;
        ArrayList<GridLink> mData;

        TileGridAdapter(Context context, ArrayList<GridLink> data) {
            mData = data;
            mLayoutInflater = LayoutInflater.from(context);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = mLayoutInflater.inflate(R.layout.view_grid_tile_item, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            final GridLink gl = mData.get(position);
            if (gl.getHeader() != null) {

                holder.getIconImage().setImageDrawable(gl.getIcon());
                // SRC_IN keeps only the drawable's shape and paints it in the tertiary colour,
                // which replaces the icon's own colours.
                holder.getIconImage().setColorFilter(ColorManager.getInstance().getColor(getActivity(), R.color.tertiary), android.graphics.PorterDuff.Mode.SRC_IN);
                holder.getIconImage().setBackgroundColor(Color.TRANSPARENT); // no circle background behind the icon
                holder.getHeaderText().setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                holder.getHeaderText().setText(gl.getHeader());
                holder.getHeaderText().setBackgroundColor(Color.TRANSPARENT); // no dark background behind the text
                holder.getHeaderText().setTextColor(ColorManager.getInstance().getColor(getContext(), R.color.c_text_color_base));
                // The lambda keeps the GridLink bound at this position, and the tap goes to
                // navToLink.
                holder.getContentView().setOnClickListener(v -> navToLink(gl));

                // The accessibility id is set as the content description only when Common.IS_QA is
                // set. Tiles built from server links have none, so theirs is null.
                if (Common.IS_QA) {
                    holder.getContentView().setContentDescription(gl.getAccessibilityId());
                }
            }
            else {
                // blank menu item for filler purposes
                holder.getIconImage().setVisibility(View.GONE);
                holder.getHeaderText().setVisibility(View.GONE);
            }
            // tile background color
            holder.getContentView().setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.background_dark_content));
        }

        @Override
        public int getItemCount() {
            return mData.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            private final View mContentView;
            private final TextView mHeaderText;
            private final ImageView mIconImage;

            View getContentView() {
                return mContentView;
            }

            TextView getHeaderText() {
                return mHeaderText;
            }

            ImageView getIconImage() {
                return mIconImage;
            }

            /**
             * Looks up the header and icon views once per holder, so binding does not search the
             * view tree again.
             */
            public ViewHolder (View view) {
                super(view);
                mContentView = view;
                mHeaderText = view.findViewById(R.id.view_grid_tile_item_header);
                mIconImage = view.findViewById(R.id.view_grid_tile_item_icon);
            }
        }
    }

    @Override
    // rebuilds the tile grid when tile data, custom pages or a refresh event arrive
    public void OnEvent(int eventCode, Bundle bundle) {
        try {
            // An event that arrives before the view exists is skipped entirely, and its data is
            // not stored.
            if (getActivity() != null && mRecycler != null) {
                // Event 6 carries a serialized menu-item list. A value of another type fails the
                // cast, and the catch below logs the exception.
                if (eventCode == 6 && bundle != null && bundle.containsKey("ARG_TILE_ITEMS")) {
                    setTileData((ArrayList<MenuItemData>) bundle.getSerializable("ARG_TILE_ITEMS"));
                    // redraw tile menu
                    TileGridAdapter mAdapter = new TileGridAdapter(getActivity().getBaseContext(), getGridLinks(mTileData));
                    mRecycler.setAdapter(mAdapter);
                }
                // pick up custom page data and redraw
                if (eventCode == 7 && bundle != null && bundle.containsKey("ARG_CUSTOM_PAGES")) {
                    // After the pages are stored, the grid is rebuilt from the current mTileData,
                    // so CustomPage tiles can now be resolved.
                    setCustomPages((ArrayList<CustomPage>) bundle.getSerializable("ARG_CUSTOM_PAGES"));
                    TileGridAdapter mAdapter = new TileGridAdapter(getActivity().getBaseContext(), getGridLinks(mTileData));
                    mRecycler.setAdapter(mAdapter);
                }
                // refresh the tile grid
                if (eventCode == 2) {
                    // Event 2 rebuilds the grid from the stored data, which picks up any change in
                    // the resident profile's flags.
                    TileGridAdapter mAdapter = new TileGridAdapter(getActivity().getBaseContext(), getGridLinks(mTileData));
                    mRecycler.setAdapter(mAdapter);
                }
            }
        }catch (Exception e) {Common.logException(e);}
    }

    private void setTileData (ArrayList<MenuItemData> tileData) {
        // Keeps the list reference as given. A null list makes the next build fall back to the
        // static tiles.
        mTileData = tileData;
    }

    private void setCustomPages(ArrayList<CustomPage> customPages) {mCustomPages =  customPages;}

    /**
     * Reached directly when the permission is already held, or later from the permission callback.
     */
    private void onHasCallPhonePermission( String phoneNumberToCall) {
        // The permission callback can come after the activity has started finishing, so the call
        // is skipped in that case.
        if (getActivity() == null || !(getActivity() instanceof HomeActivity) || getActivity().isFinishing()) {
            return;
        }
        try {
            if (phoneNumberToCall == null || phoneNumberToCall.length() == 0) {
                // A null or empty number is replaced by the property phone number from the
                // profile.
                phoneNumberToCall = Common.getResidentProfile(getActivity()).getPropertyPhoneNumber();
            }
            // Example: a contact number of 5551234 becomes the URI tel:5551234.
            String phoneNumber = "tel:" + phoneNumberToCall;
            // ACTION_CALL places the call without the dialer's confirmation, which is why
            // CALL_PHONE is needed. A SecurityException, for example when the permission is
            // withdrawn, is caught and logged.
            Intent callIntent = new Intent(Intent.ACTION_CALL);
            callIntent.setData(Uri.parse(phoneNumber));
            getActivity().startActivity(callIntent);
        } catch (SecurityException securityException) {
            Common.logException(securityException);
        }
    }
}
