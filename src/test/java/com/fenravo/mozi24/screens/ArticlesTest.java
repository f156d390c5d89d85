/*
 * Robolectric tests of the article screens. They cover the critics and news lists with "more"
 * paging, a movie's own articles, an article's body, image, gallery, video and share, and the
 * error dialog after a failed load. Each test starts activities through Screens and runs the main
 * looper until the loaded content shows. It then compares visible texts, adapter rows or the next
 * started intent with the data served at the addresses StandIns sets.
 */
package com.fenravo.mozi24.screens;

import static com.fenravo.mozi24.Screens.follow;
import static com.fenravo.mozi24.Screens.start;
import static com.fenravo.mozi24.Screens.texts;
import static com.fenravo.mozi24.Screens.waitFor;
import static com.fenravo.mozi24.screens.FrameTest.list;
import static com.fenravo.mozi24.screens.FrameTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fenravo.mozi24.ArticleContentActivity;
import com.fenravo.mozi24.ArticlesActivity;
import com.fenravo.mozi24.MovieGalleryActivity;
import com.fenravo.mozi24.Mozi24;
import com.fenravo.mozi24.NewsActivity;
import com.fenravo.mozi24.NewsContentActivity;
import com.fenravo.mozi24.Screens;
import com.fenravo.mozi24.ad.AdArrayAdapter;
import com.fenravo.mozi24.xml.dto.Article;
import com.fenravo.mozi24.xml.dto.ArticleContent;
import com.fenravo.mozi24.xml.dto.ArticleType;
import com.fenravo.mozi24.xml.dto.MovieInfo;

import hu.bririlio.mozi24.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Critics and news: the lists with "more", a movie's articles, an article with its images, video,
 * sharing and other articles.
 */
@RunWith(RobolectricTestRunner.class)
public class ArticlesTest {

    @org.junit.After
    public void close() {
        // Stops every started screen, so that background loads cannot change what the next test
        // sees.
        Screens.closeAll();
    }

    /** The titles of the list's articles, advert rows left out. */
    private static String titles(ListView list) {
        StringBuilder titles = new StringBuilder();
        // Reads the adapter's list through the HeaderViewListAdapter wrapper. Titles therefore
        // cover all loaded rows, not only laid-out views, and non-Article rows such as adverts are
        // skipped.
        for (Object row : ((AdArrayAdapter<?>) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter()).list)
            if (row instanceof Article)
                titles.append(((Article) row).title).append('\n');
        return titles.toString();
    }

    private static void more(ListView list, String titles) {
        list.getRootView().findViewById(R.id.loadnews_container).performClick();
        // The second supplier prints the current titles if the wait times out.
        waitFor(() -> titles(list).equals(titles), () -> titles(list));
    }

    /** Taps "more" and lets its load finish, whatever it brings. */
    private static void moreDone(ListView list) {
        View more = list.getRootView().findViewById(R.id.moreNews);
        list.getRootView().findViewById(R.id.loadnews_container).performClick();
        // The wait ends when the moreNews view shows, without looking at the rows.
        waitFor(() -> more.getVisibility() == View.VISIBLE);
    }

    /** Opens the list again, as from the menu: its first "more" adds page 2 again. */
    private static void openAgainAndMore(Class<? extends android.app.Activity> screen, String titles) {
        // Closing first makes the list start fresh, so its first "more" must bring page 2 again
        // rather than page 3.
        Screens.closeAll();
        more(list(start(screen, null)), titles);
    }

