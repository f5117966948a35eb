// Stand-in for the vendor platform: the evidence matching behind POST /match.
package com.obbevia.platform;

import static com.obbevia.platform.PlatformStandIn.MAPPER;
import static com.obbevia.platform.PlatformStandIn.answer;
import static com.obbevia.platform.PlatformStandIn.object;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.obbevia.api.data.artifact.ArtifactComponent;
import com.obbevia.api.data.artifact.LibraryArtifactApiModel;
import com.obbevia.api.data.artifact.LibraryMatchWithArtifactsApiModel;
import com.obbevia.api.data.artifact.VersionRange;
import com.obbevia.api.data.evidence.Coordinates;
import com.obbevia.api.data.evidence.Evidence;
import com.obbevia.api.data.evidence.LibraryInstanceModel;
import com.obbevia.api.data.evidence.LibraryModel;
import com.obbevia.api.data.match.ConsoleUploadStatus;
import com.obbevia.api.data.match.MatchQuery;
import com.obbevia.api.data.match.MatchResponse;
import com.obbevia.api.data.methods.MethodCallData;
import com.obbevia.api.data.methods.MethodModel;
import com.obbevia.platform.PlatformStandIn.Answer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the platform's matching: each evidence whose coordinates (type, coordinate1,
 * coordinate2) name a library of {@code libraries.json}, or whose sha1 is that of one of the
 * library's {@code jars}, becomes a matched component of that library, with the version the
 * evidence or the jar gives and the vulnerabilities listing that version as artifacts; their
 * vulnerable methods are sent only when the query asks for them.
 */
final class MatchApi {

    private final PlatformStandIn platform;

    MatchApi(PlatformStandIn platform) {
        this.platform = platform;
    }

    Answer match(String body) {
        MatchQuery query;
        try {
            query = MAPPER.readValue(body, MatchQuery.class);
        } catch (IOException e) {
            return answer(400, object().put("message", "Not a match query: " + e.getMessage()));
        }
        JsonNode libraries = platform.readJson("libraries.json");
        List<LibraryMatchWithArtifactsApiModel> components = new ArrayList<>();
        for (Evidence evidence : query.getEvidence()) {
            for (JsonNode library : libraries) {
                String version = version(library, evidence);
                if (version != null) {
                    components.add(component(library, evidence, version, query.isVulnMethods()));
                }
            }
        }
        MatchResponse response = new MatchResponse();
        response.setScanId(query.getScanId() != null ? query.getScanId() : UUID.randomUUID().toString());
        response.setConsoleUploadStatus(query.isPersist() ? ConsoleUploadStatus.SUCCESS : ConsoleUploadStatus.NOT_PERSISTED);
        response.setVulnMethods(query.isVulnMethods());
        response.setComponents(components);
        return answer(200, response);
    }

    /** The version of the library the evidence names by its coordinates or by a listed jar's sha1; null for none. */
    private static String version(JsonNode library, Evidence evidence) {
        Coordinates coords = evidence.getCoordinates();
        if (coords != null && coords.getCoordinateType() != null && matches(library, coords)) {
            return coords.getVersion();
        }
        for (JsonNode jar : library.path("jars")) {
            if (jar.path("sha1").asText().equals(evidence.getSha1())) {
                return jar.path("version").asText();
            }
        }
        return null;
    }

    private static boolean matches(JsonNode library, Coordinates coords) {
        return coords.getCoordinateType().name().equalsIgnoreCase(library.path("coordinateType").asText())
                && library.path("coordinate1").asText("").equals(nullToEmpty(coords.getCoordinate1()))
                && library.path("coordinate2").asText("").equals(nullToEmpty(coords.getCoordinate2()));
    }

    private static String nullToEmpty(String text) {
        return text == null ? "" : text;
    }

    private static LibraryMatchWithArtifactsApiModel component(JsonNode library, Evidence evidence, String version,
            boolean vulnMethods) {

        LibraryInstanceModel instance = new LibraryInstanceModel();
        instance.setLibraryVersion(version);
        LibraryModel model = new LibraryModel();
        model.setId(library.path("id").asLong());
        model.setCoordinateType(library.path("coordinateType").asText());
        model.setCoordinate1(library.path("coordinate1").asText());
        model.setCoordinate2(library.path("coordinate2").asText(null));
        model.setLanguageType(library.path("languageType").asText(null));
        model.setInstances(new ArrayList<>(Collections.singletonList(instance)));

        List<LibraryArtifactApiModel> artifacts = new ArrayList<>();
        for (JsonNode vulnerability : library.path("vulnerabilities")) {
            if (!contains(vulnerability.path("versions"), version)) {
                continue;
            }
            VersionRange range = new VersionRange();
            if (vulnMethods) {
                Iterator<Map.Entry<String, JsonNode>> entries = vulnerability.path("vulnerableMethods").fields();
                while (entries.hasNext()) {
                    Map.Entry<String, JsonNode> entry = entries.next();
                    Collection<MethodCallData> methods = new ArrayList<>();
                    for (JsonNode method : entry.getValue()) {
                        methods.add(new MethodCallData(methodModel(method)));
                    }
                    range.getVulnerableMethods().put(entry.getKey(), methods);
                }
            }
            ArtifactComponent artifactComponent = new ArtifactComponent();
            artifactComponent.setVersionRanges(new ArrayList<>(Collections.singletonList(range)));
            LibraryArtifactApiModel artifact = new LibraryArtifactApiModel();
            artifact.setId(vulnerability.path("id").asLong());
            artifact.setTitle(vulnerability.path("title").asText());
            artifact.setArtifactComponents(new ArrayList<>(Collections.singletonList(artifactComponent)));
            artifacts.add(artifact);
        }

        LibraryMatchWithArtifactsApiModel match = new LibraryMatchWithArtifactsApiModel();
        match.setEvidence(evidence);
        match.setComponent(model);
        match.setArtifacts(artifacts);
        return match;
    }

    private static boolean contains(JsonNode versions, String version) {
        for (JsonNode listed : versions) {
            if (listed.asText().equals(version)) {
                return true;
            }
        }
        return false;
    }

    private static MethodModel methodModel(JsonNode method) {
        try {
            return MAPPER.treeToValue(method, MethodModel.class);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("Not a method in libraries.json: " + method, e);
        }
    }
}
