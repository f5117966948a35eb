/*
 * Prints a scan's summary to the given stream in a fixed order: header rows, library and
 * vulnerability counts, the vulnerable libraries with their vulnerabilities, the call chains, the
 * report link and an update note. accept first folds every matched component of the report into a
 * ScanVulnerabilities, whose libs and matches maps share one key per library, and the later steps
 * read both maps. The overloaded describe helpers turn coordinates, libraries, methods and call
 * chains into text. The only state is the three final fields set by the constructor, so one
 * instance can render any number of reports.
 */
package com.obbevia.util.io.renderers;

import com.github.zafarkhaja.semver.Version;
import com.obbevia.agent.results.ScanVulnerabilities;
import com.obbevia.api.data.artifact.LibraryArtifactApiModel;
import com.obbevia.api.data.artifact.LibraryMatchWithArtifactsApiModel;
import com.obbevia.api.data.evidence.Coordinates;
import com.obbevia.api.data.evidence.Evidence;
import com.obbevia.api.data.evidence.LibraryInstanceModel;
import com.obbevia.api.data.evidence.LibraryModel;
import com.obbevia.api.data.match.ConsoleUploadStatus;
import com.obbevia.api.data.match.MatchResponse;
import com.obbevia.api.data.methods.ComponentMethodMapper;
import com.obbevia.api.data.methods.MethodCallData;
import com.obbevia.api.data.methods.MethodModel;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Prints a scan's summary: what was scanned, the libraries found, the vulnerable ones with their
 * vulnerabilities, the vulnerable-method call chains found, the upload link and an update note.
 */
public class CompactSummaryRenderer implements Renderer {

    private static final Logger LOGGER = LoggerFactory.getLogger(CompactSummaryRenderer.class);

    /**
     * Pads each label to 26 columns, left-aligned, then the value and a platform line break, so
     * "Scanned:" is followed by 18 spaces.
     */
    private static final String ROW = "%-26s%s%n";

    private final String version;
    private final String latest;
    private final PrintStream out;

    /**
     * @param version the agent's version
     * @param latest  the latest released version, or a text that is no version when unknown
     * @param out     where the summary goes
     */
    public CompactSummaryRenderer(String version, String latest, PrintStream out) {
        this.version = version;
        this.latest = latest;
        this.out = out;
    }

    @Override
    public void accept(ScanReport report) {
        final MatchResponse match = report.getMatchResponse();
        // Feeding each component to the builder gives libs and matches keyed alike, which
        // printVulnerabilities relies on when it looks a library's matches up by the libs key.
        final ScanVulnerabilities.Builder vulnBuilder = new ScanVulnerabilities.Builder();
        for (LibraryMatchWithArtifactsApiModel component : match.getComponents()) {
            vulnBuilder.withMatch(component);
        }
        final ScanVulnerabilities vulnerabilities = vulnBuilder.build();

        out.printf("%nSummary Report%n");
        out.printf(ROW, "Scanned:", report.getScanPath());
        out.printf(ROW, "Analysis time:", report.getDuration() + " seconds");
        // The line count is nullable, and the row is left out rather than printed as null.
        if (report.getLineCount() != null) {
            out.printf(ROW, "Lines of code:", report.getLineCount());
        }
        out.println();
        // Counts distinct descriptions, not evidence items, so two items with the same coordinates
        // count once; evidence with neither coordinates nor a file name is not counted.
        out.printf(ROW, "Libraries found:", libraries(report.getEvidence()).size());
        out.printf(ROW, "Vulnerable libraries:", vulnerabilities.getLibs().size());
        // Vulnerabilities are made unique per library only: a library whose matches carry
        // artifacts {1, 2} and {2, 3} adds 3, and an artifact shared by two libraries is counted
        // in both.
        out.printf(ROW, "Vulnerabilities:", countVulnerabilities(vulnerabilities));

        printVulnerabilities(vulnerabilities);
        printCallChains(report.getMethodScanResult(), vulnerabilities.getLibs());

        // The link only appears when the console upload succeeded.
        if (match.getConsoleUploadStatus() == ConsoleUploadStatus.SUCCESS) {
            out.println();
            out.printf(ROW, "Full report details:",
                report.getAppBase().resolve("/scans/" + report.getScanConfig().getScanId()));
        }

        // isNewer gives false when either text does not parse, so an unknown latest version prints
        // no note.
        if (isNewer(latest, version)) {
            out.printf("%nVersion %s of the agent is released (this is %s). Please update.%n", latest, version);
        }
        out.flush();
    }

    /**
     * @return each library the evidence names, once, as "type name version" (a file's name when
     *         the evidence has no coordinates)
     */
    public static SortedSet<String> libraries(Collection<Evidence> evidence) {
        // TreeSet both drops duplicates and sorts the descriptions as text.
        final SortedSet<String> result = new TreeSet<>();
        for (Evidence e : evidence) {
            final Coordinates c = e.getCoordinates();
            if (c != null) {
                // A missing coordinate type yields a description without the type prefix.
                result.add(describe(c.getCoordinateType() == null ? null : c.getCoordinateType().name(),
                                    c.getCoordinate1(), c.getCoordinate2(), c.getVersion()));
            } else if (e.getFilename() != null) {
                result.add(e.getFilename());
            }
        }
        return result;
    }

    /**
     * Builds "type c1:c2 version": ("MAVEN", "g", "a", "1.0") gives "maven g:a 1.0", a null type
     * gives "g:a 1.0", and an empty coordinate2 gives "maven g 1.0".
     */
    private static String describe(String type, String coordinate1, String coordinate2, String version) {
        final StringBuilder sb = new StringBuilder();
        if (type != null) {
            // Locale.ROOT keeps lower-casing independent of the default locale, such as a Turkish
            // one.
            sb.append(type.toLowerCase(Locale.ROOT)).append(' ');
        }
        sb.append(coordinate1);
        if (StringUtils.isNotEmpty(coordinate2)) {
            sb.append(':').append(coordinate2);
        }
        if (StringUtils.isNotEmpty(version)) {
            sb.append(' ').append(version);
        }
        return sb.toString();
    }

