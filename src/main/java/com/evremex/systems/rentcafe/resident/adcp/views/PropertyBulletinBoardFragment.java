/*
 * Shows a property's bulletin board posts in a RecyclerView, loading them on a background
 * AsyncTask and filtering them by category in memory. Each fetch fills mUnfilteredList from the
 * web service, optionally cut to the resident's own posts or to a message limit. It then copies
 * that list into mFilteredList, which BoardAdapter reads, and hands the posts to the hosting
 * CommonActivity. Category choices rebuild mFilteredList without refetching. Only one fetch task
 * is kept in mBulletinBoardGetTask: starting a new one cancels the old, and mNeedsRefresh makes
 * onResume fetch again after a stopped or requested reload.
 */
package com.evremex.systems.rentcafe.resident.adcp.views;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.classes.BulletinBoardPost;
import com.evremex.systems.rentcafe.resident.adcp.classes.Photo;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.adcp.controls.IconActionDropDown;
import com.evremex.systems.rentcafe.resident.adcp.controls.ImageSwiperAdapter;
import com.evremex.systems.rentcafe.resident.adcp.utils.BulletinBoardBroadcastReceiver;
import com.evremex.systems.rentcafe.resident.adcp.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;
import com.evremex.systems.rentcafe.resident.adcp.views.redesign.CustomNavigationView;
import com.evremex.systems.rentcafe.resident.adcp.views.redesign.HomeActivity;
import com.evremex.systems.rentcafe.resident.adcp.webservices.BulletinBoardGetWs;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Serves two kinds of host. Inside HomeActivity it uses the compact list with a spinner and a
 * new-post icon. Inside CommonActivity it uses the full pull-to-refresh list with a progress
 * dialog. The arguments read in onCreate choose the title, limit and resident-only modes.
 */
public class PropertyBulletinBoardFragment extends Fragment implements CommonActivity.WebserviceActor, CommonActivity.ActionButtonListener {
	// keypairs for obtaining message limit - if the limit is greater than zero, a "see all messages" button will display.
	// if showTitle is true, the title label will display.
	static final String BUNDLE_KEY_FILTER_BY_RESIDENT = "argument_filter_by_resident";
	/**
	 * A value above zero turns the view into a preview: pull-to-refresh and nested scrolling are
	 * switched off, and onPostExecute keeps at most this many posts. Zero, or a missing key, keeps
	 * every post.
	 */
	public static final String BUNDLE_KEY_MESSAGE_LIMIT = "argument_message_limit";
	/**
	 * Besides showing the title label, true makes taps on a post navigate through HomeActivity
	 * links. False makes the fragment set the activity title on resume and open posts by replacing
	 * the common content container.
	 */
	public static final String BUNDLE_KEY_SHOW_TITLE = "bundle_key_show_title";
	public static final String FRAGMENT_NAME = "fragment_bulletin_board";
	/**
	 * Posts kept from the last successful fetch, after the resident and limit selection; it is the
	 * source for every category refilter.
	 */
	private final ArrayList<BulletinBoardPost> mUnfilteredList = new ArrayList<>();
	/**
	 * The subset of mUnfilteredList that matches mFilterListBy, which BoardAdapter binds by
	 * position. It must be rebuilt, and the adapter notified, whenever either list or the filter
	 * changes.
	 */
	private final ArrayList<BulletinBoardPost> mFilteredList = new ArrayList<>();
	/**
	 * Registered in onStart and unregistered in onStop for the action "bulletin_board_broadcast",
	 * the same action the sort dialog sends.
	 */
	private final BulletinBoardBroadcastReceiver mBroadcastReceiver = new BulletinBoardBroadcastReceiver(this);
    /**
     * The current fetch. onCancelled compares its task to this field, so a task replaced by a
     * newer one, or cleared in onStop, shows no error.
     */
    private PropertyBulletinBoardGetTask mBulletinBoardGetTask;
	private RecyclerView mRecyclerView;
	private ImageView mLoadingIcon;
	private SwipeRefreshLayout mRefreshLayout;
	private BoardAdapter mPropertyBulletinBoardListAdapter;
	private TextView mMessageTextView;
	private ImageView mNewPostIcon;
	/**
	 * Category map copied from the web service on each successful fetch. Only its values are
	 * offered as filter options, while the whole map is passed to the new-post, edit and post
	 * screens.
	 */
	private final HashMap<String, String> mCategories = new HashMap<>();
	private int mMessageLimit = 0;
	private boolean showTitle = false;
	/**
	 * When true, onPostExecute keeps only posts whose poster id matches the signed-in resident
	 * profile. This check comes before the message limit, so in this mode the limit is not
	 * applied.
	 */
	private boolean showOnlyResidentPosts = false;
	/**
	 * Adapter position to scroll to after the next list update, read from
	 * "bundle_key_common_item_id". It is reset to -1 once used, so later reloads keep the user's
	 * scroll position.
	 */
	private int mPassedItemId = -1;
	/**
	 * Sent to the activity in WebDataChanged and cleared only after that call, so the first
	 * successful fetch reports true and later ones report false.
	 */
	private boolean mIsFirstLoad = true;
	/**
	 * Set when a reload is requested or when onStop cancels an unfinished fetch. onResume
	 * refetches while it is set, and only a successful fetch clears it.
	 */
	private boolean mNeedsRefresh = false;
	/**
	 * The active category label; an empty string means no filter.
	 */
	private String mFilterListBy = "";

