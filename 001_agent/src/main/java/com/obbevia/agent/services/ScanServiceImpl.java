/*
 * Runs a dependency scan over a local directory and turns what it finds into a report. performScan
 * builds a ComponentEngine from the agent config plus an optional per-project JSON file in the
 * scanned directory. It then records the start time, license data, git metadata and the collected
 * evidence in a ScanContainer. buildReport must come after it, since it reads that container: it
 * sends the evidence to MatchService, warns when the upload status is not SUCCESS, and builds a
 * ScanReport that carries method-level results only when both the match and the engine support
 * vulnerable methods. handleScanError reports a CollectionException as a fatal log entry with a
 * trimmed error log.
 */
package com.obbevia.agent.services;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.obbevia.agent.FatalException;
import com.obbevia.agent.commands.CommandUtils;
import com.obbevia.agent.config.AgentConfig;
import com.obbevia.agent.config.PerProjectConfig;
import com.obbevia.agent.results.CallChainsConsumer;
import com.obbevia.agent.util.LogFileTrimmer;
import com.obbevia.api.data.LicenseData;
import com.obbevia.api.data.evidence.Coordinates;
import com.obbevia.api.data.evidence.Evidence;
import com.obbevia.api.data.git.MetaGit;
import com.obbevia.api.data.match.ConsoleUploadStatus;
import com.obbevia.api.data.match.MatchResponse;
import com.obbevia.engine.common.logging.LogStream;
import com.obbevia.engine.common.logging.Stage;
import com.obbevia.engine.component.CollectionException;
import com.obbevia.engine.component.CollectionResult;
import com.obbevia.engine.component.ComponentEngine;
import com.obbevia.engine.component.ComponentEngineBuilder;
import com.obbevia.engine.methods.VulnerableMethodsCollator;
import com.obbevia.engine.methods.VulnerableMethodsCollatorImpl;
import com.obbevia.util.config.ConfigException;
import com.obbevia.util.config.ScanConfig;
import com.obbevia.util.io.GitUtils;
import com.obbevia.util.io.renderers.ScanReport;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton, so the cached console version below is shared by every scan that runs through this
 * instance.
 */
@Singleton
public class ScanServiceImpl implements ScanService {
  private static final Logger LOGGER = LoggerFactory.getLogger(ScanServiceImpl.class);
  /**
   * One Jackson mapper serves three jobs: printing the match and collection results as JSON at
   * debug level, and reading the per-project config file.
   */
  private static final ObjectMapper MAPPER = new ObjectMapper();

  private final ConfigService configService;

  private final ConsoleVersionService versionService;

  private final MatchService matchService;

  private final LicenseService licenseService;

  /**
   * Console version, fetched on the first scan only and kept on this instance for later calls.
   */
  private String version;

  @Inject
  public ScanServiceImpl(ConfigService configService,
                         ConsoleVersionService versionService,
                         LicenseService licenseService,
                         MatchService matchService) {
    this.configService = configService;
    this.versionService = versionService;
    this.licenseService = licenseService;
    this.matchService = matchService;
  }

