/*
 * Reads YAML directives from a stream into a key-to-value map, closing the stream on every path.
 */
package com.obbevia.engine.component;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 * Parses directives passed into the {@link ComponentEngineBuilder}
 */
public final class Directives {
  private static final Logger LOGGER = LoggerFactory.getLogger(Directives.class);

  public static Map<String, Object> parseDirectives(InputStream is) throws IOException {
    try {
      final Object yamlObj = new Yaml(new SafeConstructor()).load(is);
      // An empty document loads as null and becomes an empty map; a top-level list or scalar fails
      // the Map cast and is rethrown as an unchecked exception.
      return yamlObj == null ? new HashMap<String, Object>() : (Map<String, Object>) yamlObj;
    } catch (ClassCastException e) {
      throw new RuntimeException("Unexpected structure in the provided YaML", e);
    } finally {
      is.close();
    }
  }

  private Directives() {

  }
}
