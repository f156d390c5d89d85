/*
 * Shows a scrollable list of film critiques: either one channel's critiques, loaded page by page,
 * or, when the launching intent carries a MOVIE_INFO extra, the critiques of a single movie.
 * onCreate prepares the image size and font and calls buildBasicView, which starts
 * DownloadArticlesTask; its result lands in the shared articleList, which buildListView hands to
 * ArticlesAdapter, adding a footer whose click runs DownloadMoreArticles to append the next page.
 * The adapter mixes up to two advert rows into the article rows and maps row positions back to
 * article indexes when drawing a row and when a click opens ArticleContentActivity. The
 * downloadTaskRunning flag blocks mode changes during the first load, onPause cancels downloads
 * and clears the image cache, and onDestroy releases loaded adverts.
 */
package com.fenravo.mozi24;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenravo.mozi24.ad.AdArrayAdapter;
import com.fenravo.mozi24.util.ExternObjectManager;
import com.fenravo.mozi24.util.UsageReporter;
import com.fenravo.mozi24.util.Util;
import com.fenravo.mozi24.xml.dto.Article;
import com.fenravo.mozi24.xml.dto.ArticleType;
import com.fenravo.mozi24.xml.dto.MovieInfo;
import com.fenravo.mozi24.xml.provider.ArticleListOtherProvider;
import com.fenravo.mozi24.xml.provider.ArticleListProvider;

import hu.dravatec.cmadvertisement.CMAdvertisement;
import hu.dravatec.cmadvertisement.adverts.AdvertView;
import hu.bririlio.mozi24.R;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * The type argument is the kind of task held in the inherited downloadTask field, which
 * buildBasicView fills with a DownloadArticlesTask.
 */
public class ArticlesActivity extends ListViewBaseActivity<ArticlesActivity.DownloadArticlesTask>
{

	static
	{
		TAG = "ArticlesActivity";
	}

	private ArticleType			articleType	= ArticleType.CRITIC;

	private ArrayList<Article>	articleList;
	private ArticleListProvider	articleListProvider;
	private MovieInfo			movieInfo;

	private int					movieImgWidth;
	private int					movieImgHeight;
	private Typeface			font;

	ArticlesAdapter				adapter;

	private List<AdvertView>	destroyableAdverts = new ArrayList<AdvertView>();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.preCreate(savedInstanceState, R.layout.activity_articles);

		articleListProvider = new ArticleListProvider();

		setTitle(this.getString(R.string.title_critics));

		movieImgWidth = getResources().getDimensionPixelSize(R.dimen.movie_img_w);
		movieImgHeight = getResources().getDimensionPixelSize(R.dimen.movie_img_h);
		// Loaded once here and reused for every row's title and lead text.
		font = Typeface.createFromAsset(getAssets(), "roboto_light.ttf");

