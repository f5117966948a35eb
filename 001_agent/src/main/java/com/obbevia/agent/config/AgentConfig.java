/*
 * Holds the agent's settings, deserialized from JSON by Jackson with unknown properties ignored,
 * and derives runtime objects from them: SCM credentials, an SCM connector and an HTTP proxy.
 * createProxy prefers the configured proxy host and port and otherwise falls back to the
 * https_proxy and then http_proxy environment variables. installProxyIfNeeded, marked
 * @PostConstruct, installs the result as the JVM-wide ProxySelector and a proxy-only
 * Authenticator; a static flag limits this to the first instance that finds a proxy.
 * determineScmConnector calls createProxy too, so connectors see the same proxy. Some getters
 * adjust values on the way out: an environment token override, a cap on error lines, and an empty
 * cron returned as null.
 */
package com.obbevia.agent.config;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.obbevia.scm.connectors.GithubConnector;
import com.obbevia.scm.connectors.GithubEnterpriseConnector;
import com.obbevia.scm.connectors.SCMConnector;
import com.obbevia.scm.connectors.StashConnector;
import com.obbevia.scm.core.SCMAuth;
import com.obbevia.scm.core.SCMType;

import java.io.IOException;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.PostConstruct;

import org.apache.commons.lang3.ArrayUtils;

import static com.google.common.base.Optional.absent;
import static com.google.common.base.Optional.fromNullable;
import static com.google.common.base.Optional.of;
import static org.apache.commons.lang3.StringUtils.isBlank;
import static org.apache.commons.lang3.StringUtils.isEmpty;
import static org.apache.commons.lang3.StringUtils.isNotBlank;
import static org.apache.commons.lang3.StringUtils.isNotEmpty;

