package com.fenravo.mozi24;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/**
 * Drives the screens as a user does: starts them, lets their downloads finish, reads what shows.
 */
public final class Screens {

    private Screens() {
    }

    public static <T extends Activity> T start(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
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
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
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
