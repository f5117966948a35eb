/*
 * Builds the agent's configuration by layering YAML maps: classpath defaults first, then files
 * found at the system path, the user path and environment variables, then any extra files, with
 * each later top-level key replacing an earlier one. The merged map is converted to an AgentConfig
 * through Jackson, and its @PostConstruct methods are then invoked. The result is cached on the
 * first getConfiguration() call, while getConfiguration(boolean) forces a reload. Each file must
 * pass a POSIX permission check unless insecure mode is set, so setInsecureConfigFileMode and
 * addExtraConfigFiles only take effect if called before a load. The class also writes new config
 * files from a classpath template, installs them with owner-only permissions, reads and writes
 * config fields by reflection, and asks the remote API for the current username.
 */
package com.obbevia.agent.services;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.base.Functions;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.obbevia.agent.FatalException;
import com.obbevia.agent.commands.CommandUtils;
import com.obbevia.agent.config.AgentConfig;
import com.obbevia.agent.config.ConfigException;
import com.obbevia.api.client.Client;
import com.obbevia.api.client.Response;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.PostConstruct;
import javax.inject.Singleton;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 * One shared instance holds the cached config, the extra file list and the insecure flag, so every
 * caller sees the same loaded state.
 */
@Singleton
public class ConfigServiceImpl implements ConfigService {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConfigServiceImpl.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * User-facing warnings and skip notices go here rather than to the logger, which only receives
     * debug detail.
     */
    private final PrintStream err;

    /**
     * Null until a load succeeds; getConfiguration() loads only while this is null, so later file
     * changes are picked up only by getConfiguration(boolean).
     */
    private AgentConfig config;
    /**
     * Defaults from the classpath YAML; every load starts merging from this map, so any key
     * missing from all files keeps its value here.
     */
    private Map<String, Object> baseConfig;
    /**
     * When true, assertConfigFilePermissions returns without checking, which lets group- or
     * world-readable files load.
     */
    private boolean isInsecureConfigMode;

    public ConfigServiceImpl() {
        this(System.err);
    }

    /**
     * The defaults are read once per instance here, before any file is discovered, so a parse
     * failure leaves only an empty default map and a printed warning.
     */
    private ConfigServiceImpl(final PrintStream err) {
        this.err = err;
        final String configResource = "/base_agent_config.yml";
        try (InputStream stream = getClass().getResourceAsStream(configResource);
             InputStreamReader reader = new InputStreamReader(stream)) {

            this.baseConfig = loadYamlAsMap(reader);
        } catch (IOException ioe) {

            err.printf("Unable to parse \"classpath:%s\": %s%n", configResource, ioe.getMessage());

            // baseConfig is assumed to be non-null, use an empty map
            this.baseConfig = Collections.emptyMap();
        }
    }

    /**
     * config is preset, so getConfiguration() reads no files. baseConfig stays null, which
     * mergeConfigs handles by copying the overrides.
     */
    @VisibleForTesting
    ConfigServiceImpl(final AgentConfig testConfig) {
        this.err = System.err;
        this.config = testConfig;
    }

    /* Parse and Load */

    @Override
    public AgentConfig deserialize(@Nonnull final Reader reader) {

        // The whole document must be a mapping; a top-level list fails in loadYamlAsMap, while an
        // empty document yields null, which mergeConfigs treats as having no overrides.
        final Map<String, Object> value = loadYamlAsMap(reader);

        // If there is no baseConfig, the first value goes into the map
        return new MapToConfigFn().apply(mergeConfigs(baseConfig, value));
    }

    /* File I/O */

    private final List<File> configFiles = new ArrayList<>();

    /**
     * The list order is the merge order: the system file is overridden by the user file, which is
     * overridden by the environment file, and getConfigFiles appends the extra files after all
     * three.
     */
    private final List<? extends ConfigFileLocationStrategy> configOrder = Arrays.asList(
            new SystemLevelConfigStrategy(),
            new UserLevelConfigStrategy(),
            new EnvironConfigStrategy()
    );

