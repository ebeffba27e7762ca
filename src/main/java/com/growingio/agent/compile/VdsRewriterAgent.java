/*
 * Rewrites one class file per call: it builds a fresh per-class context from the shared template,
 * chains the visitors in front of a writer that computes frames, and returns new bytes only when a
 * visitor marked the class modified. Bytes pass from the reader through GrowingIOClassVisitor,
 * ModifyMethodClassVisitor, WebChromeClientClassVisitor, LambdaModifyMethodClassVisitor and
 * WrapMethodClassVisitor into the writer. When the context asks for it, the written bytes go
 * through one more lambda pass. The constructor puts the child class map into both name forms
 * once, so no class pays for that step.
 */
package com.growingio.agent.compile;

import com.growingio.agent.compile.visitor.GrowingIOClassVisitor;
import com.growingio.agent.compile.visitor.LambdaModifyMethodClassVisitor;
import com.growingio.agent.compile.visitor.ModifyMethodClassVisitor;
import com.growingio.agent.compile.visitor.WebChromeClientClassVisitor;
import com.growingio.agent.compile.visitor.WrapMethodClassVisitor;
import com.growingio.android.plugin.GrowingIOExtension;
import com.growingio.android.test.BuildConfig;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/**
 * Runs one class at a time through the visitors. Built once per transform run and used from
 * every worker thread, so each class gets its own copy of the context.
 */
public class VdsRewriterAgent {
    /** The runtime collector that the injected calls go to. */
    public static final Type CollectorClassType = Type.getObjectType("com/growingio/android/sdk/autoburry/VdsAgent");

    /**
     * Read for every class: the multi-process flag, project id and URL scheme go to
     * GrowingIOClassVisitor.
     */
    private final GrowingIOExtension config;
    /**
     * May be null; AgentClassWriter then falls back to ASM's own loader.
     */
    private final ClassLoader classLoader;
    /**
     * Template shared by all calls; the visitors only ever receive copies of it, made in rewrite.
     */
    private final InstrumentationContext context;

    public VdsRewriterAgent(GrowingIOExtension config, Log log, ClassLoader classLoader) {
        this.config = config;
        this.classLoader = classLoader;
        // The resolver reads the settings with internal names, isRightClass with dotted ones.
        Map<String, String> childClassMap = new HashMap<>();
        // A null map leaves the normalized map empty instead of failing.
        if (config.getChildClassMap() != null) {
            for (Map.Entry<String, String> entry : config.getChildClassMap().entrySet()) {
                // Example: "com.x.MyClient" -> "android.webkit.WebChromeClient" is stored as
                // "com/x/MyClient" -> "android/webkit/WebChromeClient" here and as the dotted pair
                // on the next line, so a lookup in either form finds it.
                childClassMap.put(entry.getKey().replace('.', '/'), entry.getValue().replace('.', '/'));
                childClassMap.put(entry.getKey().replace('/', '.'), entry.getValue().replace('/', '.'));
            }
        }
        context = new InstrumentationContext(log, childClassMap);
        // Also with null: that picks the resolver that works from the settings alone.
        context.setClassLoader(classLoader);
    }

    /**
     * Read from the generated BuildConfig; the transform test expects this value in brackets in
     * the message that halts the build for a GConfig of another version.
     */
    public static String getVersion() {
        return BuildConfig.VERSION;
    }

    /**
     * Writes the class, rewritten or as it was, and closes neither stream.
     */
    public boolean transformClass(InputStream in, OutputStream out) throws IOException {
        // The whole class is held in memory because ClassReader needs all the bytes and the
        // original may have to be written back.
        byte[] original = IOUtils.toByteArray(in);
        byte[] rewritten = rewrite(original);
        // The output always receives a class: the original bytes when nothing changed.
        out.write(rewritten != null ? rewritten : original);
        return rewritten != null;
    }

    /**
     * Writes out only when the class was rewritten; the caller copies it otherwise.
     */
    public boolean transformClassFile(File in, File out) {
        try {
            // Unchanged classes produce no output file here, so the caller must copy them itself.
            byte[] rewritten = rewrite(FileUtils.readFileToByteArray(in));
            if (rewritten == null) {
                return false;
            }
            // Commons IO creates any missing parent folders of the output file.
            FileUtils.writeByteArrayToFile(out, rewritten);
            return true;
        } catch (IOException e) {
            // Wrapping keeps the signature free of checked exceptions; the IOException travels as
            // the cause.
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The rewritten class, or null when no visitor changed it.
     */
    private byte[] rewrite(byte[] original) {
        ClassReader reader = new ClassReader(original);
        // A copy per class keeps one class's name, super class and flags from reaching another
        // class that another thread is rewriting at the same time.
        InstrumentationContext classContext = context.copy();
        classContext.setClassName(reader.getClassName());
        classContext.setSuperClassName(reader.getSuperName());
        // The name, super class and abstract flag come from the class header, so they are set
        // before the first visitor callback arrives.
        classContext.setAbstract((reader.getAccess() & Opcodes.ACC_ABSTRACT) != 0);

        ClassWriter writer = new AgentClassWriter();
        // Held in a variable because the second pass hands this same visitor to the new lambda
        // visitor.
        LambdaModifyMethodClassVisitor lambdaVisitor = new LambdaModifyMethodClassVisitor(
                new WrapMethodClassVisitor(writer, classContext), classContext);
        ClassVisitor visitor = new GrowingIOClassVisitor(
                new ModifyMethodClassVisitor(new WebChromeClientClassVisitor(lambdaVisitor, classContext), classContext),
                classContext, Boolean.TRUE.equals(config.getMultiProcessEnabled()), config.getProjectId(), config.getUrlScheme());
        // EXPAND_FRAMES gives the visitors every stack map frame in full form instead of the
        // compressed one.
        reader.accept(visitor, ClassReader.EXPAND_FRAMES);

        // Only the lambda rewriting runs again, over the bytes already written; the other visitors
        // see the class once.
        if (classContext.lambdaNeedAgain()) {
            ClassReader again = new ClassReader(writer.toByteArray());
            // A fresh writer is needed because the first writer's bytes are now the input.
            writer = new AgentClassWriter();
            again.accept(new LambdaModifyMethodClassVisitor(writer, lambdaVisitor), ClassReader.EXPAND_FRAMES);
        }
        // The modified flag decides, not a byte comparison: a class that went through the writer
        // but was never marked yields null, so callers keep its exact original bytes, as the
        // transform test checks for Taps.
        return classContext.isClassModified() ? writer.toByteArray() : null;
    }

    /**
     * Computes frames, finding common super classes through the app's class loader.
     */
    private class AgentClassWriter extends ClassWriter {
        AgentClassWriter() {
            // COMPUTE_FRAMES makes ASM recompute the maximum stack, the locals and every frame,
            // and it calls getCommonSuperClass wherever two types meet.
            super(ClassWriter.COMPUTE_FRAMES);
        }

        @Override
        protected ClassLoader getClassLoader() {
            // ASM's default loader is the one that loaded this writer, which does not see the
            // app's classes.
            return classLoader != null ? classLoader : super.getClassLoader();
        }

        @Override
        protected String getCommonSuperClass(String type1, String type2) {
            try {
                // The super method loads both types through getClassLoader and walks up their
                // hierarchies.
                return super.getCommonSuperClass(type1, type2);
            } catch (TypeNotPresentException e) {
                // Without the app's classes there is no better answer.
                return "java/lang/Object";
            }
        }
    }
}
