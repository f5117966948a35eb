/*
 * Runs a downloaded Python script as a child process to build a dependency graph file for projects
 * that use pip. Before launching, it resolves the python executable, checks the Python and pip
 * requirements, takes the script version from an environment variable or from the client, and
 * fetches that script into a per-user cache unless it is already there. Optional attributes add
 * requirements-file, system-site-packages and system-pip flags to the command line, and the
 * project root is always the final argument. Non-zero exit codes from the script are turned into a
 * CollectionException with a matching error type and message.
 */
package com.obbevia.engine.component.collectors;

import com.google.common.collect.ImmutableMap;
import com.obbevia.api.data.evidence.CollectionErrorType;
import com.obbevia.api.data.generation.BuildSystemClientType;
import com.obbevia.engine.common.PythonFileVisitor;
import com.obbevia.engine.common.logging.LogStream;
import com.obbevia.engine.common.logging.Stage;
import com.obbevia.engine.component.CollectionException;
import com.obbevia.util.system.SystemInfo;
import com.obbevia.util.system.SystemInfoResults;
import com.obbevia.util.system.SystemItem;
import com.obbevia.util.system.SystemItemRequirementNotMetException;
import com.srcclr.sdk.LibraryGraphSerializer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The PIP collector requires Python 2.6 or later.
 */
public class PIPNativeCollector extends JsonComponentGraphNativeCollector {

    private static Logger LOGGER = LoggerFactory.getLogger( PIPNativeCollector.class );

    /**
     * Download address pattern whose single %s is filled with the version returned by
     * getDepyVersion.
     */
    private static final String DEPY = "https://download.depot.example/depy/%s/depy.py";

    /**
     * Cache root under the user's home directory, shared by every instance; getDepyFile creates it
     * the first time it is needed.
     */
    private static File srcclrHome = Paths.get( System.getProperty( "user.home" ), ".srcclr" ).toFile();

    public PIPNativeCollector( LogStream logStream, ImmutableMap<String, Object> attributes ) {
        super( logStream, "PIP", attributes );
    }

    /**
     * Checks Python first, then pip. If the system information cannot be gathered, the IOException
     * is only logged and the check passes; an unmet requirement becomes a SYSTEM
     * CollectionException.
     */
    private void testRequirements() throws CollectionException {
        SystemInfoResults results;
        try {
            results = SystemInfo.perform();
        } catch ( IOException ioe ) {
            // Don't fail the scan over a failed check; continue anyway
            LOGGER.warn( "Couldn't check the PIP collector's requirements, trying to continue anyway." );
            return;
        }

        try {
            SystemItem.PYTHON.assess( results );
            SystemItem.PIP.assess( results );
        } catch ( SystemItemRequirementNotMetException snme ) {
            throw new CollectionException( CollectionErrorType.SYSTEM, "Some system requirements for PIP scanning not met: " + snme.getMessage(), "" );
        }
    }

    @Override
    protected Process makeGraphBuildingProcess( final File projectRoot, final File graphFile ) throws CollectionException, IOException {

        final String exeName = "python";

        // Get the resolved python exe.
        final File pythonExe = CollectorUtils.resolveExeOrThrow( exeName );

        // Runs after the executable lookup, so a missing python is reported by resolveExeOrThrow
        // before any requirement message.
        testRequirements();

        // The version and cached script are settled before the process is built, so a download
        // failure surfaces as an IOException and no process is started.
        String depyVersion = getDepyVersion();
        URL depyURL = new URL( String.format( DEPY, depyVersion ) );
        File depyFile = getDepyFile( depyURL, depyVersion );

        ProcessBuilder processBuilder = new ProcessBuilder();
        processBuilder.directory( projectRoot );
        ArrayList<String> commandPieces = new ArrayList<>();
        commandPieces.addAll( Arrays.asList(
            pythonExe.getAbsolutePath(),
            depyFile.toString(),
            "--out",
            graphFile.getAbsolutePath()
        ) );

        // Optional flags go after --out and before the project root, which is appended last.
        maybeAddPipRequirementsArgument( commandPieces, attributes );
        maybeAddSystemSitePackages( commandPieces, attributes );
        maybeAddUseSystemPipArgument( commandPieces, attributes );

        commandPieces.add( projectRoot.getAbsolutePath() );
        processBuilder.command( commandPieces );

        // The process is started but not awaited; the caller owns it and reads its exit code and
        // output.
        return processBuilder.start();
    }