		buildBasicView();

	}

	View				footer;
	private int			page	= 1;

	/**
	 * Does nothing while the first-page load runs, so a second task never overwrites articleList
	 * mid-load; otherwise it restarts paging at page 1 for the new type.
	 */
	private void changeMode(ArticleType type)
	{
		if (!downloadTaskRunning)
		{
			articleType = type;
			page = 1;
			objectManager.cancelAll();
			buildBasicView();
			UsageReporter.getInstance().reportUsage(reportUsageText(false));
		}
	}

	@Override
	protected void buildBasicView()
	{
		setTitle(this.getString(R.string.title_critics));
		showProgressBar();
		downloadTask = new DownloadArticlesTask();

		try
		{
			// Without extras, getExtras() returns null and the exception is swallowed, so
			// movieInfo keeps its earlier value (null on a fresh screen) and the channel list is
			// loaded.
			movieInfo = (MovieInfo) getIntent().getExtras().get("MOVIE_INFO");
		}
		catch (Exception e)
		{
		}

		// The channel id reaches doInBackground as params[0].
		downloadTask.execute(articleType.getChannelId());
	}

	@Override
	protected void invalidateDownloads()
	{
		if (downloadTaskRunning)
			downloadTask.cancel(true);

		objectManager.cancelAll();
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		UsageReporter.getInstance().reportUsage(reportUsageText(false));
	}

	@Override
	protected void onPause()
	{
		// Stopping pending loads before the base pause keeps callbacks from touching the list
		// after the screen leaves; the soft image cache is emptied to free memory.
		invalidateDownloads();
		objectManager.resetSoftCache();
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		// Adverts are collected from load callbacks in the adapter; each is destroyed here and the
		// list cleared.
		if (destroyableAdverts != null)
		{
			for (AdvertView advertView : destroyableAdverts)
				advertView.destroy();
			destroyableAdverts.clear();
		}
		super.onDestroy();
	}

	class DownloadArticlesTask extends AsyncTask<Integer, Void, ArrayList<Article>>
	{
		@Override
		protected ArrayList<Article> doInBackground(Integer... params)
		{
			// Set on the background thread and cleared in onPostExecute, so the flag spans exactly
			// the load.
			downloadTaskRunning = true;
			// A movie's critiques come from a different provider keyed by movie id; otherwise page
			// 1 of the channel is fetched.
			if (movieInfo != null)
				articleList = (new ArticleListOtherProvider()).loadArticlesOther(getApplicationContext(), movieInfo.id, ArticleType.CRITIC_FOR_MOVIES);
			else
				articleList = articleListProvider.loadArticles(getApplicationContext(), params[0], 1);

			return articleList;
		}

		@Override
		protected void onPostExecute(ArrayList<Article> result)
		{
			downloadTaskRunning = false;
			// A null result (failed load) makes buildListView show the no-internet view instead of
			// a list.
			buildListView();
			hideProgressBar();
		}
	}

	class DownloadMoreArticles extends AsyncTask<Void, Void, Void>
	{

		ArrayList<Article>	newArticles;

		@Override
		protected void onPreExecute()
		{
			// Swaps the "more" label for a spinner in the footer until onPostExecute restores
			// them.
			findViewById(R.id.loading_article).setVisibility(View.VISIBLE);
			findViewById(R.id.moreNews).setVisibility(View.GONE);
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			// The first list loads page 1, so the first "more" request fetches page 2. Each opening
			// of this activity, and each mode, counts its pages from 1, and a page that fails to
			// load is asked for again. A movie's critics all come with the first list.
			page++;

			// For a movie no request is made, so newArticles stays null and the increment is
			// undone below.
			if (movieInfo == null)
				newArticles = articleListProvider.loadArticles(getApplicationContext(), articleType.getChannelId(), page);
			if (newArticles == null)
				page--;

			if (newArticles != null)
				Log.d("TAG", String.valueOf(newArticles.size()));
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			if (newArticles != null)
			{
				// New articles go into the same list the first load filled, and the adapter
				// rebuilds its rows from it.
				articleList.addAll(newArticles);
				adapter.updateAdapter(articleList);
			}
			newArticles = null;

			findViewById(R.id.loading_article).setVisibility(View.GONE);
			findViewById(R.id.moreNews).setVisibility(View.VISIBLE);
			super.onPostExecute(result);
		}
	}

	private void buildListView()
	{
		if (articleList == null)
		{
			showNoInternet();
			return;
		}

		adapter = new ArticlesAdapter(this, android.R.layout.simple_list_item_1, (ListView) findViewById(R.id.baselist), articleList);

		// The footer is inflated and attached once per activity, so rebuilding the list after a
		// mode change does not stack footers; it is marked not selectable.
		if (footer == null)
		{
			footer = getLayoutInflater().inflate(R.layout.cell_news_articles_footer, null);
			((ListView) findViewById(R.id.baselist)).addFooterView(footer, null, false);
		}

		((TextView) findViewById(R.id.moreNews)).setText("Még több kritika");
		((TextView) findViewById(R.id.moreNews)).setTypeface(Typeface.createFromAsset(getAssets(), "roboto_light.ttf"));
		((ListView) findViewById(R.id.baselist)).setAdapter(adapter);
		((ListView) findViewById(R.id.baselist)).setOnItemClickListener(adapter);

		// Every click on the footer starts a new page request.
		findViewById(R.id.loadnews_container).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				new DownloadMoreArticles().execute();
			}
		});
	}

	/**
	 * Holds a mixed list: String entries name advert positions and Article entries are critiques,
	 * so each row is either an advert or an article.
	 */
	private class ArticlesAdapter extends AdArrayAdapter<Article> implements AdapterView.OnItemClickListener
	{

		private LayoutInflater			inflater;

		private SparseArray<View>		advertCache	= new SparseArray<View>();

		public ArticlesAdapter(Context context, int textViewResourceId, ListView lv, List<Article> articles)
		{
			super(context, textViewResourceId, articles);
			inflater = LayoutInflater.from(context);

			try
			{
				// If the list is shorter than the slot index, add throws and that advert is
				// skipped; a fitting top slot with a missing bottom slot yields one advert row.
				list.add(ADV_TOP, "list_top_android");
				list.add(ADV_BOTTOM, "list_bottom_android");
			}
			catch (IndexOutOfBoundsException e)
			{
			}
		}

		@Override
		public int getItemViewType(int position)
		{
			return (list.get(position) instanceof String) ? 0 : 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder viewHolder;
			Object obj = list.get(position);

			if (getItemViewType(position) == 0)
			{
				// Each advert row is built once per position and cached, so scrolling back reuses
				// the same container instead of loading a new advert.
				if (advertCache.get(position, null) == null)
				{
					FrameLayout advertContainer = new FrameLayout(parent.getContext());
					new CMAdvertisement.AdvertLoader(parent.getContext()).setZone("default").setPosition((String) obj)
							.setAdvertLoadedListener(new CMAdvertisement.OnAdvertLoadedListener()
							{
								@Override
								public void onLoaded(AdvertView advertView)
								{
									// Kept so onDestroy can destroy every advert that finished
									// loading.
									destroyableAdverts.add(advertView);
								}
							}).loadInto(advertContainer);
					advertCache.put(position, advertContainer);
				}
				return advertCache.get(position);
			}
			else
			{
				// Converts the row position to an article index by skipping advert rows above it;
				// with the top advert at row 3 and the bottom at row 10, row 5 becomes article 4
				// and row 12 becomes article 10.
				if (position >= ADV_TOP)
					position--;
				if (position >= ADV_BOTTOM)
					position--;

				Article item = articleList.get(position);

				if (convertView == null)
				{
					convertView = inflater.inflate(R.layout.cell_criticism, null);
					viewHolder = new ViewHolder();
					viewHolder.image = (ImageView) convertView.findViewById(R.id.premierMovie_image);
					viewHolder.titleText = (TextView) convertView.findViewById(R.id.premierMovie_title_text);
					viewHolder.leadText = (TextView) convertView.findViewById(R.id.premierMovie_date);
					convertView.setTag(viewHolder);
				}
				else
				{
					viewHolder = (ViewHolder) convertView.getTag();
				}

				// Tagging the image with its position lets the async callback find the row still
				// showing this article; a recycled row gets a new tag, so a late image is not
				// shown in the wrong row.
				viewHolder.image.setTag(position);
				// Cached images are keyed by article id, so the same critique reuses its drawable
				// after scrolling.
				Drawable img = objectManager.getFromSoftCache(item.id);

				if (img != null)
				{
					viewHolder.image.setImageDrawable(img);
				}
				else
				{
					String imgUrl = URLEncoder.encode(Util.addDimensionToImagePath(item.mainImage, movieImgWidth, movieImgHeight));

					// Clears any image left from the recycled row while the new one loads.
					viewHolder.image.setImageResource(R.color.trans);
					objectManager.loadDrawable(convertView.getContext().getApplicationContext(), imgUrl, position, item.id, false, new ExternObjectManager.ImageCallback()
					{
						@Override
						public void imageLoaded(Drawable imageDrawable, int tag)
						{
							ImageView container = (ImageView) ((ListView) findViewById(R.id.baselist)).findViewWithTag(tag);
							// Null when the row has scrolled off or been reused, in which case the
							// image is dropped.
							if (container != null)
								container.setImageDrawable(imageDrawable);
						}
					});
				}
				viewHolder.titleText.setText(item.title);
				viewHolder.leadText.setText(item.lead);
				viewHolder.leadText.setEllipsize(TextUtils.TruncateAt.END);

				viewHolder.titleText.setTypeface(font);
				viewHolder.leadText.setTypeface(font);
				return convertView;
			}
		}

		class ViewHolder
		{
			ImageView	image;
			TextView	titleText;
			TextView	leadText;
		}

		/**
		 * Rebuilds the mixed list from scratch with all articles, then reinserts the advert
		 * markers at their fixed slots.
		 */
		public void updateAdapter(List<Article> articles)
		{
			list.clear();
			for (Object item : articles)
				list.add(item);
			// The advert rows stay where they were, so rows keep mapping to their articles.
			try
			{
				list.add(ADV_TOP, "list_top_android");
				list.add(ADV_BOTTOM, "list_bottom_android");
			}
			catch (IndexOutOfBoundsException e)
			{
			}
			notifyDataSetChanged();
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
		{
			// Offline clicks show the no-internet view instead of opening an article that could
			// not load.
			if (!Util.isOnline(getApplicationContext()))
				showNoInternet();
			else
			{
				int position = pos;

				// Same row-to-article mapping as in getView, so the clicked row opens the article
				// it shows.
				if (position >= ADV_TOP)
					position--;
				if (position >= ADV_BOTTOM)
					position--;

				UsageReporter.getInstance().reportUsage(ArticlesActivity.this.reportUsageText(true));
				Intent intent = new Intent();
				intent.setClass(ArticlesActivity.this, ArticleContentActivity.class);
				intent.putExtra("ARTICLE_ID", getItem(position).id);
				intent.putExtra("ARTICLE_TYPE", articleType);
				startActivityForResult(intent, 0);
			}
		}
	}

	// usage report methods/////

	private String reportUsageText(boolean isDetail)
	{
		String ret = null;
		// Only the CRITIC type has a label; other types return null. isDetail picks the label for
		// an opened article over the list one.
		if (articleType == ArticleType.CRITIC)
		{
			ret = isDetail ? "Kritika" : "Kritika_lista";
		}
		return ret;
	}
}
