/*
 * Shows a paged list of movies, split into groups by header rows that depend on the chosen sort:
 * first letter of the title, release day, or first character of the score. Advert rows sit at
 * fixed positions. onCreate runs DownloadTask for page 1. On the first start that task also builds
 * the sort and fun tag choice lists, and onPostExecute wires them to the two dialogs before
 * building the adapter from movieList. Scrolling near the end runs UpdateDownloadTask, which
 * fetches the next page and appends its rows. Choosing a sort or fun tag resets page to 1 and
 * rebuilds the whole list. The tasks share the static sort, funtag, page and movieList, and the
 * isLoading flag lets only one page load run at a time.
 */
package com.fenravo.mozi24;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenravo.mozi24.ad.AdArrayAdapter;
import com.fenravo.mozi24.util.UsageReporter;
import com.fenravo.mozi24.util.Util;
import com.fenravo.mozi24.xml.dto.FunTag;
import com.fenravo.mozi24.xml.dto.Movie;
import com.fenravo.mozi24.xml.provider.FunTagsProvider;
import com.fenravo.mozi24.xml.provider.MovieListProvider;

import hu.dravatec.cmadvertisement.CMAdvertisement;
import hu.dravatec.cmadvertisement.adverts.AdvertView;
import hu.bririlio.mozi24.R;

import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The base class holds the task stored in downloadTask and the downloadTaskRunning flag, which
 * every task here sets while its background work runs and clears in onPostExecute.
 */
public class MovieListActivity extends ListViewBaseActivity<MovieListActivity.DownloadTask> {

    /**
     * Guards the check-and-set of isLoading in onScroll, so one scroll event cannot start a second
     * page load while another is pending.
     */
    private static final Object LOCK_OBJ = new Object();
    /**
     * Static, so it points at the list of the most recently created instance; onCreate reassigns
     * it each time.
     */
    public static ListView listView;

    /**
     * The latest created instance, used by the tasks, providers, dialogs and adapters as their
     * Context.
     */
    public static Context context;
    private FunTagsProvider funtagProvider;
    private MovieListProvider movieListProvider;
    /**
     * These are static, so the sort and fun tag persist across activity instances in the same
     * process. The page starts from 1 at each opening.
     */
    public static SortType sort = SortType.NAME;
    /**
     * Starts at -1 until the fun tag dialog or the FUNTAG extra sets it to a tag id; every
     * provider call receives it as the category.
     */
    public static int funtag = -1;
    /**
     * Number of the last page requested. onCreate and both dialogs reset it to 1, and
     * UpdateDownloadTask increments it just before each fetch.
     */
    public static int page = 1;

    /**
     * The dialog items 0, 1 and 2 in buildFilterView map to NAME, DATE and RATE in that order.
     */
    public static enum SortType {NAME, DATE, RATE}

    /**
     * Built only on a first-start DownloadTask, and read by buildFilterView as the data of the
     * sort dialog.
     */
    private ArrayList<FunTag> sortList;
    private ArrayList<FunTag> funtagList;

    /**
     * Set from the FUNTAG extra on the first load; any value other than -1 makes buildFilterView
     * preselect the matching tag.
     */
    int extraFuntagID = -1;

    /**
     * The loaded movies in display order, without header or advert rows. onItemClick builds its ID
     * array from it, and UpdateDownloadTask compares its identity to decide whether a page still
     * belongs to it.
     */
    static ArrayList<Movie> movieList;

    /**
     * Footer row below the list, added as not selectable in onCreate.
     */
    private View moreMovies;

    private Typeface font;

    /**
     * Layout ids for header rows (cellDivider) and movie rows (cellAbcList), used by
     * MovieListAdapter.getView.
     */
    private int cellDivider;
    private int cellAbcList;

