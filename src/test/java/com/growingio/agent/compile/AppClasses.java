/*
 * Test helpers around the compiled example app: a class loader over its class folder and the
 * platform jar, readers for its class files, a factory for the agent, and ASM tree views of the
 * bytes. Tests rewrite a class through transformClass, inspect its methods and calls, and can
 * define and initialize the result so that the JVM verifies it. The folder and the jar come from
 * the appClasses and androidJar system properties.
 */
package com.growingio.agent.compile;

import com.growingio.android.plugin.GrowingIOExtension;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * The example app's classes (compiled by the build's app source set) and the platform's
 * android.jar, as the transform's class loader sees them.
 */
final class AppClasses {
    /**
     * new File(null) throws NullPointerException, so a missing system property makes this class
     * fail to initialize.
     */
    static final File DIR = new File(System.getProperty("appClasses"));
    static final URL ANDROID_JAR = url(new File(System.getProperty("androidJar")));
    /**
     * Built once and shared; define builds a fresh loader on every call.
     */
    static final ClassLoader LOADER = appLoader();

    private AppClasses() {
    }

    static ClassLoader appLoader() {
        // The parent is the system loader's parent, so the test classpath is left out and app and
        // platform types come only from the class folder and android.jar.
        return new URLClassLoader(new URL[]{url(DIR), ANDROID_JAR}, ClassLoader.getSystemClassLoader().getParent());
    }

    static URL url(File file) {
        try {
            return file.toURI().toURL();
        } catch (MalformedURLException e) {
            throw new IllegalStateException(e);
        }
    }

    static File file(String className) {
        // Takes an internal name: com/example/lambdas/Taps gives
        // DIR/com/example/lambdas/Taps.class.
        return new File(DIR, className + ".class");
    }

    static byte[] bytes(String className) throws IOException {
        return Files.readAllBytes(file(className).toPath());
    }

    static GrowingIOExtension extension() {
        // Everything else stays at its default; the multi-process flag stays null, which the agent
        // treats as off.
        GrowingIOExtension extension = new GrowingIOExtension();
        extension.setProjectId("example-project");
        extension.setUrlScheme("growing.example");
        return extension;
    }

    static VdsRewriterAgent agent(GrowingIOExtension extension, ClassLoader classLoader) {
        // Debug lines are switched off to keep the test output short.
        return new VdsRewriterAgent(extension, new SystemErrLog(false), classLoader);
    }

    /** A GConfig of another agent version. */
    static byte[] otherVersionGConfig() {
        // Flags 0 are enough because the class has no methods, so there are no frames or maximums
        // to compute.
        ClassWriter writer = new ClassWriter(0);
        writer.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC, "com/growingio/android/sdk/collection/GConfig", null,
                "java/lang/Object", null);
        // A constant value on a static final field is stored as a ConstantValue attribute of the
        // field.
        writer.visitField(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC | Opcodes.ACC_FINAL, "AGENT_VERSION",
                "Ljava/lang/String;", null, "autotrack-0.0.1").visitEnd();
        writer.visitEnd();
        return writer.toByteArray();
    }

    /** What transformClass writes for the class. */
    static byte[] rewrite(VdsRewriterAgent agent, byte[] original) throws IOException {
        // transformClass writes the original bytes when nothing changed, so the result is never
        // empty for a valid class.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        agent.transformClass(new ByteArrayInputStream(original), out);
        return out.toByteArray();
    }

    static ClassNode node(byte[] bytes) {
        ClassNode node = new ClassNode();
        // Flags 0 keep the debug information and frames exactly as they are in the bytes.
        new ClassReader(bytes).accept(node, 0);
        return node;
    }

    static MethodNode method(byte[] bytes, String name) {
        for (MethodNode method : node(bytes).methods) {
            if (method.name.equals(name)) {
                return method;
            }
        }
        // Fails the calling test and names the method that is missing.
        throw new AssertionError("no method " + name);
    }

    /** The methods that the method calls, in order, as owner.name. */
    static List<String> calls(byte[] bytes, String name) {
        List<String> calls = new ArrayList<>();
        // Only MethodInsnNode counts; invokedynamic nodes are of another type and are skipped, as
        // are field and type instructions.
        for (AbstractInsnNode insn : method(bytes, name).instructions) {
            if (insn instanceof MethodInsnNode) {
                // Example: a call to Log.i gives "android/util/Log.i".
                calls.add(((MethodInsnNode) insn).owner + "." + ((MethodInsnNode) insn).name);
            }
        }
        return calls;
    }

    /** Defines the class over a fresh loader of the app's classes and initializes it. */
    static Class<?> define(byte[] bytes) throws ClassNotFoundException {
        String name = new ClassReader(bytes).getClassName().replace('/', '.');
        // A local class, so its constructor can capture name and bytes; defineClass is protected
        // and reachable only from a ClassLoader subclass.
        class Loader extends ClassLoader {
            Loader() {
                super(appLoader());
                defineClass(name, bytes, 0, bytes.length);
            }
        }
        // Initializing forces linking first, so bytes that fail verification throw VerifyError
        // here.
        return Class.forName(name, true, new Loader());
    }

    /** The JVM verifies the class when it links it, before it initializes it. */
    static void verify(byte[] bytes) throws ClassNotFoundException {
        try {
            // VerifyError and ClassNotFoundException reach the test; only the native-library error
            // of a platform super class is caught.
            define(bytes);
        } catch (UnsatisfiedLinkError e) {
            // Linked: a platform super class's native initializer cannot run off a device.
        }
    }
}
