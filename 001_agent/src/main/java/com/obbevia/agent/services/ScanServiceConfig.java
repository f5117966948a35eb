package com.obbevia.agent.services;

import com.obbevia.agent.config.AgentConfig;
import com.obbevia.agent.util.PrintStreamLogStream;
import com.obbevia.engine.common.logging.LogStream;

import java.io.File;
import java.io.PrintStream;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * {@link ScanServiceConfig} defines the required configuration to perform a scan. You must
 * instantiate the config object through {@link Builder}
 */
public class ScanServiceConfig {

  /**
   * Single-use builder that fills one instance in place. After build() the field is null, so any
   * further call on this builder throws NullPointerException.
   */
  public static class Builder {
    ScanServiceConfig instance = new ScanServiceConfig();

    /**
     * Defaults: compile before scanning, log through a PrintStreamLogStream, and write to the
     * process stdout and stderr.
     */
    public Builder() {
      instance.logStream = new PrintStreamLogStream(true);
      instance.compileFirst = true;
      instance.out = System.out;
      instance.err = System.err;
    }

    public Builder isCompileFirst() {
      instance.compileFirst = true;
      return this;
    }

    public Builder isNotCompileFirst() {
      instance.compileFirst = false;
      return this;
    }

    /**
     * Turns compile-first off. Calling isCompileFirst() afterwards turns it back on while
     * installFirst stays true, so the order of calls matters.
     */
    public Builder isInstallFirst() {
      instance.installFirst = true;
      instance.compileFirst = false;
      return this;
    }

    public Builder withLogStream(LogStream value) {
      instance.logStream = value;
      return this;
    }

    public Builder withScanDir(File value) {
      instance.scanDir = value;
      return this;
    }

    public Builder withScanId(String value) {
      instance.scanId = value;
      return this;
    }

    public Builder withConfig(AgentConfig config) {
      instance.config = config;
      return this;
    }

    public Builder withUpload(boolean value) {
      instance.upload = value;
      return this;
    }

    public Builder setListLibraries(boolean value) {
      instance.listLibraries = value;
      return this;
    }

    public Builder withRepoUrl(String repoUrl) {
      instance.repoUrl = repoUrl;
      return this;
    }

    public Builder withOutputStream(PrintStream out) {
      instance.out = out;
      return this;
    }

    public Builder withErrorStream(PrintStream err) {
      instance.err = err;
      return this;
    }

    public ScanServiceConfig build() {
      ScanServiceConfig result = this.instance;

      // A null, empty or whitespace-only id is replaced with a random UUID, so a built config
      // always has a non-blank scanId.
      if (StringUtils.isBlank(result.scanId)) {
        result.scanId = UUID.randomUUID().toString();
      }

      this.instance = null;
      return result;
    }
  }

  private ScanServiceConfig() {
  }

  LogStream logStream;

  // Whether or not the component engine should run "compile" before scanning
  boolean compileFirst;

  boolean installFirst;

  // Whether libraries should be listed
  private boolean listLibraries;

  // Root of the directory to scan
  File scanDir;

  // Arbitrary scan id to assign to the scan. A random UUID will be generated
  // if not provided.
  String scanId;

  String repoUrl;

  // Really how to connect to the platform.
  AgentConfig config;

  // Should our results be uploaded somewhere?
  boolean upload;

  // Where to stream STDOUT
  PrintStream out;

  // Where to stream STDERR
  PrintStream err;
}
