// Stand-in for the build plugin the agent's Maven collector runs
// (com.srcclr:srcclr-maven-plugin:<version>:scan -DheadlessOutputFile=<file>): it writes the
// project's resolved dependency tree as the graph JSON that LibraryGraphSerializer.read takes.
package com.srcclr.maven;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.maven.artifact.Artifact;
import org.apache.maven.execution.MavenSession;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.plugins.annotations.ResolutionScope;
import org.apache.maven.project.MavenProject;

/**
 * Writes {"graphs":[G...]} to headlessOutputFile: one top graph per reactor project (the project's
 * own coordinates, its dependencies as directs, recursively). The goal runs once per module; each
 * run rewrites the file with the graphs of all modules seen so far in this build.
 */
@Mojo(name = "scan", requiresDependencyCollection = ResolutionScope.TEST, threadSafe = true)
public class ScanMojo extends AbstractMojo {

    /** Graphs of the reactor projects done so far in this build, by project id. */
    private static final Map<String, String> GRAPHS = new LinkedHashMap<>();

    @Parameter(property = "headlessOutputFile", required = true)
    private File headlessOutputFile;

    @Parameter(defaultValue = "${project}", readonly = true, required = true)
    private MavenProject project;

    @Parameter(defaultValue = "${session}", readonly = true, required = true)
    private MavenSession session;

    @Override
    public void execute() throws MojoExecutionException {
        String graph = projectGraph();
        String json;
        synchronized (GRAPHS) {
            // The first reactor project starts a new build: forget graphs of an earlier one.
            if (project == session.getProjects().get(0)) {
                GRAPHS.clear();
            }
            GRAPHS.put(project.getId(), graph);
            json = "{\"graphs\":[" + String.join(",", GRAPHS.values()) + "]}";
        }
        try {
            Files.write(headlessOutputFile.toPath(), json.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new MojoExecutionException("Couldn't write " + headlessOutputFile + ": " + e.getMessage(), e);
        }
        getLog().info("Wrote the dependency graph of " + project.getId() + " to " + headlessOutputFile);
    }

    /**
     * The tree is rebuilt from the resolved artifacts' dependency trails: the trail's second to
     * last element is the artifact's parent, its first the project itself.
     */
    private String projectGraph() {
        Map<String, List<Artifact>> children = new LinkedHashMap<>();
        String rootId = project.getArtifact().getId();
        for (Artifact artifact : project.getArtifacts()) {
            List<String> trail = artifact.getDependencyTrail();
            String parentId = trail == null || trail.size() < 2 ? rootId : trail.get(trail.size() - 2);
            children.computeIfAbsent(parentId, k -> new ArrayList<>()).add(artifact);
        }
        String filename = pomFilename();
        StringBuilder sb = new StringBuilder();
        node(sb, project.getGroupId(), project.getArtifactId(), project.getVersion(), null, rootId, children, filename);
        return sb.toString();
    }

    private void node(StringBuilder sb, String groupId, String artifactId, String version, String scope, String id,
                      Map<String, List<Artifact>> children, String filename) {
        sb.append("{\"coords\":{\"coordinateType\":\"MAVEN\",\"coordinate1\":").append(str(groupId))
          .append(",\"coordinate2\":").append(str(artifactId))
          .append(",\"version\":").append(str(version))
          .append(",\"scope\":").append(str(scope))
          .append(",\"platform\":null},\"directs\":[");
        List<Artifact> directs = children.remove(id);
        if (directs != null) {
            for (int i = 0; i < directs.size(); i++) {
                Artifact a = directs.get(i);
                if (i > 0) {
                    sb.append(',');
                }
                node(sb, a.getGroupId(), a.getArtifactId(), a.getBaseVersion(), a.getScope(), a.getId(), children, filename);
            }
        }
        sb.append("],\"filename\":").append(str(filename))
          .append(",\"lineNumber\":null,\"sha1\":null,\"sha2\":null,\"bytecodeHash\":null}");
    }

    /** The module's pom.xml, relative to the folder the build was started in. */
    private String pomFilename() {
        File pom = project.getFile();
        File base = new File(session.getExecutionRootDirectory());
        return base.toPath().toAbsolutePath().relativize(pom.toPath().toAbsolutePath()).toString();
    }

    private static String str(String s) {
        if (s == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.append('"').toString();
    }
}