  /**
   * Returns absent when collection found no evidence, so callers must handle a scan that has no
   * report. Otherwise the report is present even if the upload to the console failed.
   */
  @Override
  public Optional<ScanReport> buildReport(@Nonnull ScanServiceConfig scanConfig,
                                          @Nonnull ScanContainer scanContainer)
      throws IOException {

    LogStream logStream = scanConfig.logStream;
    PrintStream out = System.out;
    PrintStream err = System.err;
    CollectionResult result = scanContainer.getCollectionResult();
    MetaGit metaGit = scanContainer.getMetaGit();
    AgentConfig config = scanConfig.config;

    // Whether the engine can trace vulnerable methods. It is passed to the matcher, and together
    // with the match's own flag it is required before any call-chain analysis runs.
    boolean engineCanFindVM = result.isMethodsSupported();

    URI baseUri = config.getApiUrl();

    ImmutableSet<Evidence> evidence = result.getEvidence();

    // Null evidence and empty evidence are treated alike and both fall through to the no-component
    // warning.
    if (null != evidence && !evidence.isEmpty()) {
      // Match evidence against srcclr api.
      long matchingStart = System.currentTimeMillis();
      LOGGER.info("-> Attempting to match evidence using the ObbeVia API...");
      MatchResponse match = matchService.match(scanConfig, result,
          engineCanFindVM, metaGit, logStream);
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Match := {}", MAPPER.writeValueAsString(match));
      }

      /* We now match even if there's a problem creating or fetching a Repo */
      ConsoleUploadStatus uploadStatus = match.getConsoleUploadStatus();
      final int errorMessageSleepSeconds = 15;
      // The warning is shown only for uploading scans; a scan without upload ignores the status. A
      // null status still prints the generic warning but skips the detailed message.
      if (scanConfig.upload && uploadStatus != ConsoleUploadStatus.SUCCESS) {
        err.printf("%n%n ** There was an issue matching or creating a Repository: %s.%n"
                + "Attempting to continue after %d seconds...%n", uploadStatus, errorMessageSleepSeconds);

        if (uploadStatus != null) {
          final String helpfulMessage;

          // Only ACCESS_DENIED has an extra explanation. Every other status gets just the generic
          // warning and no pause.
          switch (uploadStatus) {
            case ACCESS_DENIED:
              helpfulMessage = "This agent was forbidden from uploading the information about that repository\nby the settings in the \"Permissions\" section of the agent config page";
              break;
            default:
              helpfulMessage = null;
              break;
          }

          if (helpfulMessage != null) {
            // The banner of '!' is as wide as the message's first line. For ACCESS_DENIED that is
            // the 77 characters before the newline. A message with no newline would give an empty
            // banner, because -1 is mapped to 0.
            int newline = helpfulMessage.indexOf('\n');
            newline = newline == -1 ? 0 : newline;
            String header = Strings.repeat("!", Math.min(newline, helpfulMessage.length()));
            err.println(header);
            err.println(helpfulMessage);
            err.println(header);

            // The pause happens only after a detailed message was printed, giving the user time to
            // read it. An interrupt just ends the pause early and is reported on stderr.
            try {
              Thread.sleep(errorMessageSleepSeconds * 1000L);
            } catch (InterruptedException e) {
              err.printf("Unable to sleep for error message: %s%n", e.getMessage());
            }
          }
        }
      }

      // Elapsed time is logged in whole seconds, so a match that takes 800 ms reports 0.
      LOGGER.info(" -> matched in {} seconds.", (System.currentTimeMillis() - matchingStart) / 1000);

      /* Note: We *do* want to allow them to generate a report even if they're not authorized to upload data */
      ScanConfig sc;
      // A ConfigException here is turned into a FatalException with code 1. This differs from the
      // upload problems above, which only warn.
      try {
        // No API token is required, so a report can still be built by an agent that is not allowed
        // to upload.
        sc = new ScanConfig.Builder()
            .withLicenseData(scanContainer.getLicenseData())
            .requireApiToken(false)
            .withScanID(scanConfig.scanId)
            .build();
      } catch (ConfigException e) {
        throw new FatalException("Unable to construct scan configuration", e, 1);
      }

      boolean isVM = match.isVulnMethods();
      String scanPath = scanConfig.scanDir.getAbsolutePath();

      // The report names the repository URL when one was given, otherwise the absolute scan
      // directory. Duration is in whole seconds since the start time recorded by performScanEx, so
      // 2,500 ms gives 2.
      final ScanReport.Builder reportBuilder =
          new ScanReport.Builder()
              .withScanPath(scanConfig.repoUrl != null ? scanConfig.repoUrl : scanPath)
              .withDuration((System.currentTimeMillis() - scanContainer.getScanStart()) / 1000)
              .withEvidence(evidence)
              .withLineCount(result.getLineCount())
              .withMatchResponse(match)
              .withScanConfig(sc);

      // Call-chain analysis runs only when the matcher flagged vulnerable methods and the engine
      // supports them; otherwise the report has no method scan result.
      if (isVM && engineCanFindVM) {
        // The coordinates of each evidence item are handed to the collator together with the
        // matched components.
        List<Coordinates> coordList = new ArrayList<>(evidence.size());
        for (Evidence e : evidence) {
          coordList.add(e.getCoordinates());
        }
        VulnerableMethodsCollator vulnerableMethodsCollator =
            new VulnerableMethodsCollatorImpl(coordList, match.getComponents(), logStream);

        CallChainsConsumer consumer =
            new CallChainsConsumer.Builder().setErr(err).setEvidence(evidence)
                .setVulnerableMethodsCollator(vulnerableMethodsCollator).setOut(out)
                .setScanPath(scanPath).setScanId(match.getScanId()).setUpload(scanConfig.upload)
                .setClient(CommandUtils.getObbeViaClient(config)).build();
        // The method scan result is read from the consumer only after it has accepted the match.
        consumer.accept(match);

        reportBuilder.withAppBase(baseUri)
            .withMethodScanResult(consumer.getMethodScanResult())
            .withUpload(scanConfig.upload);

        if (scanConfig.upload) {
          reportBuilder.withAppBase(URI.create("link://upload/"));
        }
      }

      ScanReport scanReport = reportBuilder.withAppBase(baseUri).build();

      return Optional.of(scanReport);
    } else {
      // Using %n makes the line break follow the platform's line separator.
      String msg = String.format("ObbeVia found no component data.%n"
          + "Please ensure the repository type and build system each are supported.");
      LOGGER.warn(msg);
      return Optional.absent();
    }
  }


  /**
   * Fails fast with a NullPointerException when no scan directory is set. An IOException from the
   * scan is logged at debug level and rethrown as FatalException. A CollectionException, from
   * building the engine or from collecting, passes to the caller unchanged.
   */
  @Override
  public ScanContainer performScan(@Nonnull ScanServiceConfig scanConfig) throws CollectionException {
    Objects.requireNonNull(scanConfig.scanDir, "ScanDir is required");

    // Build the component engine given the configuration
    ComponentEngine engine = getComponentEngine(scanConfig);

    // Delegate the scan execution to another method.
    try {
      return performScanEx(scanConfig, engine);
    } catch (IOException ex) {
      LOGGER.debug("Experienced an error during scan", ex);
      throw new FatalException("Experienced an error during scan: " + ex.getMessage(), ex);
    }

  }

  /**
   * The container is filled in a fixed order. The start time comes first, so the duration in
   * buildReport covers license lookup, git metadata and collection. Any exception while reading
   * git metadata ends the run.
   */
  private ScanContainer performScanEx(@Nonnull ScanServiceConfig scanConfig,
                                             @Nonnull ComponentEngine engine)
      throws CollectionException, IOException {

    // Get console version
    if(version == null){
      version = versionService.getConsoleVersion();
    }

    ScanContainer.Builder containerBuilder = new ScanContainer.Builder();
    containerBuilder.withScanStart(System.currentTimeMillis());

    LicenseData license = licenseService.getLicenseData();
    containerBuilder.withLicenseData(license);

    try {
      MetaGit metaGit;
      metaGit = GitUtils.getGitMetaData(scanConfig.scanDir, GIT_HISTORY_DAYS);
      containerBuilder.withMetaGit(metaGit);
    } catch (Exception ex) {
      throw new FatalException("Unable to collect Git metadata\n"
          + "ObbeVia only supports git repos", ex);
    }

    // Collect the evidence.
    CollectionResult result = engine.collect();
    containerBuilder.withCollectionResult(result);

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("CollectionResult := <<\n{}\n>>", MAPPER.writeValueAsString(result));
    }

    return containerBuilder.build();
  }

  @Override
  public void handleScanError(@Nonnull CollectionException e,
                              @Nonnull LogStream logStream) {
    // The agent config is loaded here only to get the maximum number of error lines kept when
    // trimming.
    AgentConfig agentConfig = configService.getConfiguration();

    /*  When there is an issue with the component engine, we try to trim the line-count of the
     * error message then send up just the compile error. */
    String errorLog = e.getErrorLog();
    // The full, untrimmed log goes to the local error log; only the trimmed copy is sent through
    // the log stream.
    if (errorLog != null)
      LOGGER.error("[compilation error]\n{}", errorLog);
    String logs = LogFileTrimmer.trim(errorLog, agentConfig.getMaxErrorLines());
    String message = e.getMessage();

    // Reported under the evidence-collection stage, with the exception message as the summary and
    // the trimmed log as the detail.
    logStream.logFatal("com.srcclr.evidence.issue",
        Stage.EVIDENCE_COLLECTION,
        message,
        logs);
  }

  /**
   * The attributes are copied into an immutable map before being handed to the engine, so later
   * changes to the HashMap cannot reach it.
   */
  @Nonnull
  private ComponentEngine getComponentEngine(@Nonnull ScanServiceConfig config)
          throws CollectionException {
    LogStream logStream = config.logStream;
    File scanDir = config.scanDir;
    Map<String, Object> attributes = buildAttributes(config);
    return new ComponentEngineBuilder()
            .withLogStream(logStream)
            .withAttributes(ImmutableMap.copyOf(attributes))
            .withProjectPath(scanDir)
            .build();
  }

  /**
   * Returns false when the per-project file is missing, unreadable or not a regular file.
   * Otherwise it returns that file's always-upload flag.
   */
  @Override
  public boolean isVulnerableUploadInProjectConfig(File projectRoot) {
    PerProjectConfig conf = loadPerProjectConfig(projectRoot);
    return (null != conf) ? conf.isAlwaysUpload() : false;
  }

  /**
   * Reads PROJECT_CONFIG_FILENAME from the project root as JSON. A directory with that name is
   * ignored. A read or parse error is logged as a warning and treated like a missing file,
   * returning null.
   */
  @Nullable private PerProjectConfig loadPerProjectConfig(@Nonnull final File projectRoot) {
    File inProjectConfigFile = new File(projectRoot, PROJECT_CONFIG_FILENAME);
    if (inProjectConfigFile.exists() && inProjectConfigFile.isFile()) {
      try {
        return MAPPER.readValue(inProjectConfigFile, PerProjectConfig.class);
      } catch (IOException e) {
        LOGGER.debug("Unable to load per-project config", e);
        LOGGER.warn("Unable to load per-project config: {}", e.getMessage());
      }
    }

    return null;
  }

  /**
   * Attributes start from the agent config's engine attributes. The keys put after that override
   * any entry of the same name. The per-project file adds Python options only when it exists and
   * sets them: a requirements file path, system site packages, and system pip.
   */
  @VisibleForTesting
  private Map<String, Object> buildAttributes(@Nonnull ScanServiceConfig config) {
    // The agent config is mandatory here because both the base attributes and the API URL come
    // from it.
    Objects.requireNonNull(config.config, "Agent configuration is required");

    final PerProjectConfig perProjectConfig = loadPerProjectConfig(config.scanDir);

    Map<String, Object> attributes = new HashMap<>();
    attributes.putAll(config.config.getEngineAttributes());
    attributes.put("COMPILE_FIRST", config.compileFirst);
    attributes.put("INSTALL_FIRST", config.installFirst);
    attributes.put("API_BASE_URI", config.config.getApiUrl());

    File pipRequirementsFile = null == perProjectConfig ? null : perProjectConfig.getPipRequirementsFile();
    if (pipRequirementsFile != null) {
      LOGGER.info("Using pip requirements file located at \"{}\"", pipRequirementsFile);
      attributes.put("PIP_REQUIREMENTS_FILE", pipRequirementsFile);
    }

    final boolean includeSystemSitePackages = (null != perProjectConfig) && perProjectConfig.getSystemSitePackages();
    if (includeSystemSitePackages) {
      LOGGER.info("Including system site packages in the image for the Python scan.");
      attributes.put("SYSTEM_SITE_PACKAGES", true);
    }

    if (perProjectConfig != null && perProjectConfig.getUseSystemPip()) {
      LOGGER.info("Using system pip for the Python scan");
      attributes.put("USE_SYSTEM_PIP", true);
    }

    return attributes;
  }
}
