package com.fenravo.mozi24;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Drives the screens as a user does: starts them, lets their downloads finish, reads what shows.
 */
public final class Screens {

    private Screens() {
    }

    private static final List<ActivityController<?>> started = new ArrayList<ActivityController<?>>();

    public static <T extends Activity> T start(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent);
        started.add(controller);
        return controller.setup().get();
    }

    /** Closes the screens a test started, so that none of them goes on loading in the next test. */
    public static void closeAll() {
        for (ActivityController<?> controller : started) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException e) {
                // already closed by the test
            }
        }
        started.clear();
    }

    /** Starts the screen the activity opened last. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T follow(Activity from, Class<T> screen) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || !screen.getName().equals(next.getComponent().getClassName()))
            throw new AssertionError("expected " + screen.getSimpleName() + " to open, got " + next);
        return start(screen, next);
    }

    /** Runs the main looper, while the background downloads go on, until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        waitFor(condition, () -> "");
    }

    public static void waitFor(BooleanSupplier condition, java.util.function.Supplier<String> state) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out " + state.get());
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The day the given number of days from today, in the given format. */
    public static String day(int days, String format) {
        java.util.Calendar day = java.util.Calendar.getInstance();
        day.add(java.util.Calendar.DATE, days);
        return new java.text.SimpleDateFormat(format).format(day.getTime());
    }

    /** The texts of the shown text views under the view, one a line. */
    public static String texts(View view) {
        StringBuilder texts = new StringBuilder();
        collect(view, texts);
        return texts.toString();
    }

    private static void collect(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), texts);
    }

    public static String texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }
}
