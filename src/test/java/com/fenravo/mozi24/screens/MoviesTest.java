/*
 * Robolectric tests of the movie list, which loads page by page as its end comes into view, groups
 * by letter, date or popularity according to the sort and narrows by category; and of the movie
 * pager, its buttons, the gallery and a movie's showtimes. MovieListActivity keeps page and funtag
 * in static fields, so list state outlives a screen, and each test that changes the sort or
 * category ends by putting back all movies by name. Page loads run on AsyncTask's serial executor:
 * loadsDone queues a marker task behind them and waits for it, and pick places each dialog choice
 * between two such waits. rows reads the adapter's backing list directly, while movies waits until
 * that list ends with a given title.
 */
package com.fenravo.mozi24.screens;

import static com.fenravo.mozi24.Screens.follow;
import static com.fenravo.mozi24.Screens.start;
import static com.fenravo.mozi24.Screens.texts;
import static com.fenravo.mozi24.Screens.waitFor;
import static com.fenravo.mozi24.screens.FrameTest.list;
import static com.fenravo.mozi24.screens.FrameTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fenravo.mozi24.ArticlesActivity;
import com.fenravo.mozi24.CinemaInfoActivity;
import com.fenravo.mozi24.MovieGalleryActivity;
import com.fenravo.mozi24.MovieInfoViewPager;
import com.fenravo.mozi24.MovieListActivity;
import com.fenravo.mozi24.MovieTimesActivity;
import com.fenravo.mozi24.Mozi24;
import com.fenravo.mozi24.NewsActivity;
import com.fenravo.mozi24.Screens;
import com.fenravo.mozi24.ad.AdArrayAdapter;
import com.fenravo.mozi24.xml.dto.MovieInfo;

import hu.bririlio.mozi24.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The movie list, the movie pager and its pages, the gallery and a movie's showtimes.
 */
@RunWith(RobolectricTestRunner.class)
public class MoviesTest {

    @org.junit.After
    public void close() {
        com.fenravo.mozi24.Screens.closeAll();
    }

    /** All movies by name: the list as it first opens. Tests that change the sort or the category put them back. */
    private static final String ALL_BY_NAME = "A\nA hajnal őrei\nB\nBalatoni nyár\nC\nCsendes folyó\nD\nDél keresztje\n"
            + "E\nÉdes otthon\nF\nFekete tél\n";

    /**
     * Waits until the rows end with the given title, the last one expected once every page is in;
     * the second lambda builds the failure message from the rows and the page counter.
     */
    private static ListView movies(MovieListActivity activity, String last) {
        ListView list = (ListView) activity.findViewById(R.id.abcView);
        waitFor(() -> list.getAdapter() != null && rows(list).endsWith(last + "\n"), () -> rows(list) + " page " + MovieListActivity.page);
        return list;
    }

    /** The rows of the list, advert rows left out. */
    private static String rows(ListView list) {
        StringBuilder rows = new StringBuilder();
        // Reaches through the header wrapper to the AdArrayAdapter's own list; entries whose text
        // starts with list_ are adverts, and all the rest are letter, date or popularity headers
        // and movies.
        for (Object row : ((AdArrayAdapter<?>) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter()).list)
            if (!row.toString().startsWith("list_"))
                rows.append(row).append('\n');
        return rows.toString();
    }

