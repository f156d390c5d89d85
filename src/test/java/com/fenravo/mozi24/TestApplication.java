package com.fenravo.mozi24;

import hu.dravatec.cmadvertisement.CMAdvertisement;

import java.lang.reflect.Field;

/**
 * Robolectric creates this in place of the app's Application (by its name) for every test: the
 * settings point at the stand-ins before the Application sets up its helpers. The advert library
 * may be initialised once a process, so the instance of the test before is dropped.
 */
public class TestApplication extends Application {

    @Override
    public void onCreate() {
        StandIns.use();
        try {
            Field instance = CMAdvertisement.class.getDeclaredField("INSTANCE");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