    MovieListAdapter movieAdapter;
    private TextView sortby;
    private TextView top25;
    /**
     * True from the moment onScroll starts an UpdateDownloadTask until that task's onPostExecute,
     * including when its page is discarded.
     */
    private boolean isLoading = false;

    @Override
    protected void onStart() {
        super.onStart();
        UsageReporter.getInstance().reportUsage("Film_lista");
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.preCreate(savedInstanceState, R.layout.activity_movies);

        setTitle(getString(R.string.movies));

        context = this;

        // Loaded once here and applied to both filter buttons, the footer text and every list row.
        font = Typeface.createFromAsset(getAssets(), "roboto_light.ttf");

        funtagProvider = new FunTagsProvider();
        movieListProvider = new MovieListProvider();


        listView = (ListView) findViewById(R.id.abcView);

        cellDivider = R.layout.cell_divider;
        cellAbcList = R.layout.cell_standard;

        sortby = (TextView) findViewById(R.id.sort_by);
        sortby.setTypeface(font);

        top25 = (TextView) findViewById(R.id.top25);
        top25.setTypeface(font);

        moreMovies = getLayoutInflater().inflate(R.layout.cell_news_articles_footer, null, false);
        TextView moreNews = ((TextView) moreMovies.findViewById(R.id.moreNews));
        moreNews.setText("Még több film");
        moreNews.setTypeface(font);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Nothing is loaded while the list has no rows, for example before the first
                // adapter is set.
                if (totalItemCount == 0) {
                    return;
                }

                // Load the next page when the end of the list is close
                if ((firstVisibleItem + visibleItemCount + 5) >= totalItemCount) {
                    // Example: with firstVisibleItem 10, visibleItemCount 8 and totalItemCount 23,
                    // 10 + 8 + 5 = 23 reaches the total and a load starts. The total counts
                    // header, advert and footer rows as well as movies.
                    synchronized (LOCK_OBJ) {
                        if (!isLoading) {
                            isLoading = true;
                            // Only the fun tag is passed; the task takes the page number and sort
                            // from the static fields.
                            new UpdateDownloadTask().execute(funtag);
                        }
                    }
                }
            }
        });

        // The footer is added, not selectable, before the first setAdapter call. It starts with its
        // spinner visible and its text hidden.
        listView.addFooterView(moreMovies, null, false);
        findViewById(R.id.loading_article).setVisibility(View.VISIBLE);
        findViewById(R.id.moreNews).setVisibility(View.GONE);
        showProgressBar();

        // Reset because the static page may still hold the last page of an earlier instance.
        page = 1;
        downloadTask = new DownloadTask();
        // The true argument marks a first start, which builds the sort and fun tag lists and then
        // the dialogs.
        downloadTask.execute(true);
    }




    /**
     * Reloads page 1 after a fun tag is chosen, showing the progress bar over the reload. Only
     * params[0] is read; the page comes from the static field.
     */
    class UpdateFuntagTask extends AsyncTask<Integer, Integer, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressBar();
        }

        @Override
        protected String doInBackground(Integer... params) {
            downloadTaskRunning = true;

            // Replacing movieList makes any UpdateDownloadTask still in flight discard its page,
            // because its shownList no longer matches.
            movieList = movieListProvider.loadMovieList(context, sort, params[0], page);
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            downloadTaskRunning = false;

            // Creates a new adapter, so the rows of all earlier pages are dropped and paging
            // starts again from the new page 1.
            buildListView(sort);

            hideProgressBar();
        }
    }

    /**
     * The page and its rows are made in the background; onPostExecute adds them to the lists on the
     * UI thread, which the list view reads.
     */
    class UpdateDownloadTask extends AsyncTask<Integer, Integer, String> {
        ArrayList<Movie> updateList;
        /**
         * Header strings and Movie objects in display order, built off the UI thread and appended
         * to the adapter in onPostExecute.
         */
        ArrayList<Object> rows = new ArrayList<Object>();
        // The list this page continues, taken when the page is fetched. A sort or category picked
        // meanwhile replaces it.
        ArrayList<Movie> shownList;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Integer... params) {
            downloadTaskRunning = true;

            shownList = movieList;
            // Incremented before the fetch, so after page 1 has been shown the first scroll load
            // requests page 2.
            page++;
            updateList = movieListProvider.loadMovieList(context, sort, params[0], page);

            // The key is seeded from the last movie already shown, if any (the last row may be an
            // advert). That way a page continuing the same group doesn't repeat its header.
            String groupKey = " ";

            switch (sort) {

                case NAME:

                    // Example: the last shown title starts with A, and the new page holds Avatar
                    // and Batman. The seed key is A, so Avatar gets no header, and Batman is
                    // preceded by a new B header. The rows are Avatar, B, Batman.
                    if (updateList != null && updateList.size() > 0) {
                        if (movieList != null && movieList.size() > 0)
                            groupKey = unAccent(String.valueOf(movieList.get(movieList.size() - 1).title.toUpperCase().charAt(0)));

                        for (int i = 0; i < updateList.size(); i++) {
                            if (!unAccent(String.valueOf(updateList.get(i).title.toUpperCase().charAt(0))).equals(groupKey)) {
                                groupKey = unAccent(String.valueOf(updateList.get(i).title.toUpperCase().charAt(0)));
                                rows.add(groupKey);
                            }
                            rows.add(updateList.get(i));
                        }
                    }
                    break;

                case DATE:

                    if (updateList != null && updateList.size() > 0) {
                        // Headers use the same yyyy.MM.dd pattern that isValidDate checks, which
                        // is how isEnabled recognises them as headers.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");
                        if (movieList != null && movieList.size() > 0)
                            groupKey = sdf.format(movieList.get(movieList.size() - 1).date);

                        for (int i = 0; i < updateList.size(); i++) {
                            if (!sdf.format(updateList.get(i).date).equals(groupKey)) {
                                groupKey = sdf.format(updateList.get(i).date);
                                rows.add(groupKey);
                            }
                            rows.add(updateList.get(i));
                        }
                    }
                    break;

                case RATE:

                    if (updateList != null && updateList.size() > 0) {
                        if (movieList != null && movieList.size() > 0)
                            groupKey = String.valueOf(movieList.get(movieList.size() - 1).score.charAt(0));

                        for (int i = 0; i < updateList.size(); i++) {
                            if (!String.valueOf(updateList.get(i).score.charAt(0)).equals(groupKey)) {
                                groupKey = String.valueOf(updateList.get(i).score.charAt(0));
                                rows.add(groupKey);
                            }
                            rows.add(updateList.get(i));
                        }
                    }
                    break;

            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            downloadTaskRunning = false;

            // The list was replaced by a sort or fun tag reload while this page was being fetched,
            // so its rows are dropped. isLoading is still cleared so the next scroll can load.
            if (movieList != shownList) {
                isLoading = false;
                return;
            }

            if (movieList == null) {
                // The provider may have returned null for the first page; an empty list lets this
                // page be appended.
                movieList = new ArrayList<Movie>();
            }

            if (updateList != null) {
                movieList.addAll(updateList);

            }
            // Rows go straight into the adapter's list, so advert markers, which the adapter
            // constructor inserts only once, never appear among appended rows.
            movieAdapter.list.addAll(rows);
            movieAdapter.notifyDataSetChanged();

            isLoading = false;
        }
    }


    /**
     * Loads the current page for the current sort and fun tag and replaces movieList. onCreate
     * starts it with true; the sort dialog starts it with the fun tag.
     */
    class DownloadTask extends AsyncTask<Object, Integer, String> {
        boolean firstStart = false;

        @Override
        protected String doInBackground(Object... params) {
            downloadTaskRunning = true;

            // Only a Boolean true marks a first start; the Integer fun tag passed by the sort
            // dialog leaves firstStart false.
            if (params[0] != null && params[0] instanceof Boolean && (Boolean) params[0]) {

                firstStart = true;
                sortList = new ArrayList<FunTag>();
                // The ids 0 to 2 follow the dialog item order. CustomAdapter turns each icon name
                // into a drawable named with a leading underscore.
                sortList.add(new FunTag(0, "Rendezés név szerint", "icon_calendar", 0));
                sortList.add(new FunTag(1, "Időrend szerint", "icon_a_b", 0));
                sortList.add(new FunTag(2, "Népszerűség szerint", "icon_star_full", 0));

                funtagList = funtagProvider.loadFunTags(context);
            }

            // At the first load of an activity started with extras, the FUNTAG extra replaces the
            // current fun tag. A missing key reads as 0.
            if (firstStart && getIntent().getExtras() != null) {
                funtag = extraFuntagID = getIntent().getExtras().getInt("FUNTAG");

                // The extra's id is used for this first load instead of the previous static fun
                // tag.
                movieList = movieListProvider.loadMovieList(context, sort, extraFuntagID, page);
            } else {

                movieList = movieListProvider.loadMovieList(context, sort, funtag, page);
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            downloadTaskRunning = false;

            if (firstStart) {
                // Runs only after a first start, so the dialogs are set up once per activity,
                // after sortList and funtagList exist.
                buildFilterView();
            }

            buildListView(sort);
            hideProgressBar();
        }
    }

    /**
     * Maps accented capitals to their base letter, so titles starting with É and with E fall under
     * one E header. Only capitals are listed because callers upper-case the character first.
     */
    public String unAccent(String s) {
        return s.replaceAll("[ÈÉÊËÉ]", "E")
                .replaceAll("[ÛÙÚÜŰ]", "U")
                .replaceAll("[ÏÎÍ]", "I")
                .replaceAll("[ÀÂÁ]", "A")
                .replaceAll("[ÔÓÖŐ]", "O");
    }


    /**
     * Orders objects by their toString text using Hungarian collation at IDENTICAL strength, so
     * accented and unaccented forms never compare equal.
     */
    class StringComparator implements Comparator<Object> {
        Collator collator = Collator.getInstance(new Locale("hu", "HU"));

        public StringComparator() {
            collator.setStrength(Collator.IDENTICAL);
        }

        public int compare(Object s1, Object s2) {
            return collator.compare(s1.toString(), s2.toString());
        }
    }

    /**
     * Builds the sort and fun tag single-choice dialogs and wires the two header buttons to open
     * them. It needs sortList and funtagList, so it runs only from the first DownloadTask's
     * onPostExecute.
     */
    public void buildFilterView() {
        final AlertDialog.Builder sorter = new AlertDialog.Builder(context);
        final CustomAdapter sortadapter = new CustomAdapter(context, sortList);
        sorter.create();

        sorter.setSingleChoiceItems(sortadapter, sortadapter.myposition, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int item) {
                // Keeps the chosen index so the check mark follows the choice the next time the
                // dialog opens.
                sortadapter.myposition = item;

                switch (item) {
                    case 0:
                        ((TextView) findViewById(R.id.sort_by)).setText("Rendezés név szerint");
                        sort = SortType.NAME;
                        break;
                    case 1:
                        ((TextView) findViewById(R.id.sort_by)).setText("Időrend szerint");
                        sort = SortType.DATE;
                        break;
                    case 2:
                        ((TextView) findViewById(R.id.sort_by)).setText("Népszerűség szerint");
                        sort = SortType.RATE;
                        break;
                }
                // A new sort restarts paging: page is reset, and a non-first-start DownloadTask
                // reloads page 1 and rebuilds the adapter.
                page = 1;

                dialog.dismiss();
                new DownloadTask().execute(funtag);
            }
        });

        sortby.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sorter.create();
                sorter.show();
            }
        });

        final AlertDialog.Builder funtags = new AlertDialog.Builder(context);
        final CustomAdapter funtagadapter = new CustomAdapter(context, funtagList);
        funtags.create();

        // Example: with tag ids 3, 7 and 9 and an extra of 7, position 1 is checked and the button
        // shows that tag's name. If no id matches, myposition stays 0.
        if (extraFuntagID != -1) {
            for (int i = 0; funtagList != null && i < funtagList.size(); i++) {
                if (funtagList.get(i).getId() == extraFuntagID) {
                    funtagadapter.myposition = i;
                    ((TextView) findViewById(R.id.top25)).setText(funtagList.get(i).getName());
                    break;
                }
            }
        } else
            funtagadapter.myposition = 1;

        funtags.setSingleChoiceItems(funtagadapter, funtagadapter.myposition, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int item) {
                // The stored value is the tag's id, not the dialog index, because the provider is
                // queried by id.
                funtag = funtagList.get(item).getId();
                page = 1;
                // UpdateFuntagTask reloads page 1 for the new tag and rebuilds the list.
                new UpdateFuntagTask().execute(funtag, page);
                ((TextView) findViewById(R.id.top25)).setText(funtagList.get(item).getName());
                funtagadapter.myposition = item;
                page = 1;
                dialog.cancel();
            }

        });

        top25.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                funtags.show();
            }
        });
    }

    /**
     * Rebuilds all rows from movieList, seeding the key with a space so the first movie always
     * gets a header. It then installs a new adapter, which inserts the advert markers. The
     * parameter shadows the static sort.
     */
    private void buildListView(SortType sort) {
        ArrayList<Object> rows = new ArrayList<Object>();
        String groupKey = " ";

        switch (sort) {
            case NAME:
                if (movieList != null && movieList.size() > 0) {
                    groupKey = " ";
                    // Example: titles Alma, Ábel and Bor give the rows A, Alma, Ábel, B, Bor,
                    // because unAccent maps Á to A.
                    for (int i = 0; i < movieList.size(); i++) {
                        if (!unAccent(String.valueOf(movieList.get(i).title.toUpperCase().charAt(0))).equals(groupKey)) {
                            groupKey = unAccent(String.valueOf(movieList.get(i).title.toUpperCase().charAt(0)));
                            rows.add(groupKey);
                        }
                        rows.add(movieList.get(i));
                    }
                }
                break;
            case DATE:
                if (movieList != null && movieList.size() > 0) {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");
                    groupKey = " ";
                    for (int i = 0; i < movieList.size(); i++) {

                        if (!sdf.format(movieList.get(i).date).equals(groupKey)) {
                            groupKey = sdf.format(movieList.get(i).date);
                            rows.add(groupKey);
                        }
                        rows.add(movieList.get(i));
                    }
                }
                break;
            case RATE:
                if (movieList != null && movieList.size() > 0) {
                    groupKey = " ";
                    for (int i = 0; i < movieList.size(); i++) {
                        // Groups by the score's first character, matching UpdateDownloadTask, so a
                        // later page can continue the last group without a repeated header.
                        if (!String.valueOf(movieList.get(i).score.charAt(0)).equals(groupKey)) {
                            groupKey = String.valueOf(movieList.get(i).score.charAt(0));
                            rows.add(groupKey);
                        }
                        rows.add(movieList.get(i));
                    }
                }
                break;
        }

        // A new adapter replaces the old one along with its advert cache, and it also handles item
        // clicks.
        movieAdapter = new MovieListAdapter(context, cellAbcList, rows);
        listView.setAdapter(movieAdapter);
        listView.setOnItemClickListener(movieAdapter);
        listView.setVisibility(View.VISIBLE);
    }

    /**
     * Returns true only for text that parses as yyyy.MM.dd and formats back to exactly the same
     * string. Single letters, titles and forms without zero padding therefore fail. isEnabled uses
     * it to spot date headers.
     */
    public boolean isValidDate(String inDate) {

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd");

        Date value;
        try {
            value = dateFormat.parse(inDate);
        } catch (Exception e) {
            return false;
        }
        if (!dateFormat.format(value).equals(inDate)) {
            return false;
        }
        return true;
    }

    /**
     * Its list holds header strings, Movie objects and advert marker strings, and getItemViewType
     * tells them apart.
     */
    private class MovieListAdapter extends AdArrayAdapter<Object> implements AdapterView.OnItemClickListener {
        private LayoutInflater inflater;

        /**
         * Indexes into the row list at which the markers are inserted, the bottom one after the
         * top one has shifted the rows. With fewer than 5 rows neither is added, with 5 to 13 only
         * the top one, and with 14 or more both.
         */
        private static final int AD_TOP = 5;
        private static final int AD_BOTTOM = 15;

        /**
         * Keeps one advert frame per advert position, so scrolling back does not load the advert
         * again. It lives only as long as this adapter.
         */
        private SparseArray<View> advertCache = new SparseArray<>();

        class ViewHolder {
            TextView title;
        }

        public MovieListAdapter(Context context, int resourceId, List<Object> objects) {
            super(context, resourceId, objects);
            inflater = LayoutInflater.from(context);

            try {
                this.list.add(AD_TOP, "list_top_android");
                this.list.add(AD_BOTTOM, "list_bottom_android");
            } catch (IndexOutOfBoundsException ignored) {
            }
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public boolean isEnabled(int position) {
            // Advert rows and group headers are disabled so they can't be clicked. A header is a
            // one-character letter or score digit, a yyyy.MM.dd date, or the text "N/A".
            return getItemViewType(position) != 0 && !(list.get(position).toString().length() == 1 || isValidDate(list.get(position).toString()) || list.get(position).toString().equals("N/A"));
        }

        @Override
        public int getViewTypeCount() {
            // Advert, header and movie rows, numbered 0, 1 and 2 by getItemViewType.
            return 3;
        }
        @Override
        public int getItemViewType(int position) {
            // Ad positions are checked first. One holds its marker only if the constructor could
            // insert it; a row that a later page brought there is a header or a movie. Other
            // String rows are headers and everything else is a movie. That gives three types,
            // matching getViewTypeCount.
            if ((position == AD_TOP || position == AD_BOTTOM) && list.get(position) instanceof String
                    && ((String) list.get(position)).startsWith("list_")) return 0;
            else if(list.get(position) instanceof String) return 1;
            else return 2;
        }



        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            Object data = list.get(position);

            if (getItemViewType(position) == 0) {
                // The first request for a position creates a frame and loads the advert for that
                // marker into it; later requests return the cached frame and ignore convertView.
                if (advertCache.get(position, null) == null) {
                    FrameLayout advert = new FrameLayout(parent.getContext());

                    new CMAdvertisement.AdvertLoader(parent.getContext())
                            .setZone("default")
                            .setPosition((String) data)
                            .setAdvertLoadedListener(new CMAdvertisement.OnAdvertLoadedListener() {
                                @Override
                                public void onLoaded(AdvertView advertView) {
                                    // Keep the advert so it can be destroyed in onDestroy; otherwise it might leak.
                                    destroyableAdverts.add(advertView);
                                }
                            })
                            .loadInto(advert);

                    advertCache.put(position, advert);
                }

                return advertCache.get(position);
            }

            // Header rows inflate cellDivider, whose root view is the TextView itself, so the
            // holder stores the root.
            if (getItemViewType(position) == 1) {
                ViewHolder holder;
                if (convertView == null) {
                    holder = new ViewHolder();
                    convertView = inflater.inflate(cellDivider, null);
                    holder.title = (TextView) convertView;
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                holder.title.setText(data.toString());
                holder.title.setTypeface(font);

                return convertView;
            } else {
                // Movie rows show the Movie's toString text in a cellAbcList view.
                ViewHolder holder;
                if (convertView == null) {
                    holder = new ViewHolder();
                    convertView = inflater.inflate(cellAbcList, null);
                    holder.title = (TextView) convertView;
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }
                holder.title.setText(data.toString());

                holder.title.setTypeface(font);


                return convertView;
            }
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // When offline, nothing opens and the no-connection notice is shown instead.
            if (!Util.isOnline(getApplicationContext())) {
                showNoInternet();
            } else {
                // MOVIE_IDS holds only movies in load order, while MOVIE_ID_POS is the adapter row
                // position, which also counts header and advert rows.
                int[] movieIDs = new int[movieList.size()];

                for (int i = 0; i < movieList.size(); i++) {
                    movieIDs[i] = movieList.get(i).id;
                }

                Intent intent = new Intent();
                intent.setClass(context, MovieInfoViewPager.class);
                intent.putExtra("MOVIE_IDS", movieIDs);
                intent.putExtra("MOVIE_ID_POS", position);
                // isEnabled disables header and advert rows, so a clicked row holds a Movie and
                // the cast holds.
                intent.putExtra("MOVIE_ID", ((Movie) movieAdapter.list.get(position)).id);
                startActivityForResult(intent, 0);
            }


        }

    }

    /**
     * Feeds both single-choice dialogs. myposition marks the checked row and is updated by the
     * dialog listeners in buildFilterView.
     */
    private class CustomAdapter extends ArrayAdapter<FunTag> {
        public int myposition = 0;
        ArrayList<FunTag> items;

        public CustomAdapter(Context context, ArrayList<FunTag> objects) {
            super(context, R.layout.movies_custom_item, objects);
            this.items = objects;
        }

        @Override
        public FunTag getItem(int position) {
            return items.get(position);
        }

        @Override
        public int getCount() {
            // When the provider returned no fun tags, the dialog shows no rows.
            return items == null ? 0 : super.getCount();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.movies_custom_item, parent, false);
            }

            TextView titleTextView = (TextView) convertView.findViewById(R.id.label);
            CheckedTextView checktextview = (CheckedTextView) convertView.findViewById(R.id.checkstate);
            ImageView icon = (ImageView) convertView.findViewById(R.id.icon);

            titleTextView.setText(getItem(position).toString());
            // The icon is looked up by name with a leading underscore; getIdentifier returns 0
            // when no such drawable exists.
            icon.setImageResource(getResources().getIdentifier("_" + getItem(position).getIconName(), "drawable", getPackageName()));

            checktextview.setCheckMarkDrawable(R.drawable.icon_check);

            if (myposition == position) {
                checktextview.setVisibility(View.VISIBLE);
            } else
                checktextview.setVisibility(View.GONE);

            return convertView;

        }

        @Override
        public long getItemId(int position) {
            return position;
        }
    }

    /**
     * Filled by the advert loader callbacks, so every loaded advert can be destroyed with the
     * activity.
     */
    private List<AdvertView> destroyableAdverts = new ArrayList<>();
    /**
     * Adverts are destroyed and the list cleared before the base class finishes its own teardown.
     */
    protected void onDestroy() {
        if (destroyableAdverts != null) {
            for (AdvertView advertView : destroyableAdverts) {
                advertView.destroy();
            }
            destroyableAdverts.clear();
        }
        super.onDestroy();
    }

    /**
     * Left empty; the views here are built by onCreate, buildFilterView and buildListView.
     */
    @Override
    protected void buildBasicView() {

    }

    /**
     * Converts dp to pixels with the screen density, rounded half up. For example, 10 dp at
     * density 1.5 gives 15 + 0.5 = 15.5, which truncates to 15.
     */
    public static int getPixelForDp(int dp, Context context) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    @Override
    protected void invalidateDownloads() {
    }

}
