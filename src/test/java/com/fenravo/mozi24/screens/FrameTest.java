/*
 * Robolectric tests of the premieres screen and of the frame the list screens share: the side menu
 * and its animation switch, the search and logo buttons, pressing back twice to exit, and the
 * dialog shown when the server gives no answer. The static helpers list, tap and toggleMenu wait
 * for a list to fill, click a row the way the screen would, and drive the menu; MenuScreensTest
 * and MoviesTest import them as well. Each test starts a screen with Screens.start, waits on
 * content that arrives asynchronously with waitFor, and reads the intents the screen started from
 * its Robolectric shadow.
 */
package com.fenravo.mozi24.screens;

import static com.fenravo.mozi24.Screens.follow;
import static com.fenravo.mozi24.Screens.start;
import static com.fenravo.mozi24.Screens.texts;
import static com.fenravo.mozi24.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.fenravo.mozi24.ArticlesActivity;
import com.fenravo.mozi24.CinemasActivity;
import com.fenravo.mozi24.CustomImageView;
import com.fenravo.mozi24.InfoActivity;
import com.fenravo.mozi24.MovieInfoViewPager;
import com.fenravo.mozi24.MovieListActivity;
import com.fenravo.mozi24.Mozi24;
import com.fenravo.mozi24.NewsActivity;
import com.fenravo.mozi24.PremierMoviesActivity;
import com.fenravo.mozi24.SearchActivity;
import com.fenravo.mozi24.TrailersActivity;

import hu.bririlio.mozi24.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start, the premieres and the common frame of the list screens.
 */
@RunWith(RobolectricTestRunner.class)
public class FrameTest {

    /**
     * JUnit runs this after every test, whether the test passed or failed.
     */
    @org.junit.After
    public void close() {
        com.fenravo.mozi24.Screens.closeAll();
    }

    /**
     * Finds the list of a list screen and waits until it has an adapter and at least one laid-out
     * row, so callers can use getChildAt and tap right away; it waits for rows on screen, not for
     * every data item.
     */
    static ListView list(Activity activity) {
        final ListView list = (ListView) activity.findViewById(R.id.baselist);
        waitFor(() -> list.getAdapter() != null && list.getChildCount() > 0);
        return list;
    }

