package com.obbevia.engine.component.collectors;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.obbevia.api.data.generation.BuildSystemClientType;
import com.obbevia.engine.common.logging.LogStream;
import com.obbevia.engine.common.logging.Stage;
import com.obbevia.engine.component.CollectionException;
import com.obbevia.engine.component.Utils;
import com.srcclr.sdk.LibraryGraphSerializer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nullable;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Native Maven collector.
 *
 * Finds 'mvn' (or falls back to a bundled Maven wrapper), runs 'com.srcclr:srcclr-maven-plugin:scan'
 * and reads the component graph JSON the plugin writes.
 */
public final class MavenNativeCollector extends JsonComponentGraphNativeCollector {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(MavenNativeCollector.class);
    
    private static final String PLUGIN_VERSION_ENV = "SRCCLR_MAVEN_VERSION";
    
    /**
     * Not final, so code in this package can point the wrapper cache at another home directory.
     */
    static File srcclrHome = Paths.get(System.getProperty("user.home"), ".srcclr").toFile();
    
    /**
     * Picks both the bundled archive name and the cache subfolder, so a new value extracts a fresh
     * copy next to older ones.
     */
    static final String MAVEN_WRAPPER_VERSION = "0.1.4";
    
    public MavenNativeCollector(LogStream logStream, ImmutableMap<String, Object> attributes) {
        super(logStream, "Maven", attributes);
    }
    
    @Override
    public String getName() {
        return "Maven Native Collector";
    }
    
    @Override
    public boolean supports(File projectPath) {
        return CollectorUtils.fileExistsWithinFolder(projectPath, "pom.xml");
    }
    
    @Override
    public boolean systemIsReady(File dir) {
        // This hint is passed to the executable lookups and ends up in the fatal message when no
        // Maven can be found.
        String flavorText = String.format("Please run:%n  srcclr test --maven%n" + "to confirm that your system can build and scan Maven projects");
        try {
            // No builder is passed, so no environment is set. If no mvn is on the path, this check
            // still extracts the bundled wrapper.
            resolveMvnOrThrow(null, flavorText);
            return true;
        } catch (CollectionException e) {
            logStream.logFatal("com.srcclr.engineconfig.issue", Stage.ENGINE_CONFIGURATION, e.getMessage(), "");
            return false;
        }
    }
    
    @Override
    protected Process makeGraphBuildingProcess(File projectRoot, File graphFile) throws CollectionException, IOException {
        ProcessBuilder pb = new ProcessBuilder();
        // This must be the same builder that is started later. The wrapper fallback writes
        // MAVEN_BASEDIR into its environment.
        File mavenFile = resolveMvnOrThrow(pb, "");
        pb.directory(projectRoot);
        pb.redirectErrorStream(true);
        List<String> commands = Lists.newArrayList(mavenFile.getAbsolutePath());
        
        // The null default keeps a missing attribute null instead of turning it into the text
        // "null".
        String customCommand = Objects.toString(attributes.get("CUSTOM_MAVEN_COMMAND"), null);
        boolean compile = Objects.equals(Boolean.TRUE, attributes.get("COMPILE_FIRST"));
        boolean install = Objects.equals(Boolean.TRUE, attributes.get("INSTALL_FIRST"));
        
        // A custom command replaces every compile/install flag below. It is split on runs of
        // whitespace with no quoting rules, so "clean  -Pci" becomes "clean" and "-Pci".
        if (customCommand != null) {
            commands.addAll(Lists.newArrayList(customCommand.split("\\s+")));
        } else {
            // When both flags are set, compile comes before install, and the skip options are
            // added only once.
            if (compile || install) {
                logStream.log("com.srcclr.evidence.info", Stage.EVIDENCE_COLLECTION, "Setting up compile/install step.");
                if (compile) {
                    commands.add("compile");
                }
                if (install) {
                    commands.add("install");
                }
                commands.add("-Dcheckstyle.skip=true");
                commands.add("-e");
                commands.add("-DskipTests");
                commands.add("-DskipITs");
                commands.add("-Dmaven.test.skip=true");
                commands.add("--fail-fast");
                commands.add("--nsu");
                commands.add("--batch-mode");
                commands.add("-Denforcer.skip=true");
            }
        }
        // The scan goal and output file are always appended, even after a custom command, so the
        // plugin runs on every path.
        String pluginVersion = getPluginVersion();
        commands.add(String.format("com.srcclr:srcclr-maven-plugin:%s:scan", pluginVersion));
        
        // Add an argument to store the component graph results JSON.
        commands.add("-DheadlessOutputFile=" + graphFile);
        
        pb.command(commands);
        Utils.logExecutable("Maven", commands, LOGGER, logStream);
        return pb.start();
    }
    
