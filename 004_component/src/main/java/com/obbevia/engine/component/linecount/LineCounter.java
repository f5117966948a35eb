/*
 * Counts the non-blank lines of source files under a folder by walking the tree once with a file
 * visitor. preVisitDirectory prunes dot-named folders below the root, and visitFile keeps regular
 * files whose lower-cased extension is listed. Each kept file's count is added into a one-element
 * array that the anonymous visitor shares with countLOC, which returns the total after the walk
 * ends.
 */
package com.obbevia.engine.component.linecount;

import com.google.common.collect.ImmutableSet;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.FileVisitResult;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

/**
 * Counts the non-blank lines of the source files under a folder. Hidden folders (such as .git)
 * are skipped; a file counts when its extension is one of {@link #SOURCE_EXTENSIONS}.
 */
public final class LineCounter {
  private static final ImmutableSet<String> SOURCE_EXTENSIONS = ImmutableSet.of(
      "java", "scala", "kt", "groovy", "clj", "js", "jsx", "ts", "rb", "py", "php", "go",
      "c", "h", "cc", "cpp", "hpp", "cs", "vb", "m", "swift");

  public static long countLOC(File root) throws IOException {
    // A one-element array, because the anonymous visitor can capture only effectively final locals
    // but may still change an array's element.
    final long[] count = {0};
    Files.walkFileTree(root.toPath(), new SimpleFileVisitor<Path>() {
      @Override
      public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
        // The equality check runs first, so the root is never skipped, even when its own name
        // starts with a dot, and its getFileName, which is null for a file-system root, is never
        // called.
        boolean hidden = !dir.equals(root.toPath()) && dir.getFileName().toString().startsWith(".");
        return hidden ? FileVisitResult.SKIP_SUBTREE : FileVisitResult.CONTINUE;
      }

      @Override
      public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
        // Only regular files are counted; other entries the walk reports are passed over.
        if (attrs.isRegularFile()
            && SOURCE_EXTENSIONS.contains(extension(file))) {
          count[0] += countLines(file);
        }
        return FileVisitResult.CONTINUE;
      }
    });
    return count[0];
  }

  private static String extension(Path file) {
    final String name = file.getFileName().toString();
    final int dot = name.lastIndexOf('.');
    // A name without a dot gives the empty string, which is not in the set; "Main.JAVA" gives
    // "java" and "archive.tar.gz" gives "gz".
    return dot < 0 ? "" : name.substring(dot + 1).toLowerCase();
  }

  private static long countLines(Path file) throws IOException {
    long lines = 0;
    // ISO-8859-1 maps every byte to a character, so any file decodes without a malformed-input
    // error, and the whitespace test still works on ASCII bytes.
    try (BufferedReader reader = Files.newBufferedReader(file, StandardCharsets.ISO_8859_1)) {
      String line;
      while ((line = reader.readLine()) != null) {
        // trim drops characters up to and including space, so lines of only tabs or spaces are not
        // counted.
        if (!line.trim().isEmpty()) {
          lines++;
        }
      }
    }
    return lines;
  }

  private LineCounter() {
  }
}
