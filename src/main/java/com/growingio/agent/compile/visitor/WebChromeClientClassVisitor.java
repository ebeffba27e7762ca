/*
 * Instruments WebChromeClient subclasses so that each onProgressChanged call is bracketed by
 * static calls to onProgressChangedStart and onProgressChangedEnd on the collector type. In visit,
 * the configured HookNameAndDescResolver uses the class and super names to decide whether the
 * class qualifies and which onProgressChanged descriptor it uses; a null descriptor leaves the
 * class unchanged. visitMethod wraps a matching concrete method in HookMethodVisitor, and visitEnd
 * generates a public override when none was seen. The resolvers add checks in layers: the base one
 * matches nothing, WithSettingsResolver compares names and the child-class map, and
 * ClassLoaderResolver also tests assignability through a class loader.
 */
package com.growingio.agent.compile.visitor;

import com.growingio.agent.compile.InstrumentationContext;
import com.growingio.agent.compile.Log;
import com.growingio.agent.compile.VdsRewriterAgent;
import com.growingio.android.sdk.utils.ReflectUtil;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.gradle.internal.Pair;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.AdviceAdapter;

public class WebChromeClientClassVisitor extends ClassVisitor {
    /**
     * Cleared once a matching method is wrapped; if it is still true at visitEnd for a resolved
     * class, an override is generated.
     */
    boolean needGenerateOnProgressChangeMethod = true;
    /**
     * Holds the two name-plus-descriptor keys that visitMethod accepts, one for the platform
     * WebView parameter type and one for the X5 one.
     */
    Set<String> hookNameAndDescSet = new HashSet<>();
    /**
     * Both keys map to the same collector signature (View, int), so either WebView flavor reaches
     * the collector as a plain View argument.
     */
    Map<String, Pair<String, String>> mapToNameAndDesc = new HashMap<>();
    HookNameAndDescResolver hookNameAndDescResolver;
    private InstrumentationContext context;
    private Log log;
    /**
     * Set per class in visit and reset in visitEnd; a null hookMethodDesc means the current class
     * is not instrumented.
     */
    private String hookMethodName;
    private String hookMethodDesc;

    public WebChromeClientClassVisitor(ClassVisitor classVisitor, InstrumentationContext context) {
        super(context.getASMVersion(), classVisitor);
        String webViewMethodDesc = "onProgressChanged" + HookNameAndDescResolver.sWebViewOnProgressDesc;
        hookNameAndDescSet.add(webViewMethodDesc);

        Pair<String, String> vdsAgentMethodDesc = Pair.of("onProgressChanged", "(Landroid/view/View;I)V");
        mapToNameAndDesc.put(webViewMethodDesc, vdsAgentMethodDesc);

        String x5WebViewMethodDesc = "onProgressChanged" + HookNameAndDescResolver.sX5WebViewOnProgressDesc;
        hookNameAndDescSet.add(x5WebViewMethodDesc);
        mapToNameAndDesc.put(x5WebViewMethodDesc, vdsAgentMethodDesc);
        this.context = context;
        this.log = context.getLog();
        this.hookNameAndDescResolver = context.getHookNameAndDescResolver();
    }

    @Override
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        super.visit(version, access, name, signature, superName, interfaces);
        // The resolver sees only the internal names of this class and its direct superclass, and
        // each resolver here returns a non-null pair whose right side may be null.
        Pair<String, String> pair = hookNameAndDescResolver.resolver(name, superName);
        hookMethodName = pair.left;
        hookMethodDesc = pair.right;
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        MethodVisitor visitor = super.visitMethod(access, name, desc, signature, exceptions);

        String nameAndDesc = name + desc;
        // A method matching either key is accepted, whichever of the two descriptors the resolver
        // chose for the class.
        if (hookMethodDesc == null || !hookNameAndDescSet.contains(nameAndDesc)) {
            return visitor;
        }

        if ((access & Opcodes.ACC_ABSTRACT) != 0 || (access & Opcodes.ACC_STATIC) != 0 || (access & Opcodes.ACC_INTERFACE) != 0) {
            return visitor;
        }

        if (log != null) {
            log.info(String.format("[%s], detect onProgressChanged method: %s", context.getClassName(), nameAndDesc));
        }
        Pair<String, String> pair = mapToNameAndDesc.get(nameAndDesc);

