package com.obbevia.util.io.renderers;

/**
 * Writes a scan's report out.
 */
public interface Renderer extends Consumer<ScanReport> {
}
