/*
 * Tests GitCloner against a local repository and a stub HTTP server. One test checks full and
 * shallow clones by counting commits on HEAD. The other checks that a clone refused with a 401
 * challenge is reported as an authentication error, while a clone of a missing local path is not.
 */
package com.obbevia.engine.component.git;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obbevia.engine.component.TestGit;
import com.obbevia.scm.core.SCMAuth;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GitClonerTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void clonesALocalRepositoryWholeOrToADepth() throws Exception {
    final File origin = tmp.newFolder("origin");
    Files.write(new File(origin, "README").toPath(), "hello".getBytes(StandardCharsets.UTF_8));
    TestGit.initAndCommit(origin);
    // Two commits make a full clone, with count 2, distinguishable from a depth-1 clone, with
    // count 1.
    TestGit.commitAll(origin, "second");

    final File full = tmp.newFolder("full");
    // Depth 0 with a plain path must bring the whole history.
    new GitCloner.GitCloneBuilder(origin.getAbsolutePath())
        .withDepth(0).withDestinationFolder(full).build().exec();
    assertTrue(new File(full, "README").isFile());
    assertEquals("2", TestGit.git(full, "rev-list", "--count", "HEAD"));

    final File shallow = tmp.newFolder("shallow");
    new GitCloner.GitCloneBuilder("file://" + origin.getAbsolutePath())
        .withDepth(1).withDestinationFolder(shallow).build().exec();
    assertEquals("1", TestGit.git(shallow, "rev-list", "--count", "HEAD"));
  }

  @Test
  public void tellsAnAuthenticationFailureFromOtherFailures() throws Exception {
    // Port 0 binds any free loopback port, and backlog 0 takes the system default; the real port
    // is read back below.
    final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", exchange -> {
      // Every request is answered 401 with a Basic challenge, so the token "wrong" can never be
      // accepted.
      exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"git\"");
      exchange.sendResponseHeaders(401, -1);
      exchange.close();
    });
    server.start();
    try {
      final String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/repo.git";
      assertTrue(cloneError(url, new SCMAuth.Builder().withAuthToken("wrong").build()).isAuthError());
    } finally {
      // The server is stopped in finally so a failed assertion does not leave it running.
      server.stop(0);
    }
    // A path that was never created fails the clone for a reason other than credentials, with no
    // auth given.
    assertFalse(cloneError(new File(tmp.getRoot(), "missing").getAbsolutePath(), null).isAuthError());
  }

  private GitCloneException cloneError(String url, SCMAuth auth) throws Exception {
    try {
      new GitCloner.GitCloneBuilder(url).withScmAuth(auth)
          .withDestinationFolder(tmp.newFolder()).build().exec();
    } catch (GitCloneException e) {
      return e;
    }
    // fail throws; the null return only lets the method compile.
    fail("the clone of " + url + " succeeded");
    return null;
  }
}
