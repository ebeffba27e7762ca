/*
 * Rewrites method calls in every method that the context does not mark as skipped, using
 * ClassRemapperConfig lookups keyed by the called name and descriptor. Each call site first tries
 * shadow methods, which are static calls emitted before and after the original call with its
 * receiver, arguments and result. Only if none apply does it try a call-site replacement that
 * swaps the call for one static method. Candidates from the config are filtered by
 * filterByClassLoader, which uses isRightClass to keep those whose mapped class really owns the
 * called method for the call owner. Any rewrite marks the context as modified.
 */
package com.growingio.agent.compile.visitor;

import com.growingio.agent.compile.ClassMethod;
import com.growingio.agent.compile.ClassRemapperConfig;
import com.growingio.agent.compile.HaltBuildException;
import com.growingio.agent.compile.InstrumentationContext;
import com.growingio.agent.compile.Log;
import com.growingio.android.sdk.utils.ReflectUtil;

import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Set;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.GeneratorAdapter;

public class WrapMethodClassVisitor extends ClassVisitor {
    private final InstrumentationContext context;
    private final Log log;
    ClassRemapperConfig mapConfig;

    public WrapMethodClassVisitor(final ClassVisitor cv, InstrumentationContext context) {
        super(context.getASMVersion(), cv);
        this.context = context;
        this.log = context.getLog();
        this.mapConfig = context.getConfig();
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String sig, String[] exceptions) {
        // Skipped methods still reach the next visitor unchanged; they just get no call rewriting.
        if (context.isSkippedMethod(name, desc)) {
            log.debug("Wrapmethodvisitor skip method " + name + desc + sig);
            return super.visitMethod(access, name, desc, sig, exceptions);
        }
        return new MethodWrapMethodVisitor(super.visitMethod(access, name, desc, sig, exceptions), access, name, desc);
    }

    /**
     * Works on the instruction stream of one method; GeneratorAdapter supplies the local-slot
     * allocation and the load and store helpers used to spill a call's operands.
     */
    private final class MethodWrapMethodVisitor extends GeneratorAdapter {
        private final String desc;
        private final String name;
        private final int access;
        private boolean newInstructionFound = false;

        public MethodWrapMethodVisitor(final MethodVisitor mv, final int access, final String name, final String desc) {
            super(WrapMethodClassVisitor.this.context.getASMVersion(), mv, access, name, desc);
            this.name = name;
            this.desc = desc;
            this.access = access;
        }

        @Override
        public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
            // An INVOKEDYNAMIC opcode is only logged and then passed through.
            if (opcode == Opcodes.INVOKEDYNAMIC) {
                log.warning(MessageFormat
                        .format("[{0}] INVOKEDYNAMIC instruction cannot be instrumented",
                                context.getClassName().replaceAll("/", ".")));
                super.visitMethodInsn(opcode, owner, name, desc, itf);
                return;
            }

            // Shadowing takes precedence: when shadow methods apply, the replacement table is not
            // consulted for this call site.
            if (tryCallShadowMethod(opcode, owner, name, desc, itf)) {
                return;
            }

            if (tryReplaceCallSite(opcode, owner, name, desc, itf)) {
                return;
            }

            super.visitMethodInsn(opcode, owner, name, desc, itf);
        }

        private boolean tryReplaceCallSite(int opcode, String owner, String name, String desc, boolean itf) {
            // Constructor calls and static calls are never replaced, so only virtual, interface
            // and other special calls reach the table.
            if (opcode == Opcodes.INVOKESPECIAL && "<init>".equals(name)) {
                return false;
            }
            if (opcode == Opcodes.INVOKESTATIC) {
                return false;
            }

            // Candidates are looked up by name and descriptor only; the owner is checked
            // afterwards by filterByClassLoader.
            Set<ClassMethod> methods = mapConfig.getCallSiteReplacements(name, desc);
            if (methods == null || methods.isEmpty()) {
                return false;
            } else {
                try {
                    Set<ClassMethod> filterMethods = filterByClassLoader(methods, owner, name, desc);
                    if (filterMethods.isEmpty()) {
                        return false;
                    } else {
                        realReplaceCallSite(filterMethods, false, opcode, owner, name, desc, itf);
                    }
                } catch (Throwable t) {
                    // Replacement has no runtime-checked fallback, so any failure while filtering,
                    // such as a missing class loader, halts the build.
                    log.warning("replace call site with ClassLoader failed: ", t);
                    throw new HaltBuildException("replace 语法必须在使用classLoader的情况下使用， "
                            + "请联系GrowingIO, 并粘贴日志");
                }
                context.markModified();
                return true;
            }
        }

