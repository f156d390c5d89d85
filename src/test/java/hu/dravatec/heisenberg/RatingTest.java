/*
 * Drives the rating dialogs shown on the premieres screen, checking which dialog appears for given
 * start and event counts and what each button or chat answer does. The premieres helper stores the
 * app-start count, records custom events and waits until Heisenberg's static allRatings field is
 * set. It then starts PremierMoviesActivity and advances the main looper by 600 ms before looking
 * up the dialog by its tag. The counts select the case: two prior starts bring the star dialog,
 * two custom events the chat, and one start nothing. The form and chat tests compare the bodies
 * StubServer received.
 */
package hu.dravatec.heisenberg;

import static com.fenravo.mozi24.Screens.start;
import static com.fenravo.mozi24.Screens.texts;
import static com.fenravo.mozi24.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.app.Fragment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;

import com.fenravo.mozi24.PremierMoviesActivity;
import com.fenravo.mozi24.Screens;

import hu.dravatec.heisenberg.fragment.ChatDialogFragment;
import hu.dravatec.heisenberg.fragment.FormDialogFragment;
import hu.dravatec.heisenberg.fragment.StarDialogFragment;
import hu.dravatec.heisenberg.fragment.ThanksDialogFragment;
import hu.dravatec.heisenberg.utils.SharedPreferencesManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StubServer;

