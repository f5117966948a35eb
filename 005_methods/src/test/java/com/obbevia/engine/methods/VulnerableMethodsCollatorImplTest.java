/*
 * Checks that a collator built from evidence coordinates and library matches scans a project for
 * the vulnerable methods listed in those matches. It also checks that the chains it finds come
 * back under the matched component id and version.
 */
package com.obbevia.engine.methods;

import com.obbevia.methods.Fixtures;

import static org.junit.Assert.assertEquals;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.obbevia.api.data.artifact.LibraryMatchWithArtifactsApiModel;
import com.obbevia.api.data.evidence.CoordinateType;
import com.obbevia.api.data.evidence.Coordinates;
import com.obbevia.api.data.methods.ComponentMethodMapper;
import com.obbevia.api.data.methods.MethodCallData;
import com.obbevia.api.data.methods.MethodModel;
import com.obbevia.engine.common.logging.NoopLogStream;

import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VulnerableMethodsCollatorImplTest {

    /**
     * One match as JSON: component 7 with Maven coordinates org.lib and lib and an instance at
     * 1.2, evidence at the same coordinates, and one artifact whose version range lists
     * lib/Lib.vuln with descriptor "()" as vulnerable in 1.2.
     */
    private static final String MATCHES = "[{"
            + "\"component\":{\"id\":7,\"coordinateType\":\"MAVEN\",\"coordinate1\":\"org.lib\","
            + "\"coordinate2\":\"lib\",\"languageType\":\"JAVA\",\"instances\":[{\"libraryVersion\":\"1.2\"}]},"
            + "\"evidence\":{\"coordinates\":{\"coordinateType\":\"MAVEN\",\"coordinate1\":\"org.lib\","
            + "\"coordinate2\":\"lib\",\"version\":\"1.2\"}},"
            + "\"artifacts\":[{\"id\":1,\"title\":\"Remote code execution\",\"artifactComponents\":[{"
            + "\"versionRanges\":[{\"vulnerableMethods\":{\"1.2\":[{\"method\":"
            + "{\"className\":\"lib/Lib\",\"methodName\":\"vuln\",\"descriptor\":\"()\"}}]}}]}]}]}]";

    @Rule
    public final TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void mapsChainsBackToComponentAndVersion() throws Exception {
        Path lib = temp.newFolder("lib").toPath();
        Fixtures.compile(lib, null, ImmutableMap.of("lib.Lib",
                "package lib; public class Lib { public static void vuln() {} }"));
        Path project = temp.newFolder("project").toPath();
        // Here the classes are compiled straight into the project root, with the library only on
        // the compile classpath.
        Fixtures.compile(project, lib, ImmutableMap.of("app.Main",
                "package app; public class Main { public static void main(String[] a) { lib.Lib.vuln(); } }"));
        List<LibraryMatchWithArtifactsApiModel> matches = new ObjectMapper().readValue(MATCHES,
                new TypeReference<List<LibraryMatchWithArtifactsApiModel>>() { });
        // Carries the same type, coordinates and version as the match's evidence; the scope has no
        // counterpart in the JSON.
        Coordinates evidence = new Coordinates.Builder().withCoordinateType(CoordinateType.MAVEN)
                .withCoordinate1("org.lib").withCoordinate2("lib").withVersion("1.2").withScope("compile").build();

        ComponentMethodMapper result = new VulnerableMethodsCollatorImpl(
                Collections.singletonList(evidence), matches, new NoopLogStream()).scanPath(project);

        // getOnlyElement throws unless exactly one element is present, so these lines also check
        // that exactly one component, one version and one method come back.
        ComponentMethodMapper.ComponentContext component = Iterables.getOnlyElement(result);
        assertEquals(Long.valueOf(7), component.getComponentId());
        ComponentMethodMapper.VersionMethodData version = Iterables.getOnlyElement(component);
        assertEquals("1.2", version.getVersion());
        MethodCallData found = Iterables.getOnlyElement(version.getMethodCallData());
        assertEquals(new MethodModel("lib/Lib", "vuln", "()"), found.getMethod());
        // Only the count is checked: main calling vuln directly gives the single chain.
        assertEquals(1, found.getCallChains().size());
    }
}
