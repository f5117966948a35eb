package com.obbevia.util.io.renderers;

/**
 * Takes one value and acts on it.
 *
 * @param <T> the type of the value taken
 */
public interface Consumer<T> {

    void accept(T value);
}
