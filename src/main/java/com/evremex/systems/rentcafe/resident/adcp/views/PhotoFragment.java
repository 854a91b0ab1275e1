/*
 * Shows a list of photos full screen in a swipeable pager, starting at a requested index, with pan
 * and zoom on each page. The fragment keeps its own list, mPhotos, which the pager adapter, the
 * menu logic and the delete handler all read and change. Photos marked new can be deleted after a
 * confirmation dialog. The remaining list is then reported to a target fragment implementing
 * PhotoFragmentCallback, and the fragment pops itself once no photos are left. The action bar
 * title and up indicator are set on resume and reset when the view is destroyed.
 */
package com.evremex.systems.rentcafe.resident.adcp.views;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.classes.Photo;
import com.evremex.systems.rentcafe.resident.adcp.controls.photoview.PhotoViewAttacher;
import com.evremex.systems.rentcafe.resident.adcp.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;

import java.util.ArrayList;

public class PhotoFragment extends Fragment
{
	public static final String FRAGMENT_NAME = "bulletin_board_photo_fragment";
	private static final String BUNDLE_KEY_BULLETIN_BOARD_PHOTOS = "bulletin_board_post";
	private static final String BUNDLE_KEY_PHOTO_INDEX = "bulletin_board_photo_index";

	/**
	 * The final list is filled once from the arguments and afterwards only shrinks through
	 * deletion. Page positions index directly into it.
	 */
	private final ArrayList<Photo> mPhotos = new ArrayList<>();
	private ViewPager mViewPager;
	private PhotoPagerAdapter mPagerAdapter;
	private int mPhotoIndex = 0;

	/**
	 * The list is put into the arguments as a Serializable, and onCreate reads it back from there.
	 */
	public static PhotoFragment newInstance(ArrayList<Photo> photos, int photoIndex)
	{
		PhotoFragment fragment = new PhotoFragment();
		Bundle args = new Bundle();
		args.putSerializable(BUNDLE_KEY_BULLETIN_BOARD_PHOTOS, photos);
		args.putInt(BUNDLE_KEY_PHOTO_INDEX, photoIndex);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onCreate(final @Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		if (getArguments() != null)
		{
			ArrayList<Photo> photos = (ArrayList<Photo>) getArguments().getSerializable(BUNDLE_KEY_BULLETIN_BOARD_PHOTOS);
			mPhotoIndex = getArguments().getInt(BUNDLE_KEY_PHOTO_INDEX);

			mPhotos.clear();
			// A null or empty argument list leaves mPhotos empty.
			if (photos != null && photos.size() > 0)
			{
				mPhotos.addAll(photos);
			}
		}

		// Just to be safe, make sure we have a valid index to display
		if (mPhotoIndex < 0 || mPhotoIndex >= mPhotos.size())
		{
			// For example, index 7 with 5 photos becomes 0. With an empty list, any index becomes
			// 0.
			mPhotoIndex = 0;
		}
	}

	@Nullable
	@Override
	public View onCreateView(final @NonNull LayoutInflater inflater, final @Nullable ViewGroup container, final @Nullable Bundle savedInstanceState)
	{
		View aView = inflater.inflate(R.layout.fragment_property_bulletin_board_photo, container, false);
		TabLayout tabLayout = aView.findViewById(R.id.section_fragment_property_bulletin_board_photo_tab);

		// The tab strip is hidden when there are fewer than two photos.
		tabLayout.setVisibility((mPhotos.size() < 2) ?
								View.GONE :
								View.VISIBLE);
		tabLayout.setSelectedTabIndicatorColor(ColorManager.getInstance().getColor(getActivity(), R.color.tertiary));

		mViewPager = aView.findViewById(R.id.viewpager_fragment_property_bulletin_board_photo);
		mPagerAdapter = new PhotoPagerAdapter();
		mViewPager.setAdapter(mPagerAdapter);
		mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
		{
			@Override
			public void onPageSelected(int position)
			{
				if (getActivity() != null)
				{
					// Rebuilding the menu on each page change lets onPrepareOptionsMenu show or
					// hide Delete for the newly shown photo.
					getActivity().invalidateOptionsMenu();
				}
			}
		});
		mViewPager.setCurrentItem((mPhotoIndex >= 0 && mPhotoIndex < mPhotos.size()) ?
								  mPhotoIndex :
								  0);

		return aView;
	}