/**
 * Configuration parameters for the overall Agent
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AgentConfig {

  /**
   * Upper bound applied by getMaxErrorLines; configured values above 2500 are reduced to 2500.
   */
  private static final int MAX_ERROR_LINE_COUNT = 2500;

  /**
   * Static, so it is shared by every instance: only the first installProxyIfNeeded call that finds
   * a proxy replaces the global defaults, and later instances just return their proxy.
   */
  private static final AtomicBoolean proxyIsSet = new AtomicBoolean(false);

  private String scmToken;
  private SCMType scmType;
  private String scmUrl;
  private String scmUsername;
  private String scmPassword;

  /**
   * Null is treated as HTTP; createProxy writes that default back into this field when a host and
   * port are configured.
   */
  private Proxy.Type proxyType;
  private String proxyHost;
  /**
   * Boxed so that "not set" is null, which sends createProxy to the environment variables.
   */
  private Integer proxyPort;
  private String proxyUsername;
  /**
   * Kept as a char array so it can be overwritten with zeros once the authenticator has been built
   * from it.
   */
  private char[] proxyPassword;

  private Map<String, Object> engineAttributes;

  private int maxErrorLines;

  private URI webSocketUrl;
  private URI apiUrl;
  private String agentAuthorization;

  private long initialBackoffMs;
  private long maxBackoffMs;
  private long heartbeatIntervalMs;

  private String scanScheduleCron;

  private int scanMaxConcurrency;

  private int threadPoolSize;

  private String version;
  private boolean skipVersionCheck;

  /**
   * Routes every URI through the one proxy, with no direct-connection exceptions; a failed
   * connection becomes an IllegalStateException naming the URI, the proxy host and port, and the
   * cause.
   */
  private class SingleProxySelector extends ProxySelector {

    private final Proxy proxy;

    private SingleProxySelector(final Proxy proxy) {
      this.proxy = proxy;
    }

    @Override
    public List<Proxy> select(final URI uri) {
      return Collections.singletonList(proxy);
    }

    @Override
    public void connectFailed(final URI uri, final SocketAddress sa, final IOException ioe) {
      final InetSocketAddress isa = (InetSocketAddress) sa;
      throw new IllegalStateException(String.format("Unable to proxy URI \"%s\" via %s:%d because %s", uri, isa.getHostString(), isa.getPort(), ioe.getMessage()));
    }
  }

  /**
   * Answers every proxy authentication request with the same credentials, and no other request.
   */
  private class AgentConfigProxyUsernameAuthenticator extends Authenticator {

    private final PasswordAuthentication passwordAuthentication;

    /**
     * Reads the outer proxyUsername and proxyPassword, using an empty password when none is set,
     * then zeroes the configured array, which holds only zeros afterwards; the static flag keeps
     * this to one call per JVM.
     */
    private AgentConfigProxyUsernameAuthenticator() {
      this.passwordAuthentication = new PasswordAuthentication(proxyUsername,
          proxyPassword == null ? new char[0] : proxyPassword);
      zeroPassword(proxyPassword);
    }

    /**
     * Used when the credentials come from the userinfo part of a proxy environment variable rather
     * than from the config.
     */
    private AgentConfigProxyUsernameAuthenticator(@Nonnull final PasswordAuthentication authentication) {
      this.passwordAuthentication = authentication;
    }

    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
      return getRequestorType() == RequestorType.PROXY ? passwordAuthentication : null;
    }
  }

  /**
   * Pairs a chosen proxy with an optional line to print when it is installed and optional
   * credentials parsed from an environment URI; configured proxies carry neither.
   */
  private class ProxyMessage {

    private final Proxy proxy;
    private final String msg;
    private final PasswordAuthentication proxyAuth;

    private ProxyMessage(@Nonnull final Proxy proxy, final String msg) {
      this.proxy = proxy;
      this.msg = msg;
      this.proxyAuth = null;
    }

    private ProxyMessage(@Nonnull final Proxy proxy, final String msg,
        @Nonnull final PasswordAuthentication proxyAuth) {
      this.proxy = proxy;
      this.msg = msg;
      this.proxyAuth = proxyAuth;
    }

    Optional<PasswordAuthentication> getProxyAuth() {
      return fromNullable(proxyAuth);
    }
  }

  @PostConstruct
  @Nullable
  public Proxy installProxyIfNeeded() {
    @Nullable
    final Proxy result;
    final Optional<ProxyMessage> optProxyMsg = createProxy();
    if (optProxyMsg.isPresent()) {
      final ProxyMessage proxyMessage = optProxyMsg.get();
      result = proxyMessage.proxy;
      // The flag is flipped before anything is installed, so concurrent or repeated calls install
      // the defaults and print the message at most once.
      if (proxyIsSet.compareAndSet(false, true)) {
        final Optional<PasswordAuthentication> optAuth = proxyMessage.getProxyAuth();
        // A configured proxy username takes priority over credentials from the environment URI;
        // with neither, no Authenticator is installed.
        if (isNotEmpty(this.proxyUsername)) {
          Authenticator.setDefault(new AgentConfigProxyUsernameAuthenticator());
        } else if (optAuth.isPresent()){
          Authenticator.setDefault(new AgentConfigProxyUsernameAuthenticator(optAuth.get()));
        }
        ProxySelector.setDefault(new SingleProxySelector(result));
        final String msg = proxyMessage.msg;
        if (isNotEmpty(msg)) {
          System.err.println(msg);
        }
      }
    } else {
      result = null;
    }
    return result;
  }

  /**
   * Uses the token from the message unless it is null, empty or whitespace, in which case the
   * configured token is used; username and password always come from the config.
   */
  public SCMAuth getSCMAuth(final String messageAuthToken) {
    return new SCMAuth.Builder()
        .withAuthToken(isBlank(messageAuthToken) ? getScmToken() : messageAuthToken)
        .withUsername(getScmUsername())
        .withPassword(getScmPassword())
        .build();
  }

  /**
   * A null argument falls back to the configured type; if that is also null, the switch throws
   * NullPointerException. GitHub Enterprise and Stash require a non-blank URL; the Stash connector
   * gets no proxy.
   */
  public SCMConnector determineScmConnector(SCMType scmType) {
    if (null == scmType) {
      scmType = this.scmType;
    }
    // Resolved again on each call, independently of the install flag, so warnings about the
    // environment variables can be printed again.
    final Optional<ProxyMessage> optProxy = createProxy();
    final Proxy proxy = optProxy.isPresent() ? optProxy.get().proxy : null;
    switch (scmType) {
      case GITHUBENTERPRISE:
        checkUrlOrThrow();
        return new GithubEnterpriseConnector(getScmUrl(), proxy);
      case GITHUB:
        return new GithubConnector(proxy);
      case STASH:
        checkUrlOrThrow();
        return new StashConnector(getScmUrl());
      default:
        throw new IllegalArgumentException("Could not determine which SCM Connector for SCMType " + scmType);
    }
  }

  private void checkUrlOrThrow() {
    if (isBlank(getScmUrl())) {
      throw new IllegalArgumentException(
          "No SCM Url set. Please add one to the configuration.");
    }
  }

  /** Create a proxy object using the (potentially nonexistent) configured host and port details */
  @Nonnull
  private Optional<ProxyMessage> createProxy() {
    // Absent means no proxy; it stays absent when neither variable yields a usable URI.
    Optional<ProxyMessage> result = absent();
    // Both host and port must be configured; a host without a port, or a port without a host, is
    // ignored and the environment is consulted instead.
    if (!isNotEmpty(this.proxyHost) || proxyPort == null) {
      // https_proxy is tried first, and the first usable value wins via the break below; empty,
      // malformed or unknown-scheme values are skipped.
      for (final String envName : Arrays.asList("https_proxy", "http_proxy")) {
        final String envVal = System.getenv(envName);
        if (isEmpty(envVal)) {
          continue;
        }
        final URI proxyUri;
        try {
          // URI.create throws IllegalArgumentException on bad syntax; the catch reports it and
          // moves on to the next variable.
          proxyUri = URI.create(envVal);
        } catch(final Exception e) {
          System.err.printf("Not using the $%s value because the URI is malformed: %s%n", envName, e.getMessage());
          continue;
        }
        final String userInfo = proxyUri.getUserInfo();
        final Optional<PasswordAuthentication> optAuth;
        // Userinfo is split at the first colon: "u:p:q" gives username "u" and password "p:q", and
        // "u" alone gives an empty password.
        if (isNotEmpty(userInfo)) {
          final int colon = userInfo.indexOf(':');
          final String username = colon == -1 ? userInfo : userInfo.substring(0, colon);
          final char[] password;
          if (colon == -1) {
            password = new char[0];
          } else {
            final int len = userInfo.length();
            // The password length is what follows the colon: for "bob:s3", len is 6 and colon is
            // 3, so 2 characters are copied.
            password = new char[len - colon - 1];
            userInfo.getChars(colon + 1, len, password, 0);
          }
          optAuth = of(new PasswordAuthentication(username, password));
          // PasswordAuthentication keeps its own copy, so the temporary array can be wiped here.
          zeroPassword(password);
        } else {
          optAuth = absent();
        }
        final String envProxyHost = proxyUri.getHost();
        final int uriPort = proxyUri.getPort();
        final int envProxyPort;
        if (-1 == uriPort) {
          final String uriScheme = fromNullable(proxyUri.getScheme()).or("");
          switch(uriScheme) {
            case "https":
              envProxyPort = 443;
              break;
            case "http":
              envProxyPort = 80;
              break;
            default:
              System.err.printf("Skipping unknown proxy protocol \"%s\"%n", uriScheme);
              continue; //Try the next env variable
          }
        } else {
          envProxyPort = uriPort;
        }
        final String msg = String.format("Using the $%s variable because no proxy information specified in the ObbeVia Agent config", envName);
        // Proxies from the environment are always HTTP type, whatever the URI scheme.
        final Proxy envProxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(envProxyHost, envProxyPort));
        final ProxyMessage proxyMessage;
        if (optAuth.isPresent()) {
          proxyMessage = new ProxyMessage(envProxy, msg, optAuth.get());
        } else {
          proxyMessage = new ProxyMessage(envProxy, msg);
        }
        result = of(proxyMessage);
        break;
      }
    } else {
      // The default is stored on the field, so later calls and getters see HTTP instead of null.
      if (this.proxyType == null) {
        this.proxyType = Proxy.Type.HTTP;
      }
      // Configured proxies carry no message, so installProxyIfNeeded prints nothing for them.
      result = of(new ProxyMessage(new Proxy(proxyType,
          new InetSocketAddress(proxyHost, proxyPort)), null));
    }
    return result;
  }

  /**
   * The type from the message takes priority over the configured one; if both are null, a
   * RuntimeException is thrown.
   */
  public SCMType getSCMTypeOrThrow(final SCMType messageType) {
    final SCMType scmType = messageType == null ? getScmType() : messageType;
    if (scmType == null) {
      throw new RuntimeException("Couldn't determine SCM Type");
    }
    return scmType;
  }

  /**
   * Does nothing for null or zero-length arrays.
   */
  private static void zeroPassword(final char[] password) {
    if (ArrayUtils.isEmpty(password)) {
      return;
    }
    final int len = password.length;
    for (int i = 0; i < len; ++i ) {
      password[i] = 0;
    }
  }

  public URI getApiUrl() {
    return apiUrl;
  }

  private String getScmUrl() {
    return scmUrl;
  }

  public String getScmToken() {
    return scmToken;
  }

  public SCMType getScmType() {
    return scmType;
  }

  public String getScmUsername() {
    return scmUsername;
  }

  public String getScmPassword() {
    return scmPassword;
  }

  public Map<String, Object> getEngineAttributes() {
    return engineAttributes;
  }

  /**
   * For example, 10000 yields 2500; values at or below the cap, including 0 when unset, pass
   * through unchanged.
   */
  public int getMaxErrorLines() {
    return Math.min(this.maxErrorLines, MAX_ERROR_LINE_COUNT);
  }

  public String getAgentAuthorization() {
    // Read on every call, so a non-blank SRCCLR_API_TOKEN in the environment always overrides the
    // configured value.
    final String envKey = System.getenv("SRCCLR_API_TOKEN");
    if (isNotBlank(envKey)) {
      return envKey;
    } else {
      return agentAuthorization;
    }
  }

  public URI getWebSocketUrl() {
    return webSocketUrl;
  }

  public long getInitialBackoffMs() {
    return initialBackoffMs;
  }

  public long getMaxBackoffMs() {
    return maxBackoffMs;
  }

  public long getHeartbeatIntervalMs() {
    return heartbeatIntervalMs;
  }

  public String getScanScheduleCron() {
    // Both an empty string and null come back as null.
    return Strings.emptyToNull(scanScheduleCron);
  }

  public int getScanMaxConcurrency() {
    return scanMaxConcurrency;
  }
  public boolean isSkipVersionCheck() {  return skipVersionCheck; }

  public int getThreadPoolSize() {
    return threadPoolSize;
  }

  public String getVersion() {
    return version;
  }

  public void setApiUrl(URI apiUrl) {
    this.apiUrl = apiUrl;
  }

  public void setScmToken(String scmToken) {
    this.scmToken = scmToken;
  }

  public void setScmType(SCMType scmType) {
    this.scmType = scmType;
  }

  public void setScmUrl(String scmUrl) {
    this.scmUrl = scmUrl;
  }

  public void setScmUsername(String scmUsername) {
    this.scmUsername = scmUsername;
  }

  public void setScmPassword(String scmPassword) {
    this.scmPassword = scmPassword;
  }

  public void setProxyType(final Proxy.Type proxyType) {
    this.proxyType = proxyType;
  }

  public void setProxyHost(final String proxyHost) {
    this.proxyHost = proxyHost;
  }

  /**
   * Takes a primitive, so once called the port is never null.
   */
  public void setProxyPort(final int proxyPort) {
    this.proxyPort = proxyPort;
  }

  public void setProxyUsername(final String proxyUsername) {
    this.proxyUsername = proxyUsername;
  }

  /**
   * The array is kept by reference, so the caller's array is zeroed when the config-based
   * authenticator is built.
   */
  public void setProxyPassword(final char[] proxyPassword) {
    this.proxyPassword = proxyPassword;
  }

  public void setEngineAttributes(Map<String, Object> values) {
    this.engineAttributes = values;
  }

  public void setMaxErrorLines(int maxErrorLines) {
    this.maxErrorLines = maxErrorLines;
  }

  public void setWebSocketUrl(final URI value) {
    this.webSocketUrl = value;
  }

  public void setAgentAuthorization(final String agentAuthorization) {
    this.agentAuthorization = agentAuthorization;
  }

  public void setInitialBackoffMs(final long initialBackoffMs) {
    this.initialBackoffMs = initialBackoffMs;
  }

  public void setMaxBackoffMs(final long maxBackoffMs) {
    this.maxBackoffMs = maxBackoffMs;
  }

  public void setHeartbeatIntervalMs(final long heartbeatIntervalMs) {
    this.heartbeatIntervalMs = heartbeatIntervalMs;
  }

  public void setScanScheduleCron(final String scanScheduleCron) {
    this.scanScheduleCron = scanScheduleCron;
  }

  public void setScanMaxConcurrency(final int scanMaxConcurrency) {
    this.scanMaxConcurrency = scanMaxConcurrency;
  }

  public void setSkipVersionCheck(final boolean skipVersionCheck) {
    this.skipVersionCheck = skipVersionCheck;
  }

  public void setThreadPoolSize(final int threadPoolSize) {
    this.threadPoolSize = threadPoolSize;
  }

  public void setVersion(final String version) {
    this.version = version;
  }

}
