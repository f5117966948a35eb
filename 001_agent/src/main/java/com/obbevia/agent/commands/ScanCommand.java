/*
 * Runs the "scan" command: it picks a directory (a fresh clone of --url, the first folder
 * argument, or the working directory), builds a ScanServiceConfig from the flags, and hands it to
 * ScanService to scan and build a report. It then prints either a compact text summary or, in JSON
 * mode, the platform's registry match response with per-version method-call data spliced in.
 * Logging goes to a local stream teed with an HTTP stream, and that stream shares one random scan
 * id with the config. A clone made for a URL is deleted in a finally block whether the scan
 * succeeds or fails.
 */
package com.obbevia.agent.commands;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.util.concurrent.Runnables;
import com.obbevia.agent.FatalException;
import com.obbevia.agent.config.AgentConfig;
import com.obbevia.agent.config.ConfigException;
import com.obbevia.agent.services.ConfigService;
import com.obbevia.agent.services.ConsoleVersionService;
import com.obbevia.agent.services.LicenseService;
import com.obbevia.agent.services.ScanContainer;
import com.obbevia.agent.services.ScanService;
import com.obbevia.agent.services.ScanServiceConfig;
import com.obbevia.agent.services.ScmActionService;
import com.obbevia.agent.util.ClosableLogStream;
import com.obbevia.agent.util.HttpLogStream;
import com.obbevia.agent.util.LogLevelUtil;
import com.obbevia.agent.util.LoggerLogStream;
import com.obbevia.agent.util.PrintStreamLogStream;
import com.obbevia.agent.util.TeeLogStream;
import com.obbevia.api.client.Client;
import com.obbevia.api.client.Response;
import com.obbevia.api.data.methods.ComponentMethodMapper;
import com.obbevia.engine.common.logging.LogStream;
import com.obbevia.engine.component.git.GitCloneException;
import com.obbevia.util.io.renderers.CompactSummaryRenderer;
import com.obbevia.util.io.renderers.Renderer;
import com.obbevia.util.io.renderers.ScanReport;
import com.srcclr.sdk.Library;
import com.srcclr.sdk.LibraryGraphContainer;
import com.srcclr.sdk.LibraryVersion;
import com.srcclr.sdk.Link;
import com.srcclr.sdk.Record;
import com.srcclr.sdk.Report;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Singleton;