    private static String describe(LibraryModel lib) {
        // The version is left out because printVulnerabilities prints the matched versions after
        // the name.
        return describe(lib.getCoordinateType(), lib.getCoordinate1(), lib.getCoordinate2(), null);
    }

    private static int countVulnerabilities(ScanVulnerabilities vulnerabilities) {
        int count = 0;
        for (List<LibraryMatchWithArtifactsApiModel> matches : vulnerabilities.getMatches().values()) {
            count += artifactsOf(matches).size();
        }
        return count;
    }

    /**
     * @return the vulnerabilities of a library's matches, once each (by id)
     */
    private static Collection<LibraryArtifactApiModel> artifactsOf(List<LibraryMatchWithArtifactsApiModel> matches) {
        // LinkedHashMap keeps first-seen order, and putIfAbsent keeps the first artifact seen for
        // each id.
        final Map<Long, LibraryArtifactApiModel> result = new LinkedHashMap<>();
        for (LibraryMatchWithArtifactsApiModel match : matches) {
            for (LibraryArtifactApiModel artifact : match.getArtifacts()) {
                result.putIfAbsent(artifact.getId(), artifact);
            }
        }
        return result.values();
    }

    private void printVulnerabilities(ScanVulnerabilities vulnerabilities) {
        if (vulnerabilities.getLibs().isEmpty()) {
            return;
        }
        out.printf("%nVulnerable libraries:%n");
        for (Map.Entry<Long, LibraryModel> entry : vulnerabilities.getLibs().entrySet()) {
            final List<LibraryMatchWithArtifactsApiModel> matches = vulnerabilities.getMatches().get(entry.getKey());
            // Versions come from every instance of every match, with duplicates dropped and sorted
            // as text, so 1.10 sorts before 1.9.
            final SortedSet<String> versions = new TreeSet<>();
            for (LibraryMatchWithArtifactsApiModel match : matches) {
                for (LibraryInstanceModel instance : match.getComponent().getInstances()) {
                    if (instance.getLibraryVersion() != null) {
                        versions.add(instance.getLibraryVersion());
                    }
                }
            }
            // Prints, for example, "  maven commons-collections:commons-collections 3.2.1", then
            // one "    #id title" line per unique vulnerability.
            out.printf("  %s %s%n", describe(entry.getValue()), StringUtils.join(versions, ", "));
            for (LibraryArtifactApiModel artifact : artifactsOf(matches)) {
                out.printf("    #%s %s%n", artifact.getId(), artifact.getTitle());
            }
        }
    }

    private void printCallChains(ComponentMethodMapper methods, Map<Long, LibraryModel> libs) {
        // A null mapper means no method scan ran; both cases print no heading.
        if (methods == null || methods.isEmpty()) {
            return;
        }
        out.printf("%nVulnerable methods called (call chains):%n");
        for (ComponentMethodMapper.ComponentContext component : methods) {
            final LibraryModel lib = libs.get(component.getComponentId());
            // A component missing from the vulnerable libraries is shown by its id, as "library
            // #7".
            final String name = lib != null ? describe(lib) : "library #" + component.getComponentId();
            for (ComponentMethodMapper.VersionMethodData versionData : component) {
                for (MethodCallData data : versionData.getMethodCallData()) {
                    // Methods without chains are skipped, so no method line is printed without
                    // chains under it.
                    if (data.getCallChains().isEmpty()) {
                        continue;
                    }
                    out.printf("  %s %s: %s%n", name, versionData.getVersion(), describe(data.getMethod()));
                    for (List<MethodCallData.Call> chain : data.getCallChains()) {
                        out.printf("    %s%n", describe(chain));
                    }
                }
            }
        }
    }

    /**
     * @return the chain as "caller:line -> ... -> vulnerable method"
     */
    private static String describe(List<MethodCallData.Call> chain) {
        // One step per call, plus one for the final callee.
        final List<String> steps = new ArrayList<>(chain.size() + 1);
        for (MethodCallData.Call call : chain) {
            // A line number is added only when positive.
            steps.add(describe(call.getCaller()) + (call.getLineNumber() > 0 ? ":" + call.getLineNumber() : ""));
        }
        if (!chain.isEmpty()) {
            // The last call's callee closes the chain: calls A.m at 12 into B.n, then B.n at 30
            // into C.v, give "A.m:12 -> B.n:30 -> C.v" (with descriptors); an empty chain gives
            // "".
            steps.add(describe(chain.get(chain.size() - 1).getCallee()));
        }
        return StringUtils.join(steps, " -> ");
    }

    private static String describe(MethodModel method) {
        // Class names come with slashes: "org/x/Foo", "bar", "(I)V" gives "org.x.Foo.bar(I)V", and
        // a null descriptor adds nothing.
        return method.getClassName().replace('/', '.') + "." + method.getMethodName()
            + StringUtils.defaultString(method.getDescriptor());
    }

    private static boolean isNewer(String candidate, String current) {
        try {
            // Both texts must parse as semantic versions; only a strictly greater candidate counts
            // as newer.
            return Version.valueOf(candidate).greaterThan(Version.valueOf(current));
        } catch (RuntimeException e) {
            // Passing the exception last lets SLF4J log its stack trace along with the two values.
            LOGGER.debug("Unable to compare versions \"{}\" and \"{}\"", candidate, current, e);
            return false;
        }
    }
}
