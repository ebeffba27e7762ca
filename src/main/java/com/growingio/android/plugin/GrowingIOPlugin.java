/*
 * Wires the plugin into a project: it creates the extension, registers one transform with the
 * Android application extension and, once the project has been evaluated, gives that same
 * transform the boot classpath as URLs.
 */
package com.growingio.android.plugin;

import com.android.build.gradle.AppExtension;
import com.growingio.agent.compile.GrowingIOTransform;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.gradle.api.GradleException;
import org.gradle.api.Plugin;
import org.gradle.api.Project;

/**
 * Applied to an Android application project, after the Android plugin: adds the growingio { }
 * block and registers GrowingIOTransform.
 */
public class GrowingIOPlugin implements Plugin<Project> {
    @Override
    public void apply(Project project) {
        project.getExtensions().create("growingio", GrowingIOExtension.class);
        // getByType throws when there is no AppExtension, so applying this before the Android
        // application plugin, or to a library module, fails here.
        AppExtension android = project.getExtensions().getByType(AppExtension.class);
        GrowingIOTransform transform = new GrowingIOTransform(project);
        android.registerTransform(transform);
        // The boot classpath is known only once the android { } block has been read.
        project.afterEvaluate(p -> {
            List<URL> androidJars = new ArrayList<>();
            for (File jar : android.getBootClasspath()) {
                try {
                    // Going through a URI escapes characters such as spaces, which the older
                    // File.toURL left as they were.
                    androidJars.add(jar.toURI().toURL());
                } catch (MalformedURLException e) {
                    // A GradleException fails the build and names the entry that could not be
                    // converted.
                    throw new GradleException("bad boot classpath entry " + jar, e);
                }
            }
            transform.setAndroidJars(androidJars);
        });
    }
}
