/*
 * Checks that a notification queued through one NotificationManager instance can still be taken
 * out after the singleton is thrown away and rebuilt, so the queue has to outlive the object. The
 * fresh helper clears the private static instance field by reflection before each getInstance
 * call, which forces a new instance. The test then dequeues in order and by class, and expects
 * null once the entry has been taken.
 */
package com.fenravo.mozi24.spns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationManagerTest {

    /**
     * Clears the singleton so that the next getInstance builds a new object. This relies on the
     * private static field being named instance; a rename makes getDeclaredField throw
     * NoSuchFieldException.
     */
    private static NotificationManager fresh(Context context) throws Exception {
        Field instance = NotificationManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return NotificationManager.getInstance(context);
    }

    @Test
    public void theQueueSurvivesANewInstance() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        NotificationManager.NotificationParent parent = new NotificationManager.NotificationParent();
        parent.clazz = String.class;
        parent.tag = "news";
        NotificationManager.NotificationData data = new NotificationManager.NotificationData();
        data.url = "http://example/1";
        fresh(context).queue(context, parent, data);

        NotificationManager reloaded = fresh(context);
        // The plain dequeue yields the parent with its tag, and the class-keyed dequeue yields the
        // data queued under String.class.
        assertEquals("news", reloaded.dequeue(context).tag);
        assertEquals("http://example/1", reloaded.dequeue(context, String.class).url);
        assertNull(reloaded.dequeue(context));
        // Integer.class was never queued, so even a further new instance finds nothing for it.
        assertNull(fresh(context).dequeue(context, Integer.class));
    }
}
