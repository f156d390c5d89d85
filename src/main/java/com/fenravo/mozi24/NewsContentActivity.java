/*
 * Shows one news article, or a movie's critique, as the header of a list screen, with its image,
 * lead, HTML body, an optional YouTube thumbnail, a share button, two adverts and a row of related
 * articles. buildBasicView reads the intent extras and starts DownloadArticleContentTask. The
 * task's background step fills the shared fields articleContent, otherArticles, image and body,
 * and its onPostExecute then calls buildView. buildView reads only those fields, so it must run
 * after the task; in article mode it falls back to the no-internet view when the content failed to
 * load. Tapping a related article starts a new instance of this activity with that article's id.
 */
package com.fenravo.mozi24;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubeIntents;
import com.google.android.youtube.player.YouTubeThumbnailLoader;
import com.google.android.youtube.player.YouTubeThumbnailView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.fenravo.mozi24.util.Util;
import com.fenravo.mozi24.xml.dto.Article;
import com.fenravo.mozi24.xml.dto.ArticleContent;
import com.fenravo.mozi24.xml.dto.ArticleType;
import com.fenravo.mozi24.xml.dto.MovieInfo;
import com.fenravo.mozi24.xml.provider.ArticleContentProvider;
import com.fenravo.mozi24.xml.provider.ArticleListOtherProvider;

import hu.dravatec.cmadvertisement.CMAdvertisement;
import hu.dravatec.cmadvertisement.adverts.AdvertView;
import hu.bririlio.mozi24.R;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * The base activity is parameterized by the task type, so the inherited downloadTask is a
 * DownloadArticleContentTask; downloadTaskRunning and objectManager are also inherited.
 */
public class NewsContentActivity extends ListViewBaseActivity<NewsContentActivity.DownloadArticleContentTask> {

    static {
        TAG = "ArticleContentActivity";
    }

    /**
     * Main image, set by the background task from the soft cache or a synchronous load; while
     * null, buildView shows the no-icon placeholder.
     */
    private Drawable image;
    /**
     * Filled from the MOVIE_INFO extra; when non-null the screen runs in movie mode and the
     * ARTICLE_ID extra is never read.
     */
    private MovieInfo movieInfo;
    private ArticleContent articleContent;
    private ArrayList<Article> otherArticles;
    /**
     * HTML body parsed off the UI thread, with its inline images already loaded.
     */
    private Spanned body;
    private int articleId;
    /**
     * Each advert view that the advert loader reports as loaded is collected here.
     */
    private List<AdvertView> destroyableAdverts = new ArrayList<AdvertView>();
    /**
     * Target image size in pixels, read from dimension resources and written into the image path
     * before download.
     */
    private int articleImgWidth;
    private int articleImgHeight;
    private CallbackManager callbackManager;
    private ShareDialog shareDialog;
    private Typeface font;
    private Typeface fontmedium;
    /**
     * Inflated once and added as the list header; the null check in buildView keeps a repeated
     * build from adding a second header.
     */
    View articleContentView;
    // The kind of the other articles listed below this one.
    protected ArticleType otherArticlesType = ArticleType.ALL;

    /**
     * preCreate runs first to set the list layout, and the share dialog is registered on
     * callbackManager before buildBasicView starts the download.
     */
    protected void onCreate(Bundle savedInstanceState) {
        preCreate(savedInstanceState, R.layout.activity_baselist);
        setTitle(getString(R.string.title_articles));

        articleImgWidth = getResources().getDimensionPixelSize(R.dimen.movie_img_w);
        articleImgHeight = getResources().getDimensionPixelSize(R.dimen.movie_img_h);
        font = Typeface.createFromAsset(getAssets(), "roboto_light.ttf");
        fontmedium = Typeface.createFromAsset(getAssets(), "roboto_medium.ttf");
        callbackManager = CallbackManager.Factory.create();
        shareDialog = new ShareDialog(this);
        shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {

            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onError(FacebookException error) {

            }
        });

