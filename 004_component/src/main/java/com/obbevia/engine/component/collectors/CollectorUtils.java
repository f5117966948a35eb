package com.obbevia.engine.component.collectors;

import com.google.common.base.Strings;
import com.obbevia.api.data.evidence.CollectionErrorType;
import com.obbevia.engine.common.logging.LogStream;
import com.obbevia.engine.common.logging.Stage;
import com.obbevia.engine.component.CollectionException;
import com.obbevia.util.io.SrcclrIo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;

import org.slf4j.Logger;

/**
 * A class containing shared utility methods used by collectors.
 */
final class CollectorUtils {
    /**
     * A cached pool that grows on demand. Threads are daemons, so an unfinished read never keeps
     * the JVM alive. They are named "IO Thread 1", "IO Thread 2", and so on.
     */
    private static final ExecutorService EXECUTORS = Executors.newCachedThreadPool(new ThreadFactory() {
        private final AtomicInteger count = new AtomicInteger();

        @Override
        public Thread newThread(@Nonnull Runnable r) {
            Thread t = new Thread(r);
            t.setName("IO Thread " + count.addAndGet(1));
            t.setDaemon(true);
            return t;
        }
    });

    static {
        // At JVM exit, shutdownNow interrupts any reader that is still running.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                EXECUTORS.shutdownNow();
            }
        });
    }

    /**
     * Read lines from given {@link InputStream} in the background,
     * emitting them to the {@link LogStream} and
     * {@link org.slf4j.Logger} as they are read.
     *
     * @param is The {@link InputStream} to be read
     *
     * @param logStream the {@link LogStream} used to emit the log
     *
     * @param logger the {@link org.slf4j.Logger} used to emit the
     *      log
     *
     * @param logEvent The log event name
     *
     * @param stage stage for event logging
     * 
     * @return a {@code Future} which is usually fulfilled upon EOF,
     *     but will complete exceptionally if an {@link IOException} is thrown
     */
    static Future<String> readAsync(InputStream is, final LogStream logStream, final Logger logger,
                                    final String logEvent, final Stage stage) {
        // An IOException from the read reaches the caller wrapped in an ExecutionException from
        // Future.get().
        return EXECUTORS.submit(new Callable<String>() {
            @Override
            public String call() throws Exception {
                return readAndLog(is, logStream, logger, logEvent, stage);
            }
        });
    }

    /**
     * Read lines, analogous to {@link #readAsync}, except perform
     * perform the read synchronously.
     */
    static String readAndLog(InputStream is, LogStream logStream, Logger logger,
                             String logEvent, Stage stage) throws IOException {
        String line;
        StringBuilder sb = new StringBuilder();

        // Input is always decoded as UTF-8, whatever the platform default. Closing the reader also
        // closes the given stream.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"))) {
            while ((line = reader.readLine()) != null) {
                // readLine strips line endings, so every line is stored with "\n". For example,
                // "a\r\nb" is returned as "a\nb\n".
                sb.append(line).append("\n");
                // Each line goes to both sinks as soon as it is read, not after EOF.
                logStream.log(logEvent, stage, line);
                logger.info(line);
            }
        }

        return sb.toString();
    }

    /**
     * Return true iff the given parentPath contains a file named filename
     *
     * @param parentPath Path to the parent directory to be searched
     * @param filename Name of the file to search for.
     * @return True iff parentPath contains a file named filename
     */
    public static boolean fileExistsWithinFolder(String parentPath, String filename) {
        return fileExistsWithinFolder(new File(parentPath), filename);
    }

    /**
     * Return true iff the given parentPath contains a file named filename
     *
     * @param parentPath Path to the parent directory to be searched
     * @param filename Name of the file to search for.
     * @return True iff parentPath contains a file named filename
     */
    public static boolean fileExistsWithinFolder(File parentPath, final String filename) {
        // A null path or a non-directory gives false instead of an exception.
        if (parentPath == null) {
            return false;
        }

        if (!parentPath.isDirectory()) {
            return false;
        }

        final File[] children = parentPath.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // The match ignores case, so "GEMFILE.LOCK" satisfies "Gemfile.lock". A
                // subdirectory with that name also counts.
                return name.equalsIgnoreCase(filename);
            }
        });

        // listFiles returns null on an I/O error, which is treated as not found.
        return children != null && children.length > 0;
    }

    /**
     * Attempt to find the given executable
     *
     * In case of failure, throws appropriately formatted {@link
     * CollectionException}.
     *
     * @param exeName Command
     *
     * @return Resolved executable
     *
     * @throws CollectionException In case of failure.
     */
    public static File resolveExeOrThrow(String exeName)
            throws CollectionException {
        return resolveExeOrThrow(exeName, "");
    }

    /**
     * Attempt to find the given executable
     *
     * In case of failure, throws appropriately formatted {@link
     * CollectionException}.
     *
     * @param exeName Command
     *
     * @param flavorText Flavor text for the exception
     *
     * @return Resolved executable
     *
     * @throws CollectionException In case of failure.
     */
    public static File resolveExeOrThrow(String exeName, String flavorText)
            throws CollectionException {

        final String filePath = SrcclrIo.resolveExecutable(exeName);

        // A null or empty result means the name could not be resolved on the PATH. This is
        // reported as a SYSTEM error.
        if (Strings.isNullOrEmpty(filePath)) {
            final String notFound
                    = String.format("\"%s\" is not installed or not found in the PATH", exeName);

            // For example, resolveExeOrThrow("bower") yields "\"bower\" is not installed or not
            // found in the PATH" followed by two line separators when the flavor text is empty.
            throw new CollectionException(CollectionErrorType.SYSTEM,
                    String.format("%s%n%s%n", notFound, flavorText));
        }

        // A resolved path is still checked for existence and for execute permission.
        return ensureExistsAndExecutable(new File(filePath), flavorText);
    }

    /**
     * Ensure the given exe exists and that it is executable.
     *
     * In case of failure, throws appropriately formatted {@link
     * CollectionException}.
     *
     * @param exe File corresponding to the exec()-able file to be tested.
     *
     * @param flavorText Flavor text for the exception
     *
     * @return Resolved executable
     *
     * @throws CollectionException In case of failure.
     */
    public static File ensureExistsAndExecutable(File exe, String flavorText)
            throws CollectionException {


        // Existence is checked first, so a missing file gets its own message instead of "not
        // executable".
        if (!exe.exists()) {
            final String missing
                    = String.format("The \"%s\" file does not exist", exe.getAbsolutePath());

            throw new CollectionException(CollectionErrorType.SYSTEM,
                    String.format("%s%n%s%n", missing, flavorText));
        }

        if (!exe.canExecute()) {
            final String notExecutable = String.format("The \"%s\" file is not executable",
                    exe.getAbsolutePath());

            throw new CollectionException(CollectionErrorType.SYSTEM,
                    String.format("%s%n%s%n", notExecutable, flavorText));
        }

        return exe;
    }

    /**
     * Only static helpers; no instances.
     */
    private CollectorUtils() {
    }
}
