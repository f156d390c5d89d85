/*
 * Calls each XML provider against the test API and checks that the parsed objects carry the fields
 * the screens use. setUp calls StandIns.use before taking the application context, so whatever it
 * prepares is in place before any provider runs. Each test then calls one provider the way its
 * screen does and asserts counts, ordering and selected fields of the returned DTOs. The last test
 * points Mozi24.apiUrl at an address that does not answer and expects null, then restores the
 * address so later tests are unaffected.
 */
package com.fenravo.mozi24.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.fenravo.mozi24.MovieListActivity;
import com.fenravo.mozi24.Mozi24;
import com.fenravo.mozi24.StandIns;
import com.fenravo.mozi24.util.Util;
import com.fenravo.mozi24.xml.dto.Article;
import com.fenravo.mozi24.xml.dto.ArticleContent;
import com.fenravo.mozi24.xml.dto.ArticleType;
import com.fenravo.mozi24.xml.dto.Cinema;
import com.fenravo.mozi24.xml.dto.CinemaMovie;
import com.fenravo.mozi24.xml.dto.FunTag;
import com.fenravo.mozi24.xml.dto.Movie;
import com.fenravo.mozi24.xml.dto.MovieInfo;
import com.fenravo.mozi24.xml.dto.MovieTime;
import com.fenravo.mozi24.xml.dto.PremierMovie;
import com.fenravo.mozi24.xml.dto.SearchResult;
import com.fenravo.mozi24.xml.dto.Trailer;
import com.fenravo.mozi24.xml.provider.ArticleContentProvider;
import com.fenravo.mozi24.xml.provider.ArticleListOtherProvider;
import com.fenravo.mozi24.xml.provider.ArticleListProvider;
import com.fenravo.mozi24.xml.provider.CinemaListProvider;
import com.fenravo.mozi24.xml.provider.CinemaMovieListProvider;
import com.fenravo.mozi24.xml.provider.FunTagsProvider;
import com.fenravo.mozi24.xml.provider.MovieInfoProvider;
import com.fenravo.mozi24.xml.provider.MovieListProvider;
import com.fenravo.mozi24.xml.provider.MovieTimeListProvider;
import com.fenravo.mozi24.xml.provider.PremierMoviesProvider;
import com.fenravo.mozi24.xml.provider.SearchProvider;
import com.fenravo.mozi24.xml.provider.TrailersProvider;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each provider is called as its screen calls it, against the movie API stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ProvidersTest {

    private Context context;

    @Before
    public void setUp() {
        // Runs before every test, ahead of any provider call.
        StandIns.use();
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void premieresOfTheLastFourteenDays() {
        // The start date is taken 14 days back, in the compact yyyyMMdd form that this provider
        // expects.
        ArrayList<PremierMovie> movies = new PremierMoviesProvider().loadPremierMovies(context,
                Util.getXDayAgo(14, new SimpleDateFormat("yyyyMMdd")));
        assertEquals(5, movies.size());
        PremierMovie first = movies.get(0);
        assertEquals(101, first.id);
        assertEquals("A hajnal őrei", first.title);
        assertEquals("Kovács Anna", first.directors.get(0).name);
        // Only the suffix is checked, since the provider puts its own base in front of the image
        // path.
        assertTrue(first.imageAddress.endsWith("/img/poster/101.jpg"));
    }

    @Test
    public void allMoviesByPageCategoryAndSort() {
        // Sorted by name, page 1 holds four movies and begins with the alphabetically first title.
        ArrayList<Movie> byName = new MovieListProvider().loadMovieList(context, MovieListActivity.SortType.NAME, -1, 1);
        assertEquals(4, byName.size());
        assertEquals("A hajnal őrei", byName.get(0).title);
        // For page 2 of category 69 only the second item is checked, so the size of that page is
        // left open.
        assertEquals("Fekete tél", new MovieListProvider().loadMovieList(context, MovieListActivity.SortType.NAME, 69, 2).get(1).title);
        // Sorting by rate is descending: the first score is "9" and the third "4", so an ascending
        // order fails here.
        ArrayList<Movie> dramasByRate = new MovieListProvider().loadMovieList(context, MovieListActivity.SortType.RATE, 2, 1);
        assertEquals(3, dramasByRate.size());
        assertEquals("9", dramasByRate.get(0).score);
        assertEquals("4", dramasByRate.get(2).score);
    }

    @Test
    public void funTagsKeepTheirIconNames() {
        // The first tag keeps its icon name separate from its display name, together with the
        // number of its movies.
        ArrayList<FunTag> tags = new FunTagsProvider().loadFunTags(context);
        assertEquals("Akció", tags.get(0).getName());
        assertEquals("action", tags.get(0).getIconName());
        assertEquals(2, tags.get(0).getMovieCount());
    }

    @Test
    public void aMovieWithItsPeopleImagesAndShowtimes() {
        // One call fills the movie with its images, directors, staff and fun tags; hasShowTimes
        // being true is the premise for the showtime call below.
        MovieInfo info = new MovieInfoProvider().loadMovieInfo(context, 103);
        assertEquals("Csendes folyó", info.title);
        assertEquals("130", info.length);
        assertEquals(3, info.images.size());
        assertEquals("Emma Hart", info.directors.get(0).name);
        assertEquals("John Reed", info.staff.get(1).name);
        assertEquals(2, info.funtags.get(0).getId());
        assertTrue(info.hasShowTimes);

        // The showtime provider is built from the MovieInfo just loaded, so it can only run after
        // loadMovieInfo has returned.
        List<MovieTime> times = new MovieTimeListProvider(info).loadMovieTimes(context);
        // An item for each showing: cinema 2 twice a day for three days, cinema 3 once, the day after tomorrow.
        assertEquals(7, times.size());
        assertEquals(2, times.get(0).cinemaId);
        assertTrue(times.get(0).getShowInfo().contains("feliratos"));
        assertEquals(3, times.get(6).cinemaId);
        // The time text joins the hour and its show info with non-breaking spaces (U+00A0), so a
        // comparison using plain spaces would fail.
        assertEquals("[20:00\u00A0(feliratos,\u00A0eredeti nyelven)]", times.get(6).dateTimes.get(0).times.toString());

        // An id the API does not know yields null rather than an empty MovieInfo.
        assertNull(new MovieInfoProvider().loadMovieInfo(context, 999));
    }

    @Test
    public void cinemasAndTheProgramOfADay() {
        // The map is keyed by cinema id, so get(3) looks up cinema 3, not the fourth entry.
        LinkedHashMap<Integer, Cinema> cinemas = new CinemaListProvider().loadCinemaList(context);
        assertEquals(4, cinemas.size());
        assertEquals("Debrecen", cinemas.get(3).city);

        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        // The day program takes a yyyy-MM-dd date, unlike the yyyyMMdd form used for premieres.
        String date = new SimpleDateFormat("yyyy-MM-dd").format(tomorrow.getTime());
        ArrayList<CinemaMovie> program = new CinemaMovieListProvider().loadCinemaMovies(context, 2, date);
        assertEquals(2, program.size());
        assertEquals("Balatoni nyár", program.get(0).title);
        assertEquals(2, program.get(0).times.size());
        assertEquals(CinemaMovie.AgeRestriction.UNDER_SIXTEEN, program.get(1).ageRestriction);
        // A cinema with no showings on that day gives an empty list, not null.
        assertTrue(new CinemaMovieListProvider().loadCinemaMovies(context, 4, date).isEmpty());
    }

    @Test
    public void articleListsByChannelPageAndMovie() {
        // The last argument is the page: page 1 holds three articles and page 2 the single one
        // left.
        ArrayList<Article> critics = new ArticleListProvider().loadArticles(context, 146, 1);
        assertEquals(3, critics.size());
        assertEquals(201, critics.get(0).id);
        assertEquals(1, new ArticleListProvider().loadArticles(context, 146, 2).size());

        // With ARTICLE_FOR_MOVIES the id is a movie's (101 is the first premiere above), and the
        // articles about that movie come back.
        ArrayList<Article> forMovie = new ArticleListOtherProvider().loadArticlesOther(context, 101, ArticleType.ARTICLE_FOR_MOVIES);
        assertEquals(1, forMovie.size());
        assertEquals(301, forMovie.get(0).id);

        // With ARTICLE the id is an article's own; the result lists other articles, and the loop
        // checks that the given one is never among them.
        ArrayList<Article> others = new ArticleListOtherProvider().loadArticlesOther(context, 302, ArticleType.ARTICLE);
        assertEquals(3, others.size());
        for (Article a : others)
            assertFalse(a.id == 302);
    }

    @Test
    public void anArticleWithItsGalleryAndVideo() {
        // One call returns the article with its video id, gallery and HTML body; the body must
        // still carry its img tags, and the url must end in the article's path.
        ArticleContent article = new ArticleContentProvider().loadArticleContent(context, 301);
        assertEquals("Megjelent A hajnal őrei előzetese", article.title);
        assertEquals("aBcDeFgHiJ1", article.youtubeID);
        assertEquals(2, article.gallery.size());
        assertTrue(article.content.contains("<img src=\""));
        assertTrue(article.url.endsWith("/cikk/301"));
    }

    @Test
    public void searchFindsMoviesArticlesAndCritics() {
        // One query fills three lists at once, and critics are told apart from articles by their
        // ArticleType.
        SearchResult result = new SearchProvider().loadSearchResult(context, "hajnal", 1);
        assertEquals(1, result.movies.size());
        assertEquals(101, result.movies.get(0).id);
        assertEquals(301, result.articles.get(0).id);
        assertEquals(ArticleType.CRITIC, result.critics.get(0).type);

        SearchResult none = new SearchProvider().loadSearchResult(context, "xyzzy", 1);
        // A query with no hits gives three empty lists, not a null result.
        assertTrue(none.movies.isEmpty() && none.articles.isEmpty() && none.critics.isEmpty());
    }

    @Test
    public void trailersOfTheMoviesWithVideo() {
        ArrayList<Trailer> trailers = new TrailersProvider().loadTrailers(context);
        // Two movies have a video, so two trailers come back, each keeping its movie id as a
        // string.
        assertEquals(2, trailers.size());
        assertEquals("aBcDeFgHiJ1", trailers.get(0).getYoutubeID());
        assertEquals("101", trailers.get(0).getMovieID());
    }

    @Test
    public void anAddressThatDoesNotAnswerGivesNull() {
        // apiUrl is a static field shared by every provider and test, so it is saved here and
        // restored in finally, even when the assertion fails.
        String api = Mozi24.apiUrl;
        try {
            // Nothing is expected to listen on port 9 of the loopback address, so the request
            // fails quickly.
            Mozi24.apiUrl = "http://127.0.0.1:9/dbxml.php?";
            assertNull(new CinemaListProvider().loadCinemaList(context));
        } finally {
            Mozi24.apiUrl = api;
        }
    }
}