        /**
         * The operand stack already holds the receiver and arguments of the original call, so the
         * replacement's static descriptor must take the receiver first and then the original
         * parameters, and its return value takes the place of the original result. Only the first
         * method in the set's iteration order is used; extra entries only produce a warning.
         */
        private void realReplaceCallSite(Set<ClassMethod> methods, boolean hasIsRightClass, int opcode, String owner, String name, String desc, boolean itf) {
            if (methods.size() != 1) {
                log.warning("replace methods should only one");
            }

            ClassMethod replacementMethod = methods.iterator().next();
            super.visitMethodInsn(Opcodes.INVOKESTATIC, replacementMethod.getClassName(), replacementMethod.getMethodName(),
                    replacementMethod.getMethodDesc(), false);
        }

        private boolean tryCallShadowMethod(int opcode, String owner, String name, String desc, boolean itf) {
            if (opcode != Opcodes.INVOKEVIRTUAL
                    && opcode != Opcodes.INVOKESTATIC
                    && opcode != Opcodes.INVOKESPECIAL
                    && opcode != Opcodes.INVOKEINTERFACE) {
                return false;
            }

            // Constructor invocations are left untouched here as well.
            if ("<init>".equals(name) && opcode == Opcodes.INVOKESPECIAL) {
                return false;
            }

            Set<ClassMethod> afterShadowMethods;
            Set<ClassMethod> beforeShadowMethods;
            // Static calls are matched on owner, name and descriptor, and instance calls on name
            // and descriptor only, which leaves the owner check to filterByClassLoader.
            if (opcode == Opcodes.INVOKESTATIC) {
                afterShadowMethods = mapConfig.getShadowMethodStatic(owner, name, desc);
                beforeShadowMethods = mapConfig.getShadowMethodStaticBefore(owner, name, desc);
            } else {
                afterShadowMethods = mapConfig.getShadowMethod(name, desc);
                beforeShadowMethods = mapConfig.getShadowMethodBefore(name, desc);
            }

            if (afterShadowMethods.isEmpty() && beforeShadowMethods.isEmpty()) {
                return false;
            }

            // 过滤 shadowMethod, 判断 classLoader 的情况
            try {
                beforeShadowMethods = filterByClassLoader(beforeShadowMethods, owner, name, desc);
                afterShadowMethods = filterByClassLoader(afterShadowMethods, owner, name, desc);

                // If filtering empties both sets, the caller emits the original call unchanged.
                if (!afterShadowMethods.isEmpty() || !beforeShadowMethods.isEmpty()) {
                    realCallShadowMethod(beforeShadowMethods, afterShadowMethods, false, opcode, owner, name, desc, itf);
                } else {
                    return false;
                }

            } catch (Throwable t) {
                // When filtering throws, any set not yet filtered is emitted as given, and each
                // candidate is guarded by a runtime VdsAgent.isRightClass check instead.
                log.warning("user classLoader filter failed: ", t);
                realCallShadowMethod(beforeShadowMethods, afterShadowMethods, true, opcode, owner, name, desc, itf);
            }

            context.markModified();
            return true;
        }


