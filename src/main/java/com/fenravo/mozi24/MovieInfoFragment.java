/*
 * newInstance puts the movie id in the fragment's arguments; onCreateView inflates the page and
 * starts a background download of that movie, and the result fills the page when it arrives. The
 * fields page and movieInfo are shared by the task, buildView and the click listeners it sets.
 * Text views with empty values are hidden, and the showtimes, gallery, category and trailer
 * buttons show only when the movie has that data. A null download result shows an error dialog
 * instead.
 */
package com.fenravo.mozi24;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenravo.mozi24.util.MagnifyListener;
import com.fenravo.mozi24.util.Util;
import com.fenravo.mozi24.xml.dto.MovieInfo;
import com.fenravo.mozi24.xml.provider.MovieInfoProvider;
import com.google.android.youtube.player.YouTubeIntents;
import com.nostra13.universalimageloader.core.ImageLoader;

import hu.bririlio.mozi24.R;

/**
 * One page of the movie pager: a movie's poster, details, ratings, description, actors and
 * staff, and the buttons that open its showtimes, gallery, critics, news, category and trailer.
 */
public class MovieInfoFragment extends Fragment {

	private static final String MOVIE_ID = "MOVIE_ID";

	private MovieInfo movieInfo;
	private View page;

	/**
	 * The id goes in the arguments Bundle because the platform keeps arguments when it recreates a
	 * fragment, while constructor parameters would be lost.
	 */
	public static MovieInfoFragment newInstance(int movieId) {
		MovieInfoFragment fragment = new MovieInfoFragment();
		Bundle args = new Bundle();
		args.putInt(MOVIE_ID, movieId);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		page = inflater.inflate(R.layout.fragment_movie_info, container, false);
		// Each time the view is created, a new download starts, so a page rebuilt by the pager
		// downloads its movie again.
		new DownloadMovieInfoTask().execute(getArguments().getInt(MOVIE_ID));
		return page;
	}

	class DownloadMovieInfoTask extends AsyncTask<Integer, Void, MovieInfo> {
		@Override
		protected MovieInfo doInBackground(Integer... id) {
			return new MovieInfoProvider().loadMovieInfo(page.getContext().getApplicationContext(), id[0]);
		}

		@Override
		protected void onPostExecute(MovieInfo result) {
			movieInfo = result;
			// If the fragment was detached during the download, getActivity is null and the page
			// is left untouched; the result is still kept in movieInfo.
			if (getActivity() == null)
				return;
			page.findViewById(R.id.loading).setVisibility(View.GONE);
			// Null from the provider means the download failed.
			if (movieInfo == null) {
				Util.showOoopsDialog(getActivity());
				return;
			}
			buildView();
		}
	}

	private void buildView() {
		Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "roboto_light.ttf");
		ImageView poster = (ImageView) page.findViewById(R.id.movie_image);
		// A null or empty image address shows the placeholder instead of loading anything.
		if (TextUtils.isEmpty(movieInfo.mainImage))
			poster.setImageResource(R.drawable.img_noicon);
		else
			ImageLoader.getInstance().displayImage(movieInfo.mainImage, poster);
		poster.setOnClickListener(new MagnifyListener());

		setText(R.id.movie_title, movieInfo.title, font);
		setText(R.id.movie_original_title, movieInfo.originalTitle, font);
		StringBuilder details = new StringBuilder();
		// Empty parts are skipped and the rest are joined with ", "; length and age limit get
		// their suffixes only when present, so genre "Dráma", year "2015" and length "120" give
		// "Dráma, 2015, 120 perc".
		for (String detail : new String[]{movieInfo.genre, movieInfo.nationality, movieInfo.year,
				TextUtils.isEmpty(movieInfo.length) ? "" : movieInfo.length + " perc", movieInfo.dubbingInfo,
				TextUtils.isEmpty(movieInfo.ageRestriction) ? "" : movieInfo.ageRestriction + "+"})
			if (!TextUtils.isEmpty(detail))
				details.append(details.length() > 0 ? ", " : "").append(detail);
		setText(R.id.movie_details, details.toString(), font);
		// This text always has its labels, so it is never empty and never hidden.
		setText(R.id.movie_ratings, "Mozi24: " + movieInfo.mozi24_rating + "  IMDb: " + movieInfo.imdbRate
				+ "  Rotten Tomatoes: " + movieInfo.rotten_rating + "  (" + movieInfo.score_count + " szavazat)", font);
		setText(R.id.movie_description, movieInfo.movieDescription, font);
		setText(R.id.movie_actors, Util.getMovieInfoActors(movieInfo, getActivity()), font);
		setText(R.id.movie_staff, Util.getMovieInfoStaff(movieInfo, getActivity()), font);

		open(R.id.button_showtimes, MovieTimesActivity.class, movieInfo.hasShowTimes);
		// The critics and news buttons are always shown, the gallery only when the movie has
		// images.
		open(R.id.button_gallery, MovieGalleryActivity.class, !movieInfo.images.isEmpty());
		open(R.id.button_critics, ArticlesActivity.class, true);
		open(R.id.button_news, NewsActivity.class, true);

		View category = page.findViewById(R.id.button_category);
		// The button is hidden when there are no fun tags, so the click only reads get(0) when at
		// least one tag exists.
		category.setVisibility(movieInfo.funtags.isEmpty() ? View.GONE : View.VISIBLE);
		category.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), MovieListActivity.class);
				intent.putExtra("FUNTAG", movieInfo.funtags.get(0).getId());
				startActivity(intent);
			}
		});

		View trailer = page.findViewById(R.id.button_trailer);
		// The trailer is played full screen, and the player does not close when the video ends.
		trailer.setVisibility(TextUtils.isEmpty(movieInfo.yttrailer) ? View.GONE : View.VISIBLE);
		trailer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(YouTubeIntents.createPlayVideoIntentWithOptions(getActivity(), movieInfo.yttrailer, true, false));
			}
		});
	}

	private void setText(int id, CharSequence text, Typeface font) {
		TextView view = (TextView) page.findViewById(id);
		view.setText(text);
		view.setTypeface(font);
		// Null or empty text hides the view, so labels without data take no room.
		view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
	}

	/**
	 * The button opens the screen with this movie in the MOVIE_INFO extra.
	 */
	private void open(int buttonId, final Class<?> screen, boolean shown) {
		// Hidden buttons keep their listener, but it cannot be clicked; movieInfo is read at click
		// time.
		View button = page.findViewById(buttonId);
		button.setVisibility(shown ? View.VISIBLE : View.GONE);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), screen);
				intent.putExtra("MOVIE_INFO", movieInfo);
				startActivity(intent);
			}
		});
	}
}
