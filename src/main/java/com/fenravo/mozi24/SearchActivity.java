/*
 * Searches when the keyboard's search action or Enter is used in the search field: the trimmed
 * keyword is URL-encoded and passed to SearchProvider on a background task, and the result becomes
 * one list with a header row before each non-empty group of movies, articles and critics. Header
 * rows are disabled, so only results can be tapped. The task and its running flag come from the
 * base class, onPause cancels a running task, and a null result shows the no-internet view.
 */
package com.fenravo.mozi24;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fenravo.mozi24.util.UsageReporter;
import com.fenravo.mozi24.xml.dto.Article;
import com.fenravo.mozi24.xml.dto.ArticleType;
import com.fenravo.mozi24.xml.dto.Movie;
import com.fenravo.mozi24.xml.dto.SearchResult;
import com.fenravo.mozi24.xml.dto.TitledDto;
import com.fenravo.mozi24.xml.provider.SearchProvider;

import hu.bririlio.mozi24.R;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Searches movies, articles and critics by a keyword typed in the search field. A movie opens
 * the movie pager, an article the news article and a critic the critic article.
 */
public class SearchActivity extends ListViewBaseActivity<SearchActivity.SearchTask> {

	static {
		TAG = "SearchActivity";
	}

	private EditText searchField;
	private SearchResult searchResult;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.preCreate(savedInstanceState, R.layout.activity_search);
		setTitle(getString(R.string.title_search));
		searchField = (EditText) findViewById(R.id.search);
		searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// event is null for editor actions without a key event, so it is checked before
				// reading its key code; returning true marks the action as handled.
				if (actionId == EditorInfo.IME_ACTION_SEARCH || event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
					buildBasicView();
					return true;
				}
				return false;
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		UsageReporter.getInstance().reportUsage("Egyeb_screenek");
	}

	@Override
	protected void buildBasicView() {
		String keyword = searchField.getText().toString().trim();
		// Blank or whitespace-only input starts no search and leaves the previous results on
		// screen.
		if (keyword.length() == 0)
			return;
		showProgressBar();
		downloadTask = new SearchTask();
		downloadTask.execute(keyword);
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

	class SearchTask extends AsyncTask<String, Void, SearchResult> {
		@Override
		protected SearchResult doInBackground(String... keyword) {
			downloadTaskRunning = true;
			// The keyword is encoded before it goes to the provider, so "star wars" becomes
			// "star+wars"; the constant 1 is passed as the provider's third argument.
			return new SearchProvider().loadSearchResult(getApplicationContext(), URLEncoder.encode(keyword[0]), 1);
		}

		@Override
		protected void onPostExecute(SearchResult result) {
			downloadTaskRunning = false;
			searchResult = result;
			hideProgressBar();
			buildListView();
		}
	}

	/**
	 * Each non-empty group gets a header row ("Filmek", "Cikkek", "Kritikák") and its results.
	 */
	private void buildListView() {
		if (searchResult == null) {
			showNoInternet();
			return;
		}
		final List<Object> rows = new ArrayList<Object>();
		addGroup(rows, "Filmek", searchResult.movies);
		addGroup(rows, "Cikkek", searchResult.articles);
		addGroup(rows, "Kritikák", searchResult.critics);
		// With no results the list holds only this message; being a String, it is disabled and
		// drawn like a header.
		if (rows.isEmpty())
			rows.add("Nincs találat.");

		ListView list = (ListView) findViewById(R.id.baselist);
		list.setAdapter(new ArrayAdapter<Object>(this, R.layout.cell_standard, rows) {
			@Override
			public boolean isEnabled(int position) {
				// Strings are the headers and the no-result message, so onItemClick only gets
				// result objects, and open treats every one that is not a Movie as an Article.
				return !(rows.get(position) instanceof String);
			}

			@Override
			public View getView(int position, View convertView, android.view.ViewGroup parent) {
				boolean header = rows.get(position) instanceof String;
				// A fresh view is inflated for each row, so header and result layouts never get
				// mixed.
				TextView row = (TextView) getLayoutInflater().inflate(header ? R.layout.cell_divider : R.layout.cell_standard, parent, false);
				Object result = rows.get(position);
				// Results show their title; headers and the message show their own text.
				row.setText(result instanceof TitledDto ? ((TitledDto) result).title : result.toString());
				row.setTypeface(font);
				return row;
			}
		});
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				open(rows.get(position));
			}
		});
	}

	private static void addGroup(List<Object> rows, String header, List<?> results) {
		// A null or empty group adds nothing, not even its header.
		if (results != null && !results.isEmpty()) {
			rows.add(header);
			rows.addAll(results);
		}
	}

	private void open(Object result) {
		Intent intent = new Intent();
		if (result instanceof Movie) {
			// The pager gets every movie id of the result and opens at the tapped one: movies 7,
			// 3, 9 with 3 tapped send MOVIE_IDS [7, 3, 9] and MOVIE_ID_POS 1.
			int[] ids = new int[searchResult.movies.size()];
			for (int i = 0; i < ids.length; i++)
				ids[i] = searchResult.movies.get(i).id;
			intent.setClass(this, MovieInfoViewPager.class);
			intent.putExtra("MOVIE_IDS", ids);
			intent.putExtra("MOVIE_ID_POS", searchResult.movies.indexOf(result));
		} else {
			Article article = (Article) result;
			// A critic opens ArticleContentActivity, any other type NewsContentActivity; both get
			// the id and the type.
			intent.setClass(this, article.type == ArticleType.CRITIC ? ArticleContentActivity.class : NewsContentActivity.class);
			intent.putExtra("ARTICLE_ID", article.id);
			intent.putExtra("ARTICLE_TYPE", article.type);
		}
		startActivityForResult(intent, 0);
	}
}
