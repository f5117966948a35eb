/*
 * Checks CloneManager's per-scan-id deletion scheduling on real folders inside a JUnit temporary
 * folder. Each clone holds a pom.xml, so the existence checks look at a non-empty directory, and
 * shutdown is called after every test.
 */
package com.obbevia.engine.common.clone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CloneManagerTest {

    private static final long ONE_HOUR_MS = 3_600_000L;

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final CloneManager cloneManager = new CloneManager();

    @After
    public void tearDown() {
        cloneManager.shutdown();
    }

    private Path newClone(String name) throws Exception {
        File dir = temp.newFolder(name);
        Files.write(dir.toPath().resolve("pom.xml"), "<project/>".getBytes("UTF-8"));
        return dir.toPath();
    }

    @Test
    public void scheduledCloneIsHandedBackByCancelAndRemovedByDeleteNow() throws Exception {
        Path kept = newClone("kept");
        cloneManager.scheduleDeletion("scan-1", kept, ONE_HOUR_MS);

        // Cancelling hands back the scheduled path and leaves its files in place; a second cancel
        // returns null because the entry is gone.
        assertEquals(kept, cloneManager.cancelDeletion("scan-1"));
        assertTrue(Files.exists(kept.resolve("pom.xml")));
        assertNull(cloneManager.cancelDeletion("scan-1"));

        Path dropped = newClone("dropped");
        cloneManager.scheduleDeletion("scan-2", dropped, ONE_HOUR_MS);
        // deleteNow removes the non-empty folder and also its schedule, so the cancel that follows
        // finds nothing.
        cloneManager.deleteNow("scan-2");

        assertFalse(Files.exists(dropped));
        assertNull(cloneManager.cancelDeletion("scan-2"));
    }

    @Test
    public void scheduledDeletionRunsAfterItsDelay() throws Exception {
        Path clone = newClone("expiring");
        cloneManager.scheduleDeletion("scan-3", clone, 50);

        // The test polls every 20 ms up to a 5-second deadline instead of sleeping a fixed time,
        // so a slow scheduler running the 50 ms deletion late still passes.
        long deadline = System.currentTimeMillis() + 5_000;
        while (Files.exists(clone) && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertFalse(Files.exists(clone));
    }
}
