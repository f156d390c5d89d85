/*
 * Checks the disk cache round trip. An object saved under a name is written as a Java-serialized
 * file, and getFromDiskCache returns that file's path while the entry is younger than the given
 * minutes. Reading the path back with ObjectInputStream must give the saved string. Asking with
 * zero minutes treats the entry as expired, removes it and deletes the file, so a later lookup
 * with a generous limit also returns null.
 */
package com.fenravo.mozi24.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExternObjectManagerTest {

    @Test
    public void aCachedObjectIsServedUntilItExpiresThenDeleted() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ExternObjectManager manager = ExternObjectManager.getInstance();
        manager.saveObjectInDiskCache(false, false, "movies.xml", "payload", context);

        // The first argument is the allowed age in minutes; an entry saved just before passes a
        // 30-minute limit.
        CharSequence path = manager.getFromDiskCache(30, "movies.xml", context);
        assertNotNull(path);
        // The path points at a serialized file, so it is read with ObjectInputStream rather than
        // as text.
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(path.toString()))) {
            assertEquals("payload", in.readObject());
        }

        // With no minutes to live the entry has expired: it is dropped and its file deleted.
        assertNull(manager.getFromDiskCache(0, "movies.xml", context));
        assertFalse(new File(path.toString()).exists());
        // The entry is gone for good: even the 30-minute limit that matched before now gives null.
        assertNull(manager.getFromDiskCache(30, "movies.xml", context));
    }
}