        /**
         * Spills the call's operands into fresh locals so they can be reloaded for each shadow
         * call and for the original call. For obj.m(int a, String b) the stack is obj, a, b: the
         * loop stores b and then a, obj is stored next, and the original call is rebuilt by
         * loading obj, a and b.
         */
        private void realCallShadowMethod(Set<ClassMethod> beforeMethods, Set<ClassMethod> afterMethods, boolean hasIsRightClass, int opcode, String owner, String name, String desc, boolean itf) {
            ClassMethod method = new ClassMethod(owner, name, desc);
            org.objectweb.asm.commons.Method originalMethod = new org.objectweb.asm.commons.Method(name, desc);

            int[] locals = new int[originalMethod.getArgumentTypes().length];

            // Walks the arguments from last to first because the last argument is on top of the
            // stack.
            for (int i = locals.length - 1; i >= 0; i--) {
                locals[i] = this.newLocal(originalMethod.getArgumentTypes()[i]);
                this.storeLocal(locals[i]);
            }

            Integer thisObj = null;
            // Static calls have no receiver, so thisObj stays null and shadow methods receive only
            // the arguments.
            if (opcode != Opcodes.INVOKESTATIC) {
                thisObj = this.newLocal(Type.getObjectType(owner));
                this.storeLocal(thisObj);
            }


            //before method
            if (!beforeMethods.isEmpty()) {
                // Before methods get the receiver and the arguments but never a result.
                generateShadowMethod(beforeMethods, hasIsRightClass, thisObj, null, locals, method);
            }

            //call owner method
            if (thisObj != null) {
                loadLocal(thisObj);
            }
            for (int tmpLocal : locals) {
                loadLocal(tmpLocal);
            }
            super.visitMethodInsn(opcode, owner, name, desc, itf);

            // after method
            if (!afterMethods.isEmpty()) {
                Integer resultObj = null;
                // A void descriptor ends in V. Any other result is moved into a local so it can be
                // passed as the last argument of each after method and then pushed back for the
                // code that consumed the original result.
                boolean hasResult = !desc.endsWith("V");
                if (hasResult) {
                    resultObj = newLocalResult(desc);
                }
                generateShadowMethod(afterMethods, hasIsRightClass, thisObj, resultObj, locals, method);

                if (hasResult) {
                    loadLocal(resultObj);
                }
            }
        }

        /**
         * Emits one static call per shadow method, passing the receiver, the arguments and, for
         * after methods, the result. The emitted sequence leaves the stack as it found it only
         * when each shadow method returns void.
         */
        private void generateShadowMethod(Set<ClassMethod> methods, boolean hasIsRightClass,
                                          Integer thisObj, Integer resultObj, int[] locals, ClassMethod method) {
            if (hasIsRightClass) {
                // With runtime checking, hasDone lets at most one candidate run per call: the
                // first in the set's iteration order for which VdsAgent.isRightClass returns true,
                // given the called owner, name and descriptor and the candidate's mapped class.
                int hasDone = newLocal(Type.BOOLEAN_TYPE);
                visitInsn(Opcodes.ICONST_0);
                storeLocal(hasDone);

                for (ClassMethod replacementMethod : methods) {
                    loadLocal(hasDone);
                    Label falseLabel = new Label();
                    visitJumpInsn(Opcodes.IFNE, falseLabel);

                    visitLdcInsn(method.getClassName());
                    visitLdcInsn(method.getMethodName());
                    visitLdcInsn(method.getMethodDesc());
                    visitLdcInsn(replacementMethod.getMappedClassName());
                    super.visitMethodInsn(Opcodes.INVOKESTATIC, "com/growingio/android/sdk/autoburry/VdsAgent",
                            "isRightClass", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
                    visitJumpInsn(Opcodes.IFEQ, falseLabel);

                    log.info(MessageFormat.format("[{0}] shadow method (has IsRightClass): {1} ====> {2}",
                            WrapMethodClassVisitor.this.context.getClassName().replaceAll("/", "."),
                            method.toString(), replacementMethod.toString()));

                    org.objectweb.asm.commons.Method newMethod = new org.objectweb.asm.commons.Method(replacementMethod.getMethodName(), replacementMethod.getMethodDesc());
                    if (thisObj != null) {
                        loadLocal(thisObj);
                        // The receiver local is typed as the call owner, so it is cast to the
                        // first parameter type that the shadow method declares.
                        checkCast(newMethod.getArgumentTypes()[0]);
                    }
                    for (int tmpLocal : locals) {
                        loadLocal(tmpLocal);
                    }
                    if (resultObj != null) {
                        loadLocal(resultObj);
                    }
                    super.visitMethodInsn(Opcodes.INVOKESTATIC, replacementMethod.getClassName(),
                            replacementMethod.getMethodName(), replacementMethod.getMethodDesc(), false);

                    // Set only after a candidate has run, so each later candidate jumps straight
                    // to its falseLabel.
                    visitInsn(Opcodes.ICONST_1);
                    storeLocal(hasDone);

                    visitLabel(falseLabel);
                }
            } else {
                // Without runtime checks, every filtered shadow method is called in the set's
                // iteration order.
                for (ClassMethod replacementMethod : methods) {
                    log.info(MessageFormat.format("[{0}] shadow method: {1} ====> {2}",
                            WrapMethodClassVisitor.this.context.getClassName().replaceAll("/", "."),
                            method.toString(), replacementMethod.toString()));

                    org.objectweb.asm.commons.Method newMethod = new org.objectweb.asm.commons.Method(replacementMethod.getMethodName(), replacementMethod.getMethodDesc());
                    if (thisObj != null) {
                        loadLocal(thisObj);
                        checkCast(newMethod.getArgumentTypes()[0]);
                    }
                    for (int tmpLocal : locals) {
                        loadLocal(tmpLocal);
                    }
                    if (resultObj != null) {
                        loadLocal(resultObj);
                    }
                    super.visitMethodInsn(Opcodes.INVOKESTATIC, replacementMethod.getClassName(),
                            replacementMethod.getMethodName(), replacementMethod.getMethodDesc(), false);
                }
            }
        }

        /**
         * Stores the call result, which is already on top of the stack, in a new local: an int
         * result in an int slot and a reference result, whose descriptor ends in ';', in an Object
         * slot. Any other return type, such as long or boolean, halts the build.
         */
        private int newLocalResult(String desc) {
            char charLast = desc.charAt(desc.length() - 1);
            int resultObj;
            switch (charLast) {
                case 'I':
                    resultObj = newLocal(Type.INT_TYPE);
                    break;
                case ';':
                    resultObj = newLocal(Type.getObjectType("java/lang/Object"));
                    break;
                default:
                    throw new HaltBuildException("请更新此表");
            }
            storeLocal(resultObj);
            return resultObj;
        }


        private boolean isEmptyString(String str) {
            return str == null || str.length() == 0;
        }

    }

