/*
 * Inserts, at the start of selected methods, a static call to a collector class that receives the
 * instance and every argument of the method. Targets come from two static tables filled once:
 * className2MethodMappers matches exact class, name and descriptor, and methodKey2Methods matches
 * name and descriptor in any strict subclass of a configured class, checked by loading both
 * classes through the context's class loader. visit must run before visitMethod, because it caches
 * the exact-match table for the current class. A matched method marks the context as modified and
 * is wrapped in a HookMethodVisitor.
 */
package com.growingio.agent.compile.visitor;

import com.growingio.agent.compile.ClassMethod;
import com.growingio.agent.compile.InstrumentationContext;
import com.growingio.agent.compile.Log;
import com.growingio.agent.compile.VdsRewriterAgent;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.AdviceAdapter;

public class ModifyMethodClassVisitor extends ClassVisitor {
    private InstrumentationContext context;
    private Log log;
    private ClassLoader classLoader;

    @SuppressWarnings("FieldCanBeLocal")
    private String currentClassName;
    /**
     * Exact-match table for the class being visited, or null when the class has no entries.
     */
    private Map<ClassMethod, ClassMethod> currentClassMethodMap;

    /**
     * Key is method name plus descriptor; each agent ClassMethod keeps the configured base class
     * in its mapped class name for the subclass test.
     */
    static Map<String, Set<ClassMethod>> methodKey2Methods = new HashMap<>();
    /**
     * Key is the internal class name; the inner map goes from the hooked method to its agent
     * method.
     */
    static Map<String, Map<ClassMethod, ClassMethod>> className2MethodMappers = new HashMap<>();

    static {
        // Turns the collector class name into the internal "/" form used in bytecode.
        String className = VdsRewriterAgent.CollectorClassType.getClassName().replace(".", "/");
        //  TabLayout performClick
        initConfig(new ClassMethod("android/support/design/widget/TabLayout$TabView", "performClick",
                "()Z"), new ClassMethod(className, "clickOn", "(Landroid/view/View;)V"), false);
        // Passing false limits the match to this exact class; the agent receives the tab view as a
        // View.
        initConfig(new ClassMethod("com/google/android/material/tabs/TabLayout$TabView", "performClick",
                "()Z"), new ClassMethod(className, "clickOn", "(Landroid/view/View;)V"), false);

    /* BroadcastReceiver */
        initConfig(new ClassMethod("android/content/BroadcastReceiver", "onReceive",
                "(Landroid/content/Context;Landroid/content/Intent;)V"),
                new ClassMethod(className, "onBroadcastReceiver",
                        "(Landroid/content/BroadcastReceiver;Landroid/content/Context;Landroid/content/Intent;)V"),
                true
        );

        //  Service
        initConfig(new ClassMethod("android/app/Service", "onStart", "(Landroid/content/Intent;I)V"),
                new ClassMethod(className, "onServiceStart",
                        "(Landroid/app/Service;Landroid/content/Intent;I)V"),
                true);

        //  Service onStartCommand
        initConfig(new ClassMethod("android/app/Service", "onStartCommand",
                        "(Landroid/content/Intent;II)I"),
                new ClassMethod(className, "onServiceStartCommand",
                        "(Landroid/app/Service;Landroid/content/Intent;II)V"),
                true);


        //  Xiao Mi push
        String xiaoMiClass = "com/xiaomi/mipush/sdk/PushMessageReceiver";
        // Both push callbacks share one descriptor, and the agent descriptor prepends the receiver
        // class to it.
        String xiaomiMethodDesc = "(Landroid/content/Context;Lcom/xiaomi/mipush/sdk/MiPushMessage;)V";
        String xiaomiAgentMethodDesc = "(Lcom/xiaomi/mipush/sdk/PushMessageReceiver;Landroid/content/Context;Lcom/xiaomi/mipush/sdk/MiPushMessage;)V";
        initConfig(new ClassMethod(xiaoMiClass, "onNotificationMessageArrived", xiaomiMethodDesc),
                new ClassMethod(className, "onXiaoMiMessageArrived", xiaomiAgentMethodDesc), true);

        initConfig(new ClassMethod(xiaoMiClass, "onNotificationMessageClicked", xiaomiMethodDesc),
                new ClassMethod(className, "onXiaoMiMessageClick", xiaomiAgentMethodDesc), true);
    }

