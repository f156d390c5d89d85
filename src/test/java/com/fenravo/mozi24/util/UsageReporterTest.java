/*
 * Checks that UsageReporter turns screen names into events recorded in AudienceEvent.SENT, using
 * the tracker codes the application loads at start. Each known screen adds one entry, while an
 * unknown name adds nothing. SENT is cleared at the start of each test because it is static and
 * keeps entries across tests.
 */
package com.fenravo.mozi24.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.gemius.sdk.audience.AudienceEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UsageReporterTest {

    @Test
    public void aScreenIsReportedToGemiusWithTheShippedTrackerCode() {
        // The Application reads res/raw/tracker_codes.xml into the reporter at start.
        AudienceEvent.SENT.clear();
        UsageReporter.getInstance().reportUsage("Kritika_lista");
        // The expected code comes from the shipped tracker file, so editing that file's entry
        // changes this assertion.
        assertEquals("mozi24.kritika_lista", AudienceEvent.SENT.get(0));
        // A screen without a code is not reported.
        UsageReporter.getInstance().reportUsage("Ismeretlen");
        assertEquals(1, AudienceEvent.SENT.size());
    }

    @Test
    public void everyScreenNameTheScreensReportHasACode() {
        String[] screens = {"Premierek", "Film_lista", "Mozi_adatlap", "Egyeb_screenek", "Kritika_lista", "Kritika",
                "Filmhirek_lista", "Filmes_hir"};
        AudienceEvent.SENT.clear();
        for (String screen : screens)
            UsageReporter.getInstance().reportUsage(screen);
        // One event per name shows that every listed screen has a code; a missing code would leave
        // the count short.
        assertEquals(screens.length, AudienceEvent.SENT.size());
        assertTrue(AudienceEvent.SENT.get(0).length() > 0);
    }
}