	// default constructor
	public PropertyBulletinBoardFragment() { }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed so that onCreateOptionsMenu and onPrepareOptionsMenu are called and the sort item
		// can appear.
		setHasOptionsMenu(true);
		// Built once per fragment instance; onCreateView attaches it to whichever list is active
		// for the current view.
		mPropertyBulletinBoardListAdapter = new BoardAdapter();
		// read the configuration passed in by the caller
		Bundle args = getArguments();
		if (args != null) {
			// getInt returns 0 when the key is missing, which means no limit.
			mMessageLimit = args.getInt(BUNDLE_KEY_MESSAGE_LIMIT);
			showTitle = args.containsKey(BUNDLE_KEY_SHOW_TITLE) && args.getBoolean(BUNDLE_KEY_SHOW_TITLE);
			showOnlyResidentPosts = args.containsKey(BUNDLE_KEY_FILTER_BY_RESIDENT) && args.getBoolean(BUNDLE_KEY_FILTER_BY_RESIDENT);
			// The containsKey check keeps -1 as the "no position" marker when the key is absent.
			mPassedItemId = args.containsKey("bundle_key_common_item_id") ? args.getInt("bundle_key_common_item_id") : -1;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View v = inflater.inflate(R.layout.fragment_property_bulletin_board_view, container, false);
		// when the data comes back from the web service we need to alert the activity
		if (getActivity() instanceof CommonActivity) {
			((CommonActivity) getActivity()).addWebserviceActor(this);
		}
		// set up the see all icon to be themed
		((ImageView) v.findViewById(R.id.img_fragment_bulletin_board_see_all_icon)).setColorFilter(ColorManager.getInstance().getColor(getActivity(), R.color.tertiary), PorterDuff.Mode.SRC_IN);
		// recycler view for small view
		RecyclerView smallRecyclerView = v.findViewById(R.id.container_fragment_bulletin_board_content_small);
		// resource container for small view
		View containerLayout = v.findViewById(R.id.container_fragment_bulletin_board_content_home);
		mRefreshLayout = v.findViewById(R.id.refresh_fragment_bulletin_board_view_container);
		mLoadingIcon = v.findViewById(R.id.loading_fragment_bulletin_board_view_spinner);
		mNewPostIcon = v.findViewById(R.id.img_fragment_bulletin_board_view_new_post);
		// When Common.IS_QA is set, the new-post icon gets a fixed identifier as its content
		// description.
		if (Common.IS_QA) {
			mNewPostIcon.setContentDescription(getString(R.string.acc_id_bulletin_board_new_post));
		}

		// recycler view for normal view
		mRecyclerView = v.findViewById(R.id.container_fragment_bulletin_board_content);
		mMessageTextView = v.findViewById(R.id.lbl_fragment_bulletin_board_view_messages);

		// In HomeActivity the compact list takes over and the refresh layout is hidden.
		// mRecyclerView is repointed at the compact list, so every later adapter, scroll and
		// visibility call targets it.
		if (getActivity() instanceof HomeActivity) {
			containerLayout.setVisibility(View.VISIBLE);
			smallRecyclerView.setVisibility(View.VISIBLE);
			mRecyclerView.setVisibility(View.GONE);
			mRefreshLayout.setVisibility(View.GONE);
			mRecyclerView = smallRecyclerView;
		}
		// set up the recycler view.
		LinearLayoutManager manager = new LinearLayoutManager(getActivity());
		mRecyclerView.setLayoutManager(manager);
		mRecyclerView.setAdapter(mPropertyBulletinBoardListAdapter);

        // Any fetch left from an earlier view is cancelled first. Because it is then no longer the
        // stored task, its onCancelled stays silent.
        if (mBulletinBoardGetTask != null) {
            mBulletinBoardGetTask.cancel(true);
        }
        mBulletinBoardGetTask = new PropertyBulletinBoardGetTask();
		// THREAD_POOL_EXECUTOR lets this fetch run alongside other AsyncTasks instead of queueing
		// on the serial default executor.
		mBulletinBoardGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		if (showTitle) {
			v.findViewById(R.id.lbl_fragment_bulletin_board_view_title).setVisibility(View.VISIBLE);
		} else {
			// we update the title when we call onResume - not in the fragment itself.
			v.findViewById(R.id.lbl_fragment_bulletin_board_view_title).setVisibility(View.GONE);
		}

		// Pull-to-refresh restarts the fetch in the same way. onPreExecute sees the layout already
		// refreshing and skips the progress dialog.
		mRefreshLayout.setOnRefreshListener(() -> {
            if (mBulletinBoardGetTask != null) {
                mBulletinBoardGetTask.cancel(true);
            }
            mBulletinBoardGetTask = new PropertyBulletinBoardGetTask();
            mBulletinBoardGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        });
		if (mMessageLimit > 0) {
			mRefreshLayout.setEnabled(false);
			// ensures that the see all view has priority in scrolling
			mRecyclerView.setNestedScrollingEnabled(false);
			View seeAllSection = v.findViewById(R.id.container_fragment_bulletin_board_see_all);
			seeAllSection.setVisibility(View.VISIBLE);
			// The see-all row acts only inside HomeActivity. It opens CommonActivity with the
			// see-all label, passing only activity type 2 in its bundle.
			seeAllSection.setOnClickListener(view -> {
				if (getActivity() instanceof HomeActivity) {
					Bundle transfer = new Bundle();
					transfer.putInt("bundle_key_common_activity_type", 2);
					// create a new link to the full Property Bulletin Board
					CustomNavigationView.GridLink link = new CustomNavigationView.GridLink(
							getString(R.string.property_bb_see_all),
							CommonActivity.class,
							transfer,
							null,
							"");
					((HomeActivity) getActivity()).onMenuItemClicked(link);
				}
			});
		}

		// Like the see-all row, this icon acts only inside HomeActivity. It nests the categories
		// and a false reply flag under "bundle_straight_to_fragment_args", next to the new-post
		// fragment's class name.
		mNewPostIcon.setOnClickListener(view -> {
            if (getActivity() instanceof HomeActivity) {
                // bundle the categories for spinner picking
                Bundle transfer = new Bundle();
                transfer.putSerializable("bundle_key_bulletin_board_categories", mCategories);
                transfer.putBoolean("bundle_key_bb_initiate_reply", false);
                // and also bundle that data and the fragment target into a new bundle
                Bundle common = new Bundle();
                common.putInt("bundle_key_common_activity_type", 2);
                common.putString("bundle_straight_to_fragment", PropertyBulletinBoardPostNewFragment.class.getCanonicalName());
                common.putParcelable("bundle_straight_to_fragment_args", transfer);
                // create a new link and pass the bundle to it
                CustomNavigationView.GridLink link = new CustomNavigationView.GridLink(
                        getString(R.string.property_bb_new),
                        CommonActivity.class,
                        common,
                        null,
                        "");
                // and call the selector
                ((HomeActivity) getActivity()).onMenuItemClicked(link);
            }
        });
		return v;
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Logs a content view under this class's simple name, with the Property content type.
		Common.logAnalyticContentView(getActivity(), getClass().getSimpleName(), Common.AnalyticsContentType.Property.name());
	}