    @Test
    public void theListPagesOnScrollGroupedByLetterAndOpensAMovie() {
        MovieListActivity activity = start(MovieListActivity.class, null);
        // Page 1 has four movies; the second page comes as the end of the list shows.
        ListView list = movies(activity, "Fekete tél");
        assertEquals(ALL_BY_NAME, rows(list));
        // The page counter has moved past the first page because the end of the list asked for the
        // next one.
        assertTrue(MovieListActivity.page >= 2);

        // Position 3 is the second movie, after the A header, the first movie and the B header;
        // the intent carries all six movie ids, with headers and adverts left out.
        tap(list, 3);
        Intent pager = shadowOf(activity).getNextStartedActivity();
        assertEquals(MovieInfoViewPager.class.getName(), pager.getComponent().getClassName());
        assertEquals(102, pager.getIntExtra("MOVIE_ID", 0));
        assertEquals(6, pager.getIntArrayExtra("MOVIE_IDS").length);
        // The advert row and the footer open nothing.
        tap(list, 5);
        tap(list, list.getAdapter().getCount() - 1);
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        // Opened again, the list starts from its first page, once the last page asked for is in.
        Screens.closeAll();
        // Lets loads still queued by the closed screen finish before the new screen starts, so
        // they don't move the static page counter during its first page.
        loadsDone();
        MovieListActivity again = start(MovieListActivity.class, null);
        assertEquals(ALL_BY_NAME, rows(movies(again, "Fekete tél")));
        // The category has been reset to all movies as well.
        assertEquals("Összes film", tickedCategory(again));
    }

    @Test
    public void sortingByDateAndPopularityRegroups() {
        MovieListActivity activity = start(MovieListActivity.class, null);
        ListView list = movies(activity, "Fekete tél");
        // The sort is picked, and the end of the list asks for the next page before the sort's first page is in:
        // that page is the sort's second, and it is added.
        java.util.concurrent.CountDownLatch held = new java.util.concurrent.CountDownLatch(1);
        loadsDone();
        android.os.AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                held.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        activity.findViewById(R.id.sort_by).performClick();
        // Item 2 of the sort dialog is the popularity sort, as the button label checked below
        // shows.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        // Scrolling one full list height brings the end into view, which asks for the next page
        // while the sort's first page still waits.
        list.scrollListBy(list.getHeight());
        held.countDown();
        // The popularity sort groups the movies under numbered headers in descending order, one
        // movie each here.
        waitFor(() -> rows(list).equals("9\nCsendes folyó\n8\nA hajnal őrei\n7\nÉdes otthon\n6\nBalatoni nyár\n"
                + "5\nDél keresztje\n4\nFekete tél\n"), () -> rows(list));
        assertEquals("Népszerűség szerint", ((TextView) activity.findViewById(R.id.sort_by)).getText().toString());

        // Item 1 sorts by date; the newest group is the date two days back, from Screens.day.
        pick(activity, R.id.sort_by, 1);
        waitFor(() -> rows(list).startsWith(Screens.day(-2, "yyyy.MM.dd") + "\nA hajnal őrei\n"));

        // The list asks for the next page by date, which comes in after the sort by name is picked: it isn't added.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        loadsDone();
        // The name sort is the list's starting state, so returning to it also restores the state
        // for the other tests.
        pick(activity, R.id.sort_by, 0);
        waitFor(() -> rows(list).equals(ALL_BY_NAME), () -> rows(list) + " page " + MovieListActivity.page);
    }

    /** By date, with the server away: the list stays empty, and the next page fills it once it is back. */
    @Test
    public void aFirstPageThatDoesNotLoadIsFollowedByTheNextOne() {
        MovieListActivity activity = start(MovieListActivity.class, null);
        ListView list = movies(activity, "Fekete tél");
        String api = Mozi24.apiUrl;
        // Points page loads at an address that does not answer, so the date sort's first page
        // fails.
        Mozi24.apiUrl = "http://127.0.0.1:9/dbxml.php?";
        try {
            loadsDone();
            activity.findViewById(R.id.sort_by).performClick();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
            // The second wait lets the failing first page finish before the real address is put
            // back in finally.
            loadsDone();
        } finally {
            Mozi24.apiUrl = api;
        }
        // Only the later page has loaded, so the list holds just the two movies dated 13 and 70
        // days back.
        waitFor(() -> rows(list).equals(Screens.day(-13, "yyyy.MM.dd") + "\nÉdes otthon\n" + Screens.day(-70, "yyyy.MM.dd")
                + "\nFekete tél\n"), () -> rows(list));
        pick(activity, R.id.sort_by, 0);
        waitFor(() -> rows(list).equals(ALL_BY_NAME), () -> rows(list));
    }