    /** Taps the row at the position; as on the screen, a disabled row does nothing. */
    static void tap(ListView list, int position) {
        // Mirrors the list's own rule, so a tap on a row the adapter reports as disabled starts no
        // intent and a test expecting none sees none.
        if (!list.getAdapter().isEnabled(position))
            return;
        // getChildAt counts only laid-out rows from the first visible one: with first visible
        // position 2, position 5 is child 3. A position that is off screen gives a null row.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    /**
     * Starts the premieres screen with no intent; the logo button opens this same screen as home.
     */
    static PremierMoviesActivity premieres() {
        return start(PremierMoviesActivity.class, null);
    }

    @Test
    public void premieresShowNewestFirstWithPostersAndAdverts() {
        PremierMoviesActivity activity = premieres();
        ListView list = list(activity);
        // Five premieres of the last fourteen days and the two advert rows.
        assertEquals(7, list.getAdapter().getCount());
        // The first child is the newest premiere, and its text begins with title, genre line,
        // direction and length.
        final View first = list.getChildAt(0);
        assertTrue(texts(first).startsWith("A hajnal őrei (Guardians of Dawn)\namerikai, akció, Rendezte: Kovács Anna (118')\n8"));
        // The poster arrives after the row's text, so the test waits until the image view holds a
        // bitmap.
        waitFor(() -> ((CustomImageView) first.findViewById(R.id.premierMovie_image)).getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
        // The advert label shows up asynchronously, so it is waited for rather than asserted at
        // once.
        waitFor(() -> texts(activity).contains("Hirdetés"));

        // Position 2 is a movie but gives MOVIE_ID_POS 1: the movie at position 0 counts and the
        // row at position 1 does not, so the pager's index counts movies only. MOVIE_IDS[1] is
        // then that movie's id.
        tap(list, 2);
        Intent pager = shadowOf(activity).getNextStartedActivity();
        assertEquals(MovieInfoViewPager.class.getName(), pager.getComponent().getClassName());
        assertEquals(1, pager.getIntExtra("MOVIE_ID_POS", -1));
        assertEquals(102, pager.getIntArrayExtra("MOVIE_IDS")[1]);
    }

    @Test
    public void theMenuOpensClosesAndEachRowOpensItsSection() {
        PremierMoviesActivity activity = premieres();
        list(activity);
        // listView1 is the side menu the frame opens and closes.
        ListView menu = (ListView) activity.findViewById(R.id.listView1);
        toggleMenu(activity, View.VISIBLE);
        toggleMenu(activity, View.GONE);
        // The options-menu key opens the same side menu as the menu button.
        activity.openOptionsMenu();
        // Advancing the main looper by a second lets the open animation finish before the
        // visibility is read.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, menu.getVisibility());
        // With the menu open, back closes it instead of leaving the screen.
        activity.onBackPressed();
        assertEquals(View.GONE, menu.getVisibility());
        assertFalse(activity.isFinishing());

        // Menu rows 0 to 5 open these screens in this order; row 6 is the animation switch, tested
        // on its own.
        Class<?>[] sections = {PremierMoviesActivity.class, TrailersActivity.class, MovieListActivity.class,
                CinemasActivity.class, ArticlesActivity.class, NewsActivity.class};
        for (int row = 0; row < sections.length; row++) {
            activity.setMenu(row);
            assertEquals(sections[row].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
        activity.setMenu(7);
        assertEquals("market://details?id=hu.bririlio.tv24", shadowOf(activity).getNextStartedActivity().getDataString());
        activity.setMenu(8);
        assertEquals("market://details?id=hu.bririlio.hir24", shadowOf(activity).getNextStartedActivity().getDataString());
        // The recorded audience events are cleared after the tap but before follow brings the info
        // screen up, so the one event left is the one sent as that screen opens.
        activity.setMenu(9);
        com.gemius.sdk.audience.AudienceEvent.SENT.clear();
        InfoActivity info = follow(activity, InfoActivity.class);
        assertTrue(texts(info).contains("Mozi24: a hazai mozik műsora"));
        assertEquals("[mozi24.egyeb_screenek]", com.gemius.sdk.audience.AudienceEvent.SENT.toString());
    }

    /**
     * Taps "Menü", lets the animation run and checks the menu's visibility. An open menu's rows keep
     * their 48dp, or the menu is too short to close by its button.
     */
    static void toggleMenu(Activity activity, int shown) {
        activity.findViewById(R.id.androidmenu).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        ListView menu = (ListView) activity.findViewById(R.id.listView1);
        assertEquals(shown, menu.getVisibility());
        // 48dp is turned into pixels through the display density; for example, density 1.5 gives
        // 72 px. The 0.5 delta allows for rounding to whole pixels.
        if (shown == View.VISIBLE)
            assertEquals(48 * activity.getResources().getDisplayMetrics().density, menu.getChildAt(0).getHeight(), 0.5);
    }

    /** On a low screen the open menu is shorter than 300dp, and its button still closes it. */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "w640dp-h320dp")
    public void onALowScreenTheMenuClosesByItsButton() {
        PremierMoviesActivity activity = premieres();
        list(activity);
        toggleMenu(activity, View.VISIBLE);
        ListView menu = (ListView) activity.findViewById(R.id.listView1);
        // The h320dp qualifier makes the screen low enough that the open menu gets less than
        // 300dp, converted here to pixels.
        assertTrue(menu.getHeight() < 300 * activity.getResources().getDisplayMetrics().density);
        toggleMenu(activity, View.GONE);
    }

    @Test
    public void theAnimationSwitchFlipsAndStays() {
        PremierMoviesActivity activity = premieres();
        ListView menu = (ListView) activity.findViewById(R.id.listView1);
        // Before any flip the switch shows the first drawable.
        assertEquals(R.drawable.button_switcher_1, switcher(menu));
        // Row 6 flips the switch.
        activity.setMenu(6);
        waitFor(() -> true);
        assertEquals(R.drawable.button_switcher_2, switcher(menu));
        // A newly started premieres screen shows the flipped state as well, so the state is kept
        // outside the activity.
        assertEquals(R.drawable.button_switcher_2, switcher((ListView) premieres().findViewById(R.id.listView1)));
        activity.setMenu(6);
        // After the second flip the test reads the stored value straight from the app's
        // preferences file.
        assertEquals(1, activity.getSharedPreferences("Mozi24", 0).getInt("animation", 0));
    }

    /**
     * Builds row 6 afresh from the menu adapter, so it works whether or not the menu is laid out,
     * and returns the resource id its switch image was created from.
     */
    private static int switcher(ListView menu) {
        View row = menu.getAdapter().getView(6, null, menu);
        return shadowOf(((ImageView) row.findViewById(R.id.switcher)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void searchAndLogoButtons() {
        PremierMoviesActivity activity = premieres();
        activity.findViewById(R.id.searchBtn).performClick();
        assertEquals(SearchActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // imageView1 is the logo; it restarts the premieres screen as the root of a new task,
        // which clears the back stack.
        activity.findViewById(R.id.imageView1).performClick();
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(PremierMoviesActivity.class.getName(), home.getComponent().getClassName());
        // The flags must be exactly these two, with no others set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, home.getFlags());
    }

    @Test
    public void backTwiceExits() {
        PremierMoviesActivity activity = premieres();
        // The first back only shows a toast asking for a second press.
        activity.onBackPressed();
        assertEquals("A kilépéshez nyomja meg még egyszer a Vissza gombot.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aServerThatDoesNotAnswerShowsTheNoInternetDialog() {
        // apiUrl is a static field shared by every screen, so it is saved here and restored in
        // finally; otherwise later tests would use the dead address.
        String api = Mozi24.apiUrl;
        // A local address at which the test expects nothing to answer.
        Mozi24.apiUrl = "http://127.0.0.1:9/dbxml.php?";
        try {
            PremierMoviesActivity activity = premieres();
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
            // Once the request fails, the loading shade is hidden behind the dialog.
            assertEquals(View.GONE, activity.findViewById(R.id.mainshader).getVisibility());
            // The dialog's positive button finishes the screen.
            ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            waitFor(activity::isFinishing);
        } finally {
            Mozi24.apiUrl = api;
        }
    }
}
