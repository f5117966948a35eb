/*
 * Deletes cloned content paths after a delay, using one single-thread scheduler and a concurrent
 * map from clone id to the path and its pending task. scheduleDeletion registers an entry, and
 * cancelDeletion removes it and returns the path. deleteNow cancels the entry and deletes the path
 * at once. shutdown stops the scheduler and deletes every path still in the map.
 */
package com.obbevia.engine.common.clone;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages deletion of clone contents.
 */
public final class CloneManager {

    private static class CloneEntry {

        private final Path path;
        private final ScheduledFuture<Void> future;

        private CloneEntry(final Path path, final ScheduledFuture<Void> future) {
            this.path = path;
            this.future = future;
        }
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(CloneManager.class);
    /**
     * An entry stays in the map after its task has run; only cancelDeletion removes entries.
     */
    private final Map<String, CloneEntry> futures = Maps.newConcurrentMap();
    private final ScheduledExecutorService service = Executors.newScheduledThreadPool(1);

    public void shutdown() {
        service.shutdown();

        // The loop goes over a copy of the entries because deleteNow removes each one from futures
        // as it goes.
        for (final Map.Entry<String, CloneEntry> entry : Sets.newHashSet(futures.entrySet())) {
            entry.getValue().future.cancel(false);
            deleteNow(entry.getKey());
        }

        try {
            // The wait is capped at two seconds, so a deletion still running may outlive this
            // call.
            service.awaitTermination(2, TimeUnit.SECONDS);
        }
        catch (InterruptedException ex) {
            LOGGER.info("Couldn't await executor shutdown.", ex);
        }
    }

    /**
     * The duration is in milliseconds, so 60000 deletes the path one minute later. Once shutdown
     * has run, schedule throws RejectedExecutionException.
     */
    public void scheduleDeletion(final String id, final Path path, final long duration) {
        // schedule the deletion
        final ScheduledFuture<Void> future = service.schedule(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                FileUtils.deleteQuietly(path.toFile());
                return null;
            }
        }, duration, TimeUnit.MILLISECONDS);

        // Reusing an id replaces its entry, but the earlier task stays scheduled and can no longer
        // be cancelled by id.
        futures.put(id, new CloneEntry(path, future));
    }

    /**
     * 
     * @param id The clone job identifier
     * @return the path whose deletion was canceled, or null if none was scheduled
     */
    public Path cancelDeletion(final String id) {
        final CloneEntry entry = futures.remove(id);
        if (entry != null) {
            LOGGER.info("Canceling scheduled deletion for {} - {}.", id, entry.path);
            // Passing false lets a deletion that has already started finish rather than
            // interrupting it.
            entry.future.cancel(false);
            return entry.path;
        }
        LOGGER.debug("Ignoring cancellation request for non-existent scan {}.", id);
        return null;
    }

    public void deleteNow(final String id) {
        // The entry is read first because cancelDeletion removes it from the map.
        final CloneEntry entry = futures.get(id);
        cancelDeletion(id);

        if (entry != null) {
            FileUtils.deleteQuietly(entry.path.toFile());
            LOGGER.info("Immediately deleting {} - {}.", id, entry.path);
        }
        else {
            LOGGER.debug("Ignoring deletion request for non-existent clone {}.", id);
        }
    }
}