        buildBasicView();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards the result to the Facebook SDK; without it the callbacks registered on the
        // share dialog would not be called.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void buildBasicView() {
        showProgressBar();
        // getExtras() is expected to be non-null; a missing MOVIE_INFO extra means article mode.
        movieInfo = (MovieInfo) getIntent().getExtras().get("MOVIE_INFO");
        // param stays null in movie mode, which is harmless because doInBackground takes its ids
        // from fields, not from its argument.
        Integer[] param = null;
        if (movieInfo == null) {
            articleId = getIntent().getExtras().getInt("ARTICLE_ID");
            param = new Integer[]{articleId};
            setTitle(getString(R.string.title_articles));
        } else {
            setTitle(getString(R.string.title_articles));
        }
        downloadTask = new DownloadArticleContentTask();
        downloadTask.execute(param);
    }

    @Override
    protected void invalidateDownloads() {
        // Cancels the task only while its background step is running, as tracked by
        // downloadTaskRunning.
        if(downloadTaskRunning) downloadTask.cancel(true);
    }

    public void buildView() {
        if (movieInfo == null && articleContent == null) {
            showNoInternet();
            return;
        }

        if(articleContentView==null){
            articleContentView = this.getLayoutInflater().inflate(R.layout.inflate_news_content, null);
            ListView listView = (ListView) findViewById(R.id.baselist);
            listView.addHeaderView(articleContentView, null, false);
        }

        // Only an article has a publication text. In it, replacing "-" with "." keeps the length.
        // Cutting at the original length minus 3 therefore drops exactly the last three characters,
        // which means the text must be at least three characters long.
        String title = movieInfo != null ? movieInfo.title : articleContent.title;
        ((TextView) findViewById(R.id.article_title_text)).setText(title);
        // For example, a publication text "ab-cd:ef" of length 8 becomes "ab.cd:ef", and cutting
        // it at 5 gives "ab.cd".
        if (movieInfo == null)
            ((TextView) findViewById(R.id.article_published)).setText(articleContent.publicated.replace("-", ".").substring(0, articleContent.publicated.length() - 3));

        ((TextView) findViewById(R.id.article_lead)).setText(articleContent.lead);

        ((TextView) findViewById(R.id.article_title_text)).setTypeface(font);
        ((TextView) findViewById(R.id.news_other_text)).setTypeface(font);
        ((TextView) findViewById(R.id.article_published)).setTypeface(font);
        ((TextView) findViewById(R.id.article_body_text2)).setTypeface(font);
        ((TextView) findViewById(R.id.article_lead)).setTypeface(fontmedium);

        // Both advert slots are requested on every buildView call, each tagged with its own
        // position name.
        loadAdvert((ViewGroup) findViewById(R.id.adverticum_top), "list_top_android");
        loadAdvert((ViewGroup) findViewById(R.id.adverticum_bottom), "list_bottom_android");

        CustomImageView view = (CustomImageView) findViewById(R.id.article_image);
        if (image != null) {
            view.setImageDrawable(image);
        } else {
            view.setImageDrawable(getResources().getDrawable(R.drawable.img_noicon));
        }

        view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A tap opens the gallery only when the content has gallery items; the indicator
                // below is hidden in the same case.
                if (articleContent.gallery.size() > 0) {
                    loadMovieGallery();
                }
            }
        });

        findViewById(R.id.gallery_indicator).setVisibility(articleContent.gallery.isEmpty() ? View.INVISIBLE : View.VISIBLE);


        // The body was parsed with its inline images by the download task.
        ((TextView) findViewById(R.id.article_body_text2)).setText(body);

        YouTubeThumbnailView youTubeThumbnailView = (YouTubeThumbnailView) findViewById(R.id.thumbnail);

        // An empty youtubeID hides the whole video container; otherwise the thumbnail loads the
        // video's preview and a tap opens the video.
        if (!articleContent.youtubeID.equals("")) {
            youTubeThumbnailView.initialize("YOUR_YOUTUBE_API_KEY",
                    new YouTubeThumbnailView.OnInitializedListener() {

                        @Override
                        public void onInitializationSuccess(YouTubeThumbnailView youTubeThumbnailView,
                                                            YouTubeThumbnailLoader loader) {
                            loader.setVideo(articleContent.youtubeID);

                        }

                        @Override
                        public void onInitializationFailure(YouTubeThumbnailView youTubeThumbnailView, YouTubeInitializationResult e) {
                            Toast.makeText(context, "Hiba a Youtube videó betöltésekor.", Toast.LENGTH_SHORT).show();
                        }
                    });
            youTubeThumbnailView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Asks for full-screen playback and for the player not to close when the video
                    // ends.
                    Intent intent = YouTubeIntents.createPlayVideoIntentWithOptions(context, articleContent.youtubeID, true, false);
                    startActivity(intent);
                }
            });
        } else {
            findViewById(R.id.yt_container).setVisibility(View.GONE);
        }

        findViewById(R.id.facebook_share).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The share dialog is shown only when it can handle link content; otherwise the
                // tap does nothing.
                if (ShareDialog.canShow(ShareLinkContent.class)) {
                    ShareLinkContent linkContent = new ShareLinkContent.Builder()
                            .setContentTitle(articleContent.title)
                            .setContentDescription(articleContent.lead)
                            .setContentUrl(Uri.parse(articleContent.url))
                            .setImageUrl(Uri.parse(articleContent.mainImage))
                            .build();
                    shareDialog.show(linkContent);
                }
            }
        });

        // Movie mode gets one row with the show-times label; article mode sets a null adapter, so
        // the list holds only its header.
        ListAdapter listAdapter = null;
        if (movieInfo != null) {
            listAdapter = new MenuItemAdapter(this, android.R.layout.simple_list_item_1, new String[]{getString(R.string.show_times)});
            ((ListView) findViewById(R.id.baselist)).setOnItemClickListener((NewsContentActivity.MenuItemAdapter) listAdapter);
        }

        ((ListView) findViewById(R.id.baselist)).setDividerHeight(0);
        ((ListView) findViewById(R.id.baselist)).setAdapter(listAdapter);

        LinearLayout otherArticlesLayout = (LinearLayout) findViewById(R.id.other_articles);
        // The tapped cell's view id carries the related article's id, as set in the loop below.
        final View.OnClickListener onOtherClick = new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(NewsContentActivity.this, NewsContentActivity.class);
                intent.putExtra("ARTICLE_ID", v.getId());
                intent.putExtra("ARTICLE_TYPE", ArticleType.ARTICLE);
                startActivity(intent);
            }
        };

        // With no related articles, the section heading and its divider are hidden and the loop
        // adds nothing.
        if (otherArticles.size() == 0) {
            findViewById(R.id.news_other_text).setVisibility(View.GONE);
            findViewById(R.id.other_divider).setVisibility(View.GONE);
        }
        for (int i = 0; i < otherArticles.size(); i++) {
            RelativeLayout otherArticleItem = (RelativeLayout) getLayoutInflater().inflate(R.layout.cell_other_news, null);
            otherArticleItem.setOnClickListener(onOtherClick);
            // Using the article id as the view id lets onOtherClick read it back from the clicked
            // view.
            otherArticleItem.setId(otherArticles.get(i).id);

            ImageView otherThumbnail = ((ImageView) otherArticleItem.findViewById(R.id.other_thumbnail));
            // The thumbnail URL travels in the view's tag, where DownloadImagesTask reads it; each
            // cell starts its own download task.
            otherThumbnail.setTag(otherArticles.get(i).mainImage);
            new DownloadImagesTask().execute(otherThumbnail);

            TextView minititle = ((TextView) otherArticleItem.findViewById(R.id.minititle));
            minititle.setText(otherArticles.get(i).title);
            minititle.setTypeface(font);

            otherArticlesLayout.addView(otherArticleItem);
        }
    }

    /**
     * Draws each label in a fixed menu cell and also serves as the list's item click listener.
     */
    private class MenuItemAdapter extends ArrayAdapter<String> implements AdapterView.OnItemClickListener {
        private LayoutInflater mInflater;
        private int layout;

        public MenuItemAdapter(final Context context, final int layout, final String[] menuLabels) {
            super(context, layout, menuLabels);
            mInflater = LayoutInflater.from(context);
            // The row layout is fixed here; the layout argument only reaches the superclass
            // constructor.
            this.layout = R.layout.cell_list_menu_item;
        }

        public View getView(final int position, final View convertView, final ViewGroup parent) {
            // A new row is inflated for every position; convertView is not reused.
            View row = mInflater.inflate(this.layout, null);

            TextView text = (TextView) row.findViewById(R.id.text);
            text.setText(getItem(position));

            text.setBackgroundResource(R.drawable.bg_list_item_single_item);
            // Padding is in raw pixels: 20 left and right, 15 top and bottom.
            text.setPadding(20, 15, 20, 15);

            return row;
        }

        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        }
    }

    class DownloadArticleContentTask extends AsyncTask<Integer, Void, ArticleContent> {
        @Override
        protected ArticleContent doInBackground(Integer... lists) {
            // Set on the background thread and cleared in onPostExecute, so invalidateDownloads
            // cancels only an unfinished load.
            downloadTaskRunning = true;
            // id becomes the soft-cache key for the main image: the movie id in movie mode, the
            // article id otherwise.
            Integer id = 0;
            String mainImage = null;

            // Movie mode loads only the image here, and its article parts stay empty. Article
            // content and the other-articles list are fetched only in article mode; without the
            // content buildView shows the no-internet view.
            if (movieInfo != null) {
                id = movieInfo.id;
                mainImage = movieInfo.mainImage;
                articleContent = new ArticleContent();
                otherArticles = new ArrayList<Article>();

            } else {
                ArticleContentProvider cap = new ArticleContentProvider();
                id = articleId;
                articleContent = cap.loadArticleContent(getApplicationContext(), articleId);
                // Returning early leaves articleContent null, which buildView turns into the
                // no-internet view.
                if (articleContent == null)
                    return null;
                mainImage = articleContent.mainImage;

                ArticleListOtherProvider otherArticlesProvider = new ArticleListOtherProvider();
                otherArticles = otherArticlesProvider.loadArticlesOther(getApplicationContext(), articleId, otherArticlesType);
            }

            // Without an image path the image field is not touched, and buildView shows the
            // placeholder.
            if (!Util.empty(mainImage)) {
                // The soft cache is checked first, and a network load happens only on a miss.
                image = objectManager.getFromSoftCache(id);
                if (image == null) {
                    // The size is added to the path before URL-encoding, and the load is
                    // synchronous because this already runs off the UI thread.
                    String imgUrl = URLEncoder.encode(Util.addDimensionToImagePath(mainImage, articleImgWidth, articleImgHeight));
                    image = objectManager.loadSyncDrawable(getApplicationContext(), imgUrl, id, false);
                }
            }

            // Html.fromHtml calls the ImageGetter for each img tag while parsing, so every inline
            // image is loaded here, off the UI thread, before the body text is set.
            String content = (movieInfo != null) ? movieInfo.mainCritics : articleContent.content;
            body = Html.fromHtml(content, new Html.ImageGetter() {

                @Override
                public Drawable getDrawable(String source) {
                    // Blocks until the bitmap is loaded, which is fine here because parsing
                    // happens on the background thread.
                    Bitmap original = ImageLoader.getInstance().loadImageSync(source);
                    BitmapDrawable d = new BitmapDrawable(getResources(), original);
                    // Bounds equal to the intrinsic size make the TextView draw each inline image
                    // at its natural size.
                    d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                    return d;
                }
            }, null);

            // onPostExecute ignores this value. buildView reads articleContent, image, body and
            // otherArticles from the fields set above.
            return articleContent;
        }

        @Override
        protected void onPostExecute(ArticleContent result) {
            // The flag is cleared before building, so a later invalidateDownloads does not cancel
            // a task that has already finished.
            downloadTaskRunning = false;
            buildView();
            hideProgressBar();
        }
    }

    /**
     * Downloads one bitmap from the URL stored in the given view's tag and puts it into that view
     * on the UI thread.
     */
    public class DownloadImagesTask extends AsyncTask<ImageView, Void, Bitmap> {

        ImageView imageView = null;

        @Override
        protected Bitmap doInBackground(ImageView... imageViews) {
            // The view is kept in a field so onPostExecute can reach it.
            this.imageView = imageViews[0];
            return downloadImage((String) imageView.getTag());
        }


        @Override
        protected void onPostExecute(Bitmap resultImage) {
            // A failed download gives null here, which clears the view's image.
            imageView.setImageBitmap(resultImage);
        }


        /**
         * Opens the URL, decodes the stream into a bitmap, and returns null when any IOException
         * occurs.
         */
        private Bitmap downloadImage(String url) {

            Bitmap bm = null;
            try {
                URL aURL = new URL(url);
                URLConnection conn = aURL.openConnection();
                conn.connect();
                InputStream is = conn.getInputStream();
                BufferedInputStream bis = new BufferedInputStream(is);
                bm = BitmapFactory.decodeStream(bis);
                // The buffered stream is closed first, then the underlying stream; on an exception
                // neither close call is reached.
                bis.close();
                is.close();
            } catch (IOException e) {
            }
            return bm;
        }

    }

    /**
     * Hands both the article content and the movie info to the gallery screen; in article mode the
     * movie info is null.
     */
    public void loadMovieGallery() {
        Intent intent = new Intent();
        intent.setClass(this, MovieGalleryActivity.class);
        intent.putExtra("CRITICS_INFO", articleContent);
        intent.putExtra("MOVIE_INFO", movieInfo);
        startActivity(intent);
    }

    /**
     * Passes only the movie info to the show-times screen.
     */
    public void loadMovieTimes() {
        Intent intent = new Intent();
        intent.setClass(this, MovieTimesActivity.class);
        intent.putExtra("MOVIE_INFO", movieInfo);
        startActivity(intent);
    }

    /**
     * Loads an advert from the default zone at the given position into root, and records each
     * loaded advert view in destroyableAdverts.
     */
    private void loadAdvert(ViewGroup root, String position) {
        new CMAdvertisement.AdvertLoader(context)
                .setZone("default")
                .setPosition(position)
                .setAdvertLoadedListener(new CMAdvertisement.OnAdvertLoadedListener() {
                    @Override
                    public void onLoaded(AdvertView advertView) {
                        destroyableAdverts.add(advertView);
                    }
                })
                .loadInto(root);
    }
}
