/*
 * Groups library matches by the id of their component library and turns them into a read-only
 * snapshot of libraries and their matches. Matches are fed one at a time to the Builder, which
 * drops those without artifacts or without a usable library id. The build method then copies the
 * collected data.
 */
package com.obbevia.agent.results;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.obbevia.api.data.artifact.LibraryMatchWithArtifactsApiModel;
import com.obbevia.api.data.evidence.LibraryModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScanVulnerabilities {

    private static final Logger LOGGER = LoggerFactory.getLogger(ScanVulnerabilities.class.getName());

    public static class Builder {
        Map<Long, LibraryModel> libs = new HashMap<>();
        Map<Long, List<LibraryMatchWithArtifactsApiModel>> matches = new HashMap<>();

        public Builder withMatch(LibraryMatchWithArtifactsApiModel match) {

            // if there are no artifacts associated with the match, then we can't really report a vulnerability since we don't have
            // the information which tells us what version we matched. make sure we return this meaningless match w/o adding it.
            if (match.getArtifacts().isEmpty()) {
                return this;
            }

            LibraryModel lib = match.getComponent();

            if (lib == null || lib.getId() == null) {
                LOGGER.warn("Couldn't add match with an empty or null lib/lib.id: " + match.getEvidence());
                return this;
            }

            // The first model seen for an id is kept, and later matches with the same id only join
            // its list. For matches A and B on library 7 and C on library 9, matches ends as {7:
            // [A, B], 9: [C]}.
            if (!libs.containsKey(lib.getId())) {
                libs.put(lib.getId(), lib);
                matches.put(lib.getId(), new ArrayList<LibraryMatchWithArtifactsApiModel>());
            }

            matches.get(lib.getId()).add(match);

            return this;
        }

        public ScanVulnerabilities build() {
            // Each list becomes an ImmutableList copy, so matches added to the builder after build
            // do not reach the built object, though the outer map itself stays a mutable HashMap.
            Map<Long, List<LibraryMatchWithArtifactsApiModel>> matches = new HashMap<>();

            for (Map.Entry<Long, List<LibraryMatchWithArtifactsApiModel>> entry : this.matches.entrySet()) {
                matches.put(entry.getKey(), ImmutableList.copyOf(entry.getValue()));
            }

            Map<Long, LibraryModel> libs = ImmutableMap.copyOf(this.libs);

            return new ScanVulnerabilities(libs, matches);
        }
    }

    private final Map<Long, LibraryModel> libs;
    private final Map<Long, List<LibraryMatchWithArtifactsApiModel>> matches;

    /**
     * The maps are stored as given, without copying.
     */
    public ScanVulnerabilities(Map<Long, LibraryModel> libs, Map<Long, List<LibraryMatchWithArtifactsApiModel>> matches) {
        this.libs = libs;
        this.matches = matches;
    }

    public Map<Long, LibraryModel> getLibs() {
        return libs;
    }

    public Map<Long, List<LibraryMatchWithArtifactsApiModel>> getMatches() {
        return matches;
    }
}