    /**
     * Keeps only the {@link ClassMethod}s whose mapped class passes {@link #isRightClass} for the call owner.
     * Methods whose classes cannot be loaded are skipped with a warning.
     *
     * @param methods candidate methods
     * @return Set only contains filtered classMethod info.
     */
    Set<ClassMethod> filterByClassLoader(Set<ClassMethod> methods, String callOwnerClassName, String methodName, String methodDesc) throws Throwable {
        // The owner arrives as an internal name with slashes and is converted to a dotted name
        // before the checks.
        callOwnerClassName = callOwnerClassName.replace('/', '.');

        Set<ClassMethod> result = new HashSet<>();
        for (ClassMethod method : methods) {
            String parentClassName = method.getMappedClassName().replace('/', '.');
            try {
                // Only ClassNotFoundException drops a single candidate; any other failure,
                // including the missing class loader in isRightClass, propagates to the caller.
                if (isRightClass(callOwnerClassName, parentClassName, methodName, methodDesc)) {
                    result.add(method);
                }
            } catch (ClassNotFoundException e) {
                log.warning("class not found: " + e.getMessage() + ": " + method.toString());
            }
        }
        return result;
    }

    /**
     * Decides whether calling methodName with methodDesc on childClassName resolves to
     * parentClassName. A child-class map entry equal to the parent answers true without loading
     * any class. Otherwise both classes are loaded, the child must be assignable to the parent,
     * and the method that ReflectUtil.getDeclaredRecur finds from the child must be declared
     * exactly in the parent; a method resolved to any other class gives false.
     */
    boolean isRightClass(String childClassName, String parentClassName, String methodName, String methodDesc) throws Throwable {
        String userParent = context.getChildClassMap().get(childClassName);
        if (parentClassName.equals(userParent)) {
            return true;
        }

        ClassLoader classLoader = context.getClassLoader();
        // The map shortcut works without a class loader, but every other case needs one, so this
        // throws and filterByClassLoader passes the failure on.
        if (classLoader == null) {
            throw new IllegalStateException("classLoader not init, failed");
        }

        childClassName = childClassName.replace('/', '.');
        parentClassName = parentClassName.replace('/', '.');
        Class parent = classLoader.loadClass(parentClassName);
        Class child = classLoader.loadClass(childClassName);

        if (!parent.isAssignableFrom(child)) {
            return false;
        }

        Method method = ReflectUtil.getDeclaredRecur(child, methodName, methodDesc);
        return method.getDeclaringClass().getName().equals(parentClassName);
    }


}
