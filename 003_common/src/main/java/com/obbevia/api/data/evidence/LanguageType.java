package com.obbevia.api.data.evidence;

import java.util.Locale;

/**
 * The languages whose method calls can be scanned.
 */
public enum LanguageType {
    JAVA,
    PYTHON;

    /**
     * Case-insensitive lookup by name.
     *
     * @return the language, or null when the name is null or names no supported language
     */
    public static LanguageType toLanguageType(String name) {
        if (name == null) {
            return null;
        }
        try {
            return valueOf(name.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }
}
