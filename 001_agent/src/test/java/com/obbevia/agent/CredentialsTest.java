/*
 * Checks that credentials held by the agent reach only their owner. Proxy credentials installed
 * from an AgentConfig answer proxy requests only, and a blank config file is created readable and
 * writable by its owner alone.
 */
package com.obbevia.agent;

import com.obbevia.agent.config.AgentConfig;
import com.obbevia.agent.services.ConfigServiceImpl;

import java.io.File;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.ProxySelector;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * Credentials the agent holds reach their owner alone: proxy credentials only the proxy, and a
 * new config file only its user.
 */
public class CredentialsTest {

    @Test
    public void proxyCredentialsAnswerTheProxyAlone() {
        // Saved so the finally block can restore the JVM-wide proxy selector that
        // installProxyIfNeeded may replace.
        final ProxySelector selector = ProxySelector.getDefault();
        try {
            final AgentConfig config = new AgentConfig();
            config.setProxyHost("proxy.example");
            config.setProxyPort(3128);
            config.setProxyUsername("bob");
            // With no password set, the proxy answer carries the username and an empty password.
            config.installProxyIfNeeded();

            final PasswordAuthentication proxy = Authenticator.requestPasswordAuthentication(
                "proxy.example", null, 3128, "http", "", "basic", null, Authenticator.RequestorType.PROXY);
            assertEquals("bob", proxy.getUserName());
            assertEquals(0, proxy.getPassword().length);
            // A server request to another host gets null, so proxy credentials are never handed to
            // it.
            assertNull(Authenticator.requestPasswordAuthentication(
                "scm.example", null, 443, "https", "", "basic", null, Authenticator.RequestorType.SERVER));
        } finally {
            // Authenticator and ProxySelector are JVM-wide defaults; resetting them keeps other
            // tests in the same JVM unaffected.
            Authenticator.setDefault(null);
            ProxySelector.setDefault(selector);
        }
    }

    @Test
    public void aBlankConfigIsReadableByItsOwnerAlone() throws Exception {
        // The file is deleted afterwards whether or not the permission check passes.
        final File config = new ConfigServiceImpl().createBlankConfig();
        try {
            assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(config.toPath())));
        } finally {
            Files.delete(config.toPath());
        }
    }
}