        // Records that the override exists, so visitEnd does not add a second method with the same
        // signature.
        needGenerateOnProgressChangeMethod = false;
        context.markModified();
        return new HookMethodVisitor(visitor, access, name, desc, pair.left, pair.right);
    }

    @Override
    public void visitEnd() {
        // Runs before super.visitEnd because nothing can be added to the class once the downstream
        // visitor has received visitEnd.
        if (hookMethodDesc != null && needGenerateOnProgressChangeMethod) {
            if (log != null) {
                log.info(String.format("[%s], WebChromeClient not found onProgressChanged, and generate one: %s",
                        context.getClassName(), hookMethodDesc));
            }
            generateOnProgressChangeMethod();
            context.markModified();
        }
        super.visitEnd();
        // Resets the per-class state so that the next visit starts again from the resolver's
        // answer.
        hookMethodName = null;
        hookMethodDesc = null;
    }

    private void generateOnProgressChangeMethod() {
        // Declared through super.visitMethod so that this class's own visitMethod does not wrap
        // the generated method a second time.
        MethodVisitor methodVisitor = super.visitMethod(Opcodes.ACC_PUBLIC, hookMethodName, hookMethodDesc, null, null);
        Pair<String, String> pair = mapToNameAndDesc.get(hookMethodName + hookMethodDesc);
        HookMethodVisitor visitor = new HookMethodVisitor(methodVisitor, Opcodes.ACC_PUBLIC, hookMethodName, hookMethodDesc, pair.left, pair.right);
        // AdviceAdapter emits the Start call from visitCode, and the RETURN below makes it emit
        // the End call, so the generated body is bracketed just like a hooked one.
        visitor.visitCode();
        // Without a class loader, or when no inherited onProgressChanged is found, the body holds
        // only the two collector calls and a return.
        if (context.getClassLoader() != null) {
            Method method = ReflectUtil.getMethod(context.getClassLoader(),
                    context.getClassName(), "onProgressChanged", hookMethodDesc);
            if (method != null) {
                visitor.loadThis();
                visitor.loadArgs();
                // INVOKESPECIAL on the declaring class makes this a super call that keeps the
                // inherited behavior; with (WebView, int) the stack holds this, the view and the
                // progress value before the call.
                visitor.visitMethodInsn(Opcodes.INVOKESPECIAL, method.getDeclaringClass().getName().replace('.', '/'),
                        "onProgressChanged", hookMethodDesc, false);
            } else {
                if (log != null) {
                    log.warning("generateOnProgress, but method not found: ");
                }
            }
        }
        visitor.visitInsn(Opcodes.RETURN);
        visitor.visitMaxs(2, 3);
        visitor.visitEnd();
    }

    /**
     * loadArgs pushes the hooked method's own arguments, so its parameter list must fit the agent
     * descriptor used for both collector calls.
     */
    private static class HookMethodVisitor extends AdviceAdapter {
        private String agentMethodName;
        private String agentMethodDesc;

        protected HookMethodVisitor(MethodVisitor methodVisitor, int access, String name, String desc,
                                    String agentMethodName, String agentDesc) {
            super(Opcodes.ASM5, methodVisitor, access, name, desc);
            this.agentMethodName = agentMethodName;
            this.agentMethodDesc = agentDesc;
        }

        @Override
        protected void onMethodEnter() {
            // For onProgressChanged(view, 50) this pushes view and 50 and calls
            // onProgressChangedStart(view, 50) before the original body runs.
            loadArgs();
            org.objectweb.asm.commons.Method method = new org.objectweb.asm.commons.Method(agentMethodName + "Start", agentMethodDesc);
            invokeStatic(VdsRewriterAgent.CollectorClassType, method);
            super.onMethodEnter();
        }

        @Override
        protected void onMethodExit(int opcode) {
            // AdviceAdapter calls this before every return and before each athrow, so the End call
            // also runs when the body throws.
            super.onMethodExit(opcode);
            loadArgs();
            org.objectweb.asm.commons.Method method = new org.objectweb.asm.commons.Method(agentMethodName + "End", agentMethodDesc);
            invokeStatic(VdsRewriterAgent.CollectorClassType, method);
        }
    }

    /**
     * Base resolver: resolver answers (null, null) for every class, so a visitor using it
     * instruments nothing. The static names and descriptors are shared with the subclasses and
     * with the visitor's keys.
     */
    public static class HookNameAndDescResolver {
        static String sX5WebViewName = "com/tencent/smtt/sdk/WebChromeClient";
        static String sWebViewName = "android/webkit/WebChromeClient";
        static String sWebViewOnProgressDesc = "(Landroid/webkit/WebView;I)V";
        static String sX5WebViewOnProgressDesc = "(Lcom/tencent/smtt/sdk/WebView;I)V";
        /**
         * Maps an internal class name to another class name, which the subclasses compare against
         * the WebChromeClient names as if it were the class's real parent.
         */
        final Map<String, String> childClassMap;

        public HookNameAndDescResolver(Map<String, String> childClassMap) {
            this.childClassMap = childClassMap;
        }

        public Pair<String, String> resolver(String name, String superName) {
            return Pair.of(null, null);
        }
    }


    public static class WithSettingsResolver extends HookNameAndDescResolver {
        public WithSettingsResolver(Map<String, String> childClassMap) {
            super(childClassMap);
        }

        @Override
        public Pair<String, String> resolver(String name, String superName) {
            // The class's own entry wins; its superclass's entry is consulted only when the class
            // has none.
            String realClassName = childClassMap.get(name);
            if (realClassName == null) {
                realClassName = childClassMap.get(superName);
            }

            String methodDesc = null;
            // The platform class is checked first, so a class matching both flavors gets the
            // platform descriptor. A match on the name itself, on the direct super name or on the
            // mapped name counts; with no match the descriptor stays null.
            if (sWebViewName.equals(name) || sWebViewName.equals(superName) || sWebViewName.equals(realClassName)) {
                methodDesc = HookNameAndDescResolver.sWebViewOnProgressDesc;
            } else if (sX5WebViewName.equals(name) || sX5WebViewName.equals(superName) || sX5WebViewName.equals(realClassName)) {
                methodDesc = HookNameAndDescResolver.sX5WebViewOnProgressDesc;
            }

            return Pair.of("onProgressChanged", methodDesc);
        }
    }


    /**
     * Adds a class-loader fallback for classes whose direct super name does not match: the
     * superclass is loaded and tested against the loaded WebChromeClient classes, which also
     * covers deeper hierarchies.
     */
    public static class ClassLoaderResolver extends WithSettingsResolver {
        private Class x5WebChromeClientClass = null;
        private Class webChromeClientClass = null;
        private Boolean hasX5WebView = null;
        private ClassLoader classLoader;

        public ClassLoaderResolver(Map<String, String> childClassMap, ClassLoader classLoader) {
            super(childClassMap);
            initClassLoader(classLoader);
        }

        private void initClassLoader(ClassLoader classLoader) {
            this.classLoader = classLoader;
            try {
                // A missing X5 library only clears hasX5WebView. A null loader also ends up in
                // these catch blocks.
                x5WebChromeClientClass = classLoader.loadClass(HookNameAndDescResolver.sX5WebViewName.replace('/', '.'));
                hasX5WebView = true;
            } catch (Throwable t) {
                hasX5WebView = false;
            }

            try {
                webChromeClientClass = classLoader.loadClass(HookNameAndDescResolver.sWebViewName.replace('/', '.'));
            } catch (Throwable t) {
                System.out.println("not found system WebView, bad bug");
            }
        }

        @Override
        public Pair<String, String> resolver(String name, String superName) {
            // A name or map match is returned as it is, without loading anything.
            Pair<String, String> superResult = super.resolver(name, superName);
            if (superResult.right != null) {
                return superResult;
            }
            String methodDesc = superResult.right;
            if (classLoader != null) {
                Class superClass = null;
                // A null superName, as for java/lang/Object, or a superclass that cannot be loaded
                // ends in this catch and leaves the descriptor null.
                try {
                    superClass = classLoader.loadClass(superName.replace('/', '.'));
                } catch (Throwable t) {
                    System.out.println("not find superName: " + superName);
                    return superResult;
                }

                if (webChromeClientClass != null) {
                    if (webChromeClientClass.isAssignableFrom(superClass)) {
                        methodDesc = HookNameAndDescResolver.sWebViewOnProgressDesc;
                    }
                } else if (hasX5WebView != null && hasX5WebView) {
                    if (x5WebChromeClientClass.isAssignableFrom(superClass)) {
                        methodDesc = HookNameAndDescResolver.sX5WebViewOnProgressDesc;
                    }
                }
            }

            return Pair.of("onProgressChanged", methodDesc);
        }
    }
}