    @Override
    public String getName() {
        return "PIP Native Collector";
    }

    @Override
    public boolean supports( File projectPath ) {
        // True if any of the four named files is found or a configured requirements file exists,
        // even when the folder has none of the standard files.
        return CollectorUtils.fileExistsWithinFolder( projectPath, "setup.py" )
            || CollectorUtils.fileExistsWithinFolder( projectPath, "requirements.txt" )
            || CollectorUtils.fileExistsWithinFolder( projectPath, "requirements-dev.txt" )
            || CollectorUtils.fileExistsWithinFolder( projectPath, "dev-requirements.txt" )
            || attributesRequirementsFileExists();
    }

    @Override
    public boolean systemIsReady( final File dir ) {
        final String exeName = "python";

        // Both checks throw CollectionException, so either failure is logged as fatal with the
        // test command hint and ends in false.
        try {
            // Attempt to resolve the exe.
            CollectorUtils.resolveExeOrThrow( exeName );
            testRequirements();
            return true;

        } catch ( CollectionException ce ) {
            final String flavorText = String.format(
                "%s%nPlease run:%n" +
                "  srcclr test --pip%n" +
                "to confirm that your system can build and scan Python projects",
                ce.getMessage()
            );
            logStream.logFatal( "com.srcclr.engineconfig.issue", Stage.ENGINE_CONFIGURATION, flavorText, ""
            );
        }

        return false;
    }

    private boolean attributesRequirementsFileExists() {
        // The attribute must hold a File, otherwise the cast throws ClassCastException; an absent
        // attribute counts as no file.
        File file = (File)attributes.get( "PIP_REQUIREMENTS_FILE" );
        return file != null && file.exists();
    }

    @Override
    protected void handleNonZeroProcessExit( final int exitCode, final String output ) throws CollectionException {
        String errMsg = "An error occurred during Python component scanning.";
        CollectionErrorType errType = CollectionErrorType.UNKNOWN;

        // For example, exit code 101 gives SYSTEM with the version message, while 1 or any other
        // unlisted code keeps UNKNOWN and the generic message.
        switch ( exitCode ) {
            case 2:
                errType = CollectionErrorType.SYSTEM;
                errMsg = "A configuration error occurred while attempting to run a Python scan.";
                break;
            case 3:
                errType = CollectionErrorType.PACKAGE_MANAGER;
                errMsg = "An error occurred while attempting to collect Python package information.";
                break;
            case 100:
                errType = CollectionErrorType.SYSTEM;
                errMsg = "The ObbeVia scan could not successfully run Python.";
                break;
            case 101:
                // if python is not AT LEAST version 2.6...
                errType = CollectionErrorType.SYSTEM;
                errMsg = "The ObbeVia scan requires Python 2.6 or later; could not find a compatible python version.";
                break;
        }

        // Reached for every exit code, so this method never returns normally; the process output
        // travels with the exception.
        throw new CollectionException( errType, errMsg, output );
    }

    @Override
    public boolean isMethodsSupported( final File projectRoot ) {

        try {
            // Walk the project looking for python files
            final PythonFileVisitor pythonFileVisitor = new PythonFileVisitor();
            // Canonicalising resolves relative segments and links before the walk starts.
            Files.walkFileTree( Paths.get( projectRoot.getCanonicalPath() ), pythonFileVisitor );

            // Method support needs at least one file collected by the visitor.
            return !pythonFileVisitor.getFiles().isEmpty();
        } catch ( final Exception ex ) {
            logStream.log(
                "com.srcclr.evidence.info",
                    Stage.EVIDENCE_COLLECTION,
                "Unable to determine vulnerable methods support, skipping."
            );
            LOGGER.error( "Couldn't scan for python files.", ex );
            return false;
        }
    }

    static void maybeAddSystemSitePackages( List<String> commandPieces, Map<String,Object> attributes ) {
        Boolean includeSystemSitePackages = (Boolean)attributes.get( "SYSTEM_SITE_PACKAGES" );
        // A missing attribute or a false value adds no flag.
        if ( includeSystemSitePackages != null && includeSystemSitePackages.booleanValue() == true ) {
            commandPieces.add( "--system-site-packages" );
        }
    }

