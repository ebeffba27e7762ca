/*
 * A plain bean that Gradle fills through its setters from the build script; VdsRewriterAgent reads
 * its multi-process flag, project id, URL scheme and child class map.
 */
package com.growingio.android.plugin;

import java.util.Map;

/**
 * The growingio { } block of the app's build file.
 */
public class GrowingIOExtension {
    // null: the transform takes what the merged manifest shows.
    private Boolean multiProcessEnabled;
    private boolean usingClassLoader = true;
    private boolean debugInstrument = false;
    // null leaves GConfig's own getter in place.
    private String projectId;
    /**
     * Passed on to GrowingIOClassVisitor unchanged, null included.
     */
    private String urlScheme;
    // A class of the app -> the framework class it stands for, e.g. a WebChromeClient.
    private Map<String, String> childClassMap;

    /**
     * Boxed so that null can mean unset; VdsRewriterAgent treats only Boolean.TRUE as on, so null
     * and false both count as off there.
     */
    public Boolean getMultiProcessEnabled() {
        return multiProcessEnabled;
    }

    public void setMultiProcessEnabled(Boolean multiProcessEnabled) {
        this.multiProcessEnabled = multiProcessEnabled;
    }

    public boolean isUsingClassLoader() {
        return usingClassLoader;
    }

    public void setUsingClassLoader(boolean usingClassLoader) {
        this.usingClassLoader = usingClassLoader;
    }

    public boolean getDebugInstrument() {
        return debugInstrument;
    }

    public void setDebugInstrument(boolean debugInstrument) {
        this.debugInstrument = debugInstrument;
    }

    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public String getUrlScheme() {
        return urlScheme;
    }

    public void setUrlScheme(String urlScheme) {
        this.urlScheme = urlScheme;
    }

    public Map<String, String> getChildClassMap() {
        return childClassMap;
    }

    public void setChildClassMap(Map<String, String> childClassMap) {
        this.childClassMap = childClassMap;
    }
}
