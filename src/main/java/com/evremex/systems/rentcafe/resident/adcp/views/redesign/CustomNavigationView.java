/*
 * Builds the app's side navigation drawer: a header with profile-switch, back/logout and day-night
 * buttons, above a two-level ExpandableListView of GridLink entries. The entries come from one of
 * two sources. Server-supplied MenuItemData items are each turned into a link by GetLinkForKey or
 * GetCustomPageLinkForId and filtered by ResidentProfile flags; when no items were set, a fixed
 * default menu is built from the same profile flags. Callers set menu items, custom pages,
 * listener and activity, then call initView, which rebuilds mLinks and a new adapter over it. A
 * tap on a leaf row, a childless group row or the switch-profile button hands a GridLink to the
 * MenuLinkListener, while groups with children just expand or collapse.
 */
package com.evremex.systems.rentcafe.resident.adcp.views.redesign;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.content.ContextCompat;

import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.classes.CustomPage;
import com.evremex.systems.rentcafe.resident.adcp.classes.MenuItemData;
import com.evremex.systems.rentcafe.resident.adcp.classes.MenuItemData.MenuItemType;
import com.evremex.systems.rentcafe.resident.adcp.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.adcp.controls.IconTextView;
import com.evremex.systems.rentcafe.resident.adcp.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;
import com.evremex.systems.rentcafe.resident.adcp.utils.Translator;
import com.evremex.systems.rentcafe.resident.adcp.views.BlankActivity;
import com.evremex.systems.rentcafe.resident.adcp.views.CommonActivity;
import com.evremex.systems.rentcafe.resident.adcp.views.ConciergeAuthorizedGuestsFragment;
import com.evremex.systems.rentcafe.resident.adcp.views.ConciergeAwayNoticesFragment;
import com.evremex.systems.rentcafe.resident.adcp.views.ConciergeKeysFragment;
import com.evremex.systems.rentcafe.resident.adcp.views.ConciergePackagesFragment;
import com.evremex.systems.rentcafe.resident.adcp.views.ConciergePreferenceFragment;
import com.evremex.systems.rentcafe.resident.adcp.views.ConciergeReservationStepOneFragment;
import com.evremex.systems.rentcafe.resident.adcp.views.ConciergeReservationsFragment;
import com.evremex.systems.rentcafe.resident.adcp.views.CustomPageFragment;
import com.evremex.systems.rentcafe.resident.adcp.views.FingerprintActivity;
import com.evremex.systems.rentcafe.resident.adcp.views.InformationActivity;
import com.evremex.systems.rentcafe.resident.adcp.views.InspectionHomeFragment;
import com.evremex.systems.rentcafe.resident.adcp.views.PaymentAccountsFragment;
import com.evremex.systems.rentcafe.resident.adcp.views.PaymentAutopayStartFragment;
import com.evremex.systems.rentcafe.resident.adcp.views.PaymentBalanceFragment;
import com.evremex.systems.rentcafe.resident.adcp.views.PaymentMakeOneTimeActivity;
import com.evremex.systems.rentcafe.resident.adcp.views.PaymentRecentActivityFragment;
import com.evremex.systems.rentcafe.resident.adcp.views.ProfileFragment;
import com.evremex.systems.rentcafe.resident.adcp.views.ProfileSelectionActivity;
import com.evremex.systems.rentcafe.resident.adcp.views.PropertyAnnouncementFragment;
import com.evremex.systems.rentcafe.resident.adcp.views.PropertyEventsFragment;
import com.evremex.systems.rentcafe.resident.adcp.views.PropertyNotificationsFragment;
import com.evremex.systems.rentcafe.resident.adcp.views.PropertyRSVPsFragment;
import com.evremex.systems.rentcafe.resident.adcp.views.PushNotificationSettingsFragment;
import com.evremex.systems.rentcafe.resident.adcp.views.RequestNewFragment;
import com.evremex.systems.rentcafe.resident.adcp.views.SmartHomeFragment;
import com.evremex.systems.rentcafe.resident.adcp.views.WebViewFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The header layout is inflated once in the constructor and added as this view's child; the list
 * lives inside that header's container view and is replaced on each initView call.
 */
public class CustomNavigationView extends RelativeLayout {

	/**
	 * One drawer entry: a title, an optional activity class with launch extras, an icon resource
	 * and an accessibility description. An entry with a non-empty sub-option list is a group that
	 * expands; one with an empty list is a leaf whose click is forwarded to the listener.
	 */
	public static class GridLink {
		String mTitle;
		Class<?> mActivityClass;
		Bundle mExtras;
		/**
		 * Children of this entry. Only one level is rendered as rows; deeper sub-options still
		 * count toward getChildCount.
		 */
		ArrayList<GridLink> mSubOptions;
		/**
		 * Drawable resource id; it can be null only for entries made with the group constructor,
		 * because the leaf constructor substitutes the circle outline.
		 */
		Integer mIcon;

		/**
		 * Read directly by the adapter in QA builds and compared by getDefaultMenuLinks(ArrayList)
		 * to find the More group, so its text also serves as an identifier.
		 */
		String mContentDescription;

		/**
		 * Decides between expanding and launching in both click listeners, and whether the spoken
		 * row label gets an expanded or collapsed suffix.
		 */
		boolean hasOptions() {
			return mSubOptions.size() > 0;
		}

		/**
		 * Group constructor: keeps the given list as the sub-option list, so later adds through
		 * getSubOptions() go into that same list object, and leaves the icon null when null is
		 * passed. It sets no activity or extras, so a childless group that is tapped reaches the
		 * listener with a null activity class.
		 */
		GridLink(String title, ArrayList<GridLink> options, Integer icon, String contentDescription) {
			mTitle = title;
			mSubOptions = options;

			mExtras = null;
			mActivityClass = null;
			mIcon = icon;

			mContentDescription = contentDescription;
		}

		/**
		 * Leaf constructor: starts with a new empty sub-option list, but
		 * getDefaultMenuLinks(ArrayList) may later add children through mSubOptions and so turn a
		 * leaf into a group.
		 */
		public GridLink(String title, Class<?> c, Bundle extras, Integer icon, String contentDescription) {
			mTitle = title;
			mActivityClass = c;
			mExtras = extras;
			mSubOptions = new ArrayList<>();
			mIcon = icon;
			// Every leaf therefore has a non-null icon, and getChildView compares icons against
			// this id to tell placeholder icons from configured ones.
			if (icon == null) {
				mIcon = R.drawable.ic_circle_outline;
			}
			mContentDescription = contentDescription;
		}

		public String getTitle() {
			return mTitle;
		}
		
		Class<?> getActivityClass() {
			return mActivityClass;
		}
		
		public Bundle getExtras() {
			return mExtras;
		}
		
		ArrayList<GridLink> getSubOptions() {
			return mSubOptions;
		}

		public String getContentDescription() {
			return mContentDescription;
		}

		/**
		 * Counts all descendants recursively: each direct option counts one, plus its own
		 * descendants. Example: two options, the second having three of its own, gives 1 + (1 + 3)
		 * = 5. The adapter uses a non-zero result to show the expand arrow, and
		 * getDefaultMenuLinks(ArrayList) uses zero to find an empty More group.
		 */
		int getChildCount() {
			int count = 0;
			for (GridLink option : getSubOptions()) {
				count++;
				if (option.hasOptions()) {
					count += option.getChildCount();
				}
			}
			return count;
		}

		public Integer getIcon() {
			return mIcon;
		}

	}
	
	protected Context mContext;
	/**
	 * Server-supplied menu definition; null or empty makes getDefaultMenuLinks fall back to the
	 * built-in menu. It is read only when links are rebuilt.
	 */
	protected ArrayList<MenuItemData> mMenuItems;
	/**
	 * Pages listed under More and searched by id in GetCustomPageLinkForId; setCustomPages and the
	 * default builder both replace null with an empty list.
	 */
	protected ArrayList<CustomPage> mCustomPages;

	/**
	 * Root of the inflated header layout, holding the title label, the header buttons and the list
	 * container.
	 */
	protected RelativeLayout mTitle;

	protected LinearLayout mListContainer;
	protected ExpandableListView mView;
	/**
	 * Replaced by every initView call; each adapter reads the mLinks list that existed when it was
	 * created.
	 */
	public ExpandableListAdapter mAdapter;
	/**
	 * Used as a bundle key, not a value: links that need one store an int request code under it,
	 * namely 4 for switching profile, 7 for the profile screen, 10 for one-time payment, 11 for
	 * maintenance and leasing requests and 12 for reservations.
	 */
	public static final String START_ACTIVITY_FOR_RESULT_CODE ="KEY_START_ACTIVITY_FOR_RESULT_CODE";
	/**
	 * Current entries, rebuilt from mMenuItems by the constructor and by initView. The click
	 * listeners index into it by group position, so it has to stay the same list the adapter was
	 * built from.
	 */
	protected ArrayList<GridLink> mLinks;

	/**
	 * Receives every link a tap resolves to; while it is null, taps on leaves and on the
	 * switch-profile button do nothing.
	 */
	protected MenuLinkListener mMenuLinkListener = null;
	/**
	 * Set by the constructor only when the context is an Activity, otherwise through setActivity.
	 * It is used for the profile lookup, the theme toggle, the back action and the switch-profile
	 * visibility check.
	 */
	protected Activity mActivity = null;

	/**
	 * Only stores the items; the drawer reflects them after the next initView call.
	 */
	public void setMenuItems(ArrayList<MenuItemData> menuItems) {
		mMenuItems = menuItems;
	}

	public void setMenuLinkListener(MenuLinkListener listener) {
		mMenuLinkListener = listener;
	}

	/**
	 * A null list is stored as an empty one so lookups can iterate it directly; like menu items,
	 * the change shows only after initView.
	 */
	public void setCustomPages(ArrayList<CustomPage> customPages) {
		if (customPages == null) {
			customPages = new ArrayList<>();
		}
		mCustomPages = customPages;
	}

	public CustomNavigationView(Context context) {
		this(context, null);
	}
	
	public CustomNavigationView(final Context context, AttributeSet attrs) {
		this(context, attrs, 0);

	}

	/**
	 * Inflates the header, wires its three buttons and builds an initial mLinks. Because
	 * mMenuItems is still null at this point, that first build always takes the default-menu path,
	 * which reads the resident profile through mActivity and may create mCustomPages.
	 */
	@SuppressWarnings("deprecation")
	public CustomNavigationView(final Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		mContext = context;
		if (mContext instanceof Activity) {
			mActivity = (Activity) mContext;
		}

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// No list view exists yet; initView builds mLinks again before creating one, so the
		// entries actually shown are decided there.
		mLinks = getDefaultMenuLinks(mMenuItems);

		// Inflated with attachToRoot false and then added explicitly, so the header's layout
		// params come from its XML root.
		mTitle = (RelativeLayout) inflater.inflate(R.layout.drawer_nav_header, this, false);
		mListContainer = mTitle.findViewById(R.id.container_drawer_nav_header_list);

		addView(mTitle);

		// A white-label company id or property id above zero hides the header title label; with
		// both at zero it stays visible.
		boolean isWLCompany = Common.getWhiteLabelCompany() > 0;
		boolean isWLProperty = Common.getWhiteLabelProperty() > 0;
		boolean isWhiteLabelCompany = isWLCompany || isWLProperty;

		mTitle.findViewById(R.id.lbl_drawer_nav_header_title).setVisibility(isWhiteLabelCompany ? GONE : VISIBLE);

		// Builds a one-off link instead of starting an activity here, so switching profile goes
		// through the same listener path as menu rows. The extras ask for resident profiles to be
		// included and carry request code 4.
		mTitle.findViewById(R.id.img_drawer_nav_header_switch_profile).setOnClickListener(v -> {
		    Bundle extras = new Bundle();
		    extras.putBoolean("include_res_profiles", true);
		    extras.putInt(START_ACTIVITY_FOR_RESULT_CODE, 4);
		    GridLink link = new GridLink("Switch Profile", ProfileSelectionActivity.class, extras, null,
                    getContext().getString(R.string.acc_id_menu_button_profiles));
		    if (mMenuLinkListener != null) {
		        mMenuLinkListener.onMenuItemClicked(link);
		    }
		});
		View closeImage = mTitle.findViewById(R.id.img_drawer_nav_header_logout);
		closeImage.setContentDescription(context.getString(R.string.acc_id_navigation_logout));
		// The header's close/logout button only triggers the activity's back action, and does
		// nothing when no activity is known.
		closeImage.setOnClickListener(v -> {
		    if (mActivity != null) {
		        mActivity.onBackPressed();
		    }
		});

		setLayoutParams(new LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.MATCH_PARENT, LinearLayoutCompat.LayoutParams.MATCH_PARENT));

