/*
 * Shows a swipeable gallery of images whose thumbnail and large-image url arrays arrive as the
 * first and second extras. The arrays go to a FragmentPagerAdapter, which builds one
 * GalleryFragment per page. A LinePageIndicator attached to the same ViewPager tracks the current
 * page. Each fragment loads its large image into a zoomable PhotoView through the shared
 * ImageLoader and drives a progress bar from the loader's callbacks.
 */
package com.belsatec.weight.ui.common;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.belsatec.weight.R;
import com.belsatec.weight.ui.base.BaseFragmentActivity;
import com.viewpagerindicator.LinePageIndicator;
import com.viewpagerindicator.PageIndicator;

import uk.co.senab.photoview.PhotoView;

public class GalleryActivity extends BaseFragmentActivity {
	private static final String TAG = GalleryActivity.class.getSimpleName();
	private ViewPager pager;
	private GalleryAdapter adapter;
	private PageIndicator indicator;
	private String[] thumb_images;
	private String[] big_images;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gallery);
		initView();
		initData();
	}

	private void initView() {
		thumb_images = getExtraObj1(String[].class);
		big_images = getExtraObj2(String[].class);
		
		pager = (ViewPager) findViewById(R.id.pager);
        // The adapter is set on the pager before setViewPager, since the indicator reads its page
        // count from the pager's adapter.
        adapter = new GalleryAdapter(getSupportFragmentManager(), thumb_images, big_images);
        pager.setAdapter(adapter);
        
        indicator = (LinePageIndicator) findViewById(R.id.indicator);
        indicator.setViewPager(pager);
        
	}

	private void initData() {

	}

	public static class GalleryAdapter extends FragmentPagerAdapter {
		
		/**
		 * These are static fields, so every GalleryAdapter instance, including one made with the
		 * one-argument constructor, reads whichever arrays the last three-argument constructor
		 * stored.
		 */
		private static String[] thumb_images;
		private static String[] big_images;

		public GalleryAdapter(FragmentManager fm) {
            super(fm);
        }

        public GalleryAdapter(FragmentManager fm, String[] thumb_images, String[] big_images) {
            super(fm);
            GalleryAdapter.thumb_images = thumb_images;
            GalleryAdapter.big_images = big_images;
        }

        @Override
        public Fragment getItem(int position) {
            // thumb_images must be at least as long as big_images, because the page count comes
            // from big_images while each page also indexes thumb_images at the same position.
            return GalleryFragment.newInstance(thumb_images[position], big_images[position]);
        }

        @Override
        public int getCount() {
            return big_images.length;
        }    
	}

	public static class GalleryFragment extends Fragment {

		private String thumbUrl;
		private String bigUrl;

		public static GalleryFragment newInstance(String thumbUrl, String bigUrl) {
			GalleryFragment fragment = new GalleryFragment();
			// Kept as arguments, which the system hands back to the page it rebuilds.
			Bundle args = new Bundle();
			args.putString("thumbUrl", thumbUrl);
			args.putString("bigUrl", bigUrl);
			fragment.setArguments(args);

			return fragment;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			// Both urls are read back from the arguments each time the view is made, so a fragment
			// the system recreates still gets its urls.
			thumbUrl = getArguments().getString("thumbUrl");
			bigUrl = getArguments().getString("bigUrl");

			View view = LayoutInflater.from(container.getContext()).inflate(R.layout.activity_gallery_item, null);
			final PhotoView photoView = (PhotoView) view
					.findViewById(R.id.photo_view);
			final ProgressBar progress = (ProgressBar) view
					.findViewById(R.id.progress);
            
			
			// Passing null display options makes the loader use its configured default options.
			// The progress bar is shown when loading starts and hidden on failure, completion or
			// cancel, so it does not stay visible after any of these end states.
			ImageLoader.getInstance().displayImage(bigUrl, photoView, null,
					new ImageLoadingListener() {

						@Override
						public void onLoadingStarted(String imageUri, View view) {
							progress.setVisibility(View.VISIBLE);
						}

						@Override
						public void onLoadingFailed(String imageUri, View view,
								FailReason failReason) {
							progress.setVisibility(View.GONE);
						}

						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap bitmap) {
							progress.setVisibility(View.GONE);
						}

						@Override
						public void onLoadingCancelled(String imageUri,
								View view) {
							progress.setVisibility(View.GONE);
						}
					}, new ImageLoadingProgressListener() {

						@Override
						public void onProgressUpdate(String imageUri, View view,
								int current, int total) {
							// The maximum is reset on every update to the total the loader
							// reports, so with total 200000 and current 50000 the bar shows a
							// quarter.
							progress.setMax(total);
							progress.setProgress(current);
						}
					}

			);

			return view;
		}

	}
}
