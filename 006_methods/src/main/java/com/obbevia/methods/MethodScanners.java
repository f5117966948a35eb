/*
 * Static entry points that forward to whatever factory is stored in the public factory field at
 * call time. Assigning a different factory changes the scanners created by later calls only;
 * scanners already returned keep the factory that made them.
 */
package com.obbevia.methods;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Collection;

public class MethodScanners {

  /**
   * A {@link MethodScannerFactory} used by the static factory methods in {@link MethodScanners}.
   * The factory is initialized to a {@link JavaMethodScannerFactory} and may be replaced.
   */
  public static MethodScannerFactory factory = new JavaMethodScannerFactory();

  /**
   * Maps to forArchiveStream on the current factory.
   */
  public static MethodScanner forJar(InputStream jarStream,
                                       Collection<MethodInfo> vulnerableMethods,
                                       EntryPointResolver entryPointResolver) throws IOException {
    return factory.forArchiveStream(jarStream, vulnerableMethods, entryPointResolver);
  }

  public static MethodScanner forClassFiles(Collection<Path> classFiles,
                                              Collection<MethodInfo> vulnerableMethods,
                                              EntryPointResolver entryPointResolver) throws IOException {
    return factory.forFiles(classFiles, vulnerableMethods, entryPointResolver);
  }

  public static MethodScanner forDirectory(Path directory,
                                         Collection<MethodInfo> vulnerableMethods,
                                         EntryPointResolver entryPointResolver) throws IOException {
    return factory.forDirectory(directory, vulnerableMethods, entryPointResolver);
  }

  /**
   * Private so the class serves only as a holder for static members.
   */
  private MethodScanners() {
  }

}
