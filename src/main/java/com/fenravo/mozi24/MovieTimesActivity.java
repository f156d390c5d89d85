/*
 * Shows the screenings of one movie, which arrives as a MovieInfo extra on the launching intent.
 * onCreate picks a title by screen width, loads a font and calls buildBasicView, which starts
 * DownloadMovieTimesAndCinemasTask. That task fills movieTimes and cinemaList in the background,
 * and onPostExecute then calls buildView. buildView adds a header with the movie details, and
 * buildListView lists favourite cinemas' times first, in an adapter that places advert rows at
 * fixed positions. Tapping a row opens CinemaInfoActivity for that row's cinema, and adverts
 * loaded along the way are destroyed in onDestroy.
 */
package com.fenravo.mozi24;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fenravo.mozi24.ad.AdArrayAdapter;
import com.fenravo.mozi24.util.UsageReporter;
import com.fenravo.mozi24.util.Util;
import com.fenravo.mozi24.xml.dto.Cinema;
import com.fenravo.mozi24.xml.dto.MovieInfo;
import com.fenravo.mozi24.xml.dto.MovieTime;
import com.fenravo.mozi24.xml.provider.CinemaListProvider;
import com.fenravo.mozi24.xml.provider.MovieTimeListProvider;

import hu.dravatec.cmadvertisement.CMAdvertisement;
import hu.dravatec.cmadvertisement.adverts.AdvertView;
import hu.bririlio.mozi24.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class MovieTimesActivity extends ListViewBaseActivity<MovieTimesActivity.DownloadMovieTimesAndCinemasTask> {

	/**
	 * Written by the background task; buildView treats null as no data and shows the no-internet
	 * state instead of the list.
	 */
	private LinkedHashMap<Integer, Cinema> cinemaList;
	private MovieInfo movieInfo;
	/**
	 * Filled in the background, split by buildListView and then set to null.
	 */
	private List<MovieTime> movieTimes;
	private Typeface font;
	private View headerView;

	/**
	 * Filled by the advert-loaded callbacks in the adapter and emptied in onDestroy.
	 */
	private List<AdvertView> destroyableAdverts = new ArrayList<>();

	static {
		TAG = "MovieTimesActivity";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.preCreate(savedInstanceState, R.layout.activity_baselist);

		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		// Screens wider than 480 pixels get the full title string; narrower ones get the shorter
		// variant.
		if (size.x > 480) {
			setTitle(getString(R.string.show_times));
		} else {
			setTitle(getString(R.string.show_times_480));
		}

		// load custom font
		font = Typeface.createFromAsset(getAssets(), "roboto_light.ttf");

		buildBasicView();
	}

	@Override
	protected void onStart() {
		super.onStart();
		UsageReporter.getInstance().reportUsage("Egyeb_screenek");
	}

	@Override
	protected void onDestroy() {
		// Each loaded advert is destroyed before the superclass tears the activity down.
		if(destroyableAdverts != null) {
			for(AdvertView advert : destroyableAdverts) {
				advert.destroy();
			}
			destroyableAdverts.clear();
		}
		super.onDestroy();
	}

	@Override
	protected void buildBasicView() {
		showProgressBar();
		// The task reads this field, so it must be set before execute; the intent must carry a
		// MovieInfo under MOVIE_INFO.
		movieInfo = (MovieInfo) getIntent().getExtras().get("MOVIE_INFO");
		downloadTask = new DownloadMovieTimesAndCinemasTask();
		// The id is passed, but doInBackground loads through the movieInfo field rather than this
		// argument.
		downloadTask.execute(movieInfo.id);
	}

	@Override
	protected void invalidateDownloads() {
		// The flag is set inside doInBackground, so a task that has not yet begun running is not
		// cancelled here.
		if (downloadTaskRunning) {
			downloadTask.cancel(true);
		}
	}

	public void buildView() {
		//view can only be built if cinemaList is downloaded
		if (cinemaList == null) {
			showNoInternet();
			return;
		}

		//add header on top
		if (headerView == null) {
			// The null check lets buildView run again without stacking a second header; the header
			// is not selectable.
			headerView = getLayoutInflater().inflate(R.layout.inflate_movie_times, null);
			((ListView) findViewById(R.id.baselist)).addHeaderView(headerView, null, false);
		}

		// title, details
		((TextView) findViewById(R.id.movieTimes_title_text)).setText(movieInfo.title);
		((TextView) findViewById(R.id.movieTimes_title_text)).setTypeface(font);

		// An empty original title hides the line instead of showing empty brackets.
		if (!movieInfo.originalTitle.equals("")) {
			((TextView) findViewById(R.id.movieTimes_original_title_text)).setText("(" + movieInfo.originalTitle + ")");
		} else {
			findViewById(R.id.movieTimes_original_title_text).setVisibility(View.GONE);
		}
		((TextView) findViewById(R.id.movieTimes_original_title_text)).setTypeface(font);

		((TextView) findViewById(R.id.movieTimes_details)).setText(movieInfo.nationality + " " + movieInfo.genre + ", hossz: " + movieInfo.length
				+ " perc");
		((TextView) findViewById(R.id.movieTimes_details)).setTypeface(font);

		//build the main view
		((ListView) findViewById(R.id.baselist)).setDividerHeight(0); // no dividers on list view
		buildListView();
	}

	/**
	 * Linear scan; an empty array returns false.
	 */
	public boolean contains(int[] intArray, int searchedValue) {
		if (intArray.length > 0) {
			for (int i = 0; i < intArray.length; i++) {
				if (intArray[i] == searchedValue) {
					return true;
				}
			}
		}
		return false;
	}

	private void buildListView() {
		//sort movie times, favourite cinemas first
		int[] favIDs = Util.getFavIds(getSharedPreferences("Mozi24", MODE_PRIVATE));

		List<MovieTime> favouriteMovieTimes = new ArrayList<MovieTime>();
		List<MovieTime> normalMovieTimes = new ArrayList<MovieTime>();
		//sort movie times
		for (MovieTime movieTime : movieTimes) {
			// A null favourites array sends every time to the normal list.
			if (favIDs != null && contains(favIDs, movieTime.cinemaId)) {
				favouriteMovieTimes.add(movieTime);
			} else {
				normalMovieTimes.add(movieTime);
			}
		}
		movieTimes = null;

		List<List<String>> items;

		// sort out old dates and times
		if (favouriteMovieTimes.size() > 0) {
			// The favourite rows go in first and the normal rows are appended, so favourite
			// cinemas lead the list.
			items = Util.getFutureMovieTimes(favouriteMovieTimes, cinemaList);

		} else {
			// Gives the following addAll a list to append to when there are no favourites.
			items = new ArrayList<>();
		}
		if (normalMovieTimes.size() > 0) {
			items.addAll(Util.getFutureMovieTimes(normalMovieTimes, cinemaList));
		}

		// show no times
		if (items.size() == 0) {
			((TextView) findViewById(R.id.movieTimes_original_title_text)).setText(getText(R.string.there_are_no_movie_times));
			findViewById(R.id.movieTimes_original_title_text).setVisibility(View.VISIBLE);
		}

		final MovieTimesAdapter adapter = new MovieTimesAdapter(this, android.R.layout.simple_list_item_1, items);
		((ListView) findViewById(R.id.baselist)).setAdapter(adapter);
		((ListView) findViewById(R.id.baselist)).setOnItemClickListener(new AdapterView.OnItemClickListener() {

													 @Override
													 public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
														 if (!Util.isOnline(getApplicationContext())) {
															 showNoInternet();
															 return;
														 }
														 // List positions count the header row; with one
														 // header, a tap at position 1 reads adapter item 0.
														 position -= ((ListView) findViewById(R.id.baselist)).getHeaderViewsCount();

														 Intent intent = new Intent(MovieTimesActivity.this, CinemaInfoActivity.class);
														 // In a row list, index 1 holds the cinema id as a
														 // string and is parsed to an Integer for the extra.
														 intent.putExtra("CINEMA_ID", Integer.valueOf((String) ((List) adapter.list.get(position)).get(1)));
														 startActivityForResult(intent, 0);
													 }
												 }

		);
	}

	private class MovieTimesAdapter extends AdArrayAdapter<List<String>> {

		/**
		 * Type 0 marks the two advert slots and type 1 marks the movie-time rows, so the list
		 * never recycles an advert frame as a row.
		 */
		@Override
		public int getItemViewType(int position) {
			if (position == ADV_TOP || position == ADV_BOTTOM) {
				return 0;
			}
			return 1;
		}

		private LayoutInflater mInflater;
		private int rowLayout;
		/**
		 * Keyed by list position, so each advert frame is built and loaded once and then reused
		 * while scrolling.
		 */
		private SparseArray<View> advertCache = new SparseArray<>();

		public MovieTimesAdapter(Context ctx, int resource, List<List<String>> allItems) {
			super(ctx, resource, allItems);
			mInflater = LayoutInflater.from(ctx);
			rowLayout = R.layout.cell_movie_times;
			// The advert position names are inserted into the item list itself, at ADV_TOP and
			// then ADV_BOTTOM (the latter index counts the first insertion); if the list is too
			// short, the exception stops the remaining insertion.
			try {
				list.add(ADV_TOP, "list_top_android");
				list.add(ADV_BOTTOM, "list_bottom_android");
			} catch (IndexOutOfBoundsException e) {
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final Object item = list.get(position);

			if (getItemViewType(position) == 0) {
				if (advertCache.get(position, null) == null) {

					FrameLayout advertFrame = new FrameLayout(parent.getContext());

					// Loading is asynchronous into the empty frame; the item at an advert slot is
					// the position name inserted above.
					new CMAdvertisement.AdvertLoader(parent.getContext())
							.setZone("default")
							.setPosition((String) item)
							.setAdvertLoadedListener(new CMAdvertisement.OnAdvertLoadedListener() {
								@Override
								public void onLoaded(AdvertView advertView) {
									// The loaded advert is recorded so onDestroy can release it.
									destroyableAdverts.add(advertView);
								}
							})
							.loadInto(advertFrame);

					advertCache.put(position, advertFrame);
				}
				return advertCache.get(position);

			} else {

				// A new row is inflated on every call; convertView is not reused.
				convertView = mInflater.inflate(rowLayout, null);
				TextView cinemaName = (TextView) convertView.findViewById(R.id.text_cinema_name);
				TextView date = (TextView) convertView.findViewById(R.id.text_movie_date);
				TextView times = (TextView) convertView.findViewById(R.id.text_movie_times);

				List<String> dateAndTime = (List<String>) item;
				// A two-element list is a cinema heading; a three-element list is a date (index 0)
				// with its times (index 2).
				if (dateAndTime.size() == 2) {
					cinemaName.setText(dateAndTime.get(0));
					cinemaName.setTypeface(font);
					date.setVisibility(View.GONE);
					times.setVisibility(View.GONE);
				} else if (dateAndTime.size() == 3) {
					cinemaName.setVisibility(View.GONE);
					date.setText(dateAndTime.get(0).replace("-", ".") + ".");  // date shown with dots and a trailing dot
					date.setTypeface(font);
					times.setText(getFormattedTimeString(dateAndTime.get(2)));
					times.setTypeface(font);
				}

				return convertView;
			}
		}

		/**
		 * Drops the last character, so a 5-character string returns its first 4 characters; null
		 * or strings of 2 characters or fewer return "".
		 */
		private String getFormattedTimeString(String times) {
			if (times != null && times.length() > 2) {
				return times.substring(0, times.length() - 1);
			}
			return "";
		}
	}

	class DownloadMovieTimesAndCinemasTask extends AsyncTask<Integer, Void, LinkedHashMap<Integer, Cinema>> {

		@Override
		protected LinkedHashMap<Integer, Cinema> doInBackground(Integer... movieID) {
			// Set on the background thread and read by invalidateDownloads to decide whether to
			// cancel.
			downloadTaskRunning = true;
			movieTimes = new MovieTimeListProvider(movieInfo).loadMovieTimes(getApplicationContext());
			cinemaList = new CinemaListProvider().loadCinemaList(getApplicationContext());
			// onPostExecute ignores this result; buildView reads the cinemaList field directly.
			return cinemaList;
		}

		@Override
		protected void onPostExecute(LinkedHashMap<Integer, Cinema> result) {
			// Clears the flag first, builds the list (or the no-internet state), then removes the
			// progress indicator.
			downloadTaskRunning = false;
			buildView();
			hideProgressBar();
		}
	}
}
