package com.obbevia.scm.core;

/**
 * Credentials for a source code host: a token, or a username and password. Any of them may be
 * null. It lives in the component module because the git cloner there takes it too.
 */
public final class SCMAuth {
  private final String authToken;
  private final String username;
  private final String password;

  public static class Builder {
    private String authToken;
    private String username;
    private String password;

    public Builder withAuthToken(String authToken) {
      this.authToken = authToken;
      return this;
    }

    public Builder withUsername(String username) {
      this.username = username;
      return this;
    }

    public Builder withPassword(String password) {
      this.password = password;
      return this;
    }

    public SCMAuth build() {
      return new SCMAuth(this);
    }
  }

  private SCMAuth(Builder builder) {
    authToken = builder.authToken;
    username = builder.username;
    password = builder.password;
  }

  public String getAuthToken() {
    return authToken;
  }

  public String getUsername() {
    return username;
  }

  public String getPassword() {
    return password;
  }
}