    @Override
    public void addExtraConfigFiles(@Nullable final List<File> extras) {

        // Null and empty lists leave the extra file list unchanged; files from earlier calls are
        // kept, and the same file added twice is loaded and merged twice.
        if (null == extras || extras.isEmpty()) {
            return;
        }

        // Each file is checked now, at add time, and the failing ones are skipped with a printed
        // note instead of failing the whole call.
        for (final File f : extras) {
            if (!f.exists()) {
                err.printf("Skipping \"%s\" because it does not exist%n", f);
                continue;
            }

            if (!f.isFile()) {
                err.printf("Skipping \"%s\" because it is not a file%n", f);
                continue;
            }

            if (!f.canRead()) {
                err.printf("Skipping \"%s\" because it is not readable by the current user%n", f);
                continue;
            }

            configFiles.add(f);
        }
    }

    @Override
    @Nonnull
    public File createBlankConfig() throws ConfigException {
        // The identity callback writes the template text unchanged.
        final Function<String, String> identity = Functions.identity();
        //noinspection ConstantConditions
        return createBlankConfig(identity);
    }

    @Override
    @Nonnull
    public File createBlankConfig(final Function<String, String> callback) throws ConfigException {

        final File configFile;
        try {
            // Owner-only permissions from the start, since the callback may write agent credentials.
            configFile = Files.createTempFile("srcclr-agent-config", ".yml").toFile();
        } catch (IOException e) {
            throw new ConfigException("Unable to create a temp file", e);
        }

        final String configTemplate;
        try (final InputStream templateStream = this.getClass().getResourceAsStream("/config_template.yml")) {
            configTemplate = IOUtils.toString(templateStream, Charset.forName("UTF-8"));
        } catch (IOException e) {
            LOGGER.debug("Unable to read from classpath resource", e);
            throw new ConfigException("Missing classpath resource");
        }

        // The callback gets the full template text and returns the text to write; returning null
        // raises a NullPointerException with this message.
        final String configText = Objects.requireNonNull(
                callback.apply(configTemplate),
                "Blank config files are not permitted to have null content");

        try (final FileWriter fw = new FileWriter(configFile)) {
            fw.write(configText);
        } catch (IOException ioe) {

            LOGGER.debug("Unable to serialize configuration to \"{}\"", configFile, ioe);

            throw new ConfigException("Unable to serialize config values to the temp file", ioe);
        }

        // The caller owns the temp file; installConfigFile copies it to its destination and then
        // deletes it.
        return configFile;
    }

    @Override
    public void installConfigFile(@Nonnull final File configFile, @Nonnull final ConfigFileLocations into) {
        // The location enum only supplies the target path; all checks happen in the File overload.
        final File dest = into.getFile();
        installConfigFile(configFile, dest);
    }

    @Override
    public void installConfigFile(@Nonnull final File configFile, @Nonnull final File dest) {

        if (!configFile.exists()) {
            throw new ConfigException(
                    String.format("Unable to install a non-existent file: \"%s\"", configFile));
        }

        if (!configFile.isFile()) {
            throw new ConfigException(
                    String.format("Install is designed for files, not \"%s\"", configFile));
        }

        if (!configFile.canRead()) {
            throw new ConfigException(
                    String.format("Install cannot read config file \"%s\"", configFile));
        }

        // Simple-ish validation of the input file
        final AgentConfig value;
        // The parse is only a sanity check: the parsed value is discarded, and the original bytes
        // are what get copied.
        try (final InputStream fis = new FileInputStream(configFile)) {
            value = MAPPER.convertValue(new Yaml(new SafeConstructor()).load(fis), AgentConfig.class);
        } catch (IOException e) {
            throw new ConfigException(
                    String.format("The provided file does not appear to be Yaml: \"%s\"", configFile), e);
        }

        // A missing agentAuthorization only produces a warning, so a file without credentials
        // still installs.
        if (value == null || StringUtils.isBlank(value.getAgentAuthorization())) {
            err.printf("Expected \"%s\" to contain a value for \"agentAuthorization\"%n", configFile);
        }

        // Existing destinations are never overwritten, and this check happens after validation, so
        // the temp file is left in place when it fails.
        if (dest.exists()) {
            throw new ConfigException(String.format("The destination already exists \"%s\"", dest));
        }

        final File intoDir = dest.getParentFile();
        // A failure to create the parent directory only warns; the copy below then throws its
        // IOException as a ConfigException.
        if (!intoDir.exists()) {
            if (!intoDir.mkdirs()) {
                err.printf("Unable to create parent directory \"%s\"%n", intoDir);
            }
        } else if (!intoDir.isDirectory()) {
            err.printf("Expected \"%s\" to be a directory%n", intoDir);
        }

        try (final FileInputStream in = new FileInputStream(configFile);
             final FileOutputStream out = new FileOutputStream(dest)) {
            IOUtils.copy(in, out);
        } catch (IOException ioe) {
            throw new ConfigException(String.format("Error while relocating \"%s\" to \"%s", configFile, dest), ioe);
        }

        // The temp file is removed once the copy succeeds; if deletion fails, the user is told to
        // remove it by hand.
        if (!configFile.delete()) {
            System.err.printf("Unable to delete the temporary file \"%s\"%nPlease try to remove it, as it contains your agent credentials%n",
                    configFile);
        }

        // The filesystem may not support POSIX permissions.
        try {
            // The mode rw------- is one of the two that assertConfigFilePermissions accepts, so an
            // installed file passes the check on the next load without a manual chmod.
            Files.setPosixFilePermissions(dest.toPath(), PosixFilePermissions.fromString("rw-------"));
        } catch (UnsupportedOperationException e) {
            LOGGER.debug("No posix, eh", e);
            err.printf("It appears the filesystem does not understand file permissions: %s%n", e.getMessage());
        } catch (IOException e) {
            LOGGER.debug("Cannot set permissions on {}", dest, e);
            err.printf("Unable to set the file permissions on \"%s\": %s%n", dest, e.getMessage());
        }
    }

