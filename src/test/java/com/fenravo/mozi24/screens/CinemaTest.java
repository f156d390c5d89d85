/*
 * Robolectric tests of the cinema screen. They cover its header and today's program, switching
 * days through the picker dialog, opening movies from program rows, the address, phone and
 * ticket-info links, and a day with no shows. Screens are started with a CINEMA_ID extra and
 * checked through visible texts, the next started intent and the latest alert dialog.
 */
package com.fenravo.mozi24.screens;

import static com.fenravo.mozi24.Screens.follow;
import static com.fenravo.mozi24.Screens.start;
import static com.fenravo.mozi24.Screens.texts;
import static com.fenravo.mozi24.Screens.waitFor;
import static com.fenravo.mozi24.screens.FrameTest.list;
import static com.fenravo.mozi24.screens.FrameTest.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fenravo.mozi24.CinemaInfoActivity;
import com.fenravo.mozi24.MovieInfoViewPager;
import com.fenravo.mozi24.Screens;
import com.fenravo.mozi24.TicketInfoActivity;

import hu.bririlio.mozi24.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * A cinema's program for a chosen day, and its ticket info.
 */
@RunWith(RobolectricTestRunner.class)
public class CinemaTest {

    private static CinemaInfoActivity cinema(int id) {
        // The id is passed as a boxed Integer, which selects the Serializable overload of
        // putExtra.
        return start(CinemaInfoActivity.class, new Intent().putExtra("CINEMA_ID", Integer.valueOf(id)));
    }

    @Test
    public void theCinemaShowsItselfAndOnlyTodaysUpcomingShows() {
        CinemaInfoActivity activity = cinema(1);
        ListView program = list(activity);
        String shown = texts(program);
        assertTrue(shown, shown.startsWith("Corvin Mozi\n1082 Budapest Corvin köz 1.\n+36 1 111 1111\nJegyinformáció\nMa\n"));
        // HH:mm strings sort the same way as the times, so compareTo against now says whether a
        // show is still to come.
        String now = new SimpleDateFormat("HH:mm").format(new Date());
        // (?m) makes ^ and $ match at each line, so only lines holding nothing but a time are
        // checked.
        Matcher times = Pattern.compile("(?m)^\\d\\d:\\d\\d$").matcher(shown);
        while (times.find())
            assertTrue(times.group() + " has passed", times.group().compareTo(now) > 0);
    }

    @Test
    public void theDayPickerLoadsAnotherDayAndAMovieOpens() {
        CinemaInfoActivity activity = cinema(1);
        ListView program = list(activity);
        activity.findViewById(R.id.chooseday).performClick();
        // Item 0 of the picker is today, so item 1 is the next day.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        waitFor(() -> texts(program).contains("Másik nap\n10:00\nA hajnal őrei\nakció - 2026 - (16) - 3D - \n12:00\n"),
                () -> texts(program));

        tap(program, 4);
        Intent movie = shadowOf(activity).getNextStartedActivity();
        assertEquals(MovieInfoViewPager.class.getName(), movie.getComponent().getClassName());
        assertArrayEquals(new int[]{102}, movie.getIntArrayExtra("MOVIE_IDS"));
    }

    /** Two movies at 19:30: the second is the last row before the advert, and both open themselves. */
    @Test
    @Config(qualifiers = "h1200dp")
    public void eachMovieOfADayOpensItselfOnEitherSideOfTheAdvert() {
        CinemaInfoActivity activity = cinema(2);
        ListView program = list(activity);
        activity.findViewById(R.id.chooseday).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        waitFor(() -> texts(program).contains("19:30\nBalatoni nyár\n"), () -> texts(program));
        // Rows and expected movie ids pair up by index. Row 8, after the advert, opens movie 103
        // just like row 5. The tall h1200dp screen keeps row 8 laid out so it can be tapped.
        int[] rows = {4, 5, 8};
        int[] movies = {102, 103, 103};
        for (int i = 0; i < rows.length; i++) {
            tap(program, rows[i]);
            assertArrayEquals(new int[]{movies[i]}, shadowOf(activity).getNextStartedActivity().getIntArrayExtra("MOVIE_IDS"));
        }
    }

    /** Opened for tomorrow: today is the picker's "Ma", and picking it shows today. */
    @Test
    public void aDayGivenOnOpeningAndThePickerCountingFromToday() {
        String tomorrow = Screens.day(1, "yyyy.MM.dd");
        java.util.Calendar day = java.util.Calendar.getInstance();
        day.add(java.util.Calendar.DATE, 1);
        // Calendar.MONTH counts from 0, and the month is passed in that form.
        CinemaInfoActivity activity = start(CinemaInfoActivity.class, new Intent().putExtra("CINEMA_ID", Integer.valueOf(1))
                .putExtra("SELECTED_YEAR", day.get(java.util.Calendar.YEAR)).putExtra("SELECTED_MONT", day.get(java.util.Calendar.MONTH))
                .putExtra("SELECTED_DAY", day.get(java.util.Calendar.DAY_OF_MONTH)));
        list(activity);
        TextView shown = (TextView) activity.findViewById(R.id.whichday);
        assertTrue(shown.getText().toString(), shown.getText().toString().startsWith(tomorrow + ", "));
        activity.findViewById(R.id.chooseday).performClick();
        ListView days = ShadowAlertDialog.getLatestAlertDialog().getListView();
        assertTrue(days.getAdapter().getItem(0).toString().endsWith(" (Ma)"));
        assertTrue(days.getAdapter().getItem(1).toString(), days.getAdapter().getItem(1).toString().startsWith(tomorrow + ", "));
        assertFalse(days.getAdapter().getItem(1).toString().contains("Ma"));

        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // Picking item 0 goes back to today, which the header shows as just "Ma".
        waitFor(() -> "Ma".equals(shown.getText().toString()));
    }

    @Test
    public void addressPhoneAndInfoOpenTheMapTheDialerAndTheTicketInfo() {
        CinemaInfoActivity activity = cinema(2);
        list(activity);
        activity.findViewById(R.id.cinema_address).performClick();
        assertEquals("geo:47.493,19.058?q=Puskin Mozi+Kossuth Lajos utca 18.", shadowOf(activity).getNextStartedActivity().getDataString());
        activity.findViewById(R.id.cinema_phone).performClick();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+36 1 222 2222", dial.getDataString());
        activity.findViewById(R.id.cinema_info).performClick();
        TicketInfoActivity info = follow(activity, TicketInfoActivity.class);
        assertTrue(texts(info).contains("Jegyinfó: online és a pénztárban."));
    }

    @Test
    public void aDayWithoutShowsSaysSo() {
        CinemaInfoActivity activity = cinema(4);
        waitFor(() -> activity.findViewById(R.id.noprogram).getVisibility() == View.VISIBLE);
        // The adapter keeps one entry besides the shows, so subtracting it leaves zero program
        // rows.
        assertEquals(0, ((ListView) activity.findViewById(R.id.baselist)).getAdapter().getCount() - 1);
    }
}
