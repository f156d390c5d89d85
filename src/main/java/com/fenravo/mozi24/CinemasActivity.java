/*
 * Downloads the cinema list on a background task when created, then lists it with a city header
 * row before each run of cinemas of one city. Each cinema row shows name and address and a star
 * that adds or removes its id in the comma-joined FAV_CINEMAS preference, and tapping a row opens
 * CinemaInfoActivity with its CINEMA_ID. downloadTask and downloadTaskRunning are inherited from
 * ListViewBaseActivity, and onPause cancels the task while it is marked running. A null result
 * shows the no-internet view.
 */
package com.fenravo.mozi24;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenravo.mozi24.util.UsageReporter;
import com.fenravo.mozi24.util.Util;
import com.fenravo.mozi24.xml.dto.Cinema;
import com.fenravo.mozi24.xml.provider.CinemaListProvider;

import hu.bririlio.mozi24.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The cinemas by city. The favourite button of a row toggles it among the favourite cinemas, kept in the
 * preferences as "id,id" under FAV_CINEMAS; a row opens the cinema's program.
 */
public class CinemasActivity extends ListViewBaseActivity<CinemasActivity.DownloadCinemasTask> {

	static {
		TAG = "CinemasActivity";
	}

	/**
	 * Iterated in the map's order; a city gets a header only where it differs from the previous
	 * cinema's, so cities that are not adjacent in this order get more than one header.
	 */
	private LinkedHashMap<Integer, Cinema> cinemas;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.preCreate(savedInstanceState, R.layout.activity_baselist);
		setTitle(getString(R.string.title_cinemas));
		buildBasicView();
	}

	@Override
	protected void onStart() {
		super.onStart();
		UsageReporter.getInstance().reportUsage("Egyeb_screenek");
	}

	@Override
	protected void buildBasicView() {
		showProgressBar();
		downloadTask = new DownloadCinemasTask();
		downloadTask.execute();
	}

	@Override
	protected void invalidateDownloads() {
		// downloadTaskRunning is only set once doInBackground starts, so a task that was executed
		// but has not begun running is not cancelled here.
		if (downloadTaskRunning)
			downloadTask.cancel(true);
	}

	@Override
	protected void onPause() {
		invalidateDownloads();
		super.onPause();
	}

	class DownloadCinemasTask extends AsyncTask<Void, Void, LinkedHashMap<Integer, Cinema>> {
		@Override
		protected LinkedHashMap<Integer, Cinema> doInBackground(Void... params) {
			downloadTaskRunning = true;
			return new CinemaListProvider().loadCinemaList(getApplicationContext());
		}

		@Override
		protected void onPostExecute(LinkedHashMap<Integer, Cinema> result) {
			downloadTaskRunning = false;
			cinemas = result;
			hideProgressBar();
			buildListView();
		}
	}

	private void buildListView() {
		// Null means the provider failed; an empty map instead gives an empty list.
		if (cinemas == null) {
			showNoInternet();
			return;
		}
		// A city header before the first cinema of each city.
		final List<Object> rows = new ArrayList<Object>();
		// city starts as null, so the first cinema always gets a header; cinemas in cities A, A, B
		// give rows A, c1, c2, B, c3.
		String city = null;
		for (Cinema cinema : cinemas.values()) {
			if (!cinema.city.equals(city)) {
				city = cinema.city;
				rows.add(city);
			}
			rows.add(cinema);
		}
		ListView list = (ListView) findViewById(R.id.baselist);
		list.setAdapter(new ArrayAdapter<Object>(this, R.layout.cell_cinema, rows) {
			@Override
			public boolean isEnabled(int position) {
				// Headers are disabled, so onItemClick only receives Cinema rows and its cast
				// holds.
				return rows.get(position) instanceof Cinema;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// convertView is never reused; every call inflates the layout that fits the row,
				// so a header view is never bound to a cinema or the other way round.
				if (rows.get(position) instanceof String) {
					TextView header = (TextView) getLayoutInflater().inflate(R.layout.cell_divider, parent, false);
					header.setText((String) rows.get(position));
					header.setTypeface(font);
					return header;
				}
				final Cinema cinema = (Cinema) rows.get(position);
				View row = getLayoutInflater().inflate(R.layout.cell_cinema, parent, false);
				((TextView) row.findViewById(R.id.cinema_list_name)).setText(cinema.name);
				((TextView) row.findViewById(R.id.cinema_list_address)).setText(cinema.address);
				final ImageView favourite = (ImageView) row.findViewById(R.id.cinema_fav);
				// The favourite state is reread from the preferences for every row that is drawn.
				favourite.setImageResource(isFavourite(cinema.id) ? R.drawable.fav_on : R.drawable.fav_off);
				favourite.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Toggles first, then rereads the preference, so the icon shows what was
						// actually saved.
						toggleFavourite(cinema.id);
						favourite.setImageResource(isFavourite(cinema.id) ? R.drawable.fav_on : R.drawable.fav_off);
					}
				});
				return row;
			}
		});
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(CinemasActivity.this, CinemaInfoActivity.class);
				intent.putExtra("CINEMA_ID", Integer.valueOf(((Cinema) rows.get(position)).id));
				startActivityForResult(intent, 0);
			}
		});
	}

	private List<Integer> getFavourites() {
		List<Integer> favourites = new ArrayList<Integer>();
		// A null result is treated as no favourites.
		int[] ids = Util.getFavIds(prefs);
		if (ids != null)
			for (int id : ids)
				favourites.add(id);
		return favourites;
	}

	private boolean isFavourite(int cinemaId) {
		// Parses the preference on every call; nothing is cached between rows.
		return getFavourites().contains(cinemaId);
	}

	private void toggleFavourite(int cinemaId) {
		List<Integer> favourites = getFavourites();
		// remove(Integer) removes by value, not by index: with [5, 9], toggling 9 gives [5], and
		// toggling 7 finds nothing, so it is added, giving [5, 7].
		if (!favourites.remove(Integer.valueOf(cinemaId)))
			favourites.add(cinemaId);
		// [5, 7] is saved as "5,7", and an empty list as "".
		prefs.edit().putString("FAV_CINEMAS", TextUtils.join(",", favourites)).commit();
	}
}
