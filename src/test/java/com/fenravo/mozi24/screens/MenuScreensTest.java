/*
 * Robolectric tests of the search, trailers and cinemas screens, each started directly with
 * Screens.start. Each test waits for the list with FrameTest.list, reads its text with
 * Screens.texts, taps rows with FrameTest.tap, and checks the intent the screen started against
 * the ids the fixture data gives each movie, article and cinema. The cinemas test also checks the
 * favourites kept in the shared preferences across screens.
 */
package com.fenravo.mozi24.screens;

import static com.fenravo.mozi24.Screens.start;
import static com.fenravo.mozi24.Screens.texts;
import static com.fenravo.mozi24.Screens.waitFor;
import static com.fenravo.mozi24.screens.FrameTest.list;
import static com.fenravo.mozi24.screens.FrameTest.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.fenravo.mozi24.ArticleContentActivity;
import com.fenravo.mozi24.CinemaInfoActivity;
import com.fenravo.mozi24.CinemasActivity;
import com.fenravo.mozi24.MovieInfoViewPager;
import com.fenravo.mozi24.NewsContentActivity;
import com.fenravo.mozi24.SearchActivity;
import com.fenravo.mozi24.TrailersActivity;

import hu.bririlio.mozi24.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The screens the menu and the search button open: search, trailers, cinemas.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuScreensTest {

    @org.junit.After
    public void close() {
        com.fenravo.mozi24.Screens.closeAll();
    }

    @Test
    public void searchFindsMoviesArticlesAndCriticsAndOpensEach() {
        SearchActivity activity = start(SearchActivity.class, null);
        EditText field = (EditText) activity.findViewById(R.id.search);
        field.setText("hajnal");
        // Sending the search editor action runs the search the way the keyboard's search key
        // would.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ListView results = list(activity);
        // Results come grouped under headers for movies, articles and critics, each header a row
        // of its own, so the one result of each group sits at positions 1, 3 and 5.
        assertEquals("Filmek\nA hajnal őrei\nCikkek\nMegjelent A hajnal őrei előzetese\nKritikák\nKritika: A hajnal őrei\n",
                texts(results));

        // The movie result opens the pager with only that movie's id.
        tap(results, 1);
        Intent movie = shadowOf(activity).getNextStartedActivity();
        assertEquals(MovieInfoViewPager.class.getName(), movie.getComponent().getClassName());
        assertArrayEquals(new int[]{101}, movie.getIntArrayExtra("MOVIE_IDS"));
        // An article result opens the news content screen, while a critic result opens the article
        // content screen, each with the article's id.
        tap(results, 3);
        Intent article = shadowOf(activity).getNextStartedActivity();
        assertEquals(NewsContentActivity.class.getName(), article.getComponent().getClassName());
        assertEquals(301, article.getIntExtra("ARTICLE_ID", 0));
        tap(results, 5);
        Intent critic = shadowOf(activity).getNextStartedActivity();
        assertEquals(ArticleContentActivity.class.getName(), critic.getComponent().getClassName());
        assertEquals(201, critic.getIntExtra("ARTICLE_ID", 0));

        // A term with no match replaces the list with a single message row; the test uses waitFor
        // because the new search finishes asynchronously.
        field.setText("xyzzy");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> texts(results).equals("Nincs találat.\n"));
    }

    @Test
    public void trailersPlayAndOpenTheirMovie() {
        TrailersActivity activity = start(TrailersActivity.class, null);
        ListView trailers = list(activity);
        // Each trailer row shows its title and a button that opens its movie, so the texts
        // alternate between the two.
        assertEquals("A hajnal őrei – előzetes\nAdatlap\nCsendes folyó – előzetes\nAdatlap\n", texts(trailers));
        // Tapping the row of the second trailer sends a VIEW intent for that trailer's video URL.
        tap(trailers, 1);
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("https://www.youtube.com/watch?v=zYxWvUtSrQ2", play.getDataString());

        // The movie button of the second row opens the pager over the movies of every trailer in
        // the list, positioned at this trailer's movie.
        trailers.getChildAt(1).findViewById(R.id.trailer_movie).performClick();
        Intent movie = shadowOf(activity).getNextStartedActivity();
        assertArrayEquals(new int[]{101, 103}, movie.getIntArrayExtra("MOVIE_IDS"));
        assertEquals(1, movie.getIntExtra("MOVIE_ID_POS", -1));
    }

    @Test
    public void cinemasByCityKeepTheirFavouritesAndOpen() {
        CinemasActivity activity = start(CinemasActivity.class, null);
        ListView cinemas = list(activity);
        // Cinemas are grouped under city headers: child 0 is the first city's header, so child 2
        // is that city's second cinema and child 4 is the first cinema under the next header.
        assertTrue(texts(cinemas).startsWith("Budapest\nCorvin Mozi\nCorvin köz 1.\nPuskin Mozi\n"));
        assertTrue(texts(cinemas).contains("Debrecen\nApolló Mozi\n"));

        ImageView puskin = (ImageView) cinemas.getChildAt(2).findViewById(R.id.cinema_fav);
        ImageView apollo = (ImageView) cinemas.getChildAt(4).findViewById(R.id.cinema_fav);
        assertEquals(R.drawable.fav_off, shadowOf(puskin.getDrawable()).getCreatedFromResId());
        // Each star toggles its cinema in FAV_CINEMAS, a comma-separated list of ids kept in tap
        // order: cinema 2 then cinema 3 gives "2,3", and tapping cinema 2 again removes it,
        // leaving "3".
        puskin.performClick();
        apollo.performClick();
        assertEquals(R.drawable.fav_on, shadowOf(puskin.getDrawable()).getCreatedFromResId());
        assertEquals("2,3", activity.getSharedPreferences("Mozi24", 0).getString("FAV_CINEMAS", ""));
        puskin.performClick();
        assertEquals("3", activity.getSharedPreferences("Mozi24", 0).getString("FAV_CINEMAS", ""));

        // A new cinemas screen reads the preference, so cinema 3's star is still on.
        ListView again = list(start(CinemasActivity.class, null));
        View apolloAgain = again.getChildAt(4).findViewById(R.id.cinema_fav);
        assertEquals(R.drawable.fav_on, shadowOf(((ImageView) apolloAgain).getDrawable()).getCreatedFromResId());

        // Tapping the row itself, rather than its star, opens the cinema's info screen with its
        // id.
        tap(cinemas, 4);
        Intent cinema = shadowOf(activity).getNextStartedActivity();
        assertEquals(CinemaInfoActivity.class.getName(), cinema.getComponent().getClassName());
        assertEquals(3, cinema.getIntExtra("CINEMA_ID", 0));
    }
}
