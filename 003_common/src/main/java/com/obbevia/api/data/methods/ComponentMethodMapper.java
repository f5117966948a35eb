package com.obbevia.api.data.methods;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.obbevia.api.data.evidence.LibraryModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Method call data grouped by component (library id) and version. Used both for the methods to
 * scan for and for the call chains found. Not thread-safe.
 */
@JsonFormat(shape = JsonFormat.Shape.OBJECT)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ComponentMethodMapper implements Iterable<ComponentMethodMapper.ComponentContext> {

    /**
     * The method call data of one component, by version.
     */
    @JsonFormat(shape = JsonFormat.Shape.OBJECT)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ComponentContext implements Iterable<VersionMethodData> {

        private Long componentId;
        private final Map<String, VersionMethodData> versions = new LinkedHashMap<>();

        public ComponentContext() {
        }

        public ComponentContext(Long componentId) {
            this.componentId = componentId;
        }

        public Long getComponentId() {
            return componentId;
        }

        public void setComponentId(Long componentId) {
            this.componentId = componentId;
        }

        public Collection<VersionMethodData> getVersions() {
            return new ArrayList<>(versions.values());
        }

        public void setVersions(List<VersionMethodData> versions) {
            this.versions.clear();
            for (VersionMethodData data : versions) {
                this.versions.put(data.getVersion(), data);
            }
        }

        /**
         * Adds the data under the version, creating that version's entry (without platform) when
         * it is new.
         */
        public void addMethodData(String version, MethodCallData methodCallData) {
            versionData(version, null).add(methodCallData);
        }

        VersionMethodData versionData(String version, String platform) {
            VersionMethodData data = versions.get(version);
            if (data == null) {
                data = new VersionMethodData(version, platform);
                versions.put(version, data);
            } else if (data.getPlatform() == null) {
                data.setPlatform(platform);
            }
            return data;
        }

        @Override
        public Iterator<VersionMethodData> iterator() {
            return getVersions().iterator();
        }
    }

    /**
     * The method call data of one version of a component.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class VersionMethodData {

        private String version;
        private String platform;
        private final Set<MethodCallData> methodCallData = new LinkedHashSet<>();

        public VersionMethodData() {
        }

        public VersionMethodData(String version, String platform) {
            this.version = version;
            this.platform = platform;
        }

        public String getVersion() {
            return version;
        }

        public void setVersion(String version) {
            this.version = version;
        }

        /**
         * @return the platform of the version (e.g. a gem's), or null
         */
        public String getPlatform() {
            return platform;
        }

        public void setPlatform(String platform) {
            this.platform = platform;
        }

        public Collection<MethodCallData> getMethodCallData() {
            return methodCallData;
        }

        public void setMethodCallData(List<MethodCallData> methodCallData) {
            this.methodCallData.clear();
            this.methodCallData.addAll(methodCallData);
        }

        void add(MethodCallData data) {
            methodCallData.add(data);
        }
    }

    private final Map<Long, ComponentContext> components = new LinkedHashMap<>();

    public Collection<ComponentContext> getComponents() {
        return new ArrayList<>(components.values());
    }

    public void setComponents(List<ComponentContext> components) {
        this.components.clear();
        for (ComponentContext context : components) {
            this.components.put(context.getComponentId(), context);
        }
    }

    /**
     * @return the context of the component, created empty when it is new
     */
    public ComponentContext componentContext(Long componentId) {
        ComponentContext context = components.get(componentId);
        if (context == null) {
            context = new ComponentContext(componentId);
            components.put(componentId, context);
        }
        return context;
    }

    /**
     * Adds a scan result under the library's id, version and platform.
     */
    public void addResult(LibraryModel library, String version, String platform, MethodCallData methodCallData) {
        componentContext(library.getId()).versionData(version, platform).add(methodCallData);
    }

    /**
     * @return true when no component holds any method call data
     */
    @JsonIgnore
    public boolean isEmpty() {
        for (ComponentContext context : components.values()) {
            for (VersionMethodData data : context.versions.values()) {
                if (!data.methodCallData.isEmpty()) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public Iterator<ComponentContext> iterator() {
        return getComponents().iterator();
    }
}
