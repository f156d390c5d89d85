/*
 * Sets up the advert library and shows two adverts. It hands the library the application context,
 * turns on battery, Wi-Fi and location targeting, and calls initialize before any view exists. It
 * then builds a vertical layout that holds a CtsAdView for slug mozi24 at position top and an
 * AdsFragment for the bottom position. Checked failures from initialize and fireAd are rethrown
 * unchecked, so a failure stops onCreate.
 */
package hu.dravatec.om.ctsadvertismentview;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;

import hu.dravatec.om.ctsadvertismentview.fragment.AdsFragment;
import hu.dravatec.om.ctsadvertismentview.utils.CtsAdViewSettings;
import hu.dravatec.om.ctsadvertismentview.view.CtsAdView;

/**
 * The caller's part of the web advert library, as the README shows it: the context and the
 * targeting switches, the initialisation, a CtsAdView made in code and an AdsFragment.
 */
public class CtsAdExample extends Activity {

    /**
     * Package-private so tests in this package can reach the coded view directly.
     */
    CtsAdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CtsAd.setAppContext(getApplicationContext());
        CtsAdViewSettings.setTargetBatteryLevel(true);
        CtsAdViewSettings.setTargetOnWifi(true);
        CtsAdViewSettings.setTargetLocation(true);
        try {
            CtsAd.initialize();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // A layout built in code has no id, so one is given here; the fragment transaction below,
        // and the test's later transaction, add fragments into this layout through this same id.
        layout.setId(android.R.id.content + 1);
        setContentView(layout);

        adView = new CtsAdView(this);
        adView.setCtsSlug("mozi24");
        adView.setCtsPosition("top");
        layout.addView(adView);
        try {
            // Asked for only after the view is in the layout and its slug and position are set.
            adView.fireAd();
        } catch (java.io.FileNotFoundException e) {
            throw new IllegalStateException(e);
        }

        // commitNow adds the fragment synchronously, so its view exists when onCreate returns and
        // a caller can look it up by the tag "ads" at once.
        getFragmentManager().beginTransaction()
                .add(layout.getId(), AdsFragment.newInstance("mozi24", "bottom"), "ads").commitNow();
    }
}
