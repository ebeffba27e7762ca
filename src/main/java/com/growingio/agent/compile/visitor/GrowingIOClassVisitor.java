/*
 * Rewrites the bytecode of specific SDK classes during the build, using ASM. visitMethod checks
 * the class name held by the shared InstrumentationContext. In GConfig it swaps chosen getters for
 * bodies that return constants: true, or the configured project id and URL scheme. In
 * ClassExistHelper it hands the static initializer to ClassExistMethodVisitor. visitField halts
 * the build when GConfig's AGENT_VERSION constant differs from the plugin version, and each
 * rewrite calls context.markModified().
 */
package com.growingio.agent.compile.visitor;

import com.growingio.agent.compile.HaltBuildException;
import com.growingio.agent.compile.InstrumentationContext;
import com.growingio.agent.compile.Log;
import com.growingio.agent.compile.VdsRewriterAgent;

import java.util.UUID;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.AdviceAdapter;
import org.objectweb.asm.commons.GeneratorAdapter;
import org.objectweb.asm.commons.Method;

public class GrowingIOClassVisitor extends ClassVisitor {
    /**
     * Shared by all instances; it is created on the first getBuildId call and then reused for the
     * life of the JVM.
     */
    private static String buildId = null;

    private final String projectId;
    private final String urlScheme;
    private final InstrumentationContext context;
    private final Log log;
    private final boolean multiProcessEnabled;

    public GrowingIOClassVisitor(ClassVisitor cv, InstrumentationContext context, boolean multiProcessEnabled, String projectId, String urlScheme) {
        super(context.getASMVersion(), cv);
        this.context = context;
        this.log = context.getLog();
        this.multiProcessEnabled = multiProcessEnabled;
        this.projectId = projectId;
        this.urlScheme = urlScheme;
    }

    /**
     * Lazily creates a random UUID string on the first call, so every later call in the same JVM
     * returns that same id.
     */
    public static String getBuildId() {
        if (buildId == null) {
            buildId = UUID.randomUUID().toString();
        }
        return buildId;
    }

    public MethodVisitor visitMethod(
            final int access,
            final String name,
            final String desc,
            final String signature,
            final String[] exceptions) {

        if (context.getClassName().equals("com/growingio/android/sdk/collection/GConfig")) {

            // isMultiProcessEnabled is rewritten only when the build enables multi-process.
            // Otherwise it falls through, and because getInstrumentedString returns null for that
            // name, its body stays as written.
            if (name.equals("isInstrumented") || (name.equals("isMultiProcessEnabled") && multiProcessEnabled)) {
                return new GConfigBooleanMethodVisitor(
                        super.visitMethod(access, name, desc, signature, exceptions),
                        access, name, desc);

            }

            // A null projectId or urlScheme also yields null here, so that getter keeps its
            // original body.
            String instrumentedString = getInstrumentedString(name);
            if (instrumentedString != null) {
                return new GConfigStringMethodVisitor(
                        super.visitMethod(access, name, desc, signature, exceptions),
                        access, name, desc, instrumentedString
                );
            }
        }

        if ("com/growingio/android/sdk/utils/ClassExistHelper".equals(context.getClassName()) && "<clinit>".equals(name)) {
            // This path marks the class modified before the visitor is built, while the GConfig
            // rewrites mark it inside visitCode.
            context.markModified();
            return new ClassExistMethodVisitor(super.visitMethod(access, name, desc, signature, exceptions), context, access, name, desc);
        }
        return super.visitMethod(access, name, desc, signature, exceptions);
    }



    public FieldVisitor visitField(final int access, final String name, final String desc, final String signature, final Object value) {
        if (context.getClassName().equals("com/growingio/android/sdk/collection/GConfig")) {
            if (name.equals("AGENT_VERSION")) {
                // value is the field's constant from the class file; a mismatch throws
                // HaltBuildException with a message naming both version numbers.
                if (!value.equals(VdsRewriterAgent.getVersion())) {
                    throw new HaltBuildException("您的vds-gradle-plugin版本号["+VdsRewriterAgent.getVersion()+"]和vds-android-agent版本号["+value+"]不一致，请在build.gradle文件中修改。");
                }
            }
        }

        return super.visitField(access, name, desc, signature, value);
    }


