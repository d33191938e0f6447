/*
 * Checks how the queue-file event storage h is expected to behave, through its public calls. It
 * adds events to a working file, rolls that file into a named batch in a subfolder, then lists and
 * deletes batches and removes the working file. Every expected size follows one count: a 16-byte
 * header plus, for each entry, a 4-byte length and its data.
 */
package io.fabric.sdk.android.services.c;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.squareup.tape.QueueFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class EventStorageTest {
    private File root;
    private h storage;

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        root = context.getFilesDir();
        // The working-file name and the batch-folder name are the paths the assertions later look
        // for under the files directory.
        storage = new h(context, root, "events.tap", "to_send");
    }

    @Test
    public void rollOverMovesTheWorkingFileAndStartsAnEmptyOne() throws Exception {
        storage.a("one".getBytes(UTF_8));
        assertFalse(storage.b());
        // 16 header bytes + 4 length bytes + 3 bytes of "one" = 23, the same count the stub q
        // makes.
        assertEquals(16 + 4 + 3, storage.a());
        // The check is 23 + 4 + 5 = 32, which fits a 32-byte limit; one more data byte gives 33,
        // which must not fit.
        assertTrue(storage.a(5, 16 + 4 + 3 + 4 + 5));
        assertFalse(storage.a(6, 16 + 4 + 3 + 4 + 5));

        storage.a("batch1");
        assertTrue(storage.b());
        assertEquals(16, storage.a());
        // The rolled batch is read back with tape's QueueFile itself, and closed afterwards so the
        // file is not left open.
        QueueFile rolled = new QueueFile(new File(root, "to_send/batch1"));
        assertEquals("one", new String(rolled.peek(), UTF_8));
        rolled.close();
    }

    @Test
    public void batchesDeletionAndClearing() throws Exception {
        for (String name : Arrays.asList("batch1", "batch2", "batch3")) {
            storage.a(name.getBytes(UTF_8));
            storage.a(name);
        }
        storage.a("pending".getBytes(UTF_8));
        // After three batches are rolled, a limit of 2 is expected to give two files and a limit
        // of 0 still one.
        assertEquals(2, storage.a(2).size());
        assertEquals(1, storage.a(0).size());

        // Deleting the two listed batches should leave one of the three.
        storage.a(storage.a(2));
        assertEquals(1, storage.c().size());

        // d is expected to remove only the working file and keep the remaining batch.
        storage.d();
        assertFalse(new File(root, "events.tap").exists());
        assertEquals(1, storage.c().size());
    }
}
