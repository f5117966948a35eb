package com.obbevia.util.io;

import java.io.File;
import java.util.regex.Pattern;

/**
 * File-system helpers shared by the collectors and the system checks.
 */
public final class SrcclrIo {

  /**
   * Looks the program up in the folders of the PATH variable, as a shell would.
   *
   * @return the absolute path of the executable, or null when none is found
   */
  public static String resolveExecutable(String name) {
    for (String dir : System.getenv("PATH").split(Pattern.quote(File.pathSeparator))) {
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
