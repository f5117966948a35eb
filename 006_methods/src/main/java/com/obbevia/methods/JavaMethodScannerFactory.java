/*
 * Creates MethodScanner instances for three input forms: a jar stream, a list of class files, or a
 * directory tree searched for .class files. Each method builds a fresh JavaCallGraphBuilder and
 * loads the classes into it, which runs its hierarchy analysis at once. It then passes the
 * builder, the target methods and the resolver to a VulnerablePartsDetector with
 * Utils.DO_NOTHING_CLEANER.
 */
package com.obbevia.methods;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class JavaMethodScannerFactory implements MethodScannerFactory {

  private final PathMatcher matcher;

  public JavaMethodScannerFactory() {
    FileSystem fileSystem = FileSystems.getDefault();
    // The glob is matched against a file's name only, so files are picked in any subdirectory.
    matcher = fileSystem.getPathMatcher("glob:*.class");
  }

  @Override
  public MethodScannerFactory withPublicMethodStubs(Collection<MethodInfo> publicMethodStubs) {
    return this;
  }

  @Override
  public MethodScanner forArchiveStream(InputStream archiveStream,
                                          Collection<MethodInfo> vulnerableMethods,
                                          EntryPointResolver entryPointResolver) throws IOException {
    JavaCallGraphBuilder callGraphBuilder = new JavaCallGraphBuilder();
    callGraphBuilder.withJar(archiveStream);
    return new VulnerablePartsDetector(vulnerableMethods, entryPointResolver, callGraphBuilder, Utils.DO_NOTHING_CLEANER);
  }

  @Override
  public MethodScanner forFiles(Collection<Path> files,
                                  Collection<MethodInfo> vulnerableMethods,
                                  EntryPointResolver entryPointResolver) throws IOException {
    JavaCallGraphBuilder callGraphBuilder = new JavaCallGraphBuilder();
    callGraphBuilder.withPaths(files);
    return new VulnerablePartsDetector(vulnerableMethods, entryPointResolver, callGraphBuilder, Utils.DO_NOTHING_CLEANER);
  }

  @Override
  public MethodScanner forDirectory(Path directory,
                                  Collection<MethodInfo> vulnerableMethods,
                                  EntryPointResolver entryPointResolver) throws IOException {
    // A path that is not a directory fails with IOException before anything is read.
    if (Files.isDirectory(directory)) {
      JavaCallGraphBuilder callGraphBuilder = new JavaCallGraphBuilder();
      callGraphBuilder.withPaths(getClassFiles(directory));
      return new VulnerablePartsDetector(vulnerableMethods, entryPointResolver, callGraphBuilder, Utils.DO_NOTHING_CLEANER);
    } else {
      throw new IOException(String.format("Not a directory: %s", directory));
    }
  }

  /**
   * Collects every readable file named *.class anywhere under the directory, in walk order.
   */
  private List<Path> getClassFiles(Path directory) throws IOException {
    final List<Path> classFiles = new ArrayList<>();
    Files.walkFileTree(directory, new FileVisitor<Path>() {
      @Override
      public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
        return FileVisitResult.CONTINUE;
      }

      @Override
      public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
        if (Files.isReadable(file) && matcher.matches(file.getFileName())) {
          classFiles.add(file);
        }
        return FileVisitResult.CONTINUE;
      }

      @Override
      public FileVisitResult visitFileFailed(Path file, IOException exc) throws IOException {
        // Returning CONTINUE means an entry that cannot be visited is skipped rather than ending
        // the walk with its exception.
        return FileVisitResult.CONTINUE;
      }

      @Override
      public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
        return FileVisitResult.CONTINUE;
      }
    });
    return classFiles;
  }

}
