/*
 * Downloads the trailer list on a background task and lists the titles; tapping a row plays its
 * YouTube video full screen, and a row's movie button opens the movie pager over the movies of all
 * trailers, starting at that row. downloadTask and downloadTaskRunning come from the base class,
 * onPause cancels a running task, and a null list shows the no-internet view.
 */
package com.fenravo.mozi24;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fenravo.mozi24.util.UsageReporter;
import com.fenravo.mozi24.xml.dto.Trailer;
import com.fenravo.mozi24.xml.provider.TrailersProvider;
import com.google.android.youtube.player.YouTubeIntents;

import hu.bririlio.mozi24.R;

import java.util.ArrayList;

/**
 * The trailers: a row plays its video, its movie button opens the movie pager.
 */
public class TrailersActivity extends ListViewBaseActivity<TrailersActivity.DownloadTrailersTask> {

	static {
		TAG = "TrailersActivity";
	}

	private ArrayList<Trailer> trailers;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.preCreate(savedInstanceState, R.layout.activity_baselist);
		setTitle(getString(R.string.title_trailers));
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
		downloadTask = new DownloadTrailersTask();
		downloadTask.execute();
	}

	@Override
	protected void invalidateDownloads() {
		if (downloadTaskRunning)
			downloadTask.cancel(true);
	}

	@Override
	protected void onPause() {
		invalidateDownloads();
		super.onPause();
	}

	class DownloadTrailersTask extends AsyncTask<Void, Void, ArrayList<Trailer>> {
		@Override
		protected ArrayList<Trailer> doInBackground(Void... params) {
			downloadTaskRunning = true;
			return new TrailersProvider().loadTrailers(getApplicationContext());
		}

		@Override
		protected void onPostExecute(ArrayList<Trailer> result) {
			downloadTaskRunning = false;
			trailers = result;
			hideProgressBar();
			buildListView();
		}
	}

	private void buildListView() {
		if (trailers == null) {
			showNoInternet();
			return;
		}
		ListView list = (ListView) findViewById(R.id.baselist);
		list.setAdapter(new ArrayAdapter<Trailer>(this, R.layout.cell_trailer, trailers) {
			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				// Every row uses one layout, so a recycled view is reused as it is.
				if (convertView == null)
					convertView = getLayoutInflater().inflate(R.layout.cell_trailer, parent, false);
				TextView title = (TextView) convertView.findViewById(R.id.trailer_title);
				title.setText(getItem(position).getTitle());
				title.setTypeface(font);
				// The listener is set again on every bind, so a recycled row opens the movie of
				// the position it shows now, not the one it was first made for.
				convertView.findViewById(R.id.trailer_movie).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						openMovie(position);
					}
				});
				return convertView;
			}
		});
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Plays full screen; the player does not close when the video ends.
				startActivity(YouTubeIntents.createPlayVideoIntentWithOptions(TrailersActivity.this, trailers.get(position).getYoutubeID(), true, false));
			}
		});
	}

	/**
	 * The pager gets the movies of all trailers, opened at this one's.
	 */
	private void openMovie(int position) {
		// Every trailer's movie id string is parsed, and a non-numeric one throws
		// NumberFormatException; ids stay aligned with the rows, so trailers of movies "12", "12",
		// "40" give [12, 12, 40], and row 1 opens at position 1.
		int[] ids = new int[trailers.size()];
		for (int i = 0; i < ids.length; i++)
			ids[i] = Integer.parseInt(trailers.get(i).getMovieID());
		Intent intent = new Intent(this, MovieInfoViewPager.class);
		intent.putExtra("MOVIE_IDS", ids);
		intent.putExtra("MOVIE_ID_POS", position);
		startActivityForResult(intent, 0);
	}
}