    @Override
    public void setInsecureConfigFileMode(final boolean value) {
        this.isInsecureConfigMode = value;
    }

    @Override
    public AgentConfig getConfiguration() {
        // The lock is the AgentConfig class object, so loads are serialized across all instances
        // and any other code locking that class, which keeps two threads from both loading when
        // config is still null.
        synchronized (AgentConfig.class) {
            if (null == config) {
                try {
                    verifyPermsAndLoad();
                } catch (IOException e) {
                    final String msg = "Unable to initialize config: " + e.getMessage();
                    LOGGER.debug(msg, e);
                    throw new ConfigException(msg);
                }
            }
        }
        // This check runs outside the lock; it only matters if the load set config to null, for
        // example when the merged map itself was null.
        if (null == config) {
            throw new ConfigException("No config file provided");
        }
        return config;
    }

    @Override
    public AgentConfig getConfiguration(final boolean missingOk) {
        // Unlike getConfiguration(), this always rereads the files and replaces the cached
        // config. The fallback holds only baseConfig values, and with missingOk any failure
        // returns it, including bad permissions.
        final AgentConfig emptyConfig = new MapToConfigFn().apply(baseConfig);

        try {
            verifyPermsAndLoad();
        } catch (ConfigException | IOException e) {
            if (missingOk) {
                LOGGER.debug("Missing is OK, but loading did not pan out", e);
                return emptyConfig;
            }

            throw new ConfigException("Error while loading configuration: " + e.getMessage(), e);
        }

        // config was just set by the reload above, so this returns it without loading again.
        return getConfiguration();
    }

    /* Key-Val management */

    @Override
    public Object get(@Nonnull final String key) {
        // Callers see a ConfigException without the cause: a key that names no field is not
        // logged, while other reflection failures are logged at debug level.
        try {
            return getEx(key);
        } catch (Exception e) {
            final String msg = String.format("Unable to access config key \"%s\"", key);

            if (!(e instanceof NoSuchFieldException)) {
                LOGGER.debug(msg, e);
            }

            throw new ConfigException(msg);
        }
    }

    private Object getEx(final String key) throws Exception {
        // Reading a key triggers the lazy load, so this can fail on config file errors as well as
        // on a bad key.
        final AgentConfig config = getConfiguration();
        // getDeclaredField only finds fields declared on the runtime class itself, not inherited
        // ones; the key must match the Java field name exactly.
        final Field field = config.getClass().getDeclaredField(key);

        // Needed because the fields are accessed directly, bypassing getters, and may be private.
        field.setAccessible(true);

        return field.get(config);
    }

    @Override
    public void set(@Nonnull final String key, final Object value) {
        // Errors are reported the same way as in get, with a missing field left out of the debug
        // log.
        try {
            setEx(key, value);
        } catch (Exception e) {
            final String msg = String.format("Unable to write to config key \"%s\"", key);
            if (!(e instanceof NoSuchFieldException)) {
                LOGGER.debug("{}: {}", msg, e.getMessage());
            }
            throw new ConfigException(msg);
        }
    }

