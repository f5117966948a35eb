package com.obbevia.util.io;

import java.io.File;
import java.util.regex.Pattern;

/**
 * File-system helpers shared by the collectors and the system checks.
 */
public final class SrcclrIo {

  /**
   * Finds an executable the way a shell would: a name with a path separator is taken as it is,
   * any other name is looked up in the folders of the PATH variable.
   *
   * @return the absolute path of the executable, or null when none is found
   */
  public static String resolveExecutable(String name) {
    if (name.contains(File.separator)) {
      final File exe = new File(name);
      return exe.isFile() && exe.canExecute() ? exe.getAbsolutePath() : null;
    }
    final String path = System.getenv("PATH");
    if (path == null) {
      return null;
    }
    for (String dir : path.split(Pattern.quote(File.pathSeparator))) {
      if (dir.isEmpty()) {
        continue;
      }
      final File exe = new File(dir, name);
      if (exe.isFile() && exe.canExecute()) {
        return exe.getAbsolutePath();
      }
    }
    return null;
  }

  private SrcclrIo() {
  }
}
