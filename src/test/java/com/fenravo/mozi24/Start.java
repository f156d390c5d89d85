package com.fenravo.mozi24;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import hu.bririlio.mozi24.R;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: Robolectric creates the Application (with the stand-ins, see TestApplication) and
 * launches the launcher activity; once the premieres show, their texts are printed and the window
 * is saved as target/start.png. Run by the README's start command, not by the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        PremierMoviesActivity activity = Screens.start(PremierMoviesActivity.class, null);
        final ListView list = (ListView) activity.findViewById(R.id.baselist);
        Screens.waitFor(() -> list.getAdapter() != null && list.getChildCount() > 0);
        // Let the posters and adverts arrive.
        long end = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < end)
            Screens.waitFor(() -> true);
        View window = activity.getWindow().getDecorView();
        System.out.println(Screens.texts(window));
        Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("window saved as target/start.png");
    }
}
