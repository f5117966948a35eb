/*
 * Turns an NPM dependency tree in JSON form into a LibraryGraph whose nested nodes mirror the
 * JSON's nested "dependencies" maps. parse reads the whole tree with Jackson, then hands each
 * top-level entry to buildComponent, which recurses through children. The returned root node
 * carries no filename or coordinates; it only groups the direct dependencies.
 */
package com.obbevia.engine.component.natives.parsing;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Maps;
import com.obbevia.api.data.evidence.CollectionErrorType;
import com.obbevia.engine.component.CollectionException;
import com.srcclr.sdk.CoordinateType;
import com.srcclr.sdk.Coords;
import com.srcclr.sdk.LibraryGraph;

import java.util.Map;

public final class NPMTreeParser
{
    @JsonIgnoreProperties(ignoreUnknown = true)
    private static class NPMDependency
    {
        @JsonProperty
        private String name;
        @JsonProperty
        private String version;
        @JsonProperty
        private Map<String, NPMDependency> dependencies = Maps.newHashMap();
    }

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private NPMTreeParser()
    {
        // NOP
    }

	public static LibraryGraph parse(final String filename, final String jsonTree) throws CollectionException
    {
        LibraryGraph.Builder builder = new LibraryGraph.Builder();
        try
        {
            // The root's own name and version are read but not used; only its dependency entries
            // become graph nodes.
            final NPMDependency root = MAPPER.readValue(jsonTree, NPMDependency.class);
            for(Map.Entry<String, NPMDependency> entry : root.dependencies.entrySet())
            {
                builder.withDirect(buildComponent(filename, entry.getKey(), entry.getValue()));
            }
        }
        catch (Exception ex)
        {
        	// Any failure inside the try, from parsing or from building, is reported this way with
        	// the raw JSON text attached.
        	throw new CollectionException(CollectionErrorType.PACKAGE_MANAGER, "Invalid NPM dependency tree", jsonTree);
        }
        return builder.build();
    }

    /**
     * The map key supplies the NPM coordinate name instead of the "name" field, and every child
     * subtree is built depth-first before this node is built.
     */
    private static LibraryGraph buildComponent(final String filename, final String currentName, final NPMDependency current)
    {
        LibraryGraph.Builder builder = new LibraryGraph.Builder().withFilename(filename)
            .withCoords(new Coords.Builder().withCoordinateType(CoordinateType.NPM).withCoordinate1(currentName).withVersion(current.version).build());
        for(Map.Entry<String, NPMDependency> entry : current.dependencies.entrySet())
        {
            builder.withDirect(buildComponent(filename, entry.getKey(), entry.getValue()));
        }
        return builder.build();
    }
}
