/*
 * Supplies ViewPager pages that each show one image. The images come either from URLs fetched
 * lazily or from bitmaps given up front. mImageUrls and mImages are parallel by index, and
 * getCount follows the URL list. A null bitmap means that page must still be fetched. The URL
 * constructor also starts a background check whose result replaces both lists and forces every
 * page to be rebuilt, and if a fragment with a view is set before pages are created, tapping a
 * page opens a full-screen viewer with all URLs.
 */
package com.evremex.systems.rentcafe.resident.adcp.controls;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;

import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;
import com.evremex.systems.rentcafe.resident.adcp.views.BlankActivity;
import com.evremex.systems.rentcafe.resident.adcp.views.redesign.ImageViewFragment;

import java.util.ArrayList;

/**
 * Provides swiping functionality for ViewPager.
 * When a user swipes on the image, that action should navigate to the other image in the ImageView.
 *
 * Implements a PagerAdapter.
 *
 * @see androidx.viewpager.widget.PagerAdapter
 * @see com.evremex.systems.rentcafe.resident.adcp.views.redesign.ImageViewFragment
 */
public class ImageSwiperAdapter extends PagerAdapter {
	/**
	 * Drives getCount; replaced as a whole when the background check reports back.
	 */
	private ArrayList<String> mImageUrls;
	private String mContentDescription;

	/**
	 * Same length as mImageUrls; a null entry means that page's bitmap has not been loaded yet.
	 */
	private ArrayList<Bitmap> mImages;

	private Fragment mFragment;

	public ImageSwiperAdapter(final ArrayList<String> imageUrls, final String contentDescription) {
		this.mImageUrls = imageUrls;
		this.mImages = new ArrayList<>();
		this.mContentDescription = contentDescription;
		
		// One null slot per URL keeps index lookups in instantiateItem aligned before any image
		// loads.
		for (String imageUrl : imageUrls) {
			mImages.add(null);
		}

		new Common.CheckImageFromUrlTask(mImageUrls, new Common.CheckImageFromUrlTask.CheckImageFromUrlListener() {
			@Override
			public void onCheck(ArrayList<String> imageUrls) {
				// The list passed to onCheck becomes the page source, so mImages is rebuilt to its
				// length, dropping bitmaps already cached.
				mImageUrls = imageUrls;

				mImages = new ArrayList<>();

				for (String imageUrl : mImageUrls) {
					mImages.add(null);
				}

				// Together with getItemPosition returning POSITION_NONE, this makes the pager
				// discard and recreate every page.
				notifyDataSetChanged();
			}
		}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public ImageSwiperAdapter(final ArrayList<Bitmap> images, final String contentDescription, final boolean outsideUse) {
		this.mImageUrls = new ArrayList<>();
		this.mImages = images;
		this.mContentDescription = contentDescription;

		// One empty URL per bitmap keeps getCount equal to the bitmap count; a non-null bitmap is
		// shown directly, so its URL is not read.
		for (Bitmap image : images) {
			mImageUrls.add("");
		}
	}

	/**
	 * Must be called before pages are instantiated; pages built earlier get no content description
	 * or click handler.
	 */
	public void setFragment(final Fragment fragment) {
		mFragment = fragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	/**
	 * Responsible for displaying images from the array that this Adapter uses.
	 *
	 * @return The instantiated View.
	 */
	@Override
	public Object instantiateItem(final ViewGroup container, final int position) {
		ImageView imgView = new ImageView(container.getContext());

		try {
			imgView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			imgView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

			// The first visit fetches into imgView; later visits reuse the bitmap stored by
			// onLoad.
			if (mImages.get(position) == null) {
				final Common.FetchImageFromUrlTask fetchImageTask = new Common.FetchImageFromUrlTask(mImageUrls.get(position), imgView);
				fetchImageTask.setCheckImageViewValidityUsingProperty(false);
				fetchImageTask.setPlaceholderImage(false);
				fetchImageTask.setImageLoadingListener(new Common.FetchImageFromUrlTask.ImageLoadingListener() {
					@Override
					public void onLoad() {
						// Guards against mImages having been rebuilt with fewer entries by onCheck
						// while this fetch was running.
						if (position >= 0 && position < mImages.size()) {
							mImages.set(position, fetchImageTask.getLoadedImage());
						}
					}
				});
				fetchImageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				imgView.setImageBitmap(mImages.get(position));
			}
		} catch (Exception ex) {
			// An out-of-range position or a failed setup is only logged; the empty ImageView is
			// still added and returned.
			Common.logException(ex);
		}

		if (this.mContentDescription != null && this.mContentDescription.length() > 0
				&& this.mFragment != null && this.mFragment.getView() != null) {
			imgView.setContentDescription(mContentDescription);
		}

		container.addView(imgView);

		if (this.mFragment != null && this.mFragment.getView() != null) {
			imgView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (mFragment == null || mFragment.getView() == null || mFragment.getActivity() == null) return;

					Bundle fragmentArgs = new Bundle();
					// The viewer receives every URL, not just the tapped one.
					fragmentArgs.putSerializable("image_urls", mImageUrls);
					fragmentArgs.putSerializable("image_content_description", mContentDescription);

					Bundle fragmentBundle = new Bundle();
					fragmentBundle.putParcelable("bundle_key_start_fragment_with_args", fragmentArgs);
					fragmentBundle.putString("bundle_key_fragment_title", mFragment.getString(R.string.photos).toUpperCase());

					fragmentBundle.putString("bundle_key_start_with_fragment_name", ImageViewFragment.class.getCanonicalName());

					Intent in = new Intent(mFragment.getActivity(), BlankActivity.class);
					in.putExtras(fragmentBundle);
					mFragment.getActivity().startActivity(in);
				}
			});
		}

		return imgView;
	}

	@Override
	public int getCount() {
		return mImageUrls.size();
	}

	@Override
	public int getItemPosition(Object object) {
		// Tells ViewPager that no existing page keeps its position, so each notifyDataSetChanged
		// recreates all pages.
		return POSITION_NONE;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return "";
	}

	@Override
	public boolean isViewFromObject(View v, Object object) {
		// instantiateItem returns the ImageView itself as the page key.
		return v == object;
	}
}
