/*
 * Abstract factory for MethodScanner: one creation method per input form (archive stream, explicit
 * files, directory), each taking target methods and an entry-point resolver, plus an optional
 * public-method stub setting.
 */
package com.obbevia.methods;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Collection;

public interface MethodScannerFactory {

  MethodScannerFactory withPublicMethodStubs(Collection<MethodInfo> publicMethodStubs);

  MethodScanner forArchiveStream(InputStream archiveStream,
                                   Collection<MethodInfo> vulnerableMethods,
                                   EntryPointResolver entryPointResolver) throws IOException;

  MethodScanner forFiles(Collection<Path> files,
                           Collection<MethodInfo> vulnerableMethods,
                           EntryPointResolver entryPointResolver) throws IOException;

  MethodScanner forDirectory(Path directory,
                           Collection<MethodInfo> vulnerableMethods,
                           EntryPointResolver entryPointResolver) throws IOException;

}