    @Test
    public void criticsListWithAdvertsAndMoreAndOpenAnArticle() {
        ArticlesActivity activity = start(ArticlesActivity.class, null);
        ListView critics = list(activity);
        // Waits for the advert row's text, so the list has loaded before its rows are checked.
        waitFor(() -> texts(critics).contains("Hirdetés"));
        assertTrue(texts(critics), texts(critics).startsWith("Kritika: A hajnal őrei\nLendületes, de felejthető akciófilm.\n"));
        String twoPages = "Kritika: A hajnal őrei\nKritika: Csendes folyó\nKritika: Balatoni nyár\nKritika: Dél keresztje\n";
        more(critics, twoPages);
        // The articles and the top advert row, the footer
        assertEquals(6, critics.getAdapter().getCount());
        assertEquals("Kritika: Csendes folyó\nAz év egyik legszebb drámája.\n", texts(critics.getChildAt(2)));

        // Position 2 is the article whose texts were just checked, so the started intent carries
        // its id 202 and the CRITIC type.
        tap(critics, 2);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(ArticleContentActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(202, open.getIntExtra("ARTICLE_ID", 0));
        assertEquals(ArticleType.CRITIC, open.getSerializableExtra("ARTICLE_TYPE"));
        openAgainAndMore(ArticlesActivity.class, twoPages);
    }

    @Test
    public void aCriticArticleListsTheOtherCritics() {
        ArticleContentActivity critic = start(ArticleContentActivity.class, new Intent()
                .putExtra("ARTICLE_ID", 201).putExtra("ARTICLE_TYPE", ArticleType.CRITIC));
        // The other_articles view can be missing until the content is inflated, so the wait checks
        // it for null before counting children.
        waitFor(() -> critic.findViewById(R.id.other_articles) != null
                && ((LinearLayout) critic.findViewById(R.id.other_articles)).getChildCount() > 0);
        String shown = texts(critic);
        assertTrue(shown, shown.contains("Kritikák\n"));
        assertTrue(shown.contains("Kritika: A hajnal őrei\n"));
        assertTrue(shown.contains("Kritika: Csendes folyó\nKritika: Balatoni nyár\nKritika: Dél keresztje\n"));
        // A news title must not appear, because a critic lists only other critics.
        assertTrue(!shown.contains("Megjelent"));
    }

    @Test
    public void newsListWithMoreAndAMoviesNews() {
        ListView news = list(start(NewsActivity.class, null));
        assertTrue(texts(news).startsWith("Új mozi nyílik Debrecenben\n"));
        String twoPages = "Új mozi nyílik Debrecenben\nDíjat nyert a Csendes folyó\nMegjelent A hajnal őrei előzetese\n"
                + "Rekordot döntött a nyári mozibevétel\n";
        more(news, twoPages);
        openAgainAndMore(NewsActivity.class, twoPages);

        MovieInfo movie = new MovieInfo();
        movie.id = 103;
        // A MOVIE_INFO extra limits both list screens to the articles of that movie, id 103 here.
        ListView movieNews = list(start(NewsActivity.class, new Intent().putExtra("MOVIE_INFO", movie)));
        assertEquals("Díjat nyert a Csendes folyó\n", titles(movieNews));
        ListView movieCritics = list(start(ArticlesActivity.class, new Intent().putExtra("MOVIE_INFO", movie)));
        assertEquals("Kritika: Csendes folyó\n", titles(movieCritics));
        // A movie's articles all come at once: "more" adds no others.
        moreDone(movieNews);
        assertEquals("Díjat nyert a Csendes folyó\n", titles(movieNews));
        moreDone(movieCritics);
        assertEquals("Kritika: Csendes folyó\n", titles(movieCritics));
    }

    @Test
    public void aMoreThatFailsIsAskedForAgain() {
        ListView news = list(start(NewsActivity.class, null));
        String api = Mozi24.apiUrl;
        // Points the API at a loopback address so that the next "more" fails. The finally block
        // restores it even if the wait times out.
        Mozi24.apiUrl = "http://127.0.0.1:9/dbxml.php?";
        try {
            moreDone(news);
        } finally {
            Mozi24.apiUrl = api;
        }
        // After the restore, one tap must still bring page 2, so the failed page was not counted
        // as loaded.
        more(news, "Új mozi nyílik Debrecenben\nDíjat nyert a Csendes folyó\nMegjelent A hajnal őrei előzetese\n"
                + "Rekordot döntött a nyári mozibevétel\n");
    }

    private static NewsContentActivity article(int id) {
        NewsContentActivity activity = start(NewsContentActivity.class, new Intent()
                .putExtra("ARTICLE_ID", id).putExtra("ARTICLE_TYPE", ArticleType.ARTICLE));
        // The title view appears only once the article content is shown, so the helper waits for
        // it.
        waitFor(() -> activity.findViewById(R.id.article_title_text) != null);
        return activity;
    }

    @Test
    public void aNewsArticleWithItsImagesAndOtherArticles() {
        NewsContentActivity activity = article(301);
        // Computed from today, so the expected publish date holds on whatever day the test runs.
        String day = Screens.day(-4, "yyyy.MM.dd");
        assertTrue(texts(activity), texts(activity).contains("Megjelent A hajnal őrei előzetese\n" + day + " 10:00\n"));
        assertTrue(texts(activity).contains("Itt az első előzetes.\nNézze meg az előzetest!"));
        TextView body = (TextView) activity.findViewById(R.id.article_body_text2);
        ImageSpan[] images = ((android.text.Spanned) body.getText()).getSpans(0, body.length(), ImageSpan.class);
        assertEquals(1, images.length);
        // Both bounds must be positive, meaning the inline image was given a drawable of real
        // size.
        assertTrue(images[0].getDrawable().getBounds().width() > 0 && images[0].getDrawable().getBounds().height() > 0);

        LinearLayout others = (LinearLayout) activity.findViewById(R.id.other_articles);
        assertEquals(7, others.getChildCount());
        // The first other article opens another NewsContentActivity with id 201.
        others.getChildAt(0).performClick();
        Intent other = shadowOf(activity).getNextStartedActivity();
        assertEquals(NewsContentActivity.class.getName(), other.getComponent().getClassName());
        assertEquals(201, other.getIntExtra("ARTICLE_ID", 0));

        activity.findViewById(R.id.article_image).performClick();
        MovieGalleryActivity gallery = follow(activity, MovieGalleryActivity.class);
        // Tapping the article image opens the gallery with the whole content, whose gallery holds
        // two entries.
        assertEquals(2, ((ArticleContent) gallery.getIntent().getSerializableExtra("CRITICS_INFO")).gallery.size());
    }

    @Test
    public void aMoviesCriticShowsTheMovieAndAnArticleThatDoesNotLoadSaysSo() {
        MovieInfo movie = new MovieInfo();
        movie.id = 103;
        movie.title = "Csendes folyó";
        movie.mainCritics = "<p>Lassú, de megérő.</p>";
        NewsContentActivity critic = start(NewsContentActivity.class, new Intent().putExtra("MOVIE_INFO", movie));
        waitFor(() -> critic.findViewById(R.id.article_title_text) != null);
        assertTrue(texts(critic), texts(critic).contains("Csendes folyó\n"));
        assertTrue(texts(critic).contains("Lassú, de megérő."));

        String api = Mozi24.apiUrl;
        Mozi24.apiUrl = "http://127.0.0.1:9/dbxml.php?";
        try {
            start(NewsContentActivity.class, new Intent().putExtra("ARTICLE_ID", 301).putExtra("ARTICLE_TYPE", ArticleType.ARTICLE));
            // With the API pointed away, the screen must report the failure in an alert dialog.
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        } finally {
            Mozi24.apiUrl = api;
        }
    }

    @Test
    public void theThumbnailPlaysTheVideoAndShareOpensTheFacebookDialog() {
        NewsContentActivity activity = article(301);
        activity.findViewById(R.id.thumbnail).performClick();
        Intent video = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals("https://www.youtube.com/watch?v=aBcDeFgHiJ1", video.getDataString());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.INTERNET);
        activity.findViewById(R.id.facebook_share).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.facebook.FacebookActivity", share.getComponent().getClassName());
        // The share extras must hold the article's public link, built from id 301.
        assertTrue(String.valueOf(share.getExtras()), String.valueOf(share.getExtras()).contains("https://mozi.24.hu/cikk/301"));

        // Article 302 keeps the video area hidden.
        assertEquals(android.view.View.GONE, article(302).findViewById(R.id.yt_container).getVisibility());
    }
}