    /**
     * With isChildMethod true the agent is stored by name plus descriptor and applies to
     * subclasses; with false it is stored under the hooked class for exact matches only.
     */
    static void initConfig(ClassMethod hookedMethod, ClassMethod agentMethod, boolean isChildMethod) {
        if (isChildMethod) {
            String key = methodKey(hookedMethod.getMethodName(), hookedMethod.getMethodDesc());
            Set<ClassMethod> m = methodKey2Methods.get(key);
            if (m == null) {
                m = new HashSet<>();
                methodKey2Methods.put(key, m);
            }
            // The agent's own class name is the collector, so the base class to test against is
            // kept separately here.
            agentMethod.setMappedClassName(hookedMethod.getClassName());
            m.add(agentMethod);
        } else {
            Map<ClassMethod, ClassMethod> m = className2MethodMappers.get(hookedMethod.getClassName());
            if (m == null) {
                m = new HashMap<>();
                className2MethodMappers.put(hookedMethod.getClassName(), m);
            }
            m.put(hookedMethod, agentMethod);
        }
    }

    private static String methodKey(String name, String desc) {
        return name + desc;
    }

    public ModifyMethodClassVisitor(ClassVisitor cv, InstrumentationContext context) {
        super(context.getASMVersion(), cv);
        this.context = context;
        log = context.getLog();
        classLoader = context.getClassLoader();
    }

    @Override
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        super.visit(version, access, name, signature, superName, interfaces);
        currentClassName = name;
        // Cached here so that visitMethod needs only one map lookup per method.
        currentClassMethodMap = className2MethodMappers.get(currentClassName);
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc,
                                     String signature, String[] exceptions) {
        MethodVisitor result = super.visitMethod(access, name, desc, signature, exceptions);
        ClassMethod enterMethod = null; //最终要注入的方法

        //首先从当前类中的注入的类方法配置中查找
        if (currentClassMethodMap != null) {
            // Looked up by class, name and descriptor; exact entries win over subclass entries.
            ClassMethod m = new ClassMethod(context.getClassName(), name, desc);
            enterMethod = currentClassMethodMap.get(m);
        }

        //当前类中没查找到, 就遍历所有需要注入的类方法配置, 查找当前类是否是需要配置的类的子类, 并且注入的方法名和配置的一致
        if (enterMethod == null) {
            // Only methods whose name and descriptor equal a configured override are checked
            // against the class hierarchy.
            Set<ClassMethod> maybeMethods = methodKey2Methods.get(methodKey(name, desc));
            if (maybeMethods != null) {
                try {
                    Class currentClass = classLoader.loadClass(currentClassName.replace("/", "."));
                    for (ClassMethod m : maybeMethods) {
                        try {
                            Class parent = classLoader.loadClass(m.getMappedClassName().replace("/", "."));
                            if (currentClass != parent && parent.isAssignableFrom(currentClass)) {
                                enterMethod = m;
                                break;
                            }
                        } catch (Throwable e) {
                            // A base class that cannot be loaded skips just that candidate and the
                            // search goes on.
                            e.printStackTrace();
                        }
                    }
                } catch (Throwable e) {
                    // If the current class cannot be loaded, no subclass match is made and the
                    // method is left unhooked.
                    e.printStackTrace();
                }
            }
        }

        if (enterMethod != null) {
            context.markModified();
            return new HookMethodVisitor(result, access, name, desc, enterMethod);
        }
        return result;
    }

    /**
     * 在当前方法的开头注入对agent方法的调用
     */
    private class HookMethodVisitor extends AdviceAdapter {

        /**
         * Agent method to call, whose descriptor must start with the receiver type followed by the
         * hooked method's parameters.
         */
        private ClassMethod method;

        protected HookMethodVisitor(MethodVisitor mv, int access, String name, String descriptor, ClassMethod method) {
            super(Opcodes.ASM5, mv, access, name, descriptor);
            this.method = method;
        }

        /**
         * 在当前方法的代码开头注入代码: agent方法(this, 当前方法的参数...)
         */
        @Override
        protected void onMethodEnter() {
            //第一个参数为当前方法所在类的实例
            loadThis();
            //按顺序加载当前方法的参数
            loadArgs();

            // For onStartCommand(Intent, int, int) the stack holds this, the Intent and both ints,
            // matching the agent descriptor (Landroid/app/Service;Landroid/content/Intent;II)V.
            super.visitMethodInsn(Opcodes.INVOKESTATIC,
                    method.getClassName(),
                    method.getMethodName(),
                    method.getMethodDesc(), false);
            // Every agent configured above returns void, so none of them needs the POP.
            if (!method.getMethodDesc().endsWith("V")) { //判断返回类型是否为void
                super.visitInsn(Opcodes.POP); //是non-void的话, 需要把返回值弹出, 否则会影响后面的操作
            }
        }
    }
}
