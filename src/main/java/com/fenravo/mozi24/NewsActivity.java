/*
 * Shows a list of news articles with advert rows at two fixed positions and a footer that loads
 * further pages. onCreate reads image sizes and the font, then buildBasicView starts
 * DownloadArticlesTask, which loads either the articles of the movie passed in the intent or page
 * 1 of the channel. When the task finishes, buildListView attaches ArticlesAdapter and the footer,
 * and each footer click runs DownloadMoreArticles to append the next page. The adapter maps list
 * positions to articles by skipping the advert slots, and it fetches images through
 * objectManager's soft cache. onPause cancels downloads and drops cached images, and onDestroy
 * destroys every advert view collected while rows were built.
 */
package com.fenravo.mozi24;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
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
 * The type argument makes the base class's downloadTask a DownloadArticlesTask, which
 * invalidateDownloads cancels.
 */
public class NewsActivity extends ListViewBaseActivity<NewsActivity.DownloadArticlesTask> {

    /**
     * Filled by DownloadArticlesTask, extended in place by DownloadMoreArticles and read by the
     * adapter; null after a failed first load, which buildListView shows as no internet.
     */
    private ArrayList<Article> articleList;
    /**
     * When the intent carries a movie, the list shows that movie's articles instead of the
     * channel's.
     */
    private MovieInfo movieInfo;
    /**
     * Pixel sizes from resources, added to each article image path so the images are fetched at
     * cell size.
     */
    private int movieImgWidth, movieImgHeight;
    private Typeface font;
    /**
     * Each opening counts its pages from 1. Each "more" click increments it before loading, so the
     * first click after page 1 loads page 2; a page that fails to load is asked for again.
     */
    private int page = 1;
    private ArticleListProvider articleListProvider;
    /**
     * Never reassigned here; its channel id selects the feed, and reportUsageText only has strings
     * for this type.
     */
    private ArticleType articleType = ArticleType.ARTICLE;
    /**
     * Each advert view loaded into a row is kept here so onDestroy can destroy it.
     */
    private List<AdvertView> destroyableAdverts = new ArrayList<AdvertView>();

    static {
        TAG = "ArticlesActivity";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.preCreate(savedInstanceState, R.layout.activity_news);

        articleListProvider = new ArticleListProvider();
        setTitle(getString(R.string.title_articles));

        movieImgWidth = getResources().getDimensionPixelSize(R.dimen.movie_img_w);
        movieImgHeight = getResources().getDimensionPixelSize(R.dimen.movie_img_h);
        font = Typeface.createFromAsset(this.getAssets(), "roboto_light.ttf");

        buildBasicView();
    }

    @Override
    protected void buildBasicView() {
        setTitle(getString(R.string.title_articles));
        showProgressBar();
        // With no extras, getExtras() is null and the call throws; the catch then leaves movieInfo
        // null, so the channel list is loaded.
        try {
            movieInfo = (MovieInfo) getIntent().getExtras().get("MOVIE_INFO");
        } catch (Exception e) {
            //nothin to do
        }
        // An AsyncTask can execute only once, so every build creates a fresh task.
        downloadTask = new DownloadArticlesTask();
        downloadTask.execute(articleType.getChannelId());
    }

    @Override
    protected void invalidateDownloads() {
        if (downloadTaskRunning) {
            // cancel(true) may interrupt the background thread mid-download; objectManager then
            // drops its pending image loads.
            downloadTask.cancel(true);
        }
        objectManager.cancelAll();
    }

    @Override
    protected void onStart() {
        super.onStart();
        UsageReporter.getInstance().reportUsage(reportUsageText(false));
    }

    @Override
    protected void onPause() {
        invalidateDownloads();
        objectManager.resetSoftCache();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if(destroyableAdverts != null) {
            for(AdvertView v : destroyableAdverts) {
                v.destroy();
            }
            destroyableAdverts.clear();
        }

        super.onDestroy();
    }

    /**
     * Returns null for any type other than ARTICLE; clicked picks the string for opening an
     * article rather than for showing the list.
     */
    private String reportUsageText(boolean clicked) {
        String reportString = null;
        if (articleType == ArticleType.ARTICLE) {
            reportString = clicked ? "Filmes_hir" : "Filmhirek_lista";
        }
        return reportString;
    }

    class DownloadArticlesTask extends AsyncTask<Integer, Void, ArrayList<Article>> {