    private String getInstrumentedString(String methodName) {
        if (methodName.equals("getProjectId")) {
            return projectId;
        }
        if (methodName.equals("getUrlScheme")) {
            return urlScheme;
        }
        return null;
    }

    private final class GConfigBooleanMethodVisitor extends GeneratorAdapter {
        public GConfigBooleanMethodVisitor(final MethodVisitor mv,
                                           final int access, final String name, final String desc) {
            super(Opcodes.ASM5, mv, access, name, desc);
        }

        /**
         * Emits "return true" at the very start of the body; the original instructions are still
         * passed on to the writer afterwards, behind that return.
         */
        public void visitCode() {
            super.visitInsn(Opcodes.ICONST_1);
            super.visitInsn(Opcodes.IRETURN);
            log.info("[VDS] Marking vds agent as instrumented");
            context.markModified();
        }
    }

    private final class GConfigStringMethodVisitor extends GeneratorAdapter {

        private String instrumentedString;

        public GConfigStringMethodVisitor(MethodVisitor mv, int access, String name, String desc,
                                          String instrumentedString) {
            super(Opcodes.ASM5, mv, access, name, desc);
            this.instrumentedString = instrumentedString;
        }

        public void visitCode() {
            // Pushes the configured string as a constant and returns it ahead of the original
            // body, so callers get the build-time value.
            super.visitLdcInsn(instrumentedString);
            super.visitInsn(Opcodes.ARETURN);
            log.info("[VDS] instrument vds agent gradle config");
            context.markModified();
        }
    }

    /**
     * Wraps a method so that each exit logs how many milliseconds the call took, under the tag
     * GIO.MethodConsumed.
     */
    private final class GIOMethodConsumedVisitor extends AdviceAdapter {

        private int startTimeLocal;
        private String methodDesc;

        protected GIOMethodConsumedVisitor(MethodVisitor methodVisitor, int access, String name, String desc) {
            super(Opcodes.ASM5, methodVisitor, access, name, desc);
            methodDesc = context.getClassName() + ": " + name + desc + ": ";
            log.info("calculate method consumed: " + name + " in " + context.getClassName());
        }

        @Override
        protected void onMethodEnter() {
            // Allocates a fresh long local, so the start time cannot clash with the method's own
            // locals.
            startTimeLocal = newLocal(Type.LONG_TYPE);
            invokeCurrentTimeMethod();
            storeLocal(startTimeLocal);
            context.markModified();
        }

        private void invokeCurrentTimeMethod() {
            Method currentTimeMethod = new Method("currentTimeMillis", "()J");
            invokeStatic(Type.getType(System.class), currentTimeMethod);
        }

        /**
         * AdviceAdapter calls this before every return and athrow, so the timing and logging code
         * is inserted on each exit path.
         */
        @Override
        protected void onMethodExit(int opcode) {
            invokeCurrentTimeMethod();
            // Stack order is now, then start, so LSUB yields now minus start; for example, start
            // 1000 and exit 1025 gives 25, which then overwrites the start-time local.
            loadLocal(startTimeLocal);
            //计算耗时
            visitInsn(Opcodes.LSUB);
            storeLocal(startTimeLocal);//消耗的时间

            Type stringBuilderType = Type.getType(StringBuilder.class);
            // Pushes the tag, then a StringBuilder seeded with methodDesc and appended with the
            // elapsed long, so LogUtil.i receives (tag, message) in that order; any return value
            // already on the stack stays below these and is left untouched.
            visitLdcInsn("GIO.MethodConsumed");//TAG
            visitTypeInsn(Opcodes.NEW, "java/lang/StringBuilder");
            visitInsn(Opcodes.DUP);
            visitLdcInsn(methodDesc);//消息
            visitMethodInsn(Opcodes.INVOKESPECIAL, "java/lang/StringBuilder", "<init>", "(Ljava/lang/String;)V", false);
            loadLocal(startTimeLocal);

            invokeVirtual(stringBuilderType,
                    new Method("append", "(J)Ljava/lang/StringBuilder;"));

            invokeVirtual(stringBuilderType,
                    new Method("toString", "()Ljava/lang/String;"));

            visitMethodInsn(Opcodes.INVOKESTATIC, "com/growingio/android/sdk/utils/LogUtil", "i", "(Ljava/lang/String;Ljava/lang/String;)V", false);
        }
    }
}
