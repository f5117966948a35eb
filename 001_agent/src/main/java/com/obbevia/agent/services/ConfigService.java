package com.obbevia.agent.services;

import com.google.common.base.Function;
import com.obbevia.agent.config.AgentConfig;
import com.obbevia.agent.config.ConfigException;

import java.io.File;
import java.io.Reader;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface ConfigService {

    @SuppressWarnings("WeakerAccess")
    String API_TOKEN_ENV_VAR = "SRCCLR_API_TOKEN";

    @SuppressWarnings("WeakerAccess")
    String CONFIG_FILENAME = "agent.yml";

    /**
     * A fixed absolute path, independent of the current user.
     */
    @SuppressWarnings("WeakerAccess")
    File SYSTEM_PATH = new File("/etc/srcclr");

    /**
     * Resolved from user.home once, when the interface is initialised. Later changes to the
     * property have no effect.
     */
    @SuppressWarnings("WeakerAccess")
    File USER_PATH =
            new File(System.getProperty("user.home"), ".srcclr");

    /**
     * Ordered with the per-user directory before the system directory.
     */
    @SuppressWarnings("WeakerAccess")
    File[] CONFIG_DIRECTORIES = {
            USER_PATH,
            SYSTEM_PATH
    };

    @SuppressWarnings("unused, javadoc")
    String CONFIG_FILE_ENV = "SRCCLR_CONFIG";

    String SCM_AGENT_CONFIG_FILE_ENV = "SRCCLR_AGENT_CONFIG";

    AgentConfig deserialize(@Nonnull Reader reader);

    void addExtraConfigFiles(@Nullable List<File> files);

    void setInsecureConfigFileMode(boolean insecureConfigFileMode);

    /**
     * Creates a blank config file.
     *
     * @return The file.
     * @throws ConfigException If there is a problem writing the
     *                          configuration to a file.
     */
    @Nonnull
    File createBlankConfig() throws ConfigException;

    /**
     * Creates a blank config file, passing values through the given filter.
     *
     * @param envVarFilter A filter for replacing tokens in the
     *                     configuration file.
     * @return The file.
     * @throws ConfigException If there is a problem writing the
     *                          configuration to a file.
     */
    @Nonnull
    File createBlankConfig(Function<String, String> envVarFilter) throws ConfigException;

    void installConfigFile(@Nonnull File sourceFile, @Nonnull File destinationDirectory);

    void installConfigFile(@Nonnull File sourceFile, @Nonnull ConfigFileLocations configLocation);

    AgentConfig getConfiguration() throws ConfigException;

    AgentConfig getConfiguration(boolean missingOk) throws ConfigException;

    Object get(@Nonnull String key);

    void set(@Nonnull String key, Object newValue);

    @Nonnull
    Map<String, Object> list();

    @Nonnull
    Map<String, Object> list(String root);

    String getUsername();

    /**
     * Each constant names a config directory. getFile points at agent.yml inside it, e.g. HOME
     * gives <user.home>/.srcclr/agent.yml.
     */
    enum ConfigFileLocations {
        HOME(USER_PATH),
        SYSTEM(SYSTEM_PATH);

        final File file;

        ConfigFileLocations(File location) {
            this.file = location;
        }

        public File getFile(){
            // Builds a new File on every call from the directory and CONFIG_FILENAME.
            return new File(file, CONFIG_FILENAME);
        }
    }
}