        @Override
        protected ArrayList<Article> doInBackground(Integer... id) {
            downloadTaskRunning = true;
            if (movieInfo != null) {
                // The movie provider takes the movie id and ignores the channel id passed to the
                // task.
                articleList = new ArticleListOtherProvider().loadArticlesOther(getApplicationContext(), movieInfo.id, ArticleType.ARTICLE_FOR_MOVIES);
            } else {
                // Asks for page 1 explicitly, matching the starting value of page.
                articleList = articleListProvider.loadArticles(getApplicationContext(), id[0], 1);
            }
            return articleList;
        }

        @Override
        protected void onPostExecute(ArrayList<Article> result) {
            downloadTaskRunning = false;
            // Runs on the UI thread, where buildListView deals with a null result.
            buildListView();

            hideProgressBar();
        }
    }

    ArticlesAdapter adapter;
    View footer;

    private void buildListView() {
    	if (articleList == null) {
            showNoInternet();
            return;
        }

        // A new adapter is built from articleList on every call.
        adapter = new ArticlesAdapter(this, android.R.layout.simple_list_item_1, (ListView) findViewById(R.id.baselist),  articleList);
        // The footer is added only once, with selectable false so it is not a list item; clicks
        // reach it through the loadnews_container listener below.
        if (footer == null) {
        	footer = getLayoutInflater().inflate(R.layout.cell_news_articles_footer, null);
        	((ListView) findViewById(R.id.baselist)).addFooterView(footer, null, false);
        }
        ((TextView) findViewById(R.id.moreNews)).setText("Még több hír");
        ((TextView)findViewById(R.id.moreNews)).setTypeface(Typeface.createFromAsset(this.getAssets(), "roboto_light.ttf"));
        ((ListView)findViewById(R.id.baselist)).setAdapter(adapter);
        ((ListView)findViewById(R.id.baselist)).setOnItemClickListener(adapter);
        findViewById(R.id.loadnews_container).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Each click starts a new task; its onPreExecute hides the "more" text until the
				// load ends.
				new DownloadMoreArticles().execute();
			}
		});
    }


    class DownloadMoreArticles extends AsyncTask<Void, Void, Void> {
    	/**
    	 * Stays null when the load fails or when a movie is shown, and onPostExecute then changes
    	 * nothing.
    	 */
    	ArrayList<Article> newArticles;
		
    	@Override
    	protected void onPreExecute() {
    		findViewById(R.id.loading_article).setVisibility(View.VISIBLE);
    		findViewById(R.id.moreNews).setVisibility(View.GONE);
    		super.onPreExecute();
    	}
    	
		@Override
		protected Void doInBackground(Void... params) {
			// Increment before the load: after page 1, the first click asks for page 2. With a
			// movie, newArticles stays null, so the decrement below puts page back.
			page++;
			// A movie's articles all come with the first list: there are no further pages of them.
			if (movieInfo == null)
				newArticles = articleListProvider.loadArticles(getApplicationContext(), articleType.getChannelId(), page);
			if (newArticles == null)
				page--;
			return null;
		}
		
    	@Override
    	protected void onPostExecute(Void result) {
    		// the download yields null when it fails
    		if (newArticles != null) {
    			// Appends to the list the adapter was built from; updateAdapter then rebuilds the
    			// adapter's rows from it.
    			articleList.addAll(newArticles);
    			adapter.updateAdapter(articleList);
    		}
    		newArticles = null;
    		findViewById(R.id.loading_article).setVisibility(View.GONE);
    		findViewById(R.id.moreNews).setVisibility(View.VISIBLE);
    		super.onPostExecute(result);
    	}
    }
    
    /**
     * Rows hold Articles plus two position strings for the advert slots at ADV_TOP and ADV_BOTTOM.
     */
    private class ArticlesAdapter extends AdArrayAdapter<Article> implements AdapterView.OnItemClickListener{
    	private class ViewHolder {
    		CustomImageView image;
    		TextView titleText;
    		TextView leadText;
    	}
    	private LayoutInflater inflater;
    	/**
    	 * Advert views keyed by row, so each advert loads once and getView returns the same view
    	 * afterwards.
    	 */
    	private SparseArray<View> advertCache = new SparseArray<>();
    		
    	public ArticlesAdapter(Context context, int textViewResourceId, ListView listView, List<Article> list) {
    		super(context, textViewResourceId, list);
    		inflater = LayoutInflater.from(context);
    		// Slots are inserted top first. If the list is shorter than ADV_TOP, the exception
    		// skips both inserts; if it only reaches past ADV_TOP, just the bottom slot is lost.
    		try {
    			this.list.add(ADV_TOP, "list_top_android");
    			this.list.add(ADV_BOTTOM, "list_bottom_android");
    		} catch (IndexOutOfBoundsException ignored) {}
    	}

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            Object item = list.get(i);

            int type = getItemViewType(i);
            switch (type) {
                case 0:
                    // The loaded advert is added to destroyableAdverts only when its listener
                    // fires, not when the layout is created.
                    if(advertCache.get(i, null) == null) {
                        FrameLayout advertLayout = new FrameLayout(viewGroup.getContext());
                        new CMAdvertisement.AdvertLoader(viewGroup.getContext())
                                .setZone("default")
                                .setPosition((String)item)
                                .setAdvertLoadedListener(new CMAdvertisement.OnAdvertLoadedListener() {
                                    @Override
                                    public void onLoaded(AdvertView advertView) {
                                        destroyableAdverts.add(advertView);
                                    }
                                })
                                .loadInto(advertLayout);
                        advertCache.put(i, advertLayout);
                    }
                    return advertCache.get(i);
                default:
                    // Turns a row position into an article index. A row past both slots loses two:
                    // after the first decrement it is still at least ADV_BOTTOM, so the second one
                    // applies too. A row between the slots loses one.
                    if(i >= ADV_TOP) i--;
                    if(i >= ADV_BOTTOM) i--;
                    final Article article = getItem(i);
                    ViewHolder holder;
                    // A recycled view with no ViewHolder tag cannot be reused, so a fresh cell is
                    // inflated.
                    if (view == null || view instanceof CustomImageView) {
                        view = inflater.inflate(R.layout.cell_news, null);
                        holder = new ViewHolder();
                        holder.image = (CustomImageView) view.findViewById(R.id.premierMovie_image);
                        holder.titleText = (TextView) view.findViewById(R.id.premierMovie_title_text);
                        holder.leadText = (TextView) view.findViewById(R.id.premierMovie_date);

                        view.setTag(holder);
                    } else {
                        holder = (ViewHolder) view.getTag();
                    }
                    // The article index tag lets the image callback find this row with
                    // findViewWithTag; if the row has left the screen, no view matches and the
                    // image is dropped.
                    holder.image.setTag(Integer.valueOf(i));

                    Drawable img = objectManager.getFromSoftCache(article.id);
                    if (img != null)
                        holder.image.setImageDrawable(img);
                    else {
                        String path = URLEncoder.encode(Util.addDimensionToImagePath(article.mainImage, movieImgWidth, movieImgHeight));
                        // A transparent placeholder is shown until the download finishes, so a
                        // recycled cell doesn't show another article's image.
                        holder.image.setImageResource(R.color.trans);
                        objectManager.loadDrawable(view.getContext().getApplicationContext(), path, i, article.id, false, new ExternObjectManager.ImageCallback() {
                            @Override
                            public void imageLoaded(Drawable imageDrawable, int position) {
                                CustomImageView imageView = (CustomImageView) ((ListView) findViewById(R.id.baselist)).findViewWithTag(Integer.valueOf(position));
                                if (imageView != null) {
                                    imageView.setImageDrawable(imageDrawable);
                                }
                            }
                        });
                    }

                    holder.titleText.setText(article.title);
                    holder.leadText.setText(article.lead);
                    holder.leadText.setEllipsize(TextUtils.TruncateAt.END);

                    holder.titleText.setTypeface(font);
                    holder.leadText.setTypeface(font);
                    break;
            }

            return view;
        }

        @Override
        public int getItemViewType(int position) {
            if (position != ADV_TOP && position != ADV_BOTTOM) {
                return 1;
            }
            return 0;
        }
		
		public void updateAdapter(List<Article> articles) {
			// Rebuilds the rows from scratch and puts the two advert strings back at the same
			// indexes.
			list.clear();
			for (Object a : articles)
				list.add(a);
			// The advert rows stay where they were, so rows keep mapping to their articles.
			try {
				this.list.add(ADV_TOP, "list_top_android");
				this.list.add(ADV_BOTTOM, "list_bottom_android");
			} catch (IndexOutOfBoundsException ignored) {}
			notifyDataSetChanged();
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View clickedView, int index, long id) {
			// When offline, the no-internet view is shown and the article is not opened.
			if( ! Util.isOnline(getApplicationContext())) {
				showNoInternet();
				return;
			}
			// The same slot skipping as in getView maps the clicked row to its article.
			if(index >= ADV_TOP) index--;
            if(index >= ADV_BOTTOM) index--;
            UsageReporter.getInstance().reportUsage(reportUsageText(true));
			
			Intent i = new Intent();
			i.setClass(NewsActivity.this, NewsContentActivity.class);
			i.putExtra("ARTICLE_ID", getItem(index).id);
			i.putExtra("ARTICLE_TYPE", articleType);
			// Opens the article with request code 0, passing its id and this list's type.
			startActivityForResult(i, 0);
		}
    }
}