    private void setEx(final String key, final Object value) throws Exception {

        final AgentConfig config = getConfiguration();
        final Field field = config.getClass().getDeclaredField(key);

        field.setAccessible(true);
        // The new value changes only the cached AgentConfig in memory and is never written back to
        // a file; a value of the wrong type fails inside Field.set.
        field.set(config, value);
    }

    @Override
    @Nonnull
    public Map<String, Object> list() {
        // The slashes mark a regex, so this lists every eligible field.
        return list("/.*/");
    }

    @Override
    @Nonnull
    public Map<String, Object> list(final String constraint) {
        try {
            return listEx(constraint);
        } catch (Exception e) {
            // Any failure, including a bad regex or an error reading one value, aborts the whole
            // listing instead of skipping that key.
            throw new FatalException(String.format("Unexpected error while listing config values: %s", e.getMessage()),
                    e, 1);
        }
    }

    @Nonnull
    private Map<String, Object> listEx(final String constraint) throws Exception {

        final Pattern filter;
        if (null == constraint) {
            // A null constraint matches every field name.
            filter = Pattern.compile(".*");
        } else if (constraint.charAt(0) == '/') {
            // Text between the first character and the last slash is a regex used with find(), so
            // "/auth/" matches any name containing auth.
            final String regex = constraint.substring(1, constraint.lastIndexOf('/'));
            filter = Pattern.compile(regex);
        } else {
            // Plain text is quoted literally and anchored at the start, so a constraint of agent
            // matches agentAuthorization but not a name with agent only in the middle.
            filter = Pattern.compile("^\\Q" + constraint + "\\E.*");
        }

        // A TreeMap returns the keys sorted by field name.
        final Map<String, Object> result = new TreeMap<>();
        final Field[] fields = AgentConfig.class.getDeclaredFields();

        Preconditions.checkNotNull(fields, "Unable to enumerate the fields of AgentConfig");
        Preconditions.checkState(0 != fields.length, "AgentConfig lost all its Fields");

        for (final Field f : fields) {
            final String name = f.getName();
            // String.matches tests the whole name, so only names made entirely of capitals and
            // underscores are skipped, not names that merely start with a capital.
            if (name.matches("[A-Z_]+")) {
                // skip ALLCAPS, they are probably CONSTANT
                continue;
            } else if (name.startsWith("_")) {
                // skip fields with a leading underscore
                continue;
            }

            if (filter.matcher(name).find()) {
                // Each value goes through get, so listing reads the same cached config and uses
                // the same reflection path as single lookups.
                final Object value = get(name);
                result.put(name, value);
            }
        }

        return result;
    }

    /* Network operations */

    @Override
    public String getUsername() {
        // The client is built from the loaded configuration, so this call first triggers a config
        // load if none has happened.
        final Client client = CommandUtils.getObbeViaClient(getConfiguration());

        final Response<JsonNode> userResp;
        try {
            userResp = client.jsonAPI(Client.Method.GET, URI.create("me"));
        } catch (IOException e) {
            throw new ConfigException(
                    String.format("Unable to communicate with ObbeVia API: %s", e.getMessage()), e);
        }

        final int statusCode = userResp.getStatusCode();
        // Only 2xx statuses are read; any other status becomes an exception carrying the code and
        // status text.
        if (200 <= statusCode && statusCode < 300) {
            final JsonNode node = userResp.getPayload();
            // path() yields a missing node instead of null, and textValue() is null for missing or
            // non-text values, so both cases end in the blank check below.
            final String result = node.path("username").textValue();
            if (StringUtils.isBlank(result)) {
                throw new ConfigException("Response did not contain \"username\" as expected");
            }

            return result;
        }

        throw new ConfigException(
                String.format("Server did not fulfill the username request; code=%s; reason=\"%s\"",
                        statusCode, userResp.getStatusText()));
    }

    /* Internals */

