/*
 * Declares lookups for a current version string and an optional latest version, with a fallback
 * default.
 */
package com.obbevia.agent.services;

import com.google.common.base.Optional;

public interface ConsoleVersionService {

    String DEFAULT_VERSION = "0.0.0";

    String getConsoleVersion();

    Optional<String> getLatestVersion();

}