	@Override
	public void onActivityCreated(final @Nullable Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		if (getActivity() instanceof CommonActivity)
		{
			CommonActivity activity = (CommonActivity) getActivity();
			activity.addOnBackPressedListener(() ->
			{
				// Let the activity know that it needs to confirm before going back
				activity.setNeedsBackConfirm(true);

				// Let the activity know that we have handled the Back button and it can skip the default implementation
				return true;
			});
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		Common.checkUserInactivity(getActivity());

		// Assumes the host is an AppCompatActivity.
		ActionBar actionBar = (((AppCompatActivity) getActivity()).getSupportActionBar());
		if (actionBar != null)
		{
			actionBar.setDisplayHomeAsUpEnabled(true);

			// Reset to the default up indicator
			actionBar.setHomeAsUpIndicator(null);
			actionBar.setTitle(getString(R.string.photos));
		}
	}

	@Override
	public void onDestroyView()
	{
		ActionBar actionBar = (((AppCompatActivity) getActivity()).getSupportActionBar());
		if (actionBar != null)
		{
			actionBar.setDisplayHomeAsUpEnabled(true);
			// Puts the close icon back and clears the title when this view goes away, undoing what
			// onResume set.
			actionBar.setHomeAsUpIndicator(R.drawable.ic_action_close_light);
			actionBar.setTitle("");
		}
		super.onDestroyView();
	}

	@Override
	public void onCreateOptionsMenu(final @NonNull Menu menu, final @NonNull MenuInflater inflater)
	{
		inflater.inflate(R.menu.delete, menu);
	}

	@Override
	public void onPrepareOptionsMenu(final @NonNull Menu menu)
	{
		// Every item except Delete is hidden. Delete is also hidden before the pager exists,
		// because hasNewPhotos stays false when mViewPager is null.
		boolean hasNewPhotos = false;

		// Find out if the current photo can be deleted
		// If it can, show the Delete menu item
		for (int i = 0; i < menu.size(); i++)
		{
			if (menu.getItem(i).getItemId() == R.id.action_delete)
			{
				// Only new photos can be deleted
				if (mViewPager != null)
				{
					// Indexes mPhotos with the current pager position, so this relies on the list
					// not being empty.
					hasNewPhotos = (mPhotos.get(mViewPager.getCurrentItem()).isNew());
				}

				menu.getItem(i).setVisible(hasNewPhotos);
			}
			else
			{
				menu.getItem(i).setVisible(false);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(final @NonNull MenuItem item)
	{
		if (item.getItemId() == R.id.action_delete)
		{
			DialogInterface.OnClickListener deletePhotoClick = (dialog, which) ->
			{
				if (mViewPager != null && mPagerAdapter != null)
				{
					// Removes the photo on the current page. For example, with 3 photos on page 1,
					// two remain and the adapter is told the data changed.
					mPhotos.remove(mViewPager.getCurrentItem());

					if (getTargetFragment() != null && getTargetFragment() instanceof PhotoFragmentCallback)
					{
						((PhotoFragmentCallback) getTargetFragment()).onPhotoDeleted(mPhotos);
					}

					if (mPhotos.size() == 0)
					{
						// If we have deleted the last photo, close the fragment
						getFragmentManager().popBackStack();
					}
					else
					{
						mPagerAdapter.notifyDataSetChanged();
						// Rebuilds the menu because the photo now on the current page may not be
						// new.
						getActivity().invalidateOptionsMenu();
					}
				}
			};

			Common.createWarningDialog(getActivity(), "", getString(R.string.delete_photo_confirm), getString(android.R.string.ok),
					getString(android.R.string.cancel), deletePhotoClick, (dialog, which) -> dialog.dismiss());
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	public interface PhotoFragmentCallback
	{
		void onPhotoDeleted(ArrayList<Photo> photos);
	}

	private class PhotoPagerAdapter extends PagerAdapter
	{
		@Override
		public int getCount()
		{
			return mPhotos.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object)
		{
			return view == object;
		}

		@Override
		public View instantiateItem(ViewGroup container, int position)
		{
			// Page size comes from the container's measured size. Before layout this can be 0 by
			// 0, and these values are also passed to decodeBitmap.
			Photo photo = mPhotos.get(position);
			int width = 0;
			int height = 0;

			if (container != null)
			{
				width = container.getMeasuredWidth();
				height = container.getMeasuredHeight();
			}

			// Setup the current photo to display in the photo viewer
			ImageView view = new ImageView(getActivity());
			view.setScaleType(ImageView.ScaleType.CENTER_CROP);
			// These layout params are replaced when the view is added to a non-null container with
			// MATCH_PARENT on both sides.
			view.setLayoutParams(new LinearLayout.LayoutParams(width, height));

			if (photo.getEncodedPhotoString() != null)
			{
				// Photo held as an encoded string
				try
				{
					// If decoding fails, the exception is logged and the page stays blank.
					view.setImageBitmap(Common.decodeBitmap(getActivity(), photo.getEncodedPhotoString(), width, height));
				}
				catch (Exception e)
				{
					Common.logException(e);
				}
			}
			else
			{
				// Photo loaded from its URL
				try
				{
					// The URL image is fetched asynchronously into this view without a
					// placeholder, so the page is empty until the fetch finishes.
					Common.FetchImageFromUrlTask fetchTask = new Common.FetchImageFromUrlTask(photo.getPhotoUrl(), view);
					fetchTask.setCheckImageViewValidityUsingProperty(false);
					fetchTask.setPlaceholderImage(false);
					fetchTask.execute();
				}
				catch (Exception e)
				{
					Common.logException(e);
				}
			}

			if (container != null)
			{
				container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			}

			// Attach the library that will provide pan and zoom functionality
			new PhotoViewAttacher(view);

			// The ImageView itself is the page key, which is why isViewFromObject compares by
			// identity.
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object)
		{
			container.removeView((View) object);
		}

		@Override
		public CharSequence getPageTitle(int position)
		{
			// Page titles are 1-based, so position 0 is titled 1.
			return Integer.toString(position + 1);
		}

		@Override
		public int getItemPosition(final Object object)
		{
			// Force the pager to refresh itself
			// Forces instantiateItem() to be called, refreshing all page views
			return POSITION_NONE;
		}
	}
}