import joptsimple.OptionDeclarer;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class ScanCommand implements CommandLineVerb {
  /**
   * Static, so every run uses one mapper. It indents the JSON written to standard output and also
   * converts the response tree into an SDK Report.
   */
  private static final ObjectMapper MAPPER =
      new ObjectMapper().configure(SerializationFeature.INDENT_OUTPUT, true);

  private static final Logger LOGGER = LoggerFactory.getLogger(ScanCommand.class.getName());

  /**
   * Option names are registered in registerOptions and looked up as keys of the options map in
   * execute, so renaming one renames the command-line flag.
   */
  private static final String INSTALL_FIRST_OPTION = "install-first";
  private static final String JSON_OPTION = "json";
  private static final String LIST_LIBS_OPTION = "list-libs";
  private static final String NO_UPLOAD_OPTION = "no-upload";
  private static final String SKIP_COMPILE_OPTION = "skip-compile";
  private static final String URL_OPTION = "url";

  private final ConfigService configService;
  private final ConsoleVersionService versionService;
  private final LicenseService licenseService;
  private final ScanService scanService;
  private final ScmActionService scmService;

  @Inject
  public ScanCommand(ConfigService configService,
                     ConsoleVersionService versionService,
                     LicenseService licenseService,
                     ScanService scanService,
                     ScmActionService scmService) {
    this.configService = configService;
    this.licenseService = licenseService;
    this.scanService = scanService;
    this.scmService = scmService;
    this.versionService = versionService;
  }

  @Override
  public String getCommandLineName() {
    return "scan";
  }

  @Override
  public void registerOptions(OptionDeclarer options) {
    // Positional arguments are folder paths; execute uses only the first one and ignores them all
    // when --url is present.
    options.nonOptions()
      .describedAs(String.format("  FOLDER: The local directory containing your Git repository%n" +
                                 "           provide a folder-path OR a --url, but not both"));
        options.accepts(INSTALL_FIRST_OPTION, "Run the install target of your project before analyzing");
        options.accepts(JSON_OPTION, "Output the scan results in JSON format\t[PREMIUM FEATURE]");
        options.accepts(LIST_LIBS_OPTION, "Just list the libraries in use after analysis");
        options.accepts(NO_UPLOAD_OPTION, "Just match libraries, avoid the detailed reporting step");
        options.accepts(SKIP_COMPILE_OPTION, "Do NOT compile the project before analyzing");
        // withRequiredArg guarantees a value, which execute reads as the first element of the url
        // option's list.
        options.accepts(URL_OPTION, "The URL to the repository").withRequiredArg();
  }

  @Override
  public void execute(Map<String, List<?>> options, List<String> args) {
    AgentConfig config = configService.getConfiguration();
    // One id per run is given to both the HTTP log stream and the scan config, so remote logs and
    // the scan carry the same id.
    String scanId = UUID.randomUUID().toString();

    LogStream localLogStream;
    boolean showCompile;
    boolean isJsonMode = options.containsKey(JSON_OPTION);
    // JSON mode lowers the root log level to WARN, calls the license check for pro, and sends logs
    // through the SLF4J logger instead of a PrintStreamLogStream, with compile output off.
    if (isJsonMode) {
      LogLevelUtil.setRootLevel("WARN");
      licenseService.mustBePro();
      showCompile = false;
      localLogStream = new LoggerLogStream(LOGGER, false);
    } else {
      showCompile = true;
      localLogStream = new PrintStreamLogStream(showCompile);
    }

    // Every log line goes to both the local stream and an HTTP stream for this scan id; the tee is
    // closed after the report is built.
    ClosableLogStream logStream = new TeeLogStream(localLogStream, new HttpLogStream(configService, scanId));
    ScanServiceConfig.Builder builder = new ScanServiceConfig.Builder()
      .withConfig(config)
      .withScanId(scanId)
      .withLogStream(logStream);

    // Each flag maps straight onto a builder call; with neither flag the builder keeps its own
    // defaults.
    if (options.containsKey(SKIP_COMPILE_OPTION)) {
      builder.isNotCompileFirst();
    }

    if (options.containsKey(INSTALL_FIRST_OPTION)) {
      builder.isInstallFirst();
    }

    // Set on every run, true or false, so the config carries the list-only choice explicitly.
    builder.setListLibraries(options.containsKey(LIST_LIBS_OPTION));

    File scanDir;
    final Runnable scanDirCleanup;
    // --url wins over a folder argument. The URL is recorded on the config and cloned, and only
    // this branch deletes its directory afterwards.
    if (options.containsKey(URL_OPTION)) {
      String url = (String) options.get(URL_OPTION).get(0);
      builder.withRepoUrl(url);

      scanDir = cloneIntoScanDir(URI.create(url), logStream);
      scanDirCleanup = new Runnable() {
        @Override public void run() {
          // deleteQuietly reports failure by returning false instead of throwing, so a failed
          // delete only logs a warning and can't hide the scan's own result.
          if (!FileUtils.deleteQuietly(scanDir)) {
            LOGGER.warn("Unable to clean up scan directory \"{}\"", scanDir);
          }
        }
      };
    } else if (!args.isEmpty()) {
      // Non-opts are file paths
      scanDir = new File(args.get(0));
      scanDirCleanup = Runnables.doNothing();
    } else {
      // With neither --url nor a folder, the current working directory is scanned.
      scanDir = new File(System.getProperty("user.dir"));
      scanDirCleanup = Runnables.doNothing();
    }

    // Handle uploading
    boolean avoidUpload = options.containsKey(NO_UPLOAD_OPTION);
    // Upload stays on unless --no-upload is given, and even then the project config for scanDir
    // can turn it back on; e.g. --no-upload with the config check returning true still uploads.
    builder.withUpload(!avoidUpload || scanService.isVulnerableUploadInProjectConfig(scanDir));

    builder.withScanDir(scanDir);

    try {
      // Checked before scanning so a bad proxy stops the run early with a ConfigException, which
      // the catch below rethrows unchanged.
      if(!CommandUtils.checkProxySettings(config)){
        throw new ConfigException(String.format(
                "ObbeVia CLI could not reach your proxy." + "%n"
                + "Please check your proxy settings."));
      }

      ScanServiceConfig scanConfig = builder.build();
      ScanContainer scanContainer = scanService.performScan(scanConfig);
      // List mode prints one library name per line from the collected evidence and returns without
      // building a report; the finally block still runs the cleanup.
      if (options.containsKey(LIST_LIBS_OPTION)) {
        for (String library : CompactSummaryRenderer.libraries(scanContainer.getCollectionResult().getEvidence())) {
          System.out.println(library);
        }
        return;
      }
      Optional<ScanReport> optReport = scanService.buildReport(scanConfig, scanContainer);

      // A failure to close the tee is only logged at debug level so it can't stop the report from
      // printing.
      try {
        logStream.close();
      } catch (Exception e) {
        LOGGER.debug("Unable to close logStream", e);
      }

      // An absent report is treated as a failed scan.
      if (!optReport.isPresent()) {
        throw new FatalException("Unable to perform scan");
      }
      ScanReport report = optReport.get();

      final PrintStream out = System.out;
      if (isJsonMode) {
        // JSON mode sends the collected library graphs to the platform's match endpoint and prints
        // that response rather than the local report.
        Client client = CommandUtils.getObbeViaClient(config);
        LibraryGraphContainer graphs = scanContainer.getCollectionResult().getGraphs();
        URI registryMatchURI = URI.create("/registry/match");
        Response<JsonNode> response = client.jsonAPI(Client.Method.POST, registryMatchURI, graphs);
        JsonNode payload = response.getPayload();

        // add in per-record method data
        ComponentMethodMapper methodMapper = report.getMethodScanResult();
        // Method data is optional. When present, the payload is also read as an SDK Report so each
        // version's method calls can be linked to a JSON-pointer path inside this same payload.
        if (methodMapper != null) {
          Report sdkReport = MAPPER.treeToValue(payload, Report.class);
          List<Map<String, Object>> jsonVulnMethods = buildJsonVulnMethods(report, sdkReport);
          // Jackson's at() yields a missing node when there is no first record, so the isObject
          // check skips the insert instead of failing.
          JsonNode objectPayload = payload.at("/records/0");
          if (objectPayload.isObject()) {
            ((ObjectNode) objectPayload).putPOJO("vulnMethods", jsonVulnMethods);
          }
        }

        MAPPER.writeValue(out, payload);
        out.flush();
      } else {
        // Text mode renders the report with the running version and the latest known one, falling
        // back to UNKNOWN when none is available.
        String version = versionService.getConsoleVersion();
        String latestVersion = versionService.getLatestVersion().or("UNKNOWN");

        Renderer renderer =
            new CompactSummaryRenderer(version, latestVersion, out);
        renderer.accept(report);
      }
    } catch (FatalException | ConfigException e) {
      // Fatal and config errors pass through as-is to keep their message; any other failure is
      // logged with the scan directory and wrapped in a FatalException.
      throw e;
    } catch (Exception e) {
      LOGGER.error("Unable to scan directory \"{}\" because {}", scanDir, e.getMessage());
      LOGGER.debug("Scan failure debug stacktrace follows", e);
      throw new FatalException("Unable to perform scan", e, 1);
    } finally {
      // Runs on success, on failure and on the list-libs early return, either deleting the URL
      // clone or doing nothing.
      scanDirCleanup.run();
    }
  }

  /**
   * Builds one entry per version in the method scan result, shaped as {"calls": ..., "links":
   * [{"ref": path}]}, where path points at the matching version in sdkReport. Versions with no
   * match are skipped, so the list can be shorter than the method data, or empty. LinkedHashMap
   * keeps "calls" before "links" in the output.
   */
  private List<Map<String, Object>> buildJsonVulnMethods(ScanReport scanReport, Report sdkReport) {
    List<Map<String, Object>> jsonVulnMethods = new LinkedList<>();

    for (ComponentMethodMapper.ComponentContext context : scanReport.getMethodScanResult()) {
      Long componentId = context.getComponentId();

      for (ComponentMethodMapper.VersionMethodData versionMethodData : context) {
        String version = versionMethodData.getVersion();
        String platform = versionMethodData.getPlatform();
        // The platform follows a ::: separator only when it is non-empty; e.g. version 1.2.3 on
        // platform jar gives 1.2.3:::jar, and 1.2.3 with no platform stays 1.2.3.
        String instanceVersion = version + (Strings.isNullOrEmpty(platform)? "" : ":::" + platform);

        String path = generatePathFor(sdkReport, componentId, instanceVersion);
        if (path == null) {
          continue;
        }

        Map<String, Object> methodMap = new LinkedHashMap<>();
        methodMap.put("calls", versionMethodData.getMethodCallData());

        Map<String, String> link = Collections.singletonMap("ref", path);
        List<Map<String, String>> links = Collections.singletonList(link);

        methodMap.put("links", links);
        jsonVulnMethods.add(methodMap);
      }
    }
    return jsonVulnMethods;
  }

  /**
   * Searches only the first record for the first library version whose html link contains
   * registry/libraries/<componentId>?version=<versionString> and returns its pointer path, or null
   * when there are no records or no match. E.g. component 42 with 1.2.3:::jar found at library 4,
   * version 0 gives /records/0/libraries/4/versions/0.
   */
  @Nullable
  private String generatePathFor(Report report, long componentId, String versionString) {
    if (report.getRecords().isEmpty()) {
      // we really shouldn't get here
      return null;
    }
    String pattern = String.format("registry/libraries/%s?version=%s", componentId, versionString);

    Integer libIndex = null, instanceIndex = null;

    Record record = report.getRecords().get(0);
    // Copied into lists so each library and version can be addressed by the index that goes into
    // the returned path.
    List<Library> libraries = new ArrayList<>(record.getLibraries());
    for (int i = 0; i < libraries.size(); ++i) {
      Library lib = libraries.get(i);
      List<LibraryVersion> versions = new ArrayList<>(lib.getVersions());
      for (int j = 0; j < versions.size(); ++j) {
        LibraryVersion libVersion = versions.get(j);
        for (Link link : libVersion.getLinks()) {
          if (link.getRel().equals("html")) {
            // This is a substring test on the href. The break only leaves the link loop; the two
            // null checks below end the version and library loops.
            if (link.getHref().contains(pattern)) {
              libIndex = i;
              instanceIndex = j;
              break;
            }
          }
        }
        if (instanceIndex != null) break;
      }
      if (libIndex != null) break;
    }

    if (libIndex == null || instanceIndex == null) {
      return null;
    }
    return String.format("/records/0/libraries/%s/versions/%s", libIndex, instanceIndex);
  }

  /**
   * Clones repoUrl through ScmActionService and returns the clone's canonical path, keeping the
   * raw path if canonicalisation fails. Each clone failure becomes a FatalException; auth errors
   * get their own message and drop the cause, while other errors keep it.
   */
  private File cloneIntoScanDir(URI repoUrl, LogStream logStream) {
    try {

      File scanDir = scmService.clone(repoUrl, logStream);
      try {
        scanDir = scanDir.getCanonicalFile();
      } catch (IOException e) {
        LOGGER.debug("Kaboom", e);
        LOGGER.warn("Unable to standardize filesystem path because {};\n" +
                        "scanning will continue with the provided one",
                    e.getMessage());
      }
      return scanDir;

    } catch (GitCloneException ex) {
      if (ex.isAuthError()) {
        String msg = String.format(
          "Unable to clone \"%s\", an authentication error occurred. ", repoUrl);
        throw new FatalException(msg, 2);
      } else {
        // any other kind of gitex
        String msg = String.format("Unable to clone \"%s\"", repoUrl);
        throw new FatalException(msg, ex, 2);
      }
    } catch (Exception e) {
      String msg = String.format("Unable to clone \"%s\"", repoUrl);
      throw new FatalException(msg, e, 2);
    }
  }
}
