/*
 * Describes an immutable component identified by its coordinates, with the set of components it
 * imports directly and an optional source file name and line number. Instances are only made
 * through the nested Builder. Callers gather values on the builder, then call build, which copies
 * them into final fields. Direct dependencies are themselves Components, so a dependency graph can
 * be built bottom-up.
 */
package com.obbevia.engine.common;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.obbevia.api.data.evidence.Coordinates;

import java.util.Set;

import javax.annotation.concurrent.Immutable;

@Immutable
public class Component {

    public static class Builder {

        /**
         * Component does not override equals or hashCode, so a duplicate is dropped only when the
         * same instance is added twice.
         */
        private Set<Component> directs = Sets.newHashSet();
        private final Coordinates coords;
        private Integer lineNumber;
        private String filename;

        public Builder(Coordinates coords) {
            this.coords = coords;
        }

        public Builder(Coordinates coords, Integer lineNumber) {
            this.coords = coords;
            this.lineNumber = lineNumber;
        }

        /**
         * A null argument is accepted by the HashSet here, but it makes build fail, because
         * ImmutableSet.copyOf rejects null elements.
         */
        public Builder withDirect(Component component) {
            directs.add(component);
            return this;
        }

        public Builder withLineNumber(Integer lineNumber) {
            this.lineNumber = lineNumber;
            return this;
        }

        public Builder withFilename(String filename) {
            this.filename = filename;
            return this;
        }

        /**
         * Each call makes a new Component holding its own copy of the current directs. The builder
         * can be reused, and later additions do not reach components that were already built.
         */
        public Component build() {
            return new Component(this);
        }
    }
    
    private final Coordinates coords;
    private final ImmutableSet<Component> directs;
    private final String filename;
    /**
     * Stays null unless the two-argument constructor or withLineNumber set it; filename likewise
     * stays null without withFilename.
     */
    private final Integer lineNumber;

    private Component(Builder builder) {
        this.coords = builder.coords;
        this.directs = ImmutableSet.copyOf(builder.directs);
        this.lineNumber = builder.lineNumber;
        this.filename = builder.filename;
    }

    public Coordinates getCoordinates() {
        return coords;
    }

    /**
     * @return set of directly imported dependencies.
     */
    public ImmutableSet<Component> getDirects() {
        return directs;
    }
    
    /**
     * @return Line number component was declared at
     */
    public Integer getLineNumber() {
        return lineNumber;
    }
    
    /**
     * @return File component was declared in
     */
    public String getFilename() {
        return filename;
    }
}
