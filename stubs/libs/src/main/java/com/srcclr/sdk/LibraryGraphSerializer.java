// Stand-in for the third-party SDK's com.srcclr.sdk.LibraryGraphSerializer: only the members this project calls.
package com.srcclr.sdk;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the graph JSON the build-tool plugins write.
 */
public final class LibraryGraphSerializer {

    /** The generation (format version) of the graph JSON this reader understands. */
    private static final String CURRENT_GENERATION = "1";

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private LibraryGraphSerializer() {
    }

    public static LibraryGraphContainer read(InputStream in) throws IOException {
        return MAPPER.readValue(in, LibraryGraphContainer.class);
    }

    public static String getCurrentGeneration() {
        return CURRENT_GENERATION;
    }
}
