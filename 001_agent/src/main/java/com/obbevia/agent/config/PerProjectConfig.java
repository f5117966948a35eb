/*
 * Holds per-project options read from JSON by Jackson: the alwaysUpload flag, a pip requirements
 * file, and two pip-related flags. Unknown properties are ignored, and missing ones default to
 * false or null.
 */
package com.obbevia.agent.config;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.File;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PerProjectConfig {

  /**
   * With no setters, Jackson fills these fields directly through the JsonProperty annotations.
   */
  @JsonProperty("alwaysUpload")
  private boolean alwaysUpload;

  /**
   * Deserialized from a JSON string path into a File.
   */
  @JsonProperty("pipRequirementsFile")
  private File pipRequirementsFile;

  @JsonProperty("systemSitePackages")
  private boolean systemSitePackages;

  @JsonProperty("useSystemPip")
  private boolean useSystemPip;

  public boolean isAlwaysUpload() { return alwaysUpload; }

  public File getPipRequirementsFile() { return pipRequirementsFile; }

  public boolean getSystemSitePackages() { return systemSitePackages; }

  public boolean getUseSystemPip() { return useSystemPip; }

}