		// In QA builds both buttons get the menu-style accessibility ids; otherwise only the
		// switch-profile button is relabelled and the logout button keeps the description set just
		// above.
		if (Common.IS_QA) {
			mTitle.findViewById(R.id.img_drawer_nav_header_switch_profile).setContentDescription(getContext().getString(R.string.acc_id_menu_button_profiles));
			mTitle.findViewById(R.id.img_drawer_nav_header_logout).setContentDescription(getContext().getString(R.string.acc_id_menu_button_logout));
		} else {
			mTitle.findViewById(R.id.img_drawer_nav_header_switch_profile).setContentDescription(getContext().getString(R.string.acc_id_navigation_profile_switch));
		}

		ImageView themeButton = mTitle.findViewById(R.id.img_drawer_nav_header_night);
        themeButton.setVisibility(VISIBLE);
        // Shows the icon of the mode a tap switches to: a day icon while night mode is on, a night
        // icon otherwise.
        themeButton.setImageResource(Common.isNightMode(mActivity) ? R.drawable.ic_day : R.drawable.ic_night);

		themeButton.setContentDescription(context.getString(R.string.acc_id_navigation_theme_switch));
		// Recreating the activity is what makes the toggled mode visible, since this view does not
		// restyle itself.
		themeButton.setOnClickListener(v -> {
		    if (mActivity != null) {
		        Common.toggleDayNightMode(mActivity);
		        mActivity.recreate();
		    }
		});

	}

	/**
	 * Single callback for every navigation choice. The link's activity class tells the receiver
	 * what to open, along with its extras; that class can be null for review entries, plain
	 * section entries and childless groups.
	 */
	public interface MenuLinkListener {
		void onMenuItemClicked(GridLink link);
	}
	
	/**
	 * Call after setMenuItems, setCustomPages and setActivity. It discards any previous list view,
	 * rebuilds mLinks, creates a new ExpandableListView with a new adapter and listeners, and adds
	 * it to the header's container. Because each call builds a new list view, expanded groups are
	 * not carried over.
	 */
	public void initView() {
		mListContainer.removeAllViews();


		mLinks = getDefaultMenuLinks(mMenuItems);

		// Group and child indicators are turned off because getGroupView adds its own arrow image;
		// dividers and scrollbars are hidden as well.
		mView = new ExpandableListView(mContext);
		mView.setGroupIndicator(null);
		mView.setChildIndicator(null);
		mView.setChildDivider(new ColorDrawable(Color.TRANSPARENT));
		mView.setDividerHeight(0);
		mView.setVerticalScrollBarEnabled(false);
		mView.setHorizontalScrollBarEnabled(false);

		// One params object shared by every row view the adapter returns: full width, height
		// wrapping the row content.
		final ViewGroup.LayoutParams E = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		mAdapter = new BaseExpandableListAdapter() {
			// Captured at creation; this list and the listeners' mLinks are the same object, so
			// group positions and clicks line up until initView replaces both.
			final ArrayList<GridLink> mOptions = mLinks;

			@Override
			public int getGroupCount() {
				return mOptions.size();
			}



			// Each child row is one direct sub-option of the group.
			@Override
			public int getChildrenCount(int groupPosition) {
				return mOptions.get(groupPosition).getSubOptions().size();
			}

			@Override
			public Object getGroup(int groupPosition) {
				return mOptions.get(groupPosition).getSubOptions();
			}

			@Override
			public Object getChild(int groupPosition, int childPosition) {
				return mOptions.get(groupPosition).getSubOptions().get(childPosition);
			}

			// Ids are plain positions and hasStableIds is false, so an id only identifies a row
			// within the current order.
			@Override
			public long getGroupId(int groupPosition) {
				return groupPosition;
			}

			@Override
			public long getChildId(int groupPosition, int childPosition) {
				return childPosition;
			}

			@Override
			public boolean hasStableIds() {
				return false;
			}

			// Reuses a recycled IconTextView when given one and rewrites its title, sizes, colors,
			// icon and description, so a row recycled from another group shows this group's data.
			@Override
			public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

				View ret = convertView;
				if (ret == null) {
					ret = new IconTextView(mContext);
				}

				GridLink link = mOptions.get(groupPosition);
				IconTextView itv = (IconTextView) ret;
				RelativeLayout rl = new RelativeLayout(getContext());
				rl.setLayoutParams(new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT));
				itv.setHeaderText(link.getTitle());
				// Horizontal padding is two tile paddings and vertical padding one, and the icon
				// below is a square of four. With a 10 px tile padding that gives 20/10/20/10
				// padding and a 40 px icon.
				itv.setPadding(2 * getResources().getDimensionPixelSize(R.dimen.tile_home_padding), getResources().getDimensionPixelSize(R.dimen.tile_home_padding), 2 * getResources().getDimensionPixelSize(R.dimen.tile_home_padding), getResources().getDimensionPixelSize(R.dimen.tile_home_padding));

				itv.getImageView().getLayoutParams().height = 4 * getResources().getDimensionPixelSize(R.dimen.tile_home_padding);;
				itv.getImageView().getLayoutParams().width = 4 * getResources().getDimensionPixelSize(R.dimen.tile_home_padding);;


				itv.setLayoutParams(E);
				itv.getImageView().setVisibility(View.VISIBLE);
				itv.setSubTextVisible(View.GONE);
				itv.setLinkTextVisible(View.GONE);
				itv.setSelected(isExpanded);

				// QA builds use the fixed accessibility id. Otherwise the row reads its title,
				// plus " expanded" or " collapsed" for groups with children, taken from the list
				// view's current state.
				if (Common.IS_QA) {
					itv.setContentDescription(link.mContentDescription);
				} else {
					String contentDescription = link.getTitle();
					if (link.hasOptions()) {
						contentDescription += mView.isGroupExpanded(groupPosition) ? " expanded" : " collapsed";
					}
					itv.setContentDescription(contentDescription);
				}

				itv.getHeader().setTextColor(ColorManager.getInstance().getColor(getContext(), R.color.c_text_color_base));
				if(link.getIcon()!=null){
					itv.setIcon(link.getIcon(), ColorManager.getInstance().getColor(mContext,R.color.tertiary));
				}
				itv.setBackgroundColor(Color.TRANSPARENT);


				// The arrow is found by tag, so a recycled row that already has one is not given a
				// second. Its image is chosen only when it is first created; later calls change
				// only its visibility.
				ImageView groupIcon = itv.findViewWithTag("groupIcon");

				if (groupIcon == null) {
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					lp.height = getResources().getDimensionPixelSize(R.dimen.icon_menu_group);;
					lp.width = getResources().getDimensionPixelSize(R.dimen.icon_menu_group);;

					lp.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
					groupIcon = new ImageView(getContext());

					groupIcon.setTag("groupIcon");
					// Up arrow when the group is expanded at creation, down otherwise, tinted with
					// the light color. API 21 and later use setTint, while older versions use a
					// SRC_IN color filter to the same effect.
					Drawable drawable = ContextCompat.getDrawable(getContext(), isExpanded ? R.drawable.ic_action_up : R.drawable.ic_action_down);

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
						drawable.setTint(ColorManager.getInstance().getColor(getContext(), R.color.c_light));
					}else{
						drawable.setColorFilter(ColorManager.getInstance().getColor(getContext(), R.color.c_light), PorterDuff.Mode.SRC_IN);
					}

					groupIcon.setImageDrawable(drawable);

					itv.addView(groupIcon, lp);
				}

				// INVISIBLE rather than GONE keeps the arrow's space, so rows with and without
				// children share one layout. Any non-zero descendant count shows it.
				groupIcon.setVisibility(link.getChildCount() > 0 ? View.VISIBLE : View.INVISIBLE);

				return ret;
			}

			@Override
			public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
					View convertView, ViewGroup parent) {
				View ret = convertView;
				if (ret == null) {
					ret = new IconTextView(mContext);
				}
				GridLink link = mOptions.get(groupPosition).getSubOptions().get(childPosition);
				IconTextView itv = (IconTextView) ret;
				itv.setHeaderText(link.getTitle());
				// Child rows are indented by six tile paddings on the left. With a 10 px tile
				// padding, a child with a configured icon gets 60/10/20/10 padding and a 40 px
				// image.
				itv.setPadding(6 * getResources().getDimensionPixelSize(R.dimen.tile_home_padding), getResources().getDimensionPixelSize(R.dimen.tile_home_padding), 2 * getResources().getDimensionPixelSize(R.dimen.tile_home_padding), getResources().getDimensionPixelSize(R.dimen.tile_home_padding));

				itv.getImageView().getLayoutParams().height = 4 * getResources().getDimensionPixelSize(R.dimen.tile_home_padding);;
				itv.getImageView().getLayoutParams().width = 4 * getResources().getDimensionPixelSize(R.dimen.tile_home_padding);;

				itv.getImageView().setVisibility(View.VISIBLE);

				itv.setLayoutParams(E);
				itv.setSubTextVisible(View.GONE);
				itv.setLinkTextVisible(View.GONE);

				if (Common.IS_QA) {
					itv.setContentDescription(link.mContentDescription);
				}

				itv.getHeader().setTextColor(ColorManager.getInstance().getColor(getContext(), R.color.c_text_color_base));
				// Placeholder icons, such as the default menu's leaves built with a null icon, get
				// a smaller image and taller padding. With a 10 px tile padding that is a 20 px
				// image and 60/20/20/20 padding. The Integer is unboxed here, and children built
				// by this class never carry a null icon.
				if(link.getIcon()==R.drawable.ic_circle_outline){
					int pad = getResources().getDimensionPixelSize(R.dimen.tile_home_padding);
					itv.getImageView().getLayoutParams().height = 2 * getResources().getDimensionPixelSize(R.dimen.tile_home_padding);;
					itv.getImageView().getLayoutParams().width = 2 * getResources().getDimensionPixelSize(R.dimen.tile_home_padding);;
					itv.setPadding(6 * pad, 2 * pad, 2 * pad, 2 * pad);
				}
				itv.setIcon(link.getIcon(), ColorManager.getInstance().getColor(mContext,R.color.tertiary));
				itv.setBackgroundColor(Color.TRANSPARENT);

				return ret;
			}

			@Override
			public boolean isChildSelectable(int groupPosition, int childPosition) {
				return true;
			}
		};
		mView.setAdapter(mAdapter);
		// A child tap is reported as consumed, so the list view does no further handling of it.
		mView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				GridLink link = mLinks.get(groupPosition);
				
				// A child can only be tapped inside a group with options, so this normally selects
				// the sub-option. Otherwise the group link itself is reported.
				if (childPosition >= 0 && link.hasOptions()) {
					link = link.getSubOptions().get(childPosition);
				}

				if (mMenuLinkListener != null) {
					mMenuLinkListener.onMenuItemClicked(link);
				}
				return true;
			}
		});

		// Groups with children return false, so the list view performs its normal expand or
		// collapse. Childless groups are sent to the listener like leaves and return true, so no
		// expansion is attempted.
		mView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				GridLink link = mLinks.get(groupPosition);
				if (link.hasOptions()) {
					// The state is read before the list view toggles the group, so the label
					// describes the state after the tap: a group that is expanded now gets "
					// collapsed".
					String expandCollapse = parent.isGroupExpanded(groupPosition) ? " collapsed" : " expanded";
					if (!Common.IS_QA) {
						// Maps the group to its on-screen row: the packed position becomes a flat
						// list position, and subtracting the first visible position gives the
						// index among the list view's current children. Example: group 3 at flat
						// position 7 with first visible position 5 is child 2.
						long packedPosition = ExpandableListView.getPackedPositionForGroup(groupPosition);
						int flatPosition = parent.getFlatListPosition(packedPosition);
						int firstPosition = parent.getFirstVisiblePosition();
						int relativeIndex = flatPosition - firstPosition;

						// An off-screen row yields null and is left alone; getGroupView sets the
						// label again when the row is next drawn.
						View listViewItem = parent.getChildAt(relativeIndex);
						if(listViewItem != null) {
							listViewItem.setContentDescription(link.getTitle() + expandCollapse);
						}
					}
					return false;
				}

				if (mMenuLinkListener != null) {
					mMenuLinkListener.onMenuItemClicked(link);
				}
				return true;
			}
		});
		mListContainer.addView(mView, new LinearLayoutCompat.LayoutParams(
				LinearLayoutCompat.LayoutParams.MATCH_PARENT, LinearLayoutCompat.LayoutParams.MATCH_PARENT));

		// The switch-profile button is shown only when the host is a HomeActivity holding more
		// than one resident profile. With any other host, its visibility is left as the layout set
		// it.
		if (mTitle != null && mActivity instanceof HomeActivity) {
			mTitle.findViewById(R.id.img_drawer_nav_header_switch_profile).setVisibility(
					((HomeActivity) mActivity).mResidentProfiles.size() > 1 ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Needed when the view was created with a non-Activity context. Set it before initView or any
	 * other menu building, since the profile is read through it.
	 */
	public void setActivity(Activity activity){
	    mActivity = activity;
    }


    /**
     * Return resource ID for an icon identifier string. Can be "ic_action_settings" or "ic_action_settings.png"
     * @param context The Context for which to do the mapping.
     * @param keyIcon An icon resource string that provides a drawable.
     * @return Returns the resource ID associated with the icon key; otherwise 0 if there is no drawable with that name.
     */
    static public int GetResourceForIconKey(Context context, String keyIcon) {
        // A null context, a null key or an empty key returns 0 before any lookup. That is the same
        // value callers already treat as not found and replace with the circle outline.
        if ((context == null) || (keyIcon == null) || (keyIcon.length() == 0))
            return 0;

        // Only the part before the first ".png" match is kept, so "ic_action_settings.png" becomes
        // "ic_action_settings".
        if (keyIcon.contains(".png"))
            keyIcon = keyIcon.split(".png")[0];

        return context.getResources().getIdentifier(keyIcon, "drawable", context.getPackageName());
    }

    /**
     * Instance shortcut that searches this view's mCustomPages; the Long pointer is unboxed for
     * the static overload.
     */
    public GridLink GetCustomPageLinkForId(Long objectPointer, String keyIcon, String textTitle) {
		return  GetCustomPageLinkForId(getContext(), mCustomPages, objectPointer, keyIcon, textTitle);
    }

	/**
	 * Looks up a custom page by id and wraps it as a leaf that opens BlankActivity with
	 * CustomPageFragment. It returns null when the list is null or empty or no page has that id,
	 * and callers then skip the item. An unresolved icon key falls back to the circle outline, so
	 * the empty key that sub-items pass gets the placeholder.
	 */
	static public GridLink GetCustomPageLinkForId(Context context, ArrayList<CustomPage> customPages, long objectPointer, String keyIcon, String textTitle) {
		int resIcon = GetResourceForIconKey(context, keyIcon);
        if (resIcon == 0)
            resIcon = R.drawable.ic_circle_outline;

		GridLink link = null;
		if ((customPages != null) && (customPages.size() > 0)) {
			CustomPage cp = null;
			// Linear scan that stops at the first page whose getHmy matches; later pages with the
			// same id are never used.
			for (int i = 0; i < customPages.size(); i++) {
				if (customPages.get(i).getHmy() == objectPointer) {
					cp = customPages.get(i);
					break;
				}
			}

			if (cp != null) {
				Bundle extras = new Bundle();
				// The deep-link flag is only put when set, so its absence means the page is not a
				// deep link.
				if (cp.isDeepLink()) {
					extras.putBoolean("deepLink", true);
				}
				extras.putString("bundle_key_fragment_title", textTitle);
				// The page object travels serialized inside nested fragment arguments. The
				// accessibility id below is formatted with the page's id, whereas the default menu
				// formats it with a running index.
				extras.putString("bundle_key_start_with_fragment_name", CustomPageFragment.class.getCanonicalName());
				Bundle fragmentArgs = new Bundle();
				fragmentArgs.putSerializable("custom_page_detail", cp);
				extras.putBundle("bundle_key_start_fragment_with_args", fragmentArgs);
				link = new GridLink(
						textTitle,
						BlankActivity.class,
						extras,
						resIcon,
						String.format(context.getString(R.string.acc_id_menu_more_item), objectPointer));
			}
		}

		return link;
	}

	/**
	 * Maps one server menu key, compared case-insensitively, to a link. It returns null when the
	 * key is unknown, has no drawer link, or the profile hides it. Group keys return a group with
	 * an empty sub-option list for the caller to fill. Each caption is the server caption passed
	 * through Translator when non-empty, otherwise a built-in string.
	 */
	public static GridLink GetLinkForKey(final Context context, final ResidentProfile  profile, final MenuItemData item, final boolean isHomeTile) {
	    final String key = item.getKey();

        boolean isMaintOnly = profile.isMaintenanceOnlyPortal();
        boolean isPaymentOnly = profile.isPaymentOnlyPortal();

        boolean shouldHidePayments = isMaintOnly || profile.hidePaymentSection();
        // One-time payment needs at least one of the third-party, credit card, debit card or ACH
        // one-time options; autopay needs at least one recurring option. Example: a profile with
        // only recurring ACH enabled hides one-time payment but can still show autopay.
        boolean shouldHidePaymentOneTime = isMaintOnly || profile.hidePaymentSection() || !(profile.isThirdPartyPaymentEnabled() || profile.isOneTimeCreditCardEnabled() || profile.isOneTimeDebitCardEnabled() || profile.isOneTimeAchEnabled());
        boolean shouldHidePaymentAutopay = isMaintOnly || profile.hidePaymentSection() || !(profile.isRecurringAchEnabled() || profile.isRecurringCreditCardEnabled() || profile.isRecurringDebitCardEnabled());

        // Two bundles built up front. The request bundle sends CommonActivity straight to
        // RequestNewFragment in maintenance mode with request code 11; the history bundle carries
        // only request code 11.
        Bundle extrasForReqMaint = new Bundle();
        Bundle extrasPaymentHistory = new Bundle();

        Bundle maintArgs = new Bundle();
        maintArgs.putString("argument_fragment_type", Common.RequestType.Maintenance.name());
        extrasForReqMaint.putString("bundle_straight_to_fragment", RequestNewFragment.class.getCanonicalName());
        extrasForReqMaint.putParcelable("bundle_straight_to_fragment_args", maintArgs);
        extrasForReqMaint.putInt(START_ACTIVITY_FOR_RESULT_CODE, 11);

        extrasPaymentHistory.putInt(START_ACTIVITY_FOR_RESULT_CODE, 11);
        int resIcon = GetResourceForIconKey(context, item.getIcon());

        if (resIcon == 0) {
            resIcon = R.drawable.ic_circle_outline;
        }

        // In the drawer, where isHomeTile is false, any item whose parent id is above zero gets
        // the circle outline instead of its configured icon, so nested rows use the small
        // placeholder layout in getChildView. Home tiles keep the configured icon.
        if (!isHomeTile) {
            resIcon = item.getParentId() <= 0 ? resIcon : R.drawable.ic_circle_outline;
        }

			// Payments group: returned unless the profile is maintenance-only or hides the payment
			// section; its children come from the item's sub-items.
			if (key.equalsIgnoreCase("menu_payments")) {
				String caption = (item.getCaption() != null) && (item.getCaption().length() > 0) ? Translator.translateMenuItem(context, item.getCaption()) :
						context.getString(R.string.menu_payments);


				if (!shouldHidePayments) {
					return new GridLink(
							caption,
							new ArrayList<CustomNavigationView.GridLink>(),
							resIcon,
							context.getString(R.string.acc_id_menu_payment_title));
				}


			} else if (key.equalsIgnoreCase("menu_payments_oneTime")){
				if (!shouldHidePayments && !shouldHidePaymentOneTime) {
					String caption = (item.getCaption() != null) && (item.getCaption().length() > 0) ? Translator
							.translateMenuItem(context, item.getCaption()) :
							context.getString(R.string.menu_payments_one_time);

					Bundle requestForResult = new Bundle();
					requestForResult.putInt(CustomNavigationView.START_ACTIVITY_FOR_RESULT_CODE, 10);
					return new CustomNavigationView.GridLink(
							caption,
							PaymentMakeOneTimeActivity.class,
							requestForResult,
							resIcon,
							context.getString(R.string.acc_id_menu_payment_one_time_payment));
				}

			} else if (key.equalsIgnoreCase("menu_payments_autopay")) {
				// Autopay also honours the profile's own hide-autopay flag.
				if (!shouldHidePayments && !profile.shouldHideAutoPay() && !shouldHidePaymentAutopay) {
					String menuItem = context.getString(R.string.menu_payments_auto_pay);
					String caption = (item.getCaption() != null) && (item.getCaption().length() > 0) ?
							Translator.translateMenuItem(context, item.getCaption()) :
							menuItem;

					// A non-empty profile autopay label takes precedence even over a server
					// caption.
					String label = (profile.getAutopayLabel() != null) && (profile.getAutopayLabel().length() > 0) ?
							profile.getAutopayLabel() :
							caption;

					Bundle extras = new Bundle();
					extras.putString("bundle_key_start_with_fragment_name", PaymentAutopayStartFragment.class.getCanonicalName());

					return new CustomNavigationView.GridLink(
							label,
							BlankActivity.class,
							extras,
							resIcon,
							context.getString(R.string.acc_id_menu_payment_autopay));
				}

			} else if (key.equalsIgnoreCase("menu_payments_balance")) {
				if (!shouldHidePayments && profile != null) {
					String menuItem = context.getString(R.string.menu_payments_account_balance);
					String caption = (item.getCaption() != null) && (item.getCaption().length() > 0) ?
							Translator.translateMenuItem(context, item.getCaption()) :
							menuItem;

					Bundle extras = new Bundle();
					extras.putString("bundle_key_start_with_fragment_name", PaymentBalanceFragment.class.getCanonicalName());

					return new CustomNavigationView.GridLink(
							caption,
							BlankActivity.class,
							extras,
							resIcon,
							context.getString(R.string.acc_id_menu_payment_balance));
				}

			} else if (key.equalsIgnoreCase("menu_payments_recentActivity")) {
				if (!shouldHidePayments && profile.shouldShowPaymentRecentActivity()) {
					String menuItem = context.getString(R.string.menu_payments_recent_activity);
					String caption = (item.getCaption() != null) && (item.getCaption().length() > 0) ?
							Translator.translateMenuItem(context, item.getCaption()) :
							menuItem;

					Bundle extras = new Bundle();
					extras.putString("bundle_key_start_with_fragment_name", PaymentRecentActivityFragment.class.getCanonicalName());

					return new CustomNavigationView.GridLink(
							caption,
							BlankActivity.class,
							extras,
							resIcon,
							context.getString(R.string.acc_id_menu_payment_recent));
				}

			} else if (key.equalsIgnoreCase("menu_payments_paymentAccounts")) {
				if (!shouldHidePayments) {
					String menuItem = context.getString(R.string.menu_payments_accounts);
					String caption = (item.getCaption() != null) && (item.getCaption().length() > 0) ?
							Translator.translateMenuItem(context, item.getCaption()) :
							menuItem;

					Bundle extras = new Bundle();
					extras.putString("bundle_key_start_with_fragment_name", PaymentAccountsFragment.class.getCanonicalName());

					return new CustomNavigationView.GridLink(
							caption,
							BlankActivity.class, extras,
							resIcon,
							context.getString(R.string.acc_id_menu_payment_accounts));
				}

			}else if (key.equalsIgnoreCase("menu_maintenance")){
				// The maintenance group and both of its entries share one rule: hidden when the
				// profile hides maintenance requests or is a student guarantor.
				if (!profile.shouldHideMaintenanceRequest() && !profile.isStudentGuarantor()) {
					String caption = (item.getCaption() != null) && (item.getCaption().length() > 0) ? Translator
							.translateMenuItem(context, item.getCaption()) :
							context.getString(R.string.menu_wo);

					return new CustomNavigationView.GridLink(
							caption,
							new ArrayList<CustomNavigationView.GridLink>(),
							resIcon,
							context.getString(R.string.acc_id_menu_maintenance_title));
				}
			}else if (key.equalsIgnoreCase("menu_maintenance_request")) {

				if (!profile.shouldHideMaintenanceRequest() && !profile.isStudentGuarantor()) {
					String caption = (item.getCaption() != null) && (item.getCaption().length() > 0) ? Translator
							.translateMenuItem(context, item.getCaption()) :
							context.getString(R.string.menu_wo_new);
					return new CustomNavigationView.GridLink(
						caption,
						CommonActivity.class, extrasForReqMaint,
						resIcon,
						context.getString(R.string.acc_id_menu_maintenance_request));
            }
			} else if (key.equalsIgnoreCase("menu_maintenance_history")) {
				if (!profile.shouldHideMaintenanceRequest() && !profile.isStudentGuarantor()) {
					String caption = (item.getCaption() != null) && (item.getCaption().length() > 0) ? Translator
							.translateMenuItem(context, item.getCaption()) :
							context.getString(R.string.menu_wo_history);

					// History opens CommonActivity with only request code 11 in its extras and no
					// fragment name.
					return new CustomNavigationView.GridLink(
						caption,
						CommonActivity.class,
						extrasPaymentHistory,
						resIcon,
						context.getString(R.string.acc_id_menu_maintenance_history));
				}
			} else if (key.equalsIgnoreCase("menu_community")) {
				if (!profile.isStudentGuarantor()) {
					String caption = (item.getCaption() != null) && (item.getCaption().length() > 0) ? Translator
							.translateMenuItem(context, item.getCaption()) :
							context.getString(R.string.menu_property);

					return new CustomNavigationView.GridLink(
						caption,
						new ArrayList<CustomNavigationView.GridLink>(),
						resIcon,
						context.getString(R.string.acc_id_menu_community_title));
				}
			}else if (key.equalsIgnoreCase("menu_community_announcements")) {
				if (!profile.isStudentGuarantor()) {
					String title = (item.getCaption() != null) && (item.getCaption().length() > 0) ? Translator
							.translateMenuItem(context, item.getCaption()) :
							context.getString(R.string.menu_property_announcements);

					String fragmentTitle = context.getString(R.string.menu_property_announcements).toUpperCase();

					Bundle extras = new Bundle();
					extras.putString("bundle_key_start_with_fragment_name", PropertyAnnouncementFragment.class.getCanonicalName());
					extras.putString("bundle_key_fragment_title", fragmentTitle);

					return new CustomNavigationView.GridLink(
						title,
						BlankActivity.class,
						extras,
						resIcon,
						context.getString(R.string.acc_id_menu_community_announcements));
				}

			} else if (key.equalsIgnoreCase("menu_community_events")) {
				if (!profile.isStudentGuarantor()) {
					String title = (item.getCaption() != null) && (item.getCaption().length() > 0) ? Translator
							.translateMenuItem(context, item.getCaption()) :
							context.getString(R.string.menu_property_events);

					Bundle extras = new Bundle();
					extras.putString("bundle_key_start_with_fragment_name", PropertyEventsFragment.class.getCanonicalName());

					return new CustomNavigationView.GridLink(
						title,
						BlankActivity.class,
						extras,
						resIcon,
						context.getString(R.string.acc_id_menu_community_events));
				}
			}else if (key.equalsIgnoreCase("menu_community_bulletin_board")) {
				if (profile.showBulletinBoard() && !profile.isStudentGuarantor()) {
					String title = (item.getCaption() != null) && (item.getCaption().length() > 0) ? Translator
							.translateMenuItem(context, item.getCaption()) :
							context.getString(R.string.menu_property_bulletin_board);

					Bundle extras = new Bundle();
					extras.putInt("bundle_key_common_activity_type", 2);

					// The bulletin board opens CommonActivity selected by type 2 rather than by
					// fragment name; type 3 further down selects the leasing office screens.
					return new CustomNavigationView.GridLink(title, CommonActivity.class, extras, resIcon, context.getString(R.string.acc_id_menu_community_bulletin_board));
				}
			} else if (key.equalsIgnoreCase("menu_community_rsvp")) {
				if (profile.showRSVP() && !profile.isStudentGuarantor()) {
					String title = (item.getCaption() != null) && (item.getCaption().length() > 0) ? Translator
							.translateMenuItem(context, item.getCaption()) :
							context.getString(R.string.menu_property_rsvp);

					Bundle extras = new Bundle();
					extras.putString("bundle_key_start_with_fragment_name", PropertyRSVPsFragment.class.getCanonicalName());

					return new CustomNavigationView.GridLink(title, BlankActivity.class, extras, resIcon, context.getString(R.string.acc_id_menu_community_rsvp));
				}
			} else if (key.equalsIgnoreCase("menu_community_notifications")) {
				if (!profile.isStudentGuarantor()) {
					String title = (item.getCaption() != null) && (item.getCaption().length() > 0) ? Translator
							.translateMenuItem(context, item.getCaption()) :
							context.getString(R.string.menu_property_notifications);

					Bundle extras = new Bundle();
					extras.putString("bundle_key_start_with_fragment_name", PropertyNotificationsFragment.class.getCanonicalName());

					return new CustomNavigationView.GridLink(title, BlankActivity.class, extras, resIcon, context.getString(R.string.acc_id_menu_community_notifications));
				}
			} else if (key.equalsIgnoreCase("menu_referrals")) {
				if (profile.showResidentReferrals() && (profile.getResidentReferralsUrl() != null) && (profile.getResidentReferralsUrl().length() > 0) && !profile.isStudentGuarantor()) {
					String title = (item.getCaption() != null) && (item.getCaption().length() > 0) ? Translator
							.translateMenuItem(context, item.getCaption()) :
							context.getString(R.string.menu_property_resident_referrals);

					Bundle args = new Bundle();
					args.putString("bundle_key_url", profile.getResidentReferralsUrl());
					args.putString("bundle_key_title", context.getString(R.string.menu_property_resident_referrals));
					args.putBoolean("bundle_key_can_go_back", true);
					args.putBoolean("bundle_key_show_cancel", false);

					Bundle extras = new Bundle();
					extras.putString("bundle_key_start_with_fragment_name", WebViewFragment.class.getCanonicalName());
					extras.putParcelable("bundle_key_start_fragment_with_args", args);
					extras.putString("bundle_key_fragment_title", context.getString(R.string.menu_property_resident_referrals));

					return new CustomNavigationView.GridLink(title, BlankActivity.class, extras, resIcon, context.getString(R.string.acc_id_menu_community_referrals));
				}
			} else if (key.equalsIgnoreCase("menu_property_review")) {
				if (profile.showPropertyReview() && ((profile.getPropertyReviewCategories() != null) && (profile.getPropertyReviewCategories().size() > 0)) && !profile.isStudentGuarantor()) {
					String title = (item.getCaption() != null) && (item.getCaption().length() > 0) ? Translator
							.translateMenuItem(context, item.getCaption()) :
							context.getString(R.string.menu_property_review);

					// This link has no activity class and no extras, only its title, so what a tap
					// does is left to the MenuLinkListener.
					return new CustomNavigationView.GridLink(title, null, null, resIcon, context.getString(R.string.acc_id_menu_community_review));
				}
			} else if (key.equalsIgnoreCase("menu_concierge")) {
				if (!profile.shouldHideConcierge() && !profile.isStudentGuarantor()) {
					String title = (item.getCaption() != null) && (item.getCaption().length() > 0) ? Translator
							.translateMenuItem(context, item.getCaption()) :
							context.getString(R.string.menu_concierge);

					return new CustomNavigationView.GridLink(title, new ArrayList<CustomNavigationView.GridLink>(), resIcon, context.getString(R.string.acc_id_menu_concierge_title));
				}
			} else if (key.equalsIgnoreCase("menu_concierge_authorizedGuests")) {
				if (!profile.shouldHideConciergeAuthorizedGuest() && !profile.shouldHideConcierge() && !profile.isStudentGuarantor()) {
					String title = (item.getCaption() != null) && (item.getCaption().length() > 0) ? Translator
							.translateMenuItem(context, item.getCaption()) :
							context.getString(R.string.menu_concierge_authorized_guests);

					Bundle extras = new Bundle();
					extras.putString("bundle_key_start_with_fragment_name", ConciergeAuthorizedGuestsFragment.class.getCanonicalName());

					return new CustomNavigationView.GridLink(title, BlankActivity.class, extras, resIcon, context.getString(R.string.acc_id_menu_concierge_authorized_guests));
				}
			} else if (key.equalsIgnoreCase("menu_concierge_awayNotices")) {
				if (!profile.shouldHideConciergeAwayNotice() && !profile.shouldHideConcierge() && !profile.isStudentGuarantor()) {
					String title = (item.getCaption() != null) && (item.getCaption().length() > 0) ? Translator
							.translateMenuItem(context, item.getCaption()) :
							context.getString(R.string.menu_concierge_away_notices);

					String fragmentTitle = context.getString(R.string.menu_concierge_away_notices).toUpperCase();

					Bundle extras = new Bundle();
					extras.putString("bundle_key_start_with_fragment_name", ConciergeAwayNoticesFragment.class.getCanonicalName());
					extras.putString("bundle_key_fragment_title", fragmentTitle);

					return new CustomNavigationView.GridLink(title, BlankActivity.class, extras, resIcon, context.getString(R.string.acc_id_menu_concierge_away_notices));
				}
			} else if (key.equalsIgnoreCase("menu_concierge_packageDeliveries")) {
				if (!profile.shouldHideConciergePackageDelivery() && !profile.shouldHideConcierge() && !profile.isStudentGuarantor()) {
					String title = (item.getCaption() != null) && (item.getCaption().length() > 0) ? Translator
							.translateMenuItem(context, item.getCaption()) :
							context.getString(R.string.menu_concierge_package_deliveries);

					String fragmentTitle = context.getString(R.string.concierge_away_notice).toUpperCase();

					Bundle extras = new Bundle();
					extras.putString("bundle_key_start_with_fragment_name", ConciergePackagesFragment.class.getCanonicalName());
					extras.putString("bundle_key_fragment_title", fragmentTitle);

					return new CustomNavigationView.GridLink(title, BlankActivity.class, extras, resIcon, context.getString(R.string.acc_id_menu_concierge_packages));
				}
			} else if (key.equalsIgnoreCase("menu_concierge_keyTrackings")) {
				if (!profile.shouldHideConciergeKeyTracking() && !profile.shouldHideConcierge() && !profile.isStudentGuarantor()) {
					String title = (item.getCaption() != null) && (item.getCaption().length() > 0) ? Translator
							.translateMenuItem(context, item.getCaption()) :
							context.getString(R.string.menu_concierge_key_trackings);

					Bundle extras = new Bundle();
					extras.putString("bundle_key_start_with_fragment_name", ConciergeKeysFragment.class.getCanonicalName());
					extras.putString("bundle_key_fragment_title", context.getString(R.string.menu_concierge_key_trackings));

					return new CustomNavigationView.GridLink(title, BlankActivity.class, extras, resIcon, context.getString(R.string.acc_id_menu_concierge_key_trackings));
				}
			} else if (key.equalsIgnoreCase("menu_concierge_preferences")) {
				if (!profile.shouldHideConciergePreferences() && !profile.shouldHideConcierge() && !profile.isStudentGuarantor()) {
					String title = (item.getCaption() != null) && (item.getCaption().length() > 0) ? Translator
							.translateMenuItem(context, item.getCaption()) :
							context.getString(R.string.menu_concierge_preference);

					Bundle extras = new Bundle();
					extras.putString("bundle_key_start_with_fragment_name", ConciergePreferenceFragment.class.getCanonicalName());
					extras.putString("bundle_key_fragment_title", context.getString(R.string.menu_concierge_preferences));

					return new CustomNavigationView.GridLink(title, BlankActivity.class, extras, resIcon, context.getString(R.string.acc_id_menu_concierge_preference));
				}
			} else if (key.equalsIgnoreCase("menu_concierge_reservationHistory")) {
				// This key opens the first step of a new reservation, with
				// menu_concierge_reservation_new as its default caption, while
				// menu_concierge_reserveAmenity below opens the reservation list. Both carry
				// request code 12 and need concierge and reservations enabled.
				String title = (item.getCaption() != null) && (item.getCaption().length() > 0) ? Translator
						.translateMenuItem(context, item.getCaption()) :
						context.getString(R.string.menu_concierge_reservation_new);

				if (!profile.shouldHideConciergeReservation() && !profile.shouldHideConcierge() && !profile.isStudentGuarantor()) {
					Bundle extras = new Bundle();
					extras.putString("bundle_key_start_with_fragment_name", ConciergeReservationStepOneFragment.class.getCanonicalName());
					extras.putString("bundle_key_fragment_title", context.getString(R.string.concierge_reservation));
					extras.putInt(CustomNavigationView.START_ACTIVITY_FOR_RESULT_CODE, 12);

					return new CustomNavigationView.GridLink(title, BlankActivity.class, extras, resIcon, context.getString(R.string.acc_id_menu_concierge_reserve_amenity));
				}
			} else if (key.equalsIgnoreCase("menu_concierge_reserveAmenity")) {
				if (!profile.shouldHideConciergeReservation() && !profile.shouldHideConcierge() && !profile.isStudentGuarantor()) {
					String title = (item.getCaption() != null) && (item.getCaption().length() > 0) ? Translator
							.translateMenuItem(context, item.getCaption()) :
							context.getString(R.string.menu_concierge_reservation_history);

					Bundle extras = new Bundle();
					extras.putString("bundle_key_start_with_fragment_name", ConciergeReservationsFragment.class.getCanonicalName());
					extras.putString("bundle_key_fragment_title", context.getString(R.string.menu_concierge_reservation_history));
					extras.putInt(CustomNavigationView.START_ACTIVITY_FOR_RESULT_CODE, 12);

					return new CustomNavigationView.GridLink(title, BlankActivity.class, extras, resIcon, context.getString(R.string.acc_id_menu_concierge_reservation_history));
				}
			} else if (key.equalsIgnoreCase("menu_lease")) {
				// The lease group needs either service requests or lease renewal, and is hidden
				// for payment-only, maintenance-only and student guarantor profiles.
				if ((profile.canAddServiceRequest() || profile.shouldShowLeaseRenewal()) && !isPaymentOnly && !isMaintOnly && !profile.isStudentGuarantor()) {
					String title = (item.getCaption() != null) && (item.getCaption().length() > 0) ? Translator
							.translateMenuItem(context, item.getCaption()) :
							context.getString(R.string.menu_lease);

					return new CustomNavigationView.GridLink(title, new ArrayList<CustomNavigationView.GridLink>(), resIcon, context.getString(R.string.acc_id_menu_lease_title));
				}
			}  else if (key.equalsIgnoreCase("menu_lease_newRequest")) {
				if (profile.canAddServiceRequest() && !profile.isStudentGuarantor()) {
					String title = (item.getCaption() != null) && (item.getCaption().length() > 0) ? Translator
							.translateMenuItem(context, item.getCaption()) :
							context.getString(R.string.menu_lease_office_request_new);

					Bundle extras = new Bundle();
					extras.putString("bundle_straight_to_fragment", RequestNewFragment.class.getCanonicalName());
					extras.putInt("bundle_key_common_activity_type", 3);
					extras.putInt(CustomNavigationView.START_ACTIVITY_FOR_RESULT_CODE, 11);

					Bundle args = new Bundle();
					args.putString("argument_fragment_type", Common.RequestType.LeasingOffice.name());
					extras.putParcelable("bundle_straight_to_fragment_args", args);

					return new CustomNavigationView.GridLink(title, CommonActivity.class, extras, resIcon, context.getString(R.string.acc_id_menu_lease_leasing_office_request));
				}
			} else if (key.equalsIgnoreCase("menu_lease_requestHistory")) {
				if (!profile.isStudentGuarantor() && (profile.showServiceRequestHistory() || profile.canAddServiceRequest())) {
					String title = (item.getCaption() != null) && (item.getCaption().length() > 0) ? Translator
							.translateMenuItem(context, item.getCaption()) :
							context.getString(R.string.menu_lease_office_request_history);

					Bundle extras = new Bundle();
					extras.putInt("bundle_key_common_activity_type", 3);

					return new CustomNavigationView.GridLink(title, CommonActivity.class, extras, resIcon, context.getString(R.string.acc_id_menu_lease_leasing_office_request_history));
				}
			} else if (key.equalsIgnoreCase("menu_lease_renewal")) {
				// Renewal needs a non-empty URL and the renewal flag, and its web view arguments
				// also force iframe content.
				if ((profile.getLeaseRenewalUrl().length() > 0) && profile.shouldShowLeaseRenewal() && !profile.isStudentGuarantor()) {
					String title = (item.getCaption() != null) && (item.getCaption().length() > 0) ? Translator
							.translateMenuItem(context, item.getCaption()) :
							context.getString(R.string.menu_lease_renewal);

					Bundle args = new Bundle();
					args.putString("bundle_key_url", profile.getLeaseRenewalUrl());
					args.putString("bundle_key_title", context.getString(R.string.menu_lease_renewal));
					args.putBoolean("bundle_key_force_iframe_content", true);
					args.putBoolean("bundle_key_can_go_back", true);
					args.putBoolean("bundle_key_show_cancel", false);

					Bundle extras = new Bundle();
					extras.putString("bundle_key_start_with_fragment_name", WebViewFragment.class.getCanonicalName());
					extras.putParcelable("bundle_key_start_fragment_with_args", args);
					extras.putString("bundle_key_fragment_title", context.getString(R.string.menu_lease_renewal));

					return new CustomNavigationView.GridLink(title, BlankActivity.class, extras, resIcon, context.getString(R.string.acc_id_menu_lease_lease_renewal));
				}
			} else if (key.equalsIgnoreCase("menu_my_documents")) {
				if (profile.shouldShowDocumentSigning() && ((profile.getMyDocumentsUrl() != null) && (profile.getMyDocumentsUrl().length() > 0))) {
					String title = (item.getCaption() != null) && (item.getCaption().length() > 0) ? Translator
							.translateMenuItem(context, item.getCaption()) : context.getString(R.string.menu_my_documents);

					Bundle args = new Bundle();
					args.putString("bundle_key_url", profile.getMyDocumentsUrl());
					args.putString("bundle_key_title", context.getString(R.string.menu_my_documents));
					args.putBoolean("bundle_key_can_go_back", true);
					args.putBoolean("bundle_key_show_cancel", false);

					Bundle extras = new Bundle();
					extras.putString("bundle_key_start_with_fragment_name", WebViewFragment.class.getCanonicalName());
					extras.putParcelable("bundle_key_start_fragment_with_args", args);
					extras.putString("bundle_key_fragment_title", context.getString(R.string.menu_my_documents));

					return new CustomNavigationView.GridLink(title, BlankActivity.class, extras, resIcon, context.getString(R.string.acc_id_menu_my_documents));
				}
			} else if (key.equalsIgnoreCase("menu_signDocuments")) {
				if (profile.shouldShowDocumentSigning() && (profile.getDocumentSigningUrl() != null) && (profile.getDocumentSigningUrl().length() > 0)) {
					String title = (item.getCaption() != null) && (item.getCaption().length() > 0) ? Translator
							.translateMenuItem(context, item.getCaption()) : context.getString(R.string.menu_doc_signing);

					Bundle args = new Bundle();
					args.putString("bundle_key_url", profile.getDocumentSigningUrl());
					args.putString("bundle_key_title", context.getString(R.string.menu_doc_signing));
					args.putBoolean("bundle_key_can_go_back", true);
					args.putBoolean("bundle_key_show_cancel", false);

					Bundle extras = new Bundle();
					extras.putString("bundle_key_start_with_fragment_name", WebViewFragment.class.getCanonicalName());
					extras.putParcelable("bundle_key_start_fragment_with_args", args);
					extras.putString("bundle_key_fragment_title", context.getString(R.string.menu_doc_signing));

					return new CustomNavigationView.GridLink(title, BlankActivity.class, extras, resIcon, context.getString(R.string.acc_id_menu_doc_signing));
				}
			} else if (key.equalsIgnoreCase("menu_inspection")) {
				if (profile.showInspectionForm() && !profile.isStudentGuarantor()) {
					String title = (item.getCaption() != null) && (item.getCaption().length() > 0) ? Translator
							.translateMenuItem(context, item.getCaption()) :
							context.getString(R.string.menu_inspection_form);

					Bundle extras = new Bundle();
					extras.putString("bundle_key_start_with_fragment_name", InspectionHomeFragment.class.getCanonicalName());
					extras.putString("bundle_key_fragment_title", context.getString(R.string.menu_inspection_form));

					return new CustomNavigationView.GridLink(title, BlankActivity.class, extras, resIcon, context.getString(R.string.acc_id_menu_inspection_form));
				}
			} else if (key.equalsIgnoreCase("menu_smart_home")) {
				if (profile.shouldShowSmartHome()) {
					String title = (item.getCaption() != null) && (item.getCaption().length() > 0) ? Translator
							.translateMenuItem(context, item.getCaption()) :
							context.getString(R.string.menu_smart_home);

					Bundle extras = new Bundle();
					extras.putString("bundle_key_start_with_fragment_name", SmartHomeFragment.class.getCanonicalName());

					return new CustomNavigationView.GridLink(title, BlankActivity.class, extras, resIcon, context.getString(R.string.acc_id_menu_smart_home));
				}
			} else if (key.equalsIgnoreCase("menu_settings")) {
				// The settings group has no profile condition.
				String caption = (item.getCaption() != null) && (item.getCaption().length() > 0) ? Translator
						.translateMenuItem(context, item.getCaption()) :
						context.getString(R.string.menu_settings);

				return new CustomNavigationView.GridLink(
					caption,
					new ArrayList<CustomNavigationView.GridLink>(),
					resIcon,
					context.getString(R.string.acc_id_menu_settings_title));

			} else if (key.equalsIgnoreCase("menu_settings_personalInfo")) {
				String title = (item.getCaption() != null) && (item.getCaption().length() > 0) ? Translator
						.translateMenuItem(context, item.getCaption()) :
						context.getString(R.string.menu_profile);

				Bundle extras = new Bundle();
				// Guarantors get their profile as a web page at the guarantor URL; others get
				// ProfileFragment with request code 7. The bundle created just above is replaced
				// in both branches.
				if (profile.isStudentGuarantor()) {
					Bundle args = new Bundle();
					args.putString("bundle_key_url", profile.getGuarantorProfileUrl());
					args.putString("bundle_key_title", context.getString(R.string.menu_profile));
					args.putBoolean("bundle_key_can_go_back", true);
					args.putBoolean("bundle_key_show_cancel", false);

					extras = new Bundle();
					extras.putString("bundle_key_start_with_fragment_name", WebViewFragment.class.getCanonicalName());
					extras.putParcelable("bundle_key_start_fragment_with_args", args);
					extras.putString("bundle_key_fragment_title", context.getString(R.string.menu_profile));

					return new CustomNavigationView.GridLink(
							title,
							BlankActivity.class,
							extras,
							resIcon,
							context.getString(R.string.acc_id_menu_settings_personal_info));

				} else {
					extras = new Bundle();
					extras.putString("bundle_key_start_with_fragment_name", ProfileFragment.class.getCanonicalName());
					extras.putString("bundle_key_fragment_title", context.getString(R.string.menu_profile));
					extras.putInt(START_ACTIVITY_FOR_RESULT_CODE, 7);
				}

				return new CustomNavigationView.GridLink(
						title,
						BlankActivity.class,
						extras,
						resIcon,
						context.getString(R.string.acc_id_menu_settings_personal_info));

			} else if (key.equalsIgnoreCase("menu_settings_conciergePreferences")) {
				if (!profile.shouldHideConcierge()) {
					String title = (item.getCaption() != null) && (item.getCaption().length() > 0) ? Translator
							.translateMenuItem(context, item.getCaption()) :
							context.getString(R.string.menu_concierge_preferences);

					Bundle extras = new Bundle();
					extras.putString("bundle_key_start_with_fragment_name", ConciergePreferenceFragment.class.getCanonicalName());
					extras.putString("bundle_key_fragment_title", context.getString(R.string.menu_concierge_preferences));

					return new CustomNavigationView.GridLink(
							title,
							BlankActivity.class,
							extras,
							resIcon,
							context.getString(R.string.acc_id_menu_settings_concierge_preference));

				}
			} else if (key.equalsIgnoreCase("menu_settings_termsAndConditions")) {
				String caption = (item.getCaption() != null) && (item.getCaption().length() > 0) ? Translator
						.translateMenuItem(context, item.getCaption()) : context.getString(R.string.terms_and_conditions);

				return new CustomNavigationView.GridLink(
						caption,
						InformationActivity.class, null,
						resIcon,
						context.getString(R.string.acc_id_menu_settings_terms_conditions));

			} else if (key.equalsIgnoreCase("menu_giveFeedback")) {
				// feedback has no menu link


			} else if (key.equalsIgnoreCase("menu_more")) {
				// The More group is returned unconditionally; getDefaultMenuLinks(ArrayList)
				// removes it afterwards if nothing was attached to it.
				String title = (item.getCaption() != null) && (item.getCaption().length() > 0) ? Translator
						.translateMenuItem(context, item.getCaption()) : context.getString(R.string.menu_custom_pages);

				return new CustomNavigationView.GridLink(
					title, new ArrayList<CustomNavigationView.GridLink>(),
					resIcon,
					context.getString(R.string.acc_id_menu_more_title));
			} else if (key.equalsIgnoreCase("menu_settings_biometricsignin")) {
				String caption = (item.getCaption() != null) && (item.getCaption().length() > 0) ? Translator
						.translateMenuItem(context, item.getCaption()) : context.getString(R.string.menu_biometric_setup);


				// The biometric entry exists only on API 23 and later when FingerprintManager
				// reports hardware. It is given a null icon, which the leaf constructor turns into
				// the circle outline.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					FingerprintManager fpManager = context.getSystemService(FingerprintManager.class);
					if (fpManager != null && fpManager.isHardwareDetected()) {
						return new CustomNavigationView.GridLink(
								caption,
								FingerprintActivity.class, null,
								null,
								context.getString(R.string.acc_id_menu_settings_biometric_sign_in));
					}
				}
			} else if (key.equalsIgnoreCase("menu_settings_pushnotifications")) {
				if (!profile.isStudentGuarantor()) {
					String title = (item.getCaption() != null) && (item.getCaption().length() > 0) ? Translator
							.translateMenuItem(context, item.getCaption()) :
							context.getString(R.string.menu_push_notification);

					Bundle extras = new Bundle();
					extras.putString("bundle_key_start_with_fragment_name", PushNotificationSettingsFragment.class.getCanonicalName());
					extras.putString("bundle_key_fragment_title", context.getString(R.string.menu_push_notification));

					return new CustomNavigationView.GridLink(
							title,
							BlankActivity.class,
							extras,
							null,
							context.getString(R.string.acc_id_menu_settings_push_notification));
				}
			}

		// Reached for unknown keys, hidden sections and menu_giveFeedback.
		return null;
	}
	/**
	 * Builds drawer links from server items and, when there are none, delegates to the built-in
	 * menu. Top-level items become links in list order, each followed by its sub-items. Sub-items
	 * are attached through mSubOptions directly, which can turn a leaf link into a group.
	 */
	public ArrayList<GridLink> getDefaultMenuLinks(ArrayList<MenuItemData> menuItems) {
		if (menuItems == null || menuItems.size() == 0) {
            return getDefaultMenuLinks();
        }
		// The profile is read once through mActivity and shared by every GetLinkForKey call in
		// this loop.
		ResidentProfile profile = Common.getResidentProfile(mActivity);
		ArrayList<GridLink> links = new ArrayList<>();
		for (MenuItemData m : menuItems) {
			GridLink link;

            // Items without a key are chosen by type. Custom pages and items of interest are
            // looked up by object pointer, new sections and other non-standard types become plain
            // titled entries, and standard items still go through GetLinkForKey.
            if (m.getKey() == null || m.getKey().length() == 0){
                if (m.getType() != MenuItemType.Standard) {
                    if (m.getType() == MenuItemType.CustomPage || m.getType() == MenuItemType.ItemOfInterest) {
                        link = GetCustomPageLinkForId(m.getObjectPointer(), m.getIcon(), m.getCaption());
                    } else if (m.getType() == MenuItemType.NewSection) {
                        int iconCode = GetResourceForIconKey(getContext(), m.getIcon());
                        // A plain entry has no activity, so a tap on it without children reaches
                        // the listener with a null class. An unresolved icon is passed as null,
                        // which the leaf constructor replaces with the circle outline.
                        link = new GridLink(m.getCaption(), null, null, (iconCode == 0) ? null : iconCode, m.getCaption());
                    } else {
                        link = new GridLink(m.getCaption(), null, null, null, m.getCaption());
                    }
                } else {
                    link = GetLinkForKey(getContext(), profile, m, false);
                }
            }else{
				link = GetLinkForKey(getContext(), profile, m, false);
			}
			// A null link drops the whole item, sub-items included, because the loop below stops
			// at once when there is no parent to attach to.
			if (link != null) {
				links.add(link);
			}
			GridLink subLink;

			for (MenuItemData d : m.getSubItems()){
                if (link == null) {
                    break;
                }
				// && binds tighter than ||, so a sub-item goes through GetLinkForKey when it has a
				// non-empty key or is standard. Keyless custom pages and items of interest are
				// looked up with an empty icon key and get the placeholder; anything else is
				// skipped.
				if (d.getKey() != null && d.getKey().length() > 0 || d.getType() == MenuItemType.Standard){
					subLink = GetLinkForKey(getContext(), profile, d, false);
				}else if (d.getType() == MenuItemType.ItemOfInterest || d.getType() == MenuItemType.CustomPage) {
					subLink = GetCustomPageLinkForId(d.getObjectPointer(), "", d.getCaption());
				}else{
					subLink = null;
				}

				if (subLink != null) {
					link.mSubOptions.add(subLink);
				}
            }
        }
        // Drops the first top-level entry whose accessibility text equals the More title id and
        // that has no descendants, so More is hidden when no custom page resolved. Other groups
        // left without children stay, and act as leaves on tap.
        int extra = -1;
        for (int i = 0; i < links.size(); i++){
            GridLink gh = links.get(i);
            if (gh.mContentDescription.equalsIgnoreCase(mActivity.getString(R.string.acc_id_menu_more_title)) && gh.getChildCount() == 0){
                extra = i;
                break;
            }
        }
        if (extra >= 0) {
            links.remove(extra);
        }
		return links;
	}

	/**
	 * Built-in menu in a fixed order: Payments, Maintenance, Community, Concierge, Smart Home,
	 * Lease, My Documents, Document Signing, Inspection, Settings, then More. Every section except
	 * Settings depends on profile flags or custom pages. Child leaves get null icons and so render
	 * as placeholders, while top-level entries use fixed drawables.
	 */
	public ArrayList<GridLink> getDefaultMenuLinks() {
        ResidentProfile profile = Common.getResidentProfile(mActivity);
        ArrayList<GridLink> links = new ArrayList<>();

        boolean isStudentGuarantor = profile.isStudentGuarantor();
        boolean isMaintOnly = profile.isMaintenanceOnlyPortal();
        boolean isPaymentOnly = profile.isPaymentOnlyPortal();

        boolean shouldHidePaymentOneTime = isMaintOnly || profile.hidePaymentSection() || !(profile.isThirdPartyPaymentEnabled() || profile.isOneTimeCreditCardEnabled() || profile.isOneTimeDebitCardEnabled() || profile.isOneTimeAchEnabled());
        boolean shouldHidePaymentAutopay = isMaintOnly || profile.hidePaymentSection() || !(profile.isRecurringAchEnabled() || profile.isRecurringCreditCardEnabled() || profile.isRecurringDebitCardEnabled());

        // Balance and payment accounts are added unconditionally inside this block, so whenever
        // Payments is shown it has at least two children.
        if (!(isMaintOnly || profile.hidePaymentSection())) {
            GridLink linkPayment = new GridLink(getContext().getString(R.string.menu_payments), new ArrayList<GridLink>(), R.drawable.ic_menu_payment, getContext().getString(R.string.acc_id_menu_payment_title));

            if (!shouldHidePaymentOneTime) {
                Bundle requestForResult = new Bundle();
                requestForResult.putInt(CustomNavigationView.START_ACTIVITY_FOR_RESULT_CODE, 10);
                linkPayment.getSubOptions().add(new CustomNavigationView.GridLink(getContext().getString(R.string.menu_payments_one_time), PaymentMakeOneTimeActivity.class, requestForResult, null, getContext().getString(R.string.acc_id_menu_payment_one_time_payment)));
            }

            if (!profile.shouldHideAutoPay() && !shouldHidePaymentAutopay) {
                String autopayMenuName = getContext().getString(R.string.menu_payments_auto_pay);
                if (profile.getAutopayLabel() != null && profile.getAutopayLabel().length() > 0) {
                    autopayMenuName = profile.getAutopayLabel();
                }
                Bundle extras = new Bundle();
                extras.putString("bundle_key_start_with_fragment_name", PaymentAutopayStartFragment.class.getCanonicalName());
                linkPayment.getSubOptions().add(new CustomNavigationView.GridLink(autopayMenuName, BlankActivity.class, extras, null, getContext().getString(R.string.acc_id_menu_payment_autopay)));
            }

            Bundle extrasBalance = new Bundle();
            extrasBalance.putString("bundle_key_start_with_fragment_name", PaymentBalanceFragment.class.getCanonicalName());
            linkPayment.getSubOptions().add(new CustomNavigationView.GridLink(getContext().getString(R.string.menu_payments_account_balance), BlankActivity.class, extrasBalance, null, getContext().getString(R.string.acc_id_menu_payment_balance)));

            if (profile.shouldShowPaymentRecentActivity()) {
                Bundle extrasRecent = new Bundle();
                extrasRecent.putString("bundle_key_start_with_fragment_name", PaymentRecentActivityFragment.class.getCanonicalName());
                linkPayment.getSubOptions().add(new CustomNavigationView.GridLink(getContext().getString(R.string.menu_payments_recent_activity), BlankActivity.class, extrasRecent, null, getContext().getString(R.string.acc_id_menu_payment_recent)));
            }

            Bundle extrasAccounts = new Bundle();
            extrasAccounts.putString("bundle_key_start_with_fragment_name", PaymentAccountsFragment.class.getCanonicalName());
            linkPayment.getSubOptions().add(new CustomNavigationView.GridLink(getContext().getString(R.string.menu_payments_accounts), BlankActivity.class, extrasAccounts, null, getContext().getString(R.string.acc_id_menu_payment_accounts)));

            links.add(linkPayment);
        }

        // When shown, Maintenance gets exactly the new-request and history children. The
        // Arrays.asList result is copied into an ArrayList, so the group's list can still grow.
        if (!profile.shouldHideMaintenanceRequest() && !isStudentGuarantor) {
            Bundle requestForResult = new Bundle();
            Bundle args = new Bundle();
            args.putString("argument_fragment_type", Common.RequestType.Maintenance.name());
            requestForResult.putString("bundle_straight_to_fragment", RequestNewFragment.class.getCanonicalName());
            requestForResult.putParcelable("bundle_straight_to_fragment_args", args);
            requestForResult.putInt(START_ACTIVITY_FOR_RESULT_CODE, 11);

            Bundle requestForHistory = new Bundle();
            requestForHistory.putInt(START_ACTIVITY_FOR_RESULT_CODE, 11);

            List<GridLink> linkList = Arrays.asList(
                    new GridLink(getContext().getString(R.string.menu_wo_new), CommonActivity.class, requestForResult, null, getContext().getString(R.string.acc_id_menu_maintenance_request)),
                    new GridLink(getContext().getString(R.string.menu_wo_history), CommonActivity.class, requestForHistory, null, getContext().getString(R.string.acc_id_menu_maintenance_history))
            );

            GridLink linkWorkorders = new GridLink(getContext().getString(R.string.menu_wo), new ArrayList<>(linkList), R.drawable.ic_maintenance, getContext().getString(R.string.acc_id_menu_maintenance_title));
            links.add(linkWorkorders);
        }

        // Announcements, events and notifications are added without conditions, so the size check
        // at the end of this block always passes. The other community children depend on their own
        // profile flags.
        if (!isStudentGuarantor) {
            GridLink link = new GridLink(getContext().getString(R.string.menu_property), new ArrayList<GridLink>(), R.drawable.ic_menu_community, getContext().getString(R.string.acc_id_menu_community_title));

            {
                Bundle propertyAnnouncements = new Bundle();
                propertyAnnouncements.putString("bundle_key_start_with_fragment_name", PropertyAnnouncementFragment.class.getCanonicalName());
                propertyAnnouncements.putString("bundle_key_fragment_title", getContext().getString(R.string.menu_property_announcements).toUpperCase());
                link.getSubOptions().add(new GridLink(getContext().getString(R.string.menu_property_announcements), BlankActivity.class, propertyAnnouncements, null, getContext().getString(R.string.acc_id_menu_community_announcements)));
            }

            {
                Bundle propertyEvents = new Bundle();
                propertyEvents.putString("bundle_key_start_with_fragment_name", PropertyEventsFragment.class.getCanonicalName());
                link.getSubOptions().add(new GridLink(getContext().getString(R.string.menu_property_events), BlankActivity.class, propertyEvents, null, getContext().getString(R.string.acc_id_menu_community_events)));
            }

            if (profile.showBulletinBoard()) {
                Bundle communityBoard = new Bundle();
                communityBoard.putInt("bundle_key_common_activity_type", 2);
                link.getSubOptions().add(new GridLink(getContext().getString(R.string.menu_property_bulletin_board), CommonActivity.class, communityBoard, null, getContext().getString(R.string.acc_id_menu_community_bulletin_board)));
            }


            if (profile.showRSVP()) {
                Bundle propertyRSVP = new Bundle();
                propertyRSVP.putString("bundle_key_start_with_fragment_name", PropertyRSVPsFragment.class.getCanonicalName());
                link.getSubOptions().add(new GridLink(getContext().getString(R.string.menu_property_rsvp), BlankActivity.class, propertyRSVP, null, getContext().getString(R.string.acc_id_menu_community_rsvp)));
            }

            {
                Bundle propertyNotifications = new Bundle();
                propertyNotifications.putString("bundle_key_start_with_fragment_name", PropertyNotificationsFragment.class.getCanonicalName());
                link.getSubOptions().add(new GridLink(getContext().getString(R.string.menu_property_notifications), BlankActivity.class, propertyNotifications, null, getContext().getString(R.string.menu_property_notifications)));
            }

            if (profile.showResidentReferrals() && ((profile.getResidentReferralsUrl() != null) && (profile.getResidentReferralsUrl().length() > 0))) {
                Bundle args = new Bundle();
                args.putString("bundle_key_url", profile.getResidentReferralsUrl());
                args.putString("bundle_key_title", mActivity.getString(R.string.menu_property_resident_referrals));
                args.putBoolean("bundle_key_can_go_back", true);
                args.putBoolean("bundle_key_show_cancel", false);

                Bundle residentReferral = new Bundle();
                residentReferral.putString("bundle_key_start_with_fragment_name", WebViewFragment.class.getCanonicalName());
                residentReferral.putParcelable("bundle_key_start_fragment_with_args", args);
                residentReferral.putString("bundle_key_fragment_title", getContext().getString(R.string.menu_property_resident_referrals));
                link.getSubOptions().add(new GridLink(getContext().getString(R.string.menu_property_resident_referrals), BlankActivity.class, residentReferral, null, getContext().getString(R.string.acc_id_menu_community_referrals)));
            }

            if (profile.showPropertyReview() && ((profile.getPropertyReviewCategories() != null) && (profile.getPropertyReviewCategories().size() > 0))) {
                link.getSubOptions().add(new GridLink(getContext().getString(R.string.menu_property_review), null, null, null, getContext().getString(R.string.acc_id_menu_community_review)));
            }

            if (link.getSubOptions().size() > 0) {
                links.add(link);
            }

        }

        // Concierge is added only if at least one child passes its flag; enabled reservations
        // contribute two children, new reservation and history.
        if (!profile.shouldHideConcierge() && !isStudentGuarantor) {
            GridLink conciergeLink = new GridLink(getContext().getString(R.string.menu_concierge), new ArrayList<GridLink>(), R.drawable.ic_concierge_tile, getContext().getString(R.string.acc_id_menu_concierge_title));

            if (!profile.shouldHideConciergeAuthorizedGuest()) {
                Bundle conciergeAuthorizedGuestsBundle = new Bundle();
                conciergeAuthorizedGuestsBundle.putString("bundle_key_start_with_fragment_name", ConciergeAuthorizedGuestsFragment.class.getCanonicalName());
                conciergeLink.getSubOptions().add(new GridLink(getContext().getString(R.string.menu_concierge_authorized_guests), BlankActivity.class, conciergeAuthorizedGuestsBundle, null, getContext().getString(R.string.acc_id_menu_concierge_authorized_guests)));
            }

            if (!profile.shouldHideConciergeAwayNotice()) {
                Bundle conciergeAwayNotice = new Bundle();
                conciergeAwayNotice.putString("bundle_key_start_with_fragment_name", ConciergeAwayNoticesFragment.class.getCanonicalName());
                conciergeAwayNotice.putString("bundle_key_fragment_title", getContext().getString(R.string.menu_concierge_away_notices).toUpperCase());
                conciergeLink.getSubOptions().add(new GridLink(getContext().getString(R.string.menu_concierge_away_notices), BlankActivity.class, conciergeAwayNotice, null, getContext().getString(R.string.acc_id_menu_concierge_away_notices)));
            }

            if (!profile.shouldHideConciergePackageDelivery()) {
                Bundle conciergePackage = new Bundle();
                conciergePackage.putString("bundle_key_start_with_fragment_name", ConciergePackagesFragment.class.getCanonicalName());
                conciergePackage.putString("bundle_key_fragment_title", getContext().getString(R.string.concierge_away_notice).toUpperCase());
                conciergeLink.getSubOptions().add(new GridLink(getContext().getString(R.string.menu_concierge_package_deliveries), BlankActivity.class, conciergePackage, null, getContext().getString(R.string.acc_id_menu_concierge_packages)));
            }

            if (!profile.shouldHideConciergeKeyTracking()) {
                Bundle conciergeMenuKeys = new Bundle();
                conciergeMenuKeys.putString("bundle_key_start_with_fragment_name", ConciergeKeysFragment.class.getCanonicalName());
                conciergeMenuKeys.putString("bundle_key_fragment_title", getContext().getString(R.string.menu_concierge_key_trackings));
                conciergeLink.getSubOptions().add(new GridLink(getContext().getString(R.string.menu_concierge_key_trackings), BlankActivity.class, conciergeMenuKeys, null, getContext().getString(R.string.acc_id_menu_concierge_key_trackings)));
            }

            if (!profile.shouldHideConciergePreferences()) {
                Bundle conciergePreferences = new Bundle();
                conciergePreferences.putString("bundle_key_start_with_fragment_name", ConciergePreferenceFragment.class.getCanonicalName());
                conciergePreferences.putString("bundle_key_fragment_title", getContext().getString(R.string.menu_concierge_preferences));
                conciergeLink.getSubOptions().add(new GridLink(getContext().getString(R.string.menu_concierge_preference), BlankActivity.class, conciergePreferences, null, getContext().getString(R.string.acc_id_menu_concierge_preference)));
            }

            // shouldHideConcierge is already false inside this block, so only the reservation flag
            // decides here.
            if (!profile.shouldHideConciergeReservation() && !profile.shouldHideConcierge()) {
                Bundle extras = new Bundle();
                extras.putString("bundle_key_start_with_fragment_name", ConciergeReservationStepOneFragment.class.getCanonicalName());
                extras.putString("bundle_key_fragment_title", getContext().getString(R.string.concierge_reservation));
                extras.putInt(CustomNavigationView.START_ACTIVITY_FOR_RESULT_CODE, 12);
                conciergeLink.getSubOptions().add(new GridLink(getContext().getString(R.string.menu_concierge_reservation_new), BlankActivity.class, extras, null, getContext().getString(R.string.acc_id_menu_concierge_reserve_amenity)));

                Bundle extrasHistory = new Bundle();
                extrasHistory.putString("bundle_key_start_with_fragment_name", ConciergeReservationsFragment.class.getCanonicalName());
                extrasHistory.putString("bundle_key_fragment_title", getContext().getString(R.string.menu_concierge_reservation_history));
                extrasHistory.putInt(CustomNavigationView.START_ACTIVITY_FOR_RESULT_CODE, 12);
                conciergeLink.getSubOptions().add(new GridLink(getContext().getString(R.string.menu_concierge_reservation_history), BlankActivity.class, extrasHistory, null, getContext().getString(R.string.acc_id_menu_concierge_reservation_history)));
            }

            if (conciergeLink.getSubOptions().size() > 0) {
                links.add(conciergeLink);
            }
        }

        if (profile.shouldShowSmartHome() && !isStudentGuarantor) {
            Bundle smartHomeLink = new Bundle();
            smartHomeLink.putString("bundle_key_start_with_fragment_name", SmartHomeFragment.class.getCanonicalName());
            smartHomeLink.putString("bundle_key_fragment_title", getContext().getString(R.string.iot));
            links.add(new GridLink(getContext().getString(R.string.iot), BlankActivity.class, smartHomeLink, R.drawable.ic_smart_home, getContext().getString(R.string.acc_id_menu_smart_home)));
        }

        // Lease can be added with no children, for example when service requests are off, no
        // request history is shown and the renewal URL is empty despite the renewal flag. Such a
        // group has no options and acts as a leaf on tap.
        if ((profile.canAddServiceRequest() || profile.shouldShowLeaseRenewal()) && !isPaymentOnly && !isMaintOnly && !isStudentGuarantor) {
            GridLink leaseLink = new GridLink(getContext().getString(R.string.menu_lease), new ArrayList<GridLink>(), R.drawable.ic_menu_lease, getContext().getString(R.string.acc_id_menu_lease_title));

            if (profile.canAddServiceRequest()) {
                Bundle extras = new Bundle();
                extras.putString("bundle_straight_to_fragment", RequestNewFragment.class.getCanonicalName());
                extras.putInt("bundle_key_common_activity_type", 3);
                extras.putInt(START_ACTIVITY_FOR_RESULT_CODE, 11);

                Bundle args = new Bundle();
                args.putString("argument_fragment_type", Common.RequestType.LeasingOffice.name());
                extras.putParcelable("bundle_straight_to_fragment_args", args);

                leaseLink.getSubOptions().add(new GridLink(getContext().getString(R.string.menu_lease_office_request_new), CommonActivity.class, extras, null, getContext().getString(R.string.acc_id_menu_lease_leasing_office_request)));
            }

            if (profile.showServiceRequestHistory() || profile.canAddServiceRequest()) {
                Bundle extras = new Bundle();
                extras.putInt("bundle_key_common_activity_type", 3);
                leaseLink.getSubOptions().add(new GridLink(getContext().getString(R.string.menu_lease_office_request_history), CommonActivity.class, extras, null, getContext().getString(R.string.acc_id_menu_lease_leasing_office_request_history)));
            }

            if ((profile.getLeaseRenewalUrl().length() > 0) && profile.shouldShowLeaseRenewal()) {
                Bundle args = new Bundle();
                args.putString("bundle_key_url", profile.getLeaseRenewalUrl());
                args.putString("bundle_key_title", getContext().getString(R.string.menu_lease_renewal));
                args.putBoolean("bundle_key_force_iframe_content", true);
                args.putBoolean("bundle_key_can_go_back", true);
                args.putBoolean("bundle_key_show_cancel", false);

                Bundle leaseRenewal = new Bundle();
                leaseRenewal.putString("bundle_key_start_with_fragment_name", WebViewFragment.class.getCanonicalName());
                leaseRenewal.putParcelable("bundle_key_start_fragment_with_args", args);
                leaseRenewal.putString("bundle_key_fragment_title", getContext().getString(R.string.menu_lease_renewal));
                leaseLink.getSubOptions().add(new GridLink(getContext().getString(R.string.menu_lease_renewal), BlankActivity.class, leaseRenewal, null, getContext().getString(R.string.acc_id_menu_lease_lease_renewal)));
            }

            links.add(leaseLink);
        }

        // My Documents and Document Signing are separate top-level leaves. They share the
        // document-signing flag, each needs its own non-empty URL, and neither checks student
        // guarantor status.
        if (profile.shouldShowDocumentSigning() && ((profile.getMyDocumentsUrl() != null) && (profile.getMyDocumentsUrl().length() > 0))) {
            Bundle myDocumentsLink = new Bundle();
            Bundle args = new Bundle();
            args.putString("bundle_key_url", profile.getMyDocumentsUrl());
            args.putString("bundle_key_title", mActivity.getString(R.string.menu_my_documents));
            args.putBoolean("bundle_key_can_go_back", true);
            args.putBoolean("bundle_key_show_cancel", false);

            myDocumentsLink.putString("bundle_key_start_with_fragment_name", WebViewFragment.class.getCanonicalName());
            myDocumentsLink.putParcelable("bundle_key_start_fragment_with_args", args);
            myDocumentsLink.putString("bundle_key_fragment_title", getContext().getString(R.string.menu_my_documents));

            links.add(new GridLink(getContext().getString(R.string.menu_my_documents), BlankActivity.class, myDocumentsLink, R.drawable.ic_books, getContext().getString(R.string.acc_id_menu_my_documents)));
        }

        if (profile.shouldShowDocumentSigning() && (profile.getDocumentSigningUrl() != null) && (profile.getDocumentSigningUrl().length() > 0)) {
            Bundle docSigningLink = new Bundle();
            Bundle args = new Bundle();
            args.putString("bundle_key_url", profile.getDocumentSigningUrl());
            args.putString("bundle_key_title", mActivity.getString(R.string.menu_doc_signing));
            args.putBoolean("bundle_key_can_go_back", true);
            args.putBoolean("bundle_key_show_cancel", false);

            docSigningLink.putString("bundle_key_start_with_fragment_name", WebViewFragment.class.getCanonicalName());
            docSigningLink.putParcelable("bundle_key_start_fragment_with_args", args);
            docSigningLink.putString("bundle_key_fragment_title", getContext().getString(R.string.menu_doc_signing));

            links.add(new GridLink(getContext().getString(R.string.menu_doc_signing), BlankActivity.class, docSigningLink, R.drawable.ic_menu_sign_documents, getContext().getString(R.string.acc_id_menu_doc_signing)));
        }

        if (profile.showInspectionForm() && !isStudentGuarantor) {
            Bundle inspectionLink = new Bundle();
            inspectionLink.putString("bundle_key_start_with_fragment_name", InspectionHomeFragment.class.getCanonicalName());
            inspectionLink.putString("bundle_key_fragment_title", getContext().getString(R.string.menu_inspection_form));
            links.add(new GridLink(getContext().getString(R.string.menu_inspection_form), BlankActivity.class, inspectionLink, R.drawable.ic_inspection, getContext().getString(R.string.acc_id_menu_inspection_form)));
        }

        // Same choice as GetLinkForKey's personal-info case: a web page at the guarantor URL for
        // guarantors, ProfileFragment with request code 7 otherwise. It becomes the first Settings
        // child.
        GridLink profileLink;
        if (profile.isStudentGuarantor()) {
            Bundle args = new Bundle();
            args.putString("bundle_key_url", profile.getGuarantorProfileUrl());
            args.putString("bundle_key_title", getContext().getString(R.string.menu_profile));
            args.putBoolean("bundle_key_can_go_back", true);
            args.putBoolean("bundle_key_show_cancel", false);

            Bundle extras = new Bundle();
            extras.putString("bundle_key_start_with_fragment_name", WebViewFragment.class.getCanonicalName());
            extras.putParcelable("bundle_key_start_fragment_with_args", args);
            extras.putString("bundle_key_fragment_title", getContext().getString(R.string.menu_profile));

            profileLink = new GridLink(
                    getContext().getString(R.string.menu_profile),
                    BlankActivity.class,
                    extras,
                    null,
                    getContext().getString(R.string.acc_id_menu_settings_personal_info));

        } else {
            Bundle extras = new Bundle();
            extras.putString("bundle_key_start_with_fragment_name", ProfileFragment.class.getCanonicalName());
            extras.putString("bundle_key_fragment_title", getContext().getString(R.string.menu_profile));
            extras.putInt(START_ACTIVITY_FOR_RESULT_CODE, 7);

            profileLink = new GridLink(
                    getContext().getString(R.string.menu_profile),
                    BlankActivity.class,
                    extras,
                    null,
                    getContext().getString(R.string.acc_id_menu_settings_personal_info));
        }

        // The singleton list is copied into an ArrayList so further Settings children can be
        // added.
        List<GridLink> linkList = Collections.singletonList(profileLink);
        GridLink settingsLink = new GridLink(getContext().getString(R.string.menu_settings), new ArrayList<>(linkList), R.drawable.ic_menu_settings, getContext().getString(R.string.acc_id_menu_settings_title));

        if (!profile.isStudentGuarantor()) {
            Bundle pushNotify = new Bundle();
            pushNotify.putString("bundle_key_start_with_fragment_name", PushNotificationSettingsFragment.class.getCanonicalName());
            pushNotify.putString("bundle_key_fragment_title", getContext().getString(R.string.menu_push_notification));
            settingsLink.getSubOptions().add(new GridLink(getContext().getString(R.string.menu_push_notification), BlankActivity.class, pushNotify, null, getContext().getString(R.string.acc_id_menu_settings_push_notification)));

        }


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            FingerprintManager fpManager = getContext().getSystemService(FingerprintManager.class);

            if (fpManager != null && fpManager.isHardwareDetected()) {
                settingsLink.getSubOptions().add(new GridLink(getContext().getString(R.string.menu_biometric_setup), FingerprintActivity.class, null, null, getContext().getString(R.string.acc_id_menu_settings_biometric_sign_in)));
            }
        }

        if (!profile.shouldHideConcierge()) {
            Bundle conciergePreferences = new Bundle();
            conciergePreferences.putString("bundle_key_start_with_fragment_name", ConciergePreferenceFragment.class.getCanonicalName());
            conciergePreferences.putString("bundle_key_fragment_title", getContext().getString(R.string.menu_concierge_preferences));
            settingsLink.getSubOptions().add(new GridLink(getContext().getString(R.string.menu_concierge_preferences), BlankActivity.class, conciergePreferences, null, getContext().getString(R.string.acc_id_menu_settings_concierge_preference)));
        }

        // Terms and conditions is added unconditionally with no extras, so Settings has at least
        // two children.
        settingsLink.getSubOptions().add(new GridLink(getContext().getString(R.string.terms_and_conditions), InformationActivity.class, null, null, getContext().getString(R.string.acc_id_menu_settings_terms_conditions)));

        links.add(settingsLink);

        GridLink moreLink = new GridLink(getContext().getString(R.string.menu_custom_pages), new ArrayList<GridLink>(), R.drawable.ic_menu_more, getContext().getString(R.string.acc_id_menu_more_title));
        // Creates the list when setCustomPages was never called, so later lookups also find a
        // non-null list.
        if (mCustomPages == null) {
            mCustomPages = new ArrayList<>();
        }

        if (mCustomPages.size() > 0) {
            int i = 0;
            // Each page becomes a BlankActivity leaf with CustomPageFragment and its caption as
            // title. Its accessibility id is numbered from 0 by list position.
            for (CustomPage cp : mCustomPages) {
                Bundle extras = new Bundle();
                if (cp.isDeepLink()) {
                    extras.putBoolean("deepLink", true);
                }
                extras.putString("bundle_key_fragment_title", cp.getCaption());
                extras.putString("bundle_key_start_with_fragment_name", CustomPageFragment.class.getCanonicalName());
                Bundle fragmentArgs = new Bundle();
                fragmentArgs.putSerializable("custom_page_detail", cp);
                extras.putBundle("bundle_key_start_fragment_with_args", fragmentArgs);

                GridLink customLink = new GridLink(
                        cp.getCaption(),
                        BlankActivity.class,
                        extras,
                        null,
                        String.format(getContext().getString(R.string.acc_id_menu_more_item), i++));

                moreLink.getSubOptions().add(customLink);
            }

            // More is added only when at least one custom page exists.
            links.add(moreLink);
        }

        return links;
    }

    /**
     * Does nothing before initView has created the list. Collapses each group index in mLinks;
     * since the adapter shares that list, the indices match the list view's groups.
     */
    public void collapseMenu() {
		if (mView == null || mLinks == null) {
			return;
		}
		for (int i = 0 ; i < mLinks.size() ; i++) {
			mView.collapseGroup(i);
		}
	}


}