    private void verifyPermsAndLoad() throws ConfigException, IOException {

        // Files merge in discovery order, each overriding the one before. One file failing its
        // permission check aborts the whole load. Having no files throws even though baseConfig
        // holds defaults. config is assigned only after every file loaded.
        final List<File> discoveredConfigs = getConfigFiles();

        boolean loaded = false;
        // Example: defaults {x:1}, system file {x:2, y:1}, user file {y:5} merge to {x:2, y:5}.
        Map<String, Object> tmp = baseConfig;
        for (final File configFile : discoveredConfigs) {
            final Map<String, Object> current = verifyPermsAndLoad(configFile);
            tmp = mergeConfigs(tmp, current);
            loaded = true;
        }

        if (!loaded) {
            throw new IOException("No configuration file provided");
        }

        this.config = new MapToConfigFn().apply(tmp);
    }

    private Map<String, Object> verifyPermsAndLoad(final File configFile) throws ConfigException, IOException {

        // The permission check runs before the file is opened, so a file with the wrong mode is
        // never parsed.
        assertConfigFilePermissions(configFile);
        LOGGER.debug("Using config file at \"{}\"", configFile.getAbsolutePath());

        try (final FileReader reader = new FileReader(configFile)) {
            return loadYamlAsMap(reader);
        }
    }

    /**
     * The merge is shallow: a nested map in the overrides replaces the whole nested map in the
     * base instead of merging into it.
     */
    private Map<String, Object> mergeConfigs(
            final Map<String, Object> base,
            final Map<String, Object> overrides) {
        final Map<String, Object> results;
        if (null == base) {
            // A fresh map is returned in every case, so neither input is changed by the merge.
            return new HashMap<>(overrides);
        } else if (null == overrides) {
            // Reached when a file holds an empty YAML document, which loads as null; the base
            // values then pass through unchanged.
            return new HashMap<>(base);
        } else {
            results = new HashMap<>(base);
        }

        results.putAll(overrides);
        return results;
    }

    private Map<String, Object> loadYamlAsMap(final Reader reader) throws ConfigException {
        final Map<String, Object> results;
        // SafeConstructor limits parsing to standard YAML types (maps, lists, scalars) and does
        // not build arbitrary Java objects.
        final Object obj = new Yaml(new SafeConstructor()).load(reader);

        try {
            // The cast only checks the outer Map type at runtime; null passes through, and the
            // String keys are not verified.
            results = (Map<String, Object>) obj;
        } catch (ClassCastException cce) {
            // Could be ArrayList<String> or a String containing the runtime description of the object
            throw new ConfigException("Unexpected structure in the provided YaML", cce);
        }

        return results;
    }

    private AgentConfig runPostConstruct(final AgentConfig config) {

        // Only methods declared on AgentConfig itself are scanned, and each is invoked with no
        // arguments.
        final Method[] methods = AgentConfig.class.getDeclaredMethods();
        for (Method method : methods) {
            if (method.getAnnotation(PostConstruct.class) != null) {
                try {
                    method.invoke(config);
                } catch (Exception e) {
                    // Failures are only logged at debug level, so the config is returned even if
                    // its initialization method threw.
                    LOGGER.debug("Unable to invoke @PostConstruct on AgentConfig::{}: {}",
                            method.getName(), e.getMessage());
                }
            }
        }

        return config;
    }

    private class MapToConfigFn implements Function<Map<String, Object>, AgentConfig> {
        @Nullable
        @Override public AgentConfig apply(@Nullable final Map<String, Object> input) {
            // Jackson maps YAML keys onto AgentConfig properties, and this runs for both the
            // fallback config and each full load.
            return runPostConstruct(MAPPER.convertValue(input, AgentConfig.class));
        }
    }

    /*
     * Looks through the configOrder list for ConfigFileLocationStrategy instances, then invokes them
     * and uses their return value. Any present Files are added to the return list. The configFiles
     * list is appended last, so its items are guaranteed to get priority.
     */
    @Nonnull
    private List<File> getConfigFiles() {
        // The extra files go last, so their keys override all three standard locations.
        final List<File> results = new ArrayList<>(configOrder.size() + configFiles.size());
        for (final ConfigFileLocationStrategy c : configOrder) {
            final Optional<File> optFile;
            try {
                //noinspection ConstantConditions
                optFile = Objects.requireNonNull(c.call(), "Strategy is not permitted to return null");
            } catch (Exception e) {
                LOGGER.debug("{} did not pan out", c, e);
                continue;
            }

            if (!optFile.isPresent()) {
                LOGGER.debug("Strategy {} did not materialize a file", c);
                continue;
            }

            final File f = optFile.get();
            results.add(f);
        }

        results.addAll(configFiles);

        return results;
    }