	@Override
	public void onResume() {
		super.onResume();
		Common.checkUserInactivity(getActivity());

		// Without its own title label, the fragment names the screen through the activity title,
		// upper-cased.
		if (!showTitle) {
			Common.setCustomTitle(getActivity(), getString(R.string.menu_property_bulletin_board).toUpperCase());
		}

		// Gives the CommonActivity's bottom action button a description for adding a post; builds
		// with Common.IS_QA set use a fixed identifier instead.
		if (getView() != null && getActivity() instanceof CommonActivity) {
			((CommonActivity) getActivity()).getBottomMenuBar().getActionButton().setContentDescription(getString(Common.IS_QA ? R.string.acc_id_bulletin_board_new : R.string.property_bb_new_acc));
		}

		// Refetches after onStop cancelled an unfinished load or after refreshWebData. The
		// getView() check keeps this from running before the view exists.
		if (getView() != null && mNeedsRefresh) {
            if (mBulletinBoardGetTask != null) {
                mBulletinBoardGetTask.cancel(true);
            }
            mBulletinBoardGetTask = new PropertyBulletinBoardGetTask();
            mBulletinBoardGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
	}

	@Override
	public void onStart() {
		super.onStart();
		// register the broadcast receiver for category changes
		try {
			// Registered here and removed in onStop, so category broadcasts reach this fragment
			// only while it is started. A failure is printed and otherwise ignored.
			getActivity().registerReceiver(mBroadcastReceiver, new IntentFilter("bulletin_board_broadcast"));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onStop() {
		try {
			// cancel(true) returns true only if the task had not yet finished. So only an
			// interrupted load clears the field and marks the list for reload in onResume.
			// Clearing the field also means onCancelled sees a different task and shows no error.
			if (mBulletinBoardGetTask != null && mBulletinBoardGetTask.cancel(true)) {
				mBulletinBoardGetTask = null;
				mNeedsRefresh = true;
			}
			// Unregistering a receiver that was never registered throws; the catch logs that
			// instead of crashing.
			getActivity().unregisterReceiver(mBroadcastReceiver);
		} catch (Exception ex) {
			Common.logException(ex);
		}
		// super.onStop() should be last
		super.onStop();
	}

	// tell the activity to accept an menu items
	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		// Adds the sort menu; onPrepareOptionsMenu decides which of its items are visible.
		inflater.inflate(R.menu.sort, menu);
	}

	// prepare the menu for options
	@Override
	public void onPrepareOptionsMenu(final Menu menu) {
		// Stays false unless a sort item is found and may be shown; in that case the hidden
		// placeholder item is left untouched.
		boolean showSort = false;
		for (int i = 0; i < menu.size(); i++) {
			MenuItem mItem = menu.getItem(i);
			if (mItem.getItemId() == R.id.action_sort) {
				Drawable icon = mItem.getIcon();
				// The sort icon is tinted tertiary while a category filter is active and in the
				// base text color otherwise, so the user can see that the list is narrowed.
				DrawableCompat.setTint(icon, ContextCompat.getColor(getActivity(), mFilterListBy != null && mFilterListBy.length() > 0 ? R.color.tertiary : R.color.c_text_color_base));
				// Sorting is offered only inside a CommonActivity, and only after a fetch has
				// loaded at least one category.
				showSort = getActivity() instanceof CommonActivity && mCategories != null && mCategories.size() > 0;
				mItem.setVisible(showSort);
			} else if (mItem.getItemId() != R.id.action_hidden) {
				mItem.setVisible(false);
			}
		}
		// When sorting is not offered, action_hidden is made visible instead.
		if (!showSort && menu.findItem(R.id.action_hidden) != null) {
			menu.findItem(R.id.action_hidden).setVisible(true);
		}
	}

	// see if any menu items were selected
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// back button
		if (item.getItemId() == android.R.id.home) {
			// The up arrow behaves like the back button.
			getActivity().onBackPressed();
			return true;
		}
		// fill the drop down according to how many options there are
		else if (item.getItemId() == R.id.action_sort) {
			if (mCategories != null && mCategories.size() > 0) {
				// HashMap values come in no fixed order. The localized "all" string is inserted at
				// index 0 so it always leads the options.
				ArrayList<String> options = new ArrayList<>(mCategories.values());
				options.add(0, getString(R.string.all));
				String active = getString(R.string.all);
				// The dialog highlights the current filter, or "all" when none is set.
				if (mFilterListBy != null && mFilterListBy.length() != 0) {
					active = mFilterListBy;
				}

				IconActionDropDown actions = new IconActionDropDown(getActivity());
				// The drop-down view itself stays hidden; only its options dialog is shown.
				actions.setVisibility(LinearLayout.GONE);
				actions.setTitle(getString(R.string.filter_by));
				actions.setOptions(options);
				actions.selectOption(active);
				// When an option is chosen: the label becomes the filter, or "" for "all". The
				// choice is then broadcast with the category extra and the list is refiltered from
				// mUnfilteredList. Finally the empty message is updated and the menu is
				// invalidated, so the sort tint follows the new state.
				actions.setOnOptionSelectedListener((view, label, position) -> {
					// store the selected category
					mFilterListBy = label;
					// set to "" if all
					if (mFilterListBy.compareToIgnoreCase(getString(R.string.all)) == 0) {
						mFilterListBy = "";
					}
					// record the change via broadcast
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("bulletin_board_broadcast");
					broadcastIntent.putExtra("bundle_key_bulletin_board_category", mFilterListBy);
					getActivity().sendBroadcast(broadcastIntent);
					mFilteredList.clear();
					for (BulletinBoardPost record : mUnfilteredList) {
						// Keeps every post when the filter is empty or "all". Otherwise it keeps
						// posts whose category equals the filter, ignoring case. With filter
						// "events" and categories Events, EVENTS and none, the first two stay and
						// the uncategorised post is dropped.
						if (mFilterListBy == null || mFilterListBy.length() == 0 || mFilterListBy.compareToIgnoreCase(getString(R.string.all)) == 0 || (record.getCategoryName() != null && record.getCategoryName().compareToIgnoreCase(mFilterListBy) == 0)) {
							mFilteredList.add(record);
						}
					}

					if (mRecyclerView != null && mRecyclerView.getAdapter() != null) {
						// and re-populate with the remaining entires
						mRecyclerView.getAdapter().notifyDataSetChanged();
					}

					// Chooses the filtered empty text only when a real category is active. This
					// check trims the label and compares it with the literal "all", ignoring case.
					boolean isFiltered = mFilterListBy != null && mFilterListBy.trim().length() > 0 && mFilterListBy.compareToIgnoreCase("all") != 0;
					mMessageTextView.setVisibility(mFilteredList.size() == 0 ? View.VISIBLE : View.GONE);
					mMessageTextView.setText(getString(isFiltered ? R.string.property_bb_empty_filtered : R.string.property_bb_empty));
					getActivity().invalidateOptionsMenu();
				});
				actions.showOptionsDialog();
			}
		}
		// A sort selection also falls through to the superclass result; only the up arrow returns
		// true directly.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Sets mNeedsRefresh before starting the fetch, so that if this fetch fails or is stopped,
	 * onResume tries again.
	 */
	@Override
	public void refreshWebData() {
		// re-populate the list from the web and refresh the adapter.
		mNeedsRefresh = true;
        if (mBulletinBoardGetTask != null) {
            mBulletinBoardGetTask.cancel(true);
        }
        mBulletinBoardGetTask = new PropertyBulletinBoardGetTask();
        mBulletinBoardGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

	@Override
	public void onCancelWebData() {
		// Only inside a CommonActivity does cancelling the load close the screen: the progress
		// dialog is hidden and back is pressed.
		if (getActivity() instanceof CommonActivity) {
			Common.hideProgressDialog(getActivity());
			getActivity().onBackPressed();
		}
	}

	@Override
	public void onActionButtonPressed() {
		if (getActivity() != null) {
			// Passes a null post along with the categories, where the edit path passes the post
			// being edited. Setting this fragment as the target lets the new screen address it.
			Fragment fragment = PropertyBulletinBoardPostNewFragment.newInstance(null, mCategories);
			fragment.setTargetFragment(this, 0);
			FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
			// Slides in from the right and reverses on back. addToBackStack makes back return to
			// this list.
			fragmentTransaction.setCustomAnimations(R.anim.frag_slide_in_right, R.anim.frag_slide_out_left, R.anim.frag_slide_in_left, R.anim.frag_slide_out_right);
			fragmentTransaction.replace(R.id.container_activity_common_content, fragment);
			fragmentTransaction.addToBackStack(null);
			fragmentTransaction.commit();
		}
	}

	/**
	 * Rebuilds the filtered list from a category label supplied from outside, without refetching;
	 * null is treated as no filter. Exceptions are printed, not rethrown.
	 */
	public void onCategoryUpdated(String intentData) {
		// reload the adapter here when signaled through the filter options or broadcaster
		try {
			// store the selected category
			mFilterListBy = intentData == null ? "" : intentData;

			mFilteredList.clear();
			for (BulletinBoardPost record : mUnfilteredList) {
				// Uses the same rule as the sort dialog: an empty filter or the localized "all"
				// keeps every post.
				if (mFilterListBy == null || mFilterListBy.length() == 0 || mFilterListBy.compareToIgnoreCase(getString(R.string.all)) == 0 || (record.getCategoryName() != null && record.getCategoryName().compareToIgnoreCase(mFilterListBy) == 0)) {
					mFilteredList.add(record);
				}
			}

			boolean isFiltered = mFilterListBy != null && mFilterListBy.trim().length() > 0 && mFilterListBy.compareToIgnoreCase("all") != 0;
			mMessageTextView.setVisibility(mFilteredList.size() == 0 ? View.VISIBLE : View.GONE);
			mMessageTextView.setText(getString(isFiltered ? R.string.property_bb_empty_filtered : R.string.property_bb_empty));

			if (mPropertyBulletinBoardListAdapter != null) {
				// and re-populate with the remaining entires
				mPropertyBulletinBoardListAdapter.notifyDataSetChanged();
				// Asks the list to re-measure after its item count may have changed.
				mRecyclerView.requestLayout();
				// The passed position is used once, on the first list update that reaches this
				// point, and then reset.
				if (mPassedItemId != -1) {
					((LinearLayoutManager) mRecyclerView.getLayoutManager()).scrollToPositionWithOffset(mPassedItemId, 0);
					mPassedItemId = -1;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Bundles a type tag, the unfiltered posts and the first-load flag for the hosting
	 * CommonActivity; other hosts receive nothing.
	 */
	private void WebDataChanged() {
		// pass the loaded posts on to the activity
		Bundle extras = new Bundle();
		extras.putString("type", "BulletinBoard");
		extras.putSerializable("posts", mUnfilteredList);
		extras.putBoolean("isFirstLoad", mIsFirstLoad);
		if (getActivity() instanceof CommonActivity) {
			((CommonActivity) getActivity()).WebDataChanged(extras);
		}
	}

	// our custom adapter - instantiates "BoardPost"
	protected class BoardAdapter extends RecyclerView.Adapter<BoardAdapter.BoardPost> {
		/**
		 * Swiper adapters looked up by list position in onBindViewHolder; an entry found here is
		 * reused instead of building a new one.
		 */
		SparseArray<ImageSwiperAdapter> mPhotoCache = new SparseArray<>();

		// create the view elements
		@Override
		public BoardPost onCreateViewHolder(ViewGroup parent, int viewType) {
			// create a new view by instantiating the xml
			LinearLayout v = (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.view_bulletin_board_post, parent, false);
			return new BoardPost(v);
		}

		@Override
		public int getItemCount() {
			// Besides returning the size of the filtered list, this shows or hides the empty
			// message. So each time RecyclerView asks for the count, that message is brought up to
			// date.
			int count = mFilteredList.size();
			if (getView() != null) {
				// show message if we have no items
				TextView message = getView().findViewById(R.id.lbl_fragment_bulletin_board_view_messages);
				if (count == 0) {
					message.setVisibility(View.VISIBLE);
					// Uses the same filtered-versus-plain choice as the other empty-message
					// updates: trimmed label, compared ignoring case with "all".
					if (mFilterListBy != null && mFilterListBy.trim().length() > 0 && mFilterListBy.compareToIgnoreCase("all") != 0) {
						message.setText(getString(R.string.property_bb_empty_filtered));
					} else {
						message.setText(getString(R.string.property_bb_empty));
					}

				} else {
					message.setVisibility(View.GONE);
				}
			}
			return count;

		}

		@Override
		public void onBindViewHolder(final BoardPost holder, final int position) {
			final BulletinBoardPost boardPost = mFilteredList.get(position);
			// A post without a creation date shows the current date, in the device locale's full
			// date style.
			Date date = boardPost.getCreatedDate() != null ? boardPost.getCreatedDate().getTime() : new Date();
			holder.mDateLabel.setText(DateFormat.getDateInstance(DateFormat.FULL).format(date));

			String userName = boardPost.getPosterName();
			String initials = "";
			// Initials come from the first and last space-separated words: "ab cd ef" gives "AC",
			// a single word "ab" gives "A", and a blank name gives an empty string. Runs of spaces
			// leave empty middle words but do not change the first or last word.
			String[] parts = userName.trim().split(" ");
			if (parts.length >= 2) {
				String first = parts[0].trim();
				String last = parts[parts.length - 1].trim();
				initials = (first.length() > 0 ? Character.toString(first.charAt(0)) : first) + (last.length() > 0 ? Character.toString(last.charAt(0)) : last);
			} else if (parts.length >= 1) {
				String first = parts[0].trim();
				initials = first.length() > 0 ? Character.toString(first.charAt(0)) : first;
			}

			// Only the initials are upper-cased; the name label shows the name as given.
			holder.mInitialsLabel.setText(initials.toUpperCase());
			holder.mNameLabel.setText(userName);
			holder.mMessageLabel.setText(boardPost.getMessage());
			// set the status of the message
			holder.updateWithStatus(boardPost.getStatus());
			// The reply count is the number of comments on the post.
			holder.mReplyCountLabel.setText(String.valueOf(boardPost.getComments().size()));
			// The category tag shows only for a non-empty category name.
			holder.mCategoryLabel.setVisibility(boardPost.getCategoryName() != null && boardPost.getCategoryName().length() > 0 ? View.VISIBLE : View.GONE);
			holder.mCategoryLabel.setText(boardPost.getCategoryName());
			// add any photo
			if (boardPost.getPhotos().size() > 0) {
				holder.photoSection.setVisibility(View.VISIBLE);
				ArrayList<String> photosLarge = new ArrayList<>();
				for (Photo p : boardPost.getPhotos()) {
					photosLarge.add(p.getPhotoUrl());
				}

				// reuse a cached swiper adapter for this position if there is one
				ImageSwiperAdapter adapter = null;
				try {
					adapter = mPhotoCache.get(position);
				} catch (Exception ex) {
				}
				if (adapter == null) {
					adapter = new ImageSwiperAdapter(photosLarge, getString(R.string.property_bb_photo));
				}
				// Only when the fragment has no title label is the swiper adapter given this
				// fragment.
				if (!showTitle) {
					adapter.setFragment(PropertyBulletinBoardFragment.this);
				}
				holder.photoSection.setAdapter(adapter);

			} else {
				holder.photoSection.setVisibility(View.GONE);
			}


			// view the post so we can reply to it directly
			holder.mReplyButton.setOnClickListener(view -> {
                // Reply opens the single-post screen with the reply flag set to true. With a title
                // label it goes through HomeActivity, and the cast expects that host. Otherwise it
                // replaces the common content container and joins the back stack.
                if (showTitle) {    // then need to add navigation
                    // used for navigation
                    Bundle data = new Bundle();
                    data.putSerializable("bundle_key_bulletin_board_post", boardPost);
                    data.putSerializable("bundle_key_bulletin_board_categories", mCategories);
                    // arguments sent to the fragment
                    data.putBoolean("bundle_key_bb_initiate_reply", true);
                    // and also bundle that data and the fragment target into a new bundle
                    Bundle common = new Bundle();
                    common.putInt("bundle_key_common_activity_type", 2);
                    common.putString("bundle_straight_to_fragment", PropertyBulletinBoardPostFragment.class.getCanonicalName());
                    common.putParcelable("bundle_straight_to_fragment_args", data);

                    // create a new link and pass the bundle to it
                    CustomNavigationView.GridLink link = new CustomNavigationView.GridLink(
                            "View Post",
                            CommonActivity.class,
                            common,
                            null,
                            "");

                    // and call the selector
                    ((HomeActivity) getActivity()).onMenuItemClicked(link);
                } else {
                    Bundle args = new Bundle();
                    args.putSerializable("bundle_key_bulletin_board_post", boardPost);
                    args.putSerializable("bundle_key_bulletin_board_categories", mCategories);
                    args.putBoolean("bundle_key_bb_initiate_reply", true);
                    PropertyBulletinBoardPostFragment fragment = new PropertyBulletinBoardPostFragment();
                    fragment.setArguments(args);
                    FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.setCustomAnimations(R.anim.frag_slide_in_right, R.anim.frag_slide_out_left, R.anim.frag_slide_in_left, R.anim.frag_slide_out_right);
                    fragmentTransaction.replace(R.id.container_activity_common_content, fragment);
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                }
            });
			// edit if your post was deleted by moderator.
			holder.mEditButton.setOnClickListener(view -> {
                // Editing acts only on posts deleted by a moderator. It opens the new-post screen
                // preloaded with the post: through HomeActivity when hosted there, otherwise by a
                // plain fragment replace without slide animations.
                if (boardPost.getStatus() == Common.BulletinBoardStatus.DELETED_BY_MODERATOR) {
                    if (getActivity() instanceof HomeActivity) {
                        Bundle transfer = new Bundle();
                        transfer.putSerializable("bundle_key_bulletin_board_categories", mCategories);
                        transfer.putSerializable("bundle_key_edited_bulletin_board_post", boardPost);

                        Bundle common = new Bundle();
                        common.putInt("bundle_key_common_activity_type", 2);
                        common.putString("bundle_straight_to_fragment", PropertyBulletinBoardPostNewFragment.class.getCanonicalName());
                        common.putParcelable("bundle_straight_to_fragment_args", transfer);

                        // create a new link and pass the bundle to it
                        CustomNavigationView.GridLink link = new CustomNavigationView.GridLink(
                                getString(R.string.property_bb_new),
                                CommonActivity.class,
                                common,
                                null,
                                "");
                        // and call the selector
                        ((HomeActivity) getActivity()).onMenuItemClicked(link);
                    } else {
                        Fragment fragment = PropertyBulletinBoardPostNewFragment.newInstance(boardPost, mCategories);
                        fragment.setTargetFragment(PropertyBulletinBoardFragment.this, 0);
                        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                        fragmentTransaction.replace(R.id.container_activity_common_content, fragment);
                        fragmentTransaction.addToBackStack(null);
                        fragmentTransaction.commit();
                    }
                }

            });

			// add click action listeners to see message
			holder.mContainer.setOnClickListener(view -> {
                // Tapping the post opens the same single-post screen as reply, but without the
                // reply flag.
                if (showTitle) {    // then need to add navigation
                    // used for navigation
                    Bundle data = new Bundle();
                    data.putSerializable("bundle_key_bulletin_board_post", boardPost);
                    data.putSerializable("bundle_key_bulletin_board_categories", mCategories);

                    // and also bundle that data and the fragment target into a new bundle
                    Bundle common = new Bundle();
                    common.putInt("bundle_key_common_activity_type", 2);
                    common.putString("bundle_straight_to_fragment", PropertyBulletinBoardPostFragment.class.getCanonicalName());
                    common.putParcelable("bundle_straight_to_fragment_args", data);

                    // create a new link and pass the bundle to it
                    CustomNavigationView.GridLink link = new CustomNavigationView.GridLink(
                            "View Post",
                            CommonActivity.class,
                            common,
                            null,
                            "");

                    // and call the selector
                    ((HomeActivity) getActivity()).onMenuItemClicked(link);
                } else {
                    // pass the intent to show the individual view of the post.
                    Bundle args = new Bundle();
                    args.putSerializable("bundle_key_bulletin_board_post", boardPost);
                    args.putSerializable("bundle_key_bulletin_board_categories", mCategories);
                    PropertyBulletinBoardPostFragment fragment = new PropertyBulletinBoardPostFragment();
                    fragment.setArguments(args);

                    FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.setCustomAnimations(R.anim.frag_slide_in_right, R.anim.frag_slide_out_left, R.anim.frag_slide_in_left, R.anim.frag_slide_out_right);
                    fragmentTransaction.replace(R.id.container_activity_common_content, fragment);
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                }
            });

			// make sure this can be read by screen reader
			final Date creationDate = date;
			// The container's spoken text joins the name, full date and message. It then adds the
			// status for pending or moderator-deleted posts; otherwise it adds the comment count,
			// or the add-a-comment hint when there are no comments.
			ViewCompat.setAccessibilityDelegate(holder.mContainer, new AccessibilityDelegateCompat() {
				@Override
				public void onInitializeAccessibilityNodeInfo(final View host, final AccessibilityNodeInfoCompat info) {
					super.onInitializeAccessibilityNodeInfo(host, info);
					StringBuilder description = new StringBuilder();
					description.append(getString(R.string.property_bb_acc, userName, DateFormat.getDateInstance(DateFormat.FULL).format(creationDate), boardPost.getMessage()));
					// append the status or the comment count
					switch (boardPost.getStatus()) {
						case PENDING_APPROVAL:
							description.append(getString(R.string.property_bb_pending_approval));
							break;
						case DELETED_BY_MODERATOR:
							description.append(getString(R.string.property_bb_denied_by_moderator));
							break;
						default:
							if (boardPost.getComments() != null && boardPost.getComments().size() > 0) {
								description.append(getString(R.string.property_bb_comments_acc, boardPost.getComments().size()));
							} else {
								description.append(getString(R.string.property_bb_comments_add_acc));
							}
							break;
					}
					info.setText(description.toString());
				}
			});

			try {
				if (Common.IS_QA) {
					// With Common.IS_QA set, each view gets an identifier formatted with its list
					// position, so a given position always carries the same identifiers.
					holder.mNameLabel.setContentDescription(String.format(getString(R.string.acc_id_bulletin_board_name), position));
					holder.mDateLabel.setContentDescription(String.format(getString(R.string.acc_id_bulletin_board_date), position));
					holder.mMessageLabel.setContentDescription(String.format(getString(R.string.acc_id_bulletin_board_message), position));
					holder.mReplyButton.setContentDescription(String.format(getString(R.string.acc_id_bulletin_board_reply), position));
					holder.mReplyCountLabel.setContentDescription(String.format(getString(R.string.acc_id_bulletin_board_comments), position));
					holder.mContainer.setContentDescription(String.format(getString(R.string.acc_id_bulletin_board_container), position));
				} else {
					// the container reads the whole post, so the single labels are skipped
					ViewCompat.setScreenReaderFocusable(holder.mNameLabel, false);
					ViewCompat.setScreenReaderFocusable(holder.mDateLabel, false);
					ViewCompat.setScreenReaderFocusable(holder.mMessageLabel, false);
					ViewCompat.setScreenReaderFocusable(holder.mReplyCountLabel, false);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		// holder for the views of a single post
		class BoardPost extends RecyclerView.ViewHolder {
			private final View mContainer;
			private final TextView mInitialsLabel;
			private final TextView mNameLabel;
			private final TextView mDateLabel;
			private final TextView mMessageLabel;
			private final TextView mReplyCountLabel;
			private final TextView mStatusLabel;
			private final TextView mCategoryLabel;
			private final ViewPager photoSection;
			private final View mButtonSection;
			private final View mReplyButton;
			private final View mEditButton;
			private final View mCommentButton;
			private final View mStatusSection;

			/**
			 * Finds each child view once per holder and tints the comment, reply and edit icons
			 * with the theme's secondary color.
			 */
			BoardPost(LinearLayout v) {
				super(v);
				mContainer = v;
				mInitialsLabel = v.findViewById(R.id.icon_view_bulletin_board_post_profile);
				mNameLabel = v.findViewById(R.id.lbl_view_bullet_board_post_name);
				mDateLabel = v.findViewById(R.id.lbl_view_bullet_board_post_date);
				mMessageLabel = v.findViewById(R.id.lbl_view_bulletin_board_post_content);
				mReplyCountLabel = v.findViewById(R.id.lbl_view_bullet_board_post_reply_count);
				mStatusLabel = v.findViewById(R.id.lbl_view_bulletin_board_post_status);
				mCategoryLabel = v.findViewById(R.id.lbl_view_bullet_board_post_category);

				ImageView picsquare = v.findViewById(R.id.icon_view_bulletin_board_post_comments);
				picsquare.setColorFilter(ColorManager.getInstance().getColor(getContext(), R.color.secondary));

				picsquare = v.findViewById(R.id.img_view_bulletin_board_post_reply);
				picsquare.setColorFilter(ColorManager.getInstance().getColor(getContext(), R.color.secondary));

				picsquare = v.findViewById(R.id.img_view_bulletin_board_post_edit);
				picsquare.setColorFilter(ColorManager.getInstance().getColor(getContext(), R.color.secondary));

				photoSection = v.findViewById(R.id.pager_view_bullet_board_post_images);
				mButtonSection = v.findViewById(R.id.container_view_bulletin_board_post_bottom_bar);
				mReplyButton = v.findViewById(R.id.container_view_bulletin_board_post_reply);
				mEditButton = v.findViewById(R.id.container_view_bulletin_board_post_edit);
				mCommentButton = v.findViewById(R.id.container_view_bulletin_board_post_message_count);
				mStatusSection = v.findViewById(R.id.container_view_bulletin_board_post_status);

				// add a "select" click action for screen readers on the reply button
				mReplyButton.setAccessibilityDelegate(new View.AccessibilityDelegate() {
					@Override
					public void onInitializeAccessibilityNodeInfo(final View host, final AccessibilityNodeInfo info) {
						super.onInitializeAccessibilityNodeInfo(host, info);
						// Accessibility actions with custom labels need Lollipop or later. On
						// those versions the reply button offers a click action labelled "select".
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
							AccessibilityNodeInfo.AccessibilityAction action =
									new AccessibilityNodeInfo.AccessibilityAction(AccessibilityNodeInfo.ACTION_CLICK, "select");
							info.getActionList().add(action);
						}
					}
				});
			}

			/**
			 * Pending posts show the status and hide both the edit button and the button row.
			 * Moderator-deleted posts show the status and edit button but hide the row. Every
			 * other status hides the status section and shows the row.
			 */
			void updateWithStatus(final Common.BulletinBoardStatus maintenanceRequestStatus) {
				// puts the post views in the state matching the status ONLY
				switch (maintenanceRequestStatus) {
					case PENDING_APPROVAL:
						mStatusSection.setVisibility(View.VISIBLE);
						mEditButton.setVisibility(View.GONE);
						mStatusLabel.setText(getString(R.string.property_bb_pending_approval));
						mButtonSection.setVisibility(View.GONE);
						break;
					case DELETED_BY_MODERATOR:
						mStatusSection.setVisibility(View.VISIBLE);
						mEditButton.setVisibility(View.VISIBLE);
						mStatusLabel.setText(getString(R.string.property_bb_denied_by_moderator));
						mButtonSection.setVisibility(View.GONE);
						break;
					default:
						mStatusSection.setVisibility(View.GONE);
						mButtonSection.setVisibility(View.VISIBLE);
						break;
				}
			}

		}
	}

	/**
	 * One board fetch. onPreExecute shows the loading state and doInBackground calls the web
	 * service. Then onPostExecute rebuilds the lists, or, after any cancel, onCancelled reports
	 * the failure.
	 */
	private class PropertyBulletinBoardGetTask extends AsyncTask<Void, Void, Void> {

		/**
		 * Each task builds its own web service object, so error state from one fetch does not
		 * carry into the next.
		 */
		private final BulletinBoardGetWs mWebService = new BulletinBoardGetWs();

		@Override
		protected void onPreExecute() {
			// Screen readers are told that loading has started, but only while the view exists.
			if (getView() != null) {
				getView().announceForAccessibility(getString(R.string.loading_content));
			}
			// The progress dialog is used only in the untitled CommonActivity mode, and not when
			// the swipe layout is already showing its own spinner.
			if (!showTitle && getActivity() instanceof CommonActivity) {
				// the refresh layout shows its own indicator
				if (!mRefreshLayout.isRefreshing()) {
					((CommonActivity) getActivity()).showProgressDialog(true);
				}
			}

			if (getActivity() instanceof HomeActivity) {
				// show the loading icon
				mLoadingIcon.setVisibility(View.VISIBLE);
				// Spins the loading icon one full turn per second (0 to 360 degrees over 1000 ms).
				// The new-post icon is hidden until the load ends.
				mLoadingIcon.setAnimation(Common.createRotationAnimation(0, 360, 1000L));
				if(Common.IS_QA){
					mLoadingIcon.setContentDescription(getString(R.string.acc_id_loading));
				}
				mNewPostIcon.setVisibility(View.GONE);
			}
		}

		@Override
		protected Void doInBackground(final Void... params) {
			try {
				// Errors are recorded on the web service and the task cancels itself, so AsyncTask
				// runs onCancelled instead of onPostExecute. Resident errors keep their message,
				// certificate errors set CERTIFICATE_ERROR, and any other exception is only
				// logged.
				mWebService.getBulletinBoard(getActivity());
			} catch (RentCafeResidentException rcex) {
				mWebService.setErrorMessage(rcex.getMessage());
				cancel(true);
			} catch (RentCafeCertificateException ce) {
				mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
				cancel(true);
			}catch (Exception ex) {
				Common.logException(ex);
				cancel(true);
			}

			return null;
		}

		@Override
		protected void onPostExecute(final Void nothing) {

			// Loading indicators are cleared before the result is checked, so they end on success
			// and on error alike.
			if (!showTitle) {
				Common.hideProgressDialog(getActivity());
			}

			if (getActivity() instanceof HomeActivity) {
				// show the content and hide the tasks
				mLoadingIcon.clearAnimation();
				mLoadingIcon.setVisibility(View.GONE);
				mNewPostIcon.setVisibility(View.VISIBLE);
			}

			try {
				getView().announceForAccessibility(getString(R.string.loading_finished));
				// All three collections are cleared before any outcome is handled, so a failed
				// load leaves an empty list and no categories.
				mFilteredList.clear();
				mUnfilteredList.clear();
				mCategories.clear();
				// A timeout signs the user out; otherwise an empty error message means success.
				if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
					Common.timeoutLogout(getActivity());
				} else if (mWebService.getErrorMessage().length() == 0) {
					mNeedsRefresh = false;
					mCategories.putAll(mWebService.getCategories());
					// Selection order: resident-only first, then all posts when there is no limit,
					// else the first min(limit, count) posts. With a limit of 3, ten posts keep
					// the first three, while two posts keep both.
					if (showOnlyResidentPosts) {
						for (BulletinBoardPost bpItem : mWebService.getPosts()) {
							if (bpItem.getPosterPmUserExId() == Common.getResidentProfile(getActivity()).getPmUserExId()) {
								mUnfilteredList.add(bpItem);
							}
						}
					} else if (mMessageLimit == 0) {
						// show all
						mUnfilteredList.addAll(mWebService.getPosts());
					} else if (mWebService.getPosts().size() > 0) {
						// show only what is the limit
						// if the number of posts is less than mMessageLimit - show all of them
						mUnfilteredList.addAll(mWebService.getPosts().subList(0, (mMessageLimit < mWebService.getPosts().size() ? mMessageLimit : mWebService.getPosts().size())));
					}
					mFilteredList.addAll(mUnfilteredList);
					// View updates are skipped once the view is gone, but the activity is still
					// told about the data.
					if (getView() != null) {

						// disable the refreshing
						mRefreshLayout.setRefreshing(false);

						// An empty result hides the list, so only the empty message shows.
						if (mUnfilteredList.size() == 0) {
							mRecyclerView.setVisibility(View.GONE);
							mRecyclerView.requestLayout();
						} else {
							mRecyclerView.setVisibility(View.VISIBLE);
						}

						boolean isFiltered = mFilterListBy != null && mFilterListBy.trim().length() > 0 && mFilterListBy.compareToIgnoreCase("all") != 0;
						mMessageTextView.setVisibility(mFilteredList.size() == 0 ? View.VISIBLE : View.GONE);
						mMessageTextView.setText(getString(isFiltered ? R.string.property_bb_empty_filtered : R.string.property_bb_empty));
					}

					// The activity hears about the data before mIsFirstLoad is cleared. The menu
					// is then invalidated so the sort item can appear now that categories exist.
					WebDataChanged();
					mIsFirstLoad = false;
					getActivity().invalidateOptionsMenu();
				} else {
					onAsyncTaskFailed(mWebService.getErrorMessage());
				}

				// Runs after both success and failure, so the adapter matches the cleared or
				// refilled list and the passed position is scrolled to once.
				if (mPropertyBulletinBoardListAdapter != null) {
					// and re-populate with the remaining entires
					mPropertyBulletinBoardListAdapter.notifyDataSetChanged();
					mRecyclerView.requestLayout();
					if (mPassedItemId != -1) {
						((LinearLayoutManager) mRecyclerView.getLayoutManager()).scrollToPositionWithOffset(mPassedItemId, 0);
						mPassedItemId = -1;
					}
				}
			} catch (Exception ex) {
				Common.logException(ex);
				// An error raised while updating the UI is reported only while the fragment is
				// still attached to an activity that is not finishing.
				if (getActivity() != null && !getActivity().isFinishing() && isAdded()) {
					onAsyncTaskFailed(getString(R.string.err_msg_general));
				}
			}
		}

		// called when the task is cancelled
		@Override
		protected void onCancelled() {
			try {
				// Only the current task reports. A task replaced by a newer fetch, or cleared in
				// onStop, is no longer in mBulletinBoardGetTask and stays silent.
				if (isAdded() && mBulletinBoardGetTask == this) {
					if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
						// A certificate failure shows a dialog whose callback starts a fresh fetch
						// and stores it as the current task. Every other cancel shows the general
						// error.
						Common.getInvalidCertificateAlertDialog(getActivity(),
								() -> {
                                    mBulletinBoardGetTask = new PropertyBulletinBoardGetTask();
                                    mBulletinBoardGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
						).show();
					} else {
						onAsyncTaskFailed(getString(R.string.err_msg_general));
					}
				}
			} catch (Exception ex) {
				Common.logException(ex);
			}
		}

		/**
		 * In HomeActivity only the loading icons are reset and no message is shown. Otherwise,
		 * inside a CommonActivity, the progress is hidden, the message shown and the activity
		 * finished. Nothing happens once the view is gone.
		 */
		private void onAsyncTaskFailed(final String message) {
			// set refresh complete
			try {
				if (getView() != null) {
					mRefreshLayout.setRefreshing(false);

					if (getActivity() instanceof HomeActivity) {
						// show the content and hide the tasks
						mLoadingIcon.clearAnimation();
						mLoadingIcon.setVisibility(View.GONE);
						mNewPostIcon.setVisibility(View.VISIBLE);
					} else if (getActivity() instanceof CommonActivity) {
						// hide progress
						Common.hideProgressDialog(getActivity());
						// ALWAYS SHOW ERROR MESSAGE
						Common.showErrorMessage(getContext(), message);
						getActivity().finish();
					}
				}
			} catch (Exception ex) {
				Common.logException(ex);
			}
		}

	}

}
