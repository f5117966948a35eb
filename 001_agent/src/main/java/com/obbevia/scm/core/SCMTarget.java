package com.obbevia.scm.core;

/**
 * A user or collection on a source code host. Both name and type may be null.
 */
public final class SCMTarget {

    /** A target with neither name nor type. */
    public static final SCMTarget EMPTY = new Builder().build();

    private final String name;
    private final TargetType type;

    public static class Builder {
        private String name;
        private TargetType type;

        public Builder withName(String name) {
            this.name = name;
            return this;
        }

        public Builder withType(TargetType type) {
            this.type = type;
            return this;
        }

        public SCMTarget build() {
            return new SCMTarget(this);
        }
    }

    private SCMTarget(Builder builder) {
        this.name = builder.name;
        this.type = builder.type;
    }

    public String getName() {
        return name;
    }

    public TargetType getType() {
        return type;
    }
}
