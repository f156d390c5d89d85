/*
 * Shows one cinema's details and its showtimes for a chosen day. onCreate reads the cinema id and
 * an optional start date from the intent extras, then buildBasicView starts a DownloadTask. That
 * task sets currentDate to initialDate plus dayOffset and loads the cinema list and that day's
 * movies in the background; onPostExecute then calls buildListView on the UI thread. buildListView
 * builds the header once and groups the movies by showtime into a flat list for MovieAdapter,
 * which also inserts an advert row. Picking another day in the dialog resets initialDate to today
 * and starts a new download, and every loaded advert is destroyed in onDestroy.
 */
package com.fenravo.mozi24;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fenravo.mozi24.ad.AdArrayAdapter;
import com.fenravo.mozi24.util.UsageReporter;
import com.fenravo.mozi24.util.Util;
import com.fenravo.mozi24.xml.dto.Cinema;
import com.fenravo.mozi24.xml.dto.CinemaMovie;
import com.fenravo.mozi24.xml.provider.CinemaListProvider;
import com.fenravo.mozi24.xml.provider.CinemaMovieListProvider;

import hu.dravatec.cmadvertisement.CMAdvertisement;
import hu.dravatec.cmadvertisement.adverts.AdvertView;
import hu.bririlio.mozi24.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class CinemaInfoActivity extends ListViewBaseActivity<CinemaInfoActivity.DownloadTask>
{

	private CinemaListProvider cinemaListProvider;
	private CinemaMovieListProvider cinemaMovieListProvider;
	private Integer cinemaId;
	private Cinema cinema;
	private ArrayList<CinemaMovie> movies;
	private Typeface light;
	/**
	 * Parses a day and a showtime joined by a space, as currentDay plus " " plus a time such as
	 * "18:30".
	 */
	private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm");
	private final SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm");
	private final SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy.MM.dd");
	/**
	 * Date format of the movie query sent to the provider.
	 */
	private final SimpleDateFormat sdfQueryDate = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Filled as adverts finish loading, so onDestroy can release each of them.
	 */
	private List<AdvertView> destroyableAdverts = new ArrayList<AdvertView>();
	/**
	 * Days added to initialDate to get the shown day; it is also the day's row in the dialog, 0
	 * meaning today.
	 */
	int dayOffset;
	/**
	 * Base date: now, or the date passed in the extras.
	 */
	Calendar initialDate;
	/**
	 * Header view; null until the first buildListView that has a cinema, which then sets it up
	 * once.
	 */
	View cinemaInfoView;
	/**
	 * Both day lists are filled once, with eight entries starting today, in the same order as the
	 * dialog rows.
	 */
	List<String> listDays;
	List<String> listDaysShort;
	/**
	 * Set in doInBackground before each load and read by buildListView.
	 */
	Calendar currentDate;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.preCreate(savedInstanceState, R.layout.activity_cinemainfo);

		this.light = Typeface.createFromAsset(getAssets(), "roboto_light.ttf");

		listDays = new ArrayList<String>();
		listDaysShort = new ArrayList<String>();

		setTitle(getString(R.string.title_showtimes));

		cinemaListProvider = new CinemaListProvider();
		cinemaMovieListProvider = new CinemaMovieListProvider();
		Bundle bundle = getIntent().getExtras();
		// The extras are used without a null check, so the starter must pass a bundle with
		// CINEMA_ID.
		cinemaId = (Integer) bundle.get("CINEMA_ID");

		initialDate = Calendar.getInstance();
		// The date extras are applied only when SELECTED_YEAR is present; the month value goes
		// into Calendar's 0-based MONTH field.
		if (bundle.containsKey("SELECTED_YEAR"))
		{
			initialDate.set(Calendar.YEAR, bundle.getInt("SELECTED_YEAR"));
			initialDate.set(Calendar.MONTH, bundle.getInt("SELECTED_MONT"));
			initialDate.set(Calendar.DAY_OF_MONTH, bundle.getInt("SELECTED_DAY"));
		}
		// Starts the first download; the list is built only when it finishes.
		buildBasicView();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		UsageReporter.getInstance().reportUsage("Mozi_adatlap");
	}

	@Override
	protected void onDestroy()
	{
		// Each collected advert is destroyed before the activity goes away.
		if (destroyableAdverts != null)
		{
			for (AdvertView adv : destroyableAdverts)
			{
				adv.destroy();
			}
			destroyableAdverts.clear();
		}
		super.onDestroy();
	}

	private void buildListView()
	{
		// cinema stays null when the cinema list could not be loaded, so a no-connection message
		// replaces the list.
		if (cinema == null)
		{
			showNoInternet();
			return;
		}
		// Header setup runs only once, so the day lists and click listeners are not added twice on
		// later downloads.
		if (cinemaInfoView == null)
		{
			cinemaInfoView = getLayoutInflater().inflate(R.layout.inflate_cinema_info, null);
			((ListView) findViewById(R.id.baselist)).addHeaderView(cinemaInfoView, null, false);
			((ListView) findViewById(R.id.baselist)).setItemsCanFocus(true);
			((TextView) cinemaInfoView.findViewById(R.id.cinema_name)).setTypeface(light);
			((TextView) cinemaInfoView.findViewById(R.id.cinema_address)).setTypeface(light);
			((TextView) cinemaInfoView.findViewById(R.id.cinema_phone)).setTypeface(light);
			((TextView) cinemaInfoView.findViewById(R.id.cinema_info)).setTypeface(light);
			((TextView) cinemaInfoView.findViewById(R.id.whichday)).setTypeface(light);
			((TextView) cinemaInfoView.findViewById(R.id.choose)).setTypeface(light);

			final TimeZone tz = TimeZone.getDefault();
			Calendar cal = new GregorianCalendar(tz);
			String shortDayOfWeek = currentDate.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());

			// Dates are compared through their yyyy.MM.dd strings, so the shown day counts as
			// today whatever its time of day.
			if (sdfDate.format(currentDate.getTime()).equals(sdfDate.format(cal.getTime())))
			{
				((TextView) cinemaInfoView.findViewById(R.id.whichday)).setText("Ma");
			}
			else
			{
				((TextView) cinemaInfoView.findViewById(R.id.whichday)).setText(sdfDate.format(currentDate.getTime()) + ", "
						+ shortDayOfWeek);
			}

			// Builds eight days: i = 0 is today and i = 2 is the day after tomorrow; the index
			// later becomes dayOffset.
			for (int i = 0; i < 8; i++)
			{
				// cal is reset to now on each pass, so the offset counts from today and does not
				// pile up.
				cal.setTime(new Date());
				cal.add(Calendar.DAY_OF_YEAR, i);
				final Date date = cal.getTime();
				String dayOfWeek = cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault());
				String dayOfWeekShort = cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());
				if (i == 0)
				{
					dayOfWeek = dayOfWeek + " (Ma)";
					listDaysShort.add("Ma");
				}
				else
				{
					listDaysShort.add(sdfDate.format(date) + ", " + dayOfWeekShort);
				}
				listDays.add(sdfDate.format(date) + ", " + dayOfWeek);

			}

			cinemaInfoView.findViewById(R.id.chooseday).setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

					// selected is the checked row; its start value of -1 leaves no row checked.
					alertDialogBuilder.setSingleChoiceItems(
							new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, listDays), selected,
							new DialogInterface.OnClickListener()
							{

								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									// selected keeps the dialog's checked row. A new download
									// starts only when a different day is picked: the shown day
									// becomes today plus its index.
									selected = which;
									Calendar today = Calendar.getInstance();
									// Also reloads when initialDate is not today. For example,
									// opened with a date two days ahead and dayOffset 0, picking
									// row 0 still reloads, now for the real today.
									if (dayOffset != which || !sdfDate.format(initialDate.getTime()).equals(sdfDate.format(today.getTime())))
									{
										initialDate = today;
										dayOffset = which;
										// The header already exists, so the new download only
										// refreshes the fields and list; the day label is set
										// right away.
										buildBasicView();
										((TextView) cinemaInfoView.findViewById(R.id.whichday)).setText(listDaysShort.get(which));
									}
									dialog.dismiss();
								}
							});

					AlertDialog alertDialog = alertDialogBuilder.create();
					alertDialog.show();
				}
			});
		}
		// Names with this prefix that are longer than 20 characters lose their first 20 characters
		// before display.
		if (cinema.name.startsWith("Cinema City Aréna") && cinema.name.length() > 20)
		{
			cinema.name = cinema.name.subSequence(20, cinema.name.length()).toString();
		}
		((TextView) findViewById(R.id.cinema_name)).setText(cinema.name);
		((TextView) findViewById(R.id.cinema_phone)).setText(cinema.telNumber);
		TextView address = (TextView) findViewById(R.id.cinema_address);
		address.setText(cinema.postalCode + " " + cinema.city + " " + cinema.address);
		address.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Builds a geo URI from latitude, longitude and a name-plus-address query, which
				// ACTION_VIEW hands to a map app.
				String uri = "geo:" + cinema.latitude + "," + cinema.longitude + "?q=" + cinema.name + "+" + cinema.address;
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
			}
		});

		findViewById(R.id.cinema_info).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The ticket info screen opens only when the cinema has a non-empty description.
				if (!cinema.description.equals(""))
				{
					Intent ticket = new Intent();
					ticket.setClass(CinemaInfoActivity.this, TicketInfoActivity.class);
					ticket.putExtra("info", cinema.description);
					startActivity(ticket);
				}
			}
		});

		TextView phone = (TextView) findViewById(R.id.cinema_phone);
		phone.setText(cinema.telNumber);
		phone.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String uri = "tel:" + cinema.telNumber;
				// ACTION_DIAL opens the dialer with the number filled in; it does not place the
				// call.
				startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(uri)));
			}
		});

		// This local now-time shadows the field, which is why the shown day is read through
		// this.currentDate.
		Date currentDate = new Date();
		String currentDay = sdfDate.format(this.currentDate.getTime());
		List<Date> chronologicalTimes = new ArrayList<Date>();
		if (movies != null)
		{
			for (CinemaMovie m : movies)
			{
				for (String time : m.times)
				{
					Date movieDate = new Date();
					try
					{
						// Times that fail to parse are logged and skipped.
						movieDate = sdf.parse(currentDay + " " + time);
					}
					catch (ParseException e)
					{
						e.printStackTrace();
						continue;
					}
					// For today only upcoming showtimes are listed
					if (dayOffset == 0 && !movieDate.after(currentDate) || chronologicalTimes.contains(movieDate))
					{
						continue;
					}
					// Each distinct showtime is kept once, since contains compares Date values.
					chronologicalTimes.add(movieDate);
				}
			}
		}

		// Sorted ascending. Each time then becomes a PlayTime header followed by every movie
		// listing that exact time string, so a movie at 18:00 and 20:30 appears under both.
		Collections.sort(chronologicalTimes);
		ArrayList<Object> item = new ArrayList<Object>();
		for (Date time : chronologicalTimes)
		{
			String timeString = sdfTime.format(time);
			item.add(new PlayTime(timeString));
			for (CinemaMovie m : movies)
			{
				for (String t : m.times)
				{
					if (t.equals(timeString))
					{
						item.add(m);
					}
				}
			}
		}

		// The adapter constructor may insert the advert marker into this same list.
		MovieAdapter adapter = new MovieAdapter(CinemaInfoActivity.this, android.R.layout.simple_list_item_1, item);
		((ListView) findViewById(R.id.baselist)).setDividerHeight(0);
		((ListView) findViewById(R.id.baselist)).setAdapter(adapter);
		TextView noProgram = (TextView) findViewById(R.id.noprogram);
		noProgram.setTypeface(light);
		// Rows are clickable only when the day has at least one showtime; otherwise the
		// empty-program text is shown.
		if (chronologicalTimes.size() > 0)
		{
			noProgram.setVisibility(View.GONE);
			((ListView) findViewById(R.id.baselist)).setOnItemClickListener(new AdapterView.OnItemClickListener()
			{

				@Override
				public void onItemClick(final AdapterView<?> parent, View view, int position, long id)
				{
					if (!Util.isOnline(getApplicationContext()))
					{
						showNoInternet();
						return;
					}
					// A movie row is opened only if it resolves to a CinemaMovie, so time headers
					// and the advert marker do nothing when tapped. getItemAtPosition skips the
					// header but reads the items without the advert at row 6, so the rows after it
					// move back by one.
					if (position > 5)
					{
						position -= 1;
					}
					if (parent.getItemAtPosition(position) instanceof CinemaMovie)
					{
						CinemaMovie cinemaMovie = (CinemaMovie) parent.getItemAtPosition(position);

						Intent movieInfo = new Intent();
						movieInfo.setClass(context, MovieInfoViewPager.class);
						// The movie screen gets a one-element id array with start position 0.
						movieInfo.putExtra("MOVIE_IDS", new int[] { cinemaMovie.id });
						movieInfo.putExtra("MOVIE_ID_POS", 0);
						startActivityForResult(movieInfo, 0);
					}

				}
			});
		}
		else
		{
			noProgram.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Renders three kinds of rows: a String marker becomes an advert, a CinemaMovie becomes a
	 * movie cell, and a PlayTime becomes a time divider.
	 */
	private class MovieAdapter extends AdArrayAdapter
	{
		/**
		 * Advert views are kept by position, so scrolling back reuses the loaded advert instead of
		 * loading a new one.
		 */
		private SparseArray<View> advertCache = new SparseArray<View>();

		private LayoutInflater inflater;
		private int layout;
		private int dividerlayout;
		private TextView movieTitle;
		private TextView movieDetails;
		private TextView timeView;

		public MovieAdapter(Context context, int resource, List<Object> items)
		{
			super(context, resource, items);
			inflater = LayoutInflater.from(context);
			this.layout = R.layout.cell_cinema_movie;
			this.dividerlayout = R.layout.cell_cinema_time;
			// The marker goes in at index 5 when there are at least five items; with exactly five
			// it lands at the end.
			if (list.size() > 4)
				list.add(5, "list_top_android");
		}
		private CinemaMovie currentCinemaMovie;

		@Override
		public boolean isEnabled(int position)
		{
			// Only movie rows can be selected; time headers and the advert cannot.
			return list.get(position) instanceof CinemaMovie;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			Object obj = list.get(position);
			// Type 0 is the String advert marker, whose text is passed as the advert position.
			if (getItemViewType(position) == 0)
			{
				View advLayout = advertCache.get(position, null);
				if (advLayout == null)
				{
					advLayout = new FrameLayout(parent.getContext());
					new CMAdvertisement.AdvertLoader(parent.getContext()).setZone("default").setPosition((String) obj)
							.setAdvertLoadedListener(new CMAdvertisement.OnAdvertLoadedListener()
							{
								@Override
								public void onLoaded(AdvertView adv)
								{
									destroyableAdverts.add(adv);
								}
							}).loadInto((FrameLayout) advLayout);
					advertCache.put(position, advLayout);
				}
				return advLayout;
			}
			if (obj instanceof CinemaMovie)
			{
				// A recycled TextView is taken to be a time cell, so a movie cell is inflated in
				// its place.
				if (convertView == null || convertView instanceof TextView)
				{
					convertView = inflater.inflate(layout, null);
				}
				currentCinemaMovie = (CinemaMovie) obj;
				movieTitle = (TextView) convertView.findViewById(R.id.movie_title);
				movieDetails = (TextView) convertView.findViewById(R.id.movie_details);
				movieTitle.setText(currentCinemaMovie.title);
				movieTitle.setTypeface(light);
				movieDetails.setTypeface(light);
				StringBuilder details = new StringBuilder();
				details.append(currentCinemaMovie.style).append(" - ").append(currentCinemaMovie.makingDate).append(" - ")
						.append("(").append(currentCinemaMovie.ageRestriction.getValue()).append(")").append(" - ");
				if ("1".equals(currentCinemaMovie.is3D))
					details.append("3D").append(" - ");
				details.append(currentCinemaMovie.dubbingInfo);
				movieDetails.setText(details.toString());
			}
			else if (obj instanceof PlayTime)
			{
				if (convertView == null || !(convertView instanceof TextView))
				{
					convertView = inflater.inflate(dividerlayout, null);
				}
				timeView = (TextView) convertView.findViewById(R.id.movie_time);
				timeView.setText(((PlayTime) obj).getPlayTime());
				timeView.setTypeface(light);
			}
			else
			{
				if (convertView == null || !(convertView instanceof TextView))
				{
					convertView = inflater.inflate(dividerlayout, null);
				}
				timeView = (TextView) convertView.findViewById(R.id.movie_time);
				timeView.setText((String) obj);
				timeView.setTypeface(light);
			}
			return convertView;
		}

		@Override
		public int getItemViewType(int position)
		{
			// Advert rows get type 0; movies and time headers share type 1, and getView tells them
			// apart by the recycled view's class.
			return list.get(position) instanceof String ? 0 : 1;
		}

		@Override
		public boolean areAllItemsEnabled()
		{
			// Returning false makes the ListView ask isEnabled for each row.
			return false;
		}

	}

	@Override
	protected void buildBasicView()
	{
		// Each call replaces downloadTask with a new task and shows the progress bar until it
		// finishes.
		showProgressBar();
		downloadTask = new DownloadTask();
		downloadTask.execute();
	}

	@Override
	protected void invalidateDownloads()
	{
	}

	class DownloadTask extends AsyncTask<Object, Integer, String>
	{

		@Override
		protected String doInBackground(Object... params)
		{

			// The shown day is initialDate plus dayOffset days; for example, the 10th with an
			// offset of 3 gives the 13th.
			currentDate = Calendar.getInstance();
			currentDate.setTime(initialDate.getTime());
			currentDate.add(Calendar.DAY_OF_MONTH, dayOffset);

			downloadTaskRunning = true;
			LinkedHashMap<Integer, Cinema> cinemas = cinemaListProvider.loadCinemaList(getApplicationContext());
			if (cinemas != null)
			{
				// The cinema is looked up by id, and its movies are requested for currentDate in
				// yyyy-MM-dd form.
				cinema = cinemas.get(cinemaId);
				movies = cinemaMovieListProvider.loadCinemaMovies(getApplicationContext(), cinema.id, sdfQueryDate.format(currentDate.getTime()));

			}
			return null;
		}

		@Override
		protected void onPostExecute(String result)
		{
			// Runs on the UI thread, so it clears the running flag, hides the progress bar and
			// builds the list from the loaded fields.
			downloadTaskRunning = false;
			hideProgressBar();
			buildListView();
		}

	}

	/**
	 * Wraps a time string so the adapter can tell time headers apart from the String advert
	 * marker.
	 */
	private class PlayTime
	{
		private String playTime;

		public PlayTime(String playTime)
		{
			this.playTime = playTime;
		}

		public String getPlayTime()
		{
			return playTime;
		}
	}

	/**
	 * Checked row of the day dialog; -1 means no row is checked yet.
	 */
	int selected = -1;

}