    /**
     * Secure Mode is entirely based on {@link PosixFilePermissions}
     */
    private void assertConfigFilePermissions(final File configFile) throws ConfigException, IOException {
        // In insecure mode no permission attributes are read, so this is also the only way to load
        // files on non-POSIX filesystems.
        if (isInsecureConfigMode) {
            LOGGER.debug("Skipping file permission check due to insecure config mode");
            return;
        }

        // A filesystem without POSIX attributes can't pass the check. Insecure mode skips the check
        // entirely.
        final Set<PosixFilePermission> perms;
        try {
            // An IOException here is not caught and propagates to the caller.
            perms = Files.getPosixFilePermissions(configFile.toPath());
        } catch (UnsupportedOperationException e) {
            throw new ConfigException(String.format(
                    "Unable to check the permissions on %s: %s%nUse --insecure to skip the check", configFile, e.getMessage()), e);
        }
        final String permString = PosixFilePermissions.toString(perms);

        // Only owner read-write (600) or owner read-only (400) pass; for example, the common 644
        // gives rw-r--r-- and is rejected.
        if (!permString.equals("rw-------") &&
                !permString.equals("r--------")) {

            throw new ConfigException(String.format(
                    "Invalid permissions on %s.%nExpected %s but found %s.%nRun 'chmod 600 %s' to correct",
                    configFile, "rw-------", permString, configFile));
        }
    }

    /*
     * The actual objects that will be used to create File references in the configOrder list when this
     * class is constructed.
     */
    private class SystemLevelConfigStrategy implements ConfigFileLocationStrategy {
        @Override
        public Optional<File> call() throws Exception {
            final File f = new File(ConfigService.SYSTEM_PATH, CONFIG_FILENAME);
            // An unreadable system file is treated the same as an absent one, with no message
            // printed.
            if (f.exists() && f.isFile() && f.canRead()) {
                LOGGER.debug("Found \"{}\"", f);
                return Optional.of(f);
            }
            return Optional.absent();
        }

        @Override public String toString() {
            return "System-level config location";
        }
    }

    private class UserLevelConfigStrategy implements ConfigFileLocationStrategy {

        @Override
        public Optional<File> call() throws Exception {
            final File f = new File(ConfigService.USER_PATH, CONFIG_FILENAME);
            // Unlike the system-level strategy, an existing but unreadable user file prints a
            // warning before being skipped.
            if (f.exists() && f.isFile()) {
                if (f.canRead()) {
                    LOGGER.debug("Found \"{}\"", f);
                    return Optional.of(f);
                } else {
                    err.printf("No read access rights to the user config file \"%s\"%n", f);
                }
            }

            return Optional.absent();
        }

        @Override public String toString() {
            return "User-level config location";
        }
    }

    private class EnvironConfigStrategy implements ConfigFileLocationStrategy {

        @Override
        public Optional<File> call() throws Exception {
            // Both variables are checked in order, and a valid file from the second one replaces
            // one from the first, so only one environment file is ever used.
            final String[] environmentVars = new String[]{CONFIG_FILE_ENV, SCM_AGENT_CONFIG_FILE_ENV};

            File result = null;
            for (final String envVar : environmentVars) {
                final String envConfigFile = System.getenv(envVar);

                if (StringUtils.isNotBlank(envConfigFile)) {
                    final File f = new File(envConfigFile);
                    if (!f.exists()) {
                        err.printf("Skipping $%s=\"%s\" because it does not exist%n", envVar, f);
                    } else if (!f.isFile()) {
                        err.printf("Skipping $%s=\"%s\" because it is not a file%n", envVar, f);
                    } else {
                        if (f.canRead()) {
                            LOGGER.debug("Found \"{}\"", f);
                            result = f;
                        } else {
                            err.printf("No read access rights to the config file in $%s=\"%s\"%n", envVar, f);
                        }
                    }
                }
            }

            // Absent when neither variable names a readable regular file.
            return Optional.fromNullable(result);
        }

        @Override public String toString() {
            return "Environmental config location";
        }
    }

    /**
     * The Callable form lets each strategy throw, and getConfigFiles catches any such exception
     * per strategy.
     */
    private interface ConfigFileLocationStrategy extends Callable<Optional<File>> {
    }
}
