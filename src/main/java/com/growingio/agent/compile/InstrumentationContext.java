/*
 * Holds the per-class state of an ASM instrumentation pass (class and super class names, flags for
 * modified, tagged, abstract and lambda-rescan, and a tag list) next to state that outlives one
 * class: the skipped-method table, child class map, remapper config, class loader and hook
 * resolver. copy() makes a fresh context that shares the long-lived parts by reference and starts
 * the per-class parts cleared. Skipped methods are keyed by the current class name, so
 * setClassName must run before addSkippedMethod or isSkippedMethod.
 */
package com.growingio.agent.compile;

import com.growingio.agent.compile.visitor.WebChromeClientClassVisitor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.gradle.api.Nullable;
import org.objectweb.asm.Opcodes;

@SuppressWarnings({"FieldCanBeLocal", "CanBeFinal"})
public class InstrumentationContext {
    private final Log log;
    private final ArrayList<String> tags = new ArrayList<String>();
    // Shared by every copy, so entries added while one class is visited stay visible to later
    // contexts; the key is class#method and the value is one descriptor, so a second overload
    // replaces the first.
    private final HashMap<String, String> skippedMethods;
    // May be null; getChildClassMap returns an empty map in that case.
    private final Map<String, String> childClassMap;
    private final ClassRemapperConfig config;

    /**
     * webchome兼容部分代码
     */
    @Nullable
    private ClassLoader classLoader;
    // Null until setClassLoader is called; a copy takes it over from its source.
    WebChromeClientClassVisitor.HookNameAndDescResolver hookNameAndDescResolver;

    public InstrumentationContext(Log log, Map<String, String> childClassMap) {
        this.log = log;
        skippedMethods = new HashMap<String, String>();
        this.childClassMap = childClassMap;
        // The config is loaded once here; copies reuse the same instance through the private
        // constructor without loading again.
        config = new ClassRemapperConfig(log);
        config.loadConfig();
    }

    private InstrumentationContext(Log log,
                                   HashMap<String, String> skippedMethods,
                                   Map<String, String> childClassMap,
                                   ClassRemapperConfig config) {
        this.log = log;
        this.skippedMethods = skippedMethods;
        this.childClassMap = childClassMap;
        this.config = config;
    }

    private String superClassName;
    private boolean classModified;
    private boolean taggedAsInstrumented;
    private String className;
    private boolean isAbstract;
    private boolean lambdaNeedAgain = false;

    public boolean lambdaNeedAgain() {
        return lambdaNeedAgain;
    }

    public void setLambdaNeedAgain(boolean lambdaNeedAgain) {
        this.lambdaNeedAgain = lambdaNeedAgain;
    }

    public ClassRemapperConfig getConfig() {
        return config;
    }

    public int getASMVersion() {
        return Opcodes.ASM5;
    }

    /**
     * webchome兼容部分代码
     */
    public void setClassLoader(ClassLoader classLoader) {
        // A non-null loader selects the resolver that can use loaded classes; null selects the one
        // driven by the child class map alone.
        this.classLoader = classLoader;
        if (classLoader != null) {
            hookNameAndDescResolver = new WebChromeClientClassVisitor.ClassLoaderResolver(getChildClassMap(), this.classLoader);
        } else {
            hookNameAndDescResolver = new WebChromeClientClassVisitor.WithSettingsResolver(getChildClassMap());
        }
    }


    public ClassLoader getClassLoader() {
        return this.classLoader;
    }

    public Map<String, String> getChildClassMap() {
        if (childClassMap == null) {
            // The empty map returned here is immutable, so callers must not add to it.
            return Collections.emptyMap();
        }
        return childClassMap;
    }

    public WebChromeClientClassVisitor.HookNameAndDescResolver getHookNameAndDescResolver() {
        return hookNameAndDescResolver;
    }


    public Log getLog() {
        return log;
    }


    // isAbstract is not cleared here; a copy starts with false only because its field is new.
    private void reset() {
        classModified = false;
        taggedAsInstrumented = false;
        className = null;
        superClassName = null;
        tags.clear();
        setLambdaNeedAgain(false);
    }

    public InstrumentationContext copy() {
        // Ensures that the fresh context begins with default/clear values
        InstrumentationContext other = new InstrumentationContext(log, skippedMethods, childClassMap, config);
        // Loader and resolver pass over by reference, so a copy needs no setClassLoader call.
        other.classLoader = this.classLoader;
        other.hookNameAndDescResolver = this.hookNameAndDescResolver;

        other.reset();

        return other;
    }


    public void markTagged() {
        taggedAsInstrumented = true;
    }

    public boolean isAbstract() {
        return isAbstract;
    }

    public void setAbstract(boolean isAbstract) {
        this.isAbstract = isAbstract;
    }

    public boolean isTaggedAsInstrumented() {
        return taggedAsInstrumented;
    }

    public void markModified() {
        classModified = true;
    }

    public boolean isClassModified() {
        return classModified;
    }

    public void addTag(String targetAnnotationClassName) {
        tags.add(targetAnnotationClassName);
    }

    // For example, tags [A, B, A] and addUniqueTag(A) give [B, A]: every earlier A is removed
    // before it is appended.
    public void addUniqueTag(String targetAnnotationClassName) {
        // Remove first to move the tag to the end in the list
        while (tags.remove(targetAnnotationClassName)) {
        }
        addTag(targetAnnotationClassName);
    }

    public void addSkippedMethod(String methodName, String desc) {
        log.info("Will skip all tracing in method " + className + "#" + methodName + ":" + desc + " as requested");
        // The key joins the current className with the method name, e.g. com/a/B#onClick.
        skippedMethods.put(className + "#" + methodName, desc);

    }


    public boolean isSkippedMethod(String methodName, String desc) {
        return searchMethodMap(skippedMethods, methodName, desc);
    }

    private boolean searchMethodMap(Map<String, String> map,
                                    String methodName,
                                    String desc) {
        // Matches only for the current class and the exact stored descriptor; the same method name
        // with another descriptor does not match.
        String storedDesc = map.get(className + "#" + methodName);
        return storedDesc != null && storedDesc.equals(desc);
    }

    public List<String> getTags() {
        // Returns the live list, so callers see later addTag calls and their changes alter this
        // context.
        return tags;
    }

    public boolean hasTag(String targetAnnotationClassName) {
        return tags.contains(targetAnnotationClassName);
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getClassName() {
        return className;
    }

    public String getFriendlyClassName() {
        // For example, com/a/B becomes com.a.B; this throws if no class name has been set.
        return className.replaceAll("/", ".");
    }

    public String getFriendlySuperClassName() {
        return superClassName.replaceAll("/", ".");
    }

    public void setSuperClassName(String superClassName) {
        this.superClassName = superClassName;
    }

    public String getSuperClassName() {
        return superClassName;
    }
}