    static void maybeAddUseSystemPipArgument( List<String> commandPieces, Map<String,Object> attributes ) {
        Boolean useSystemPIP = (Boolean)attributes.get( "USE_SYSTEM_PIP" );
        if ( useSystemPIP != null && useSystemPIP.booleanValue() == true ) {
            commandPieces.add( "--use-system-pip" );
        }
    }

    /**
     * With no attribute nothing is added. Otherwise the path is checked in order for existence,
     * being a regular file and readability, each failure giving its own IOException message, so a
     * directory path gets the not-a-file message. On success it adds "-r" followed by the path.
     */
    static void maybeAddPipRequirementsArgument( List<String> commandPieces, Map<String,Object> attributes) throws IOException {
        File pipRequirementsFile = (File)attributes.get( "PIP_REQUIREMENTS_FILE" );
        if ( pipRequirementsFile == null ) {
            return;
        }
        String pipRequirementsFileStr = pipRequirementsFile.toString();
        if ( !pipRequirementsFile.exists() ) {
            throw new IOException( String.format(
                "The pip requirements path %s specified to the ObbeVia scan does not exist.",
                pipRequirementsFileStr
            ) );
        }
        if ( !pipRequirementsFile.isFile() ) {
            throw new IOException( String.format(
                    "The pip requirements path \"%s\" specified to the ObbeVia scan is not a file.%n" +
                    "Please point this path at the PIP requirements file itself.",
                pipRequirementsFileStr
            ) );
        }
        if ( !pipRequirementsFile.canRead() ) {
            throw new IOException( String.format(
                "The pip requirements path \"%s\" specified to the ObbeVia scan cannot be read.%n" +
                "Please check its read permissions.",
                pipRequirementsFileStr
            ) );
        }

        commandPieces.add( "-r" );
        commandPieces.add( pipRequirementsFileStr );
    }

    /**
     * Returns the cached script for this version, downloading it when absent. For version "1.2"
     * the file is depy-1.2.py in the depy subdirectory. If the subdirectory exists without that
     * file, the whole subdirectory is deleted first, so at most one cached version remains.
     */
    File getDepyFile( URL depyURL, String depyVersion ) throws IOException {
        File depyDirFile = new File( srcclrHome, "depy" );
        File depyFile = new File( depyDirFile, String.format( "depy-%s.py", depyVersion ) );

        // mkdir creates a single level, so the home directory itself must already exist.
        if ( !srcclrHome.exists() ) {
            if ( !srcclrHome.mkdir() ) {
                throw new IOException( "Could not create a .srcclr directory in the user's home directory for srcclr files!" );
            }
        }

        if ( depyDirFile.exists() ) {
            if ( depyFile.exists() ) {
                return depyFile;
            }
            FileUtils.deleteDirectory( depyDirFile );
        }

        if ( !depyDirFile.mkdir() ) {
            throw new IOException( "Could not create the depy subdirectory in the .srcclr directory!" );
        }

        URLConnection connection = depyURL.openConnection();
        // The expected size comes from the response headers and is compared with the written file
        // after the copy.
        long contentLength = connection.getContentLengthLong();

        // The output stream is closed before the length is read, so the size check sees all copied
        // bytes.
        try ( FileOutputStream depyOut = new FileOutputStream( depyFile ) ) {
            try ( InputStream depyIn = depyURL.openStream() ) {
                IOUtils.copy( depyIn, depyOut );
            }
        }

        long fileLength = depyFile.length();
        // On a size mismatch the partial file is deleted, so the next run downloads it again
        // instead of reusing it.
        if ( fileLength != contentLength ) {
            FileUtils.deleteQuietly( depyFile );
            throw new IOException( String.format(
                "Received %d bytes while getting the Python dependency graph translator, but expected %d bytes.%n" +
                "The connection was probably interrupted.",
                fileLength,
                contentLength
            ) );
        }

        // Limits the script to owner read and write.
        Files.setPosixFilePermissions(
            depyFile.toPath(),
            EnumSet.of( PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE )
        );

        return depyFile;
    }

    /**
     * The SRCCLR_DEPY_VERSION environment variable takes priority; otherwise the client is asked
     * for the PIP version matching the current graph generation.
     */
    private String getDepyVersion() throws IOException {
        String depyVersion = System.getenv( "SRCCLR_DEPY_VERSION" );
        if ( depyVersion != null ) {
            return depyVersion;
        }
        return client.getGenerationVersion(
            BuildSystemClientType.PIP,
            LibraryGraphSerializer.getCurrentGeneration()
        );
    }
}