/**
 * The rating dialogs, shown from the premieres screen by the rules of the rating-rules stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class RatingTest {

    @After
    public void close() {
        Screens.closeAll();
    }

    private PremierMoviesActivity activity;

    /** Opens the premieres as the app starts, after the given counts, and waits for its rating step. */
    private Fragment premieres(int appStartsBefore, int customEvents) throws Exception {
        // The start count and the events are recorded before the screen starts, so they are in
        // place when its rating step runs.
        SharedPreferencesManager.setInt("app_start", appStartsBefore);
        for (int i = 0; i < customEvents; i++)
            Heisenberg.measureCustomEvent();
        // allRatings is private and static, so it is read by reflection; the screen is started
        // only once the field is no longer null.
        Field ratings = Heisenberg.class.getDeclaredField("allRatings");
        ratings.setAccessible(true);
        waitFor(() -> {
            try {
                return ratings.get(null) != null;
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        });
        activity = start(PremierMoviesActivity.class, null);
        // The dialog is not up right after start, so 600 ms of looper time is let pass first.
        later(600);
        return activity.getFragmentManager().findFragmentByTag("dialog_tag");
    }

    private static void later(long millis) {
        // Advances the main looper's clock so that delayed posts run, then lets the remaining
        // queued work settle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        waitFor(() -> true);
    }

    private Fragment shown(String tag) {
        Fragment dialog = activity.getFragmentManager().findFragmentByTag(tag);
        // A fragment under the tag is not enough: its dialog must also be showing.
        assertTrue(tag, dialog != null && ((DialogFragment) dialog).getDialog().isShowing());
        return dialog;
    }

    private static View view(Fragment dialog, int id) {
        return ((DialogFragment) dialog).getDialog().findViewById(id);
    }

    private static void star(Fragment dialog, int stars) {
        ((RatingBar) view(dialog, R.id.ratingBar)).setRating(stars);
        view(dialog, R.id.positiveButton).performClick();
        waitFor(() -> true);
    }

    @Test
    public void aRuleNotMetShowsNothing() throws Exception {
        // One prior start meets no rule, so no dialog fragment is added.
        assertNull(premieres(1, 0));
    }

    @Test
    public void afterTheAppStartsTheStarDialogShowsAndALowCountOpensTheForm() throws Exception {
        Fragment dialog = premieres(2, 0);
        assertTrue(dialog instanceof StarDialogFragment);
        assertTrue(texts(((DialogFragment) dialog).getDialog().getWindow().getDecorView()).contains("Tetszik a Mozi24?"));
        // The number of form posts so far is taken first because StubServer keeps them across
        // tests; the new post is the one at that index.
        int sent = StubServer.received("/rating/form").size();
        star(dialog, 2);
        Fragment form = shown("dialogForm");
        assertTrue(form instanceof FormDialogFragment);
        ((EditText) view(form, R.id.editTextMessage)).setText("Lassú a lista");
        ((EditText) view(form, R.id.editTextEmail)).setText("nezo@example.com");
        view(form, R.id.positiveButton).performClick();
        waitFor(() -> StubServer.received("/rating/form").size() > sent);
        String post = StubServer.received("/rating/form").get(sent);
        // Accepts the accented letter either as raw UTF-8 or percent-encoded.
        assertTrue(post, post.contains("message=Lassú+a+lista") || post.contains("message=Lass%C3%BA+a+lista"));
        // The at sign of the address is percent-encoded as %40 in the form body.
        assertTrue(post.contains("email=nezo%40example.com"));
    }

    @Test
    public void aHighCountThanksAndOpensTheStorePage() throws Exception {
        star(premieres(2, 0), 5);
        // Five stars lead to the thanks dialog, whose positive button opens the app's store page.
        Fragment thanks = shown("dialogStore");
        assertTrue(thanks instanceof ThanksDialogFragment);
        assertTrue(texts(((DialogFragment) thanks).getDialog().getWindow().getDecorView()).contains("Értékeljen minket az áruházban!"));
        view(thanks, R.id.positiveButton).performClick();
        assertEquals("market://details?id=hu.bririlio.mozi24", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void neverStopsFurtherDialogs() throws Exception {
        Fragment dialog = premieres(2, 0);
        // The negative button closes the dialog; running theProcess again must then add no dialog,
        // so the refusal is remembered.
        view(dialog, R.id.negativeButton).performClick();
        waitFor(() -> ((DialogFragment) dialog).getDialog() == null);
        Heisenberg.theProcess(activity);
        later(100);
        assertNull(activity.getFragmentManager().findFragmentByTag("dialog_tag"));
    }

    @Test
    public void afterDaysOfUseTheBareStarDialogShowsAndItsButtonsWork() throws Exception {
        // First use is set four days back (4 × 24 × 3600 × 1000 = 345,600,000 ms), and with zero
        // starts this still brings the star dialog.
        SharedPreferencesManager.setLong("pref_first_date", System.currentTimeMillis() - 4 * 24 * 3600 * 1000L);
        Fragment dialog = premieres(0, 0);
        assertTrue(dialog instanceof StarDialogFragment);
        // The positive button with no stars chosen leaves the dialog open; the neutral button
        // closes it.
        view(dialog, R.id.positiveButton).performClick();
        assertTrue(((DialogFragment) dialog).getDialog().isShowing());
        view(dialog, R.id.neutralButton).performClick();
        waitFor(() -> ((DialogFragment) dialog).getDialog() == null);
    }

    private static void answer(Fragment chat, String label) {
        // Chat messages appear after a delay, so 2500 ms of looper time passes before the answer
        // buttons are looked up.
        later(2500);
        ViewGroup buttons = (ViewGroup) view(chat, R.id.buttonContainer);
        for (int i = 0; i < buttons.getChildCount(); i++)
            if (buttons.getChildAt(i) instanceof Button && label.equals(((Button) buttons.getChildAt(i)).getText().toString())) {
                // The button must have a width from layout, not merely be present.
                assertTrue(label + " shows", buttons.getChildAt(i).getWidth() > 0);
                buttons.getChildAt(i).performClick();
                return;
            }
        // The failure message lists the texts that were there, to show which answers the chat
        // offered.
        throw new AssertionError(label + " is not an answer: " + texts(buttons));
    }

    private static void type(Fragment chat, String text) {
        // Like answer, lets the chat's delayed message arrive before the text field is used.
        later(2500);
        EditText field = (EditText) view(chat, R.id.editText);
        field.setText(text);
        field.requestFocus();
        view(chat, R.id.send).performClick();
    }

    @Test
    public void theChatRatingTalksAndItsEmailStepPosts() throws Exception {
        Fragment chat = premieres(0, 2);
        assertTrue(chat instanceof ChatDialogFragment);
        View window = ((DialogFragment) chat).getDialog().getWindow().getDecorView();
        assertTrue(texts(window), texts(window).contains("Szia! Tetszik az alkalmazás?"));
        answer(chat, "Nem igazán");
        // The app leaves the screen while the reply is on its way, and comes back.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        later(2500);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        later(2500);
        assertTrue(texts(window).contains("Nem igazán\n"));
        assertTrue(texts(window).contains("Sajnáljuk. Elmondja, mi nem tetszett?"));
        answer(chat, "Elmondom");
        int sent = StubServer.received("/rating/form").size();
        type(chat, "Sok a reklám");
        later(2500);
        assertTrue(texts(window).contains("Köszönjük! Megadja az e-mail címét?"));
        type(chat, "nezo@example.com");
        // Two posts must arrive, one with the message and, after the email step, one with the
        // email, each in its own request.
        waitFor(() -> StubServer.received("/rating/form").size() >= sent + 2);
        List<String> posts = StubServer.received("/rating/form");
        // The accented letter is sent percent-encoded as UTF-8.
        assertTrue(posts.get(sent).contains("message=Sok+a+rekl%C3%A1m"));
        assertTrue(posts.get(sent + 1).contains("email=nezo%40example.com"));
    }
}
