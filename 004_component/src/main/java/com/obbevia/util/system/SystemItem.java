package com.obbevia.util.system;

/**
 * A tool the agent may need, with the program that provides it. JAVA is the JVM running the agent.
 */
public enum SystemItem {
  JAVA("Java", "java"),
  GIT("Git", "git"),
  MAVEN("Maven", "mvn"),
  NPM("NPM", "npm"),
  BUNDLER("Bundler", "bundle"),
  PYTHON("Python", "python"),
  PIP("Pip", "pip");

  private final String displayName;
  private final String executable;

  SystemItem(String displayName, String executable) {
    this.displayName = displayName;
    this.executable = executable;
  }

  String getDisplayName() {
    return displayName;
  }

  String getExecutable() {
    return executable;
  }

  /**
   * @throws SystemItemRequirementNotMetException when the results found no such tool
   */
  public void assess(SystemInfoResults results) {
    if (results.getPath(this) == null) {
      throw new SystemItemRequirementNotMetException(
          String.format("%s (\"%s\") is required but was not found on the PATH", displayName, executable));
    }
  }
}
