package com.evremex.systems.rentcafe.resident.adcp.views.redesign;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.controls.ImageSwiperAdapter;

import java.util.ArrayList;

// displaying the swipe images in a fragment. The images come either from bitmaps or from URLs.
// Pass in the image urls or bitmaps, and optionally a content description, through the arguments.
public class ImageViewFragment extends Fragment {
    public static final String BUNDLE_KEY_IMAGE_URLS = "image_urls";
    public static final String BUNDLE_KEY_IMAGE_BITMAPS = "image_bitmaps";
    public static final String BUNDLE_KEY_CONTENT_DESC = "image_content_description";
    private ArrayList<String> mImageUrls = new ArrayList<>();
    private ArrayList<Bitmap> mImageBitmaps = new ArrayList<>();
    private ImageSwiperAdapter mSwipeAdapter;
    private String mContentDescription;

    /**
     * Sets only the URL list. Bitmaps and a content description must be put into the arguments
     * directly under their keys.
     */
    public static ImageViewFragment newInstance(final ArrayList<String> ImageUrls) {
        Bundle args = new Bundle();
        args.putSerializable(BUNDLE_KEY_IMAGE_URLS, ImageUrls);
        ImageViewFragment fragment = new ImageViewFragment();
        fragment.setArguments(args);
        return fragment;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            if (getArguments().containsKey(BUNDLE_KEY_IMAGE_URLS)) {
                // Replaces the empty default only when the key is present.
                mImageUrls = (ArrayList<String>) getArguments().getSerializable(BUNDLE_KEY_IMAGE_URLS);
            }
            if (getArguments().containsKey(BUNDLE_KEY_IMAGE_BITMAPS)) {
                mImageBitmaps = (ArrayList<Bitmap>) getArguments().getSerializable(BUNDLE_KEY_IMAGE_BITMAPS);
            }
            if (getArguments().containsKey(BUNDLE_KEY_CONTENT_DESC)) {
                mContentDescription = getArguments().getString(BUNDLE_KEY_CONTENT_DESC);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_image_view, container, false);
        // determine the source of the images before setting up the adapter
        if (mImageBitmaps.size() > 0) {
            mSwipeAdapter = new ImageSwiperAdapter(mImageBitmaps, mContentDescription, false);
        } else if (mImageUrls.size() > 0) {
            mSwipeAdapter = new ImageSwiperAdapter(mImageUrls, mContentDescription);
        }
        // If image adapter is available, set the adapter
        if (mSwipeAdapter != null) {
            ViewPager pager = view.findViewById(R.id.pager_fragment_image_view_content);
            pager.setAdapter(mSwipeAdapter);
        }
        return view;
    }
}