    @Test
    public void aCategoryNarrowsTheListAndItsNextPages() {
        MovieListActivity activity = start(MovieListActivity.class, null);
        movies(activity, "Fekete tél");
        // Category item 2 is the drama category, as the label checked below shows; it keeps three
        // of the six movies.
        pick(activity, R.id.top25, 2);
        ListView list = (ListView) activity.findViewById(R.id.abcView);
        waitFor(() -> rows(list).equals("C\nCsendes folyó\nD\nDél keresztje\nF\nFekete tél\n"), () -> rows(list));
        // The next page is asked for in the same category, and adds nothing.
        int page = MovieListActivity.page;
        waitFor(() -> MovieListActivity.page > page);
        assertEquals("C\nCsendes folyó\nD\nDél keresztje\nF\nFekete tél\n", rows(list));
        assertEquals("Dráma", ((TextView) activity.findViewById(R.id.top25)).getText().toString());
        // funtag is the static category the list asks pages for; it matches the item picked.
        assertEquals(2, MovieListActivity.funtag);
        // Puts the category back for the tests that follow.
        allMovies(activity);
    }

    /**
     * Lets the page loads already started finish, the main looper held. At the end of the list a
     * new page is asked for at every layout, and a sort or category picked while one waits to
     * start sees its page counter moved on (a race the list has, rarely met with the real service).
     */
    private static void loadsDone() {
        // The serial executor runs one task at a time in order, so this countDown runs only after
        // every load queued before it.
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        android.os.AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        try {
            // Fails rather than hanging if the queued loads do not finish within 15 seconds.
            assertTrue(done.await(15, java.util.concurrent.TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Picks an item of the sort or category dialog once the list's loads are in. */
    private static void pick(MovieListActivity activity, int dialogButton, int item) {
        // Waiting first keeps an earlier load from landing after the pick; waiting after lets the
        // chosen sort's or category's first page finish.
        loadsDone();
        activity.findViewById(dialogButton).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        loadsDone();
    }

    /** Opens the category dialog and gives the name of the category it shows ticked. */
    private static String tickedCategory(MovieListActivity activity) {
        activity.findViewById(R.id.top25).performClick();
        // Each dialog row is built afresh from the adapter, and the one whose checkstate view is
        // visible is the ticked category; with none ticked the method returns null.
        ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++)
            if (items.getAdapter().getView(i, null, items).findViewById(R.id.checkstate).getVisibility() == View.VISIBLE)
                return items.getAdapter().getItem(i).toString();
        return null;
    }

    /** Picks all movies in the category dialog. */
    private static void allMovies(MovieListActivity activity) {
        // Item 1 of the category dialog is all movies.
        pick(activity, R.id.top25, 1);
        ListView list = (ListView) activity.findViewById(R.id.abcView);
        waitFor(() -> rows(list).equals(ALL_BY_NAME), () -> rows(list));
    }

    @Test
    public void theCategoryOfAMoviePageIsTheOneItsLaterPagesShow() {
        // Opens the pager on movie 103 alone.
        MovieInfoViewPager pager = pager(0, 103);
        // The page's category button opens the movie list filtered to that movie's category.
        page(pager, "Csendes folyó").findViewById(R.id.button_category).performClick();
        MovieListActivity activity = follow(pager, MovieListActivity.class);
        ListView list = movies(activity, "Fekete tél");
        // Waiting for a page past 2 means later pages have also been requested, and they must keep
        // the same category.
        waitFor(() -> MovieListActivity.page > 2);
        assertEquals("C\nCsendes folyó\nD\nDél keresztje\nF\nFekete tél\n", rows(list));
        assertEquals("Dráma", tickedCategory(activity));
        // Closes the dialog tickedCategory left open before allMovies opens another one.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        allMovies(activity);
    }

    /**
     * Instantiates the current page's fragment through the state adapter and ends the transaction
     * with finishUpdate so the fragment has a view, then waits until the page shows the expected
     * title, since the page fills in asynchronously.
     */
    private static View page(MovieInfoViewPager activity, String title) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        FragmentStatePagerAdapter adapter = (FragmentStatePagerAdapter) pager.getAdapter();
        Fragment fragment = (Fragment) adapter.instantiateItem(pager, pager.getCurrentItem());
        adapter.finishUpdate(pager);
        View page = fragment.getView();
        waitFor(() -> title.equals(((TextView) page.findViewById(R.id.movie_title)).getText().toString()));
        return page;
    }

    private static MovieInfoViewPager pager(int position, int... ids) {
        // MOVIE_IDS lists the movies to page through, and MOVIE_ID_POS is the index of the one
        // shown first.
        Intent intent = new Intent().putExtra("MOVIE_IDS", ids).putExtra("MOVIE_ID_POS", position);
        return start(MovieInfoViewPager.class, intent);
    }

    @Test
    public void aMoviePageShowsTheMovieAndSwipingShowsTheNext() {
        // Index 1 of 101, 103, 102 opens on movie 103.
        MovieInfoViewPager activity = pager(1, 101, 103, 102);
        View page = page(activity, "Csendes folyó");
        // The pager screen shares the frame's menu, so the same open and close checks apply.
        FrameTest.toggleMenu(activity, View.VISIBLE);
        FrameTest.toggleMenu(activity, View.GONE);
        String shown = texts(page);
        assertTrue(shown, shown.contains("Silent River\ndráma, angol, 2026, 130 perc, szinkronizált, 16+\n"));
        assertTrue(shown.contains("Két testvér útja egy folyó mentén."));
        assertTrue(shown, shown.contains("John Reed (Thomas)\n"));
        assertTrue(shown.contains("Rendező: Emma Hart"));
        ImageView poster = (ImageView) page.findViewById(R.id.movie_image);
        waitFor(() -> poster.getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
        // Tapping the loaded poster opens a dialog.
        poster.performClick();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(2);
        // After setCurrentItem(2), page reads the new current item, movie 102.
        assertTrue(texts(page(activity, "Balatoni nyár")).contains("Egy család nyaral a Balatonnál."));
    }

    @Test
    public void eachButtonOfAPageOpensItsScreenWithTheMovie() {
        MovieInfoViewPager activity = pager(0, 101);
        View page = page(activity, "A hajnal őrei");
        // Buttons and screens pair up by index, and each intent carries the serialized MovieInfo
        // of movie 101.
        int[] buttons = {R.id.button_showtimes, R.id.button_gallery, R.id.button_critics, R.id.button_news};
        Class<?>[] screens = {MovieTimesActivity.class, MovieGalleryActivity.class, ArticlesActivity.class, NewsActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            page.findViewById(buttons[i]).performClick();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
            assertEquals(101, ((MovieInfo) intent.getSerializableExtra("MOVIE_INFO")).id);
        }
        page.findViewById(R.id.button_category).performClick();
        Intent category = shadowOf(activity).getNextStartedActivity();
        assertEquals(MovieListActivity.class.getName(), category.getComponent().getClassName());
        // The category button passes the movie's category as FUNTAG, which is 1 for this movie.
        assertEquals(1, category.getIntExtra("FUNTAG", 0));
        page.findViewById(R.id.button_trailer).performClick();
        // The trailer button sends a view intent for the movie's video URL.
        assertEquals("https://www.youtube.com/watch?v=aBcDeFgHiJ1", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void theGallerySwipesWithItsDots() {
        MovieInfoViewPager activity = pager(0, 101);
        page(activity, "A hajnal őrei").findViewById(R.id.button_gallery).performClick();
        MovieGalleryActivity gallery = follow(activity, MovieGalleryActivity.class);
        LinearLayout dots = (LinearLayout) gallery.findViewById(R.id.gallery_navigator);
        // The navigator holds one dot per picture, three for this movie, added once the gallery
        // has loaded.
        waitFor(() -> dots.getChildCount() == 3);
        assertEquals("A hajnal őrei", ((TextView) gallery.findViewById(R.id.gallery_title_text)).getText().toString());
        // The filled dot marks the current picture; moving the pager to item 1 moves the filled
        // dot from index 0 to index 1.
        assertEquals(R.drawable.reddot_filled, dot(dots, 0));
        ((ViewPager) gallery.findViewById(R.id.pager)).setCurrentItem(1);
        assertEquals(R.drawable.reddot, dot(dots, 0));
        assertEquals(R.drawable.reddot_filled, dot(dots, 1));
    }

    private static int dot(LinearLayout dots, int index) {
        // Returns the resource id the dot's drawable was created from.
        return shadowOf(((ImageView) dots.getChildAt(index)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Opens the pager on a single movie, waits for its page by title, and follows its showtimes
     * button to the showtimes list; the title is chosen only for movies 101 and 103.
     */
    private static ListView showtimes(int movieId) {
        MovieInfoViewPager activity = pager(0, movieId);
        page(activity, movieId == 101 ? "A hajnal őrei" : "Csendes folyó").findViewById(R.id.button_showtimes).performClick();
        return list(follow(activity, MovieTimesActivity.class));
    }

    /** A screen tall enough to show every showtime of a movie. */
    @Test
    @Config(qualifiers = "h1200dp")
    public void showtimesListTheCinemasAndADateRowOpensItsOwnCinema() {
        ListView times = showtimes(101);
        String shown = texts(times);
        assertTrue(shown, shown.startsWith("A hajnal őrei\n(Guardians of Dawn)\namerikai akció, hossz: 118 perc\nCorvin Mozi\n"));
        assertTrue(shown, shown.indexOf("Corvin Mozi") < shown.indexOf("Apolló Mozi"));
        // Every day of a cinema, each showing on a line of its own.
        String corvin = shown.substring(shown.indexOf("Corvin Mozi"), shown.indexOf("Apolló Mozi"));
        // Each date row is followed by its showings, one per line: the time, a no-break space, the
        // format, then a space. Screens.day(1, ...) is the date one day on.
        assertTrue(corvin, corvin.contains(Screens.day(1, "yyyy.MM.dd.") + "\n10:00\u00A0(3D) \n14:30\u00A0(3D) \n18:00\u00A0(3D) \n"));
        assertTrue(corvin, corvin.contains(Screens.day(2, "yyyy.MM.dd.") + "\n10:00\u00A0(3D) \n"));

        // The header, Corvin's name, the advert, then Corvin's date row.
        tap(times, 3);
        // The screen is reached through the list's context, since showtimes returns only the list.
        Intent cinema = shadowOf((android.app.Activity) times.getContext()).getNextStartedActivity();
        assertEquals(CinemaInfoActivity.class.getName(), cinema.getComponent().getClassName());
        // The date row belongs to cinema 1, the first cinema listed.
        assertEquals(1, cinema.getIntExtra("CINEMA_ID", 0));
    }

    @Test
    @Config(qualifiers = "h1200dp")
    public void favouriteCinemasComeFirst() {
        // The favourite is stored before the screen opens, so the showtimes list reads it when it
        // starts.
        org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("Mozi24", 0).edit()
                .putString("FAV_CINEMAS", "3").commit();
        String shown = texts(showtimes(101));
        // Favourite cinema 3 now comes before cinema 1, which is listed first otherwise.
        assertTrue(shown, shown.indexOf("Apolló Mozi") < shown.indexOf("Corvin Mozi"));
        // Cinema 2, which is not a favourite here, does not appear in the list.
        assertFalse(shown.contains("Puskin"));
    }
}
