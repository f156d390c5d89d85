/*
 * Shows a swipeable gallery of images for either an article or a movie passed in the launching
 * intent. onCreate reads both extras, prefers the article when one is present, and starts
 * DownloadImagesTask, which turns that object's image list into an array of URLs. onPostExecute
 * installs an ImagePagerAdapter, which loads each page through the shared ImageLoader, and builds
 * one dot per image. The current page index is kept in pagerPosition: it is restored from saved
 * state, updated on page selection and used to highlight the matching dot. Landscape hides the
 * title and the dots.
 */
package com.fenravo.mozi24;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.fenravo.mozi24.xml.dto.ArticleContent;
import com.fenravo.mozi24.xml.dto.MovieInfo;

import hu.bririlio.mozi24.R;

public class MovieGalleryActivity extends Activity {

	ViewPager pager;
	ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions options;

	/**
	 * Written by the background task and then handed to the adapter; it stays null if the passed
	 * object is neither a MovieInfo nor an ArticleContent.
	 */
	private String[] images;
	private MovieInfo movieInfo = null;
	private ArticleContent articleContent = null;
	/**
	 * Drawables for the page indicator dots under the gallery
	 */
	Drawable dot; 
	Drawable dotFilled;
	
	/**
	 * Saved under the "POSITION" key so that the pager reopens on the same page after the activity
	 * is recreated, for example on rotation.
	 */
	int pagerPosition = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_gallery);

		// This must happen before the download task starts, because onPostExecute passes
		// pagerPosition to setCurrentItem.
		if (savedInstanceState != null) 	  
			pagerPosition = savedInstanceState.getInt("POSITION");
		
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			findViewById(R.id.gallery_navigator).setVisibility(View.GONE);
			findViewById(R.id.gallery_title_text).setVisibility(View.GONE);
		}else {
			findViewById(R.id.gallery_navigator).setVisibility(View.VISIBLE);
			findViewById(R.id.gallery_title_text).setVisibility(View.VISIBLE);
		}

		// The loader must be initialised before any displayImage call made by the pager adapter.
		imageLoader.init(ImageLoaderConfiguration.createDefault(getBaseContext()));
		((TextView)findViewById(R.id.gallery_title_text)).setTypeface(Typeface.createFromAsset(getAssets(), "roboto_light.ttf"));

		dot =  getResources().getDrawable(R.drawable.reddot);
		dotFilled =  getResources().getDrawable(R.drawable.reddot_filled);
		
		// RGB_565 uses 2 bytes per pixel instead of 4, and each image fades in over 300 ms.
		options = new DisplayImageOptions.Builder()
				.resetViewBeforeLoading(true)    
				.cacheOnDisc(true)               
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.considerExifParams(true)
				.displayer(new FadeInBitmapDisplayer(300))
				.build();

		pager = (ViewPager) findViewById(R.id.pager);
		// This assumes the intent carries extras. When both keys are set, the article branch below
		// wins.
		movieInfo = (MovieInfo)(getIntent().getExtras().get("MOVIE_INFO"));
		articleContent = (ArticleContent)(getIntent().getExtras().get("CRITICS_INFO"));
		DownloadImagesTask downloader = new DownloadImagesTask();
		if (articleContent != null)
		{
			downloader.execute(articleContent);
			((TextView)findViewById(R.id.gallery_title_text)).setText(articleContent.title);
		}
		else 
		{
			downloader.execute(movieInfo);
			((TextView)findViewById(R.id.gallery_title_text)).setText(movieInfo.title);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("POSITION", pagerPosition);

	}
	
	class DownloadImagesTask extends AsyncTask<Object, Void, String[]> {
		LinearLayout navigator;
		@Override
		protected String[] doInBackground(Object... params) {
			// Only the first parameter is used. An unrecognised type leaves images unchanged,
			// which is null on first use.
			Object obj = params[0];
			if (obj instanceof MovieInfo) {
				MovieInfo movieInfo = (MovieInfo)obj;
				images = movieInfo.images.toArray(new String[movieInfo.images.size()]);
			} else if (obj instanceof ArticleContent) {
				ArticleContent artContent = (ArticleContent) obj;
				images = artContent.gallery.toArray(new String[artContent.gallery.size()]);
			} 
			return images;	
		}
		
		/**
		 * Marks only the dot whose index equals pagerPosition as filled. For example, with 4 dots
		 * and pagerPosition 2, the third dot is filled and the others are empty.
		 */
		private void changeDotPosition()
		{
			for (int i =0; i < navigator.getChildCount(); i++) 
			{
				ImageView dotView = (ImageView)navigator.getChildAt(i);
				if (i==pagerPosition) {
					dotView.setImageDrawable(dotFilled);
				} else {
					dotView.setImageDrawable(dot);
				}
			}
		}
		
		@Override
		protected void onPostExecute(String[] result) {
			pager.setAdapter(new ImagePagerAdapter(result));
			pager.setCurrentItem(pagerPosition);

		    // converting the navigation buttons dimensions to pixel/dp
			int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
			// Each dot is 30dp square with 10dp padding on every side. At density 2.0 that gives
			// 60px squares with 20px padding, which leaves a 20px drawable.
			int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
			navigator = (LinearLayout)findViewById(R.id.gallery_navigator);
			// Dots are only added when the navigator is empty, so a second run of the task cannot
			// duplicate them.
			if (navigator.getChildCount() == 0)
			{
				for (int i =0; i < result.length; i++) 
				{
					ImageView dot = new ImageView(MovieGalleryActivity.this);
					dot.setLayoutParams(new LinearLayout.LayoutParams(px, px));
					dot.setPadding(padding, padding, padding, padding);
					navigator.addView(dot);
				}
				changeDotPosition();
			}
			// The listener keeps pagerPosition in step with swipes, which both redraws the dots
			// and feeds onSaveInstanceState.
			pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				
				@Override
				public void onPageScrollStateChanged(int state) {	
				}
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				}
				@Override
				public void onPageSelected(int position) {
					pagerPosition = position;
					changeDotPosition();
				}
			});
		}
	}

	class ImagePagerAdapter extends PagerAdapter {

		private String[] images;
		private LayoutInflater inflater;

		ImagePagerAdapter(String[] images) {
			this.images = images;
			inflater = getLayoutInflater();
		}

		/**
		 * The object passed in here is the page view that instantiateItem returned, so it can be
		 * removed directly.
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public int getCount() {
			return images.length;
		}

		@Override
		public Object instantiateItem(ViewGroup view, int position) {
			// The layout is inflated without attaching it so that it can be inserted explicitly at
			// index 0 further down.
			View imageLayout = inflater.inflate(R.layout.item_pager_image, view, false);
			ImageView imageView = (ImageView) imageLayout.findViewById(R.id.image);
			final ProgressBar spinner = (ProgressBar) imageLayout.findViewById(R.id.loading);

			imageLoader.displayImage(images[position], imageView, options, new SimpleImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {
					spinner.setVisibility(View.VISIBLE);
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					spinner.setVisibility(View.GONE);
				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					spinner.setVisibility(View.GONE);
				}
			});

			view.addView(imageLayout, 0);
			return imageLayout;
		}

		/**
		 * Each page key is its own root view, so identity comparison matches the page.
		 */
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view.equals(object);
		}

		/**
		 * The adapter keeps no state of its own; the page position is persisted by the activity
		 * instead.
		 */
		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}
	}
}