    /**
     * Lookup order is the CUSTOM_MAVEN_EXEC attribute, then mvn on the path, then the bundled
     * wrapper. When pb is null, only availability is checked.
     */
    private File resolveMvnOrThrow(@Nullable ProcessBuilder pb, String flavorText) throws CollectionException {
        
        String exeName = "mvn";
        
        //Check if the customer has a custom maven executable specified
        String mavenPath = (String) attributes.get("CUSTOM_MAVEN_EXEC");
        // An empty attribute counts as unset, so the lookup falls through to the path.
        if (!Strings.isNullOrEmpty(mavenPath)) {
            return CollectorUtils.ensureExistsAndExecutable(new File(mavenPath), flavorText);
        }
        
        //First we'll try to find a global maven
        try {
            // We have a globally installed maven
            return CollectorUtils.resolveExeOrThrow(exeName, flavorText);
        } catch (CollectionException e) {
            
            LOGGER.debug("Unable to resolve system Maven, trying the wrapper", e);
            
            try {
                File mvnw = getOrCreateMvnWrapperFile();
                if (pb != null) {
                    Map<String, String> envMap = pb.environment();
                    // Points the wrapper at its own extracted directory, not at the project root.
                    envMap.put("MAVEN_BASEDIR", mvnw.getParent());
                }
                return mvnw;
            } catch (IOException | UnsupportedOperationException ioe) {
                // The extraction error, or a file system without POSIX permissions, is only logged.
                // The caller gets the original "mvn not found" exception, which carries the hint text.
                LOGGER.debug("Unable to extract Maven wrapper, good luck", ioe);
                // throw the original exception if everything's gone wrong
                throw e;
            }
        }
    }
    
    /**
     * Only regular file entries are written. Their directories come from the entry paths, which
     * are resolved under destDir.
     */
    private void untarArchiveToDir(final TarArchiveInputStream stream, final File destDir) throws IOException {
        TarArchiveEntry entry;
        while ((entry = stream.getNextTarEntry()) != null) {
            if (entry.isFile()) {
                File entryFile = new File(entry.getName());
                File destFile = new File(destDir, entryFile.toString());
                FileUtils.forceMkdir(destFile.getParentFile());
                try (final FileOutputStream fileOutputStream = new FileOutputStream(destFile)) {
                    IOUtils.copy(stream, fileOutputStream);
                }
            }
        }
    }
    
    /**
     * Uses mkdir, not mkdirs, so the parent must already exist; that is why the caller creates
     * each level in order. Any existing path passes, even a plain file.
     */
    private void createDirectory(final File file) throws IOException {
        if (!file.exists()) {
            if (!file.mkdir()) {
                throw new IOException(String.format("Could not create the file %s!", file.toString()));
            }
        }
    }
    
    @VisibleForTesting
    File getOrCreateMvnWrapperFile() throws IOException {
        // Make sure there's an srcclr home dir
        createDirectory(srcclrHome);
        
        // Set up a mvnw home directory
        // This will set the mvnw home directory at $HOME/.srcclr/mvnw
        final File mvnwDir = new File(srcclrHome, "mvnw");
        createDirectory(mvnwDir);
        
        // Create the mvnw directory based on its version
        // This will set the mvnw script at $HOME/.srcclr/mvnw/maven-wrapper-<version>/mvnw
        final File mvnwVersionDir = new File(mvnwDir, String.format("maven-wrapper-%s", MAVEN_WRAPPER_VERSION));
        createDirectory(mvnwVersionDir);
        final File mvnwFile = new File(mvnwVersionDir, "mvnw");
        
        // Check if mvnw file already exists
        if (mvnwFile.exists()) {
            return mvnwFile;
        }
        
        // If it doesn't exist, untar it from our resources directory
        // and store the resources in our home directory
        try (final InputStream tarGzMvnwInStream = getClass().getClassLoader()
                                                        .getResourceAsStream(String.format("io/takari/maven-wrapper-%s.tar.gz", MAVEN_WRAPPER_VERSION))) {
            try (final GzipCompressorInputStream gzipInputStream = new GzipCompressorInputStream(tarGzMvnwInStream)) {
                try (final TarArchiveInputStream tarArchiveInputStream = new TarArchiveInputStream(gzipInputStream)) {
                    // The archive is extracted into mvnwDir, not the version folder. Its entries
                    // must begin with maven-wrapper-<version>/ so that mvnwFile exists afterwards.
                    untarArchiveToDir(tarArchiveInputStream, mvnwDir);
                }
            }
        }
        // Make the wrapper script executable
        Files.setPosixFilePermissions(mvnwFile.toPath(),
                                      EnumSet.of(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE, PosixFilePermission.OWNER_EXECUTE));
        return mvnwFile;
    }
    
    /**
     * If the environment variable is set at all, it overrides the version requested from the API.
     */
    private String getPluginVersion() throws IOException {
        // Check if the environment variable override is specified
        String envVersion = System.getenv(PLUGIN_VERSION_ENV);
        if (envVersion != null) {
            return envVersion;
        }
        
        // grab the version of the plugin the API wants
        return client.getGenerationVersion(BuildSystemClientType.MAVEN, LibraryGraphSerializer.getCurrentGeneration());
    }
}
