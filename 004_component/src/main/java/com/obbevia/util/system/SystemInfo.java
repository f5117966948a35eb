/*
 * Builds a SystemInfoResults from two enum-keyed maps. JAVA is filled from the running JVM's
 * properties. Every other SystemItem is looked up on the PATH and, when found, is run with
 * --version, and the first non-empty line it prints is kept as its version. A missing tool gets no
 * entry in either map.
 */
package com.obbevia.util.system;

import com.google.common.base.Splitter;
import com.obbevia.util.io.SrcclrIo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;

/**
 * Looks for each {@link SystemItem} on the PATH and asks it for its version.
 */
public final class SystemInfo {
  public static SystemInfoResults perform() throws IOException {
    final Map<SystemItem, String> paths = new EnumMap<>(SystemItem.class);
    final Map<SystemItem, String> versions = new EnumMap<>(SystemItem.class);

    // The JAVA path comes from java.home instead of the PATH, so it names the JVM running this
    // code.
    paths.put(SystemItem.JAVA,
        new File(new File(System.getProperty("java.home"), "bin"), "java").getAbsolutePath());
    versions.put(SystemItem.JAVA, System.getProperty("java.version"));

    for (SystemItem item : SystemItem.values()) {
      if (item == SystemItem.JAVA) {
        continue;
      }
      final String path = SrcclrIo.resolveExecutable(item.getExecutable());
      if (path != null) {
        paths.put(item, path);
        versions.put(item, version(path));
      }
    }
    return new SystemInfoResults(paths, versions);
  }

  /**
   * The first line the program prints for --version, or "unknown".
   */
  private static String version(String path) throws IOException {
    // Standard error is merged into the output because the version may be printed there; closing
    // stdin next gives a program that reads input end-of-file at once.
    final Process process = new ProcessBuilder(path, "--version").redirectErrorStream(true).start();
    process.getOutputStream().close();
    final String output;
    try (InputStream in = process.getInputStream()) {
      output = IOUtils.toString(in, StandardCharsets.UTF_8);
    }
    try {
      process.waitFor();
    } catch (InterruptedException e) {
      // On interrupt, the flag is restored and the process killed; whatever output was already
      // read is still parsed.
      Thread.currentThread().interrupt();
      process.destroyForcibly();
    }
    // Some programs (mvn) colour their output even when it is not a terminal.
    final String plain = output.replaceAll("\u001B\\[[;\\d]*m", "");
    // The loop returns its first element. For example, "\nApache Maven 3.6.0\nMaven home: ..."
    // yields "Apache Maven 3.6.0".
    for (String line : Splitter.on('\n').trimResults().omitEmptyStrings().split(plain)) {
      return line;
    }
    return "unknown";
  }

  private SystemInfo() {
  }
}
