/*
 * Rewrites invokedynamic lambda creations whose functional interface is one of a fixed set of
 * Android listener types, so that each listener call first reaches a static agent method with the
 * listener's arguments. When the lambda's target method is in the class being visited, the
 * target's name and descriptor are queued in needInjectCodeInfo and the method visitor inserts the
 * agent call at that method's entry. Otherwise a GenerateMethodInfo is recorded, the bootstrap
 * handle is redirected to a private static synthetic bridge, and visitEnd emits the bridge, which
 * calls the agent and then the original target. A target can be visited before the lambda that
 * refers to it, so entries still pending after the first pass flag the context. A second instance
 * built from the first shares the pending and injected maps and inserts them on another pass, with
 * call-site rewriting turned off.
 */
package com.growingio.agent.compile.visitor;

import com.growingio.agent.compile.InstrumentationContext;
import com.growingio.agent.compile.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Handle;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.AdviceAdapter;
import org.objectweb.asm.commons.GeneratorAdapter;
import org.objectweb.asm.commons.Method;

/**
 * 处理lambda表达式：
 * 如果lambda方法在当前类中: 直接在lambda表达式方法的第一行插入代码
 * 否则, 根据lambda表达式指向的方法生成一个新方法, 并在visitEnd中生成代码, 让lambda使用新生成的方法
 */
public class LambdaModifyMethodClassVisitor extends ClassVisitor {
    private Log log;
    private InstrumentationContext context;

    private static final String SPLIT = "$GIO SPLIT$";

    /**
     * Maps a listener interface descriptor, as it appears as the return type of an invokedynamic
     * call site, to "owner.name(desc)" of the agent method to call. Each agent method takes the
     * listener method's parameters and returns void, and several menu-item listener types share
     * one agent method.
     */
    static  HashMap<String, String> lambdaDesc2AgentDesc = new HashMap<>();

    static {
        lambdaDesc2AgentDesc.put("Landroid/content/DialogInterface$OnClickListener;",
                "com/growingio/android/sdk/autoburry/VdsAgent.lambdaOnDialogClick(Landroid/content/DialogInterface;I)V");

        lambdaDesc2AgentDesc.put("Landroid/widget/RadioGroup$OnCheckedChangeListener;",
                "com/growingio/android/sdk/autoburry/VdsAgent.lambdaOnCheckedChangeRadioGroup(Landroid/widget/RadioGroup;I)V");

        lambdaDesc2AgentDesc.put("Landroid/widget/AdapterView$OnItemClickListener;",
                "com/growingio/android/sdk/autoburry/VdsAgent.lambdaOnItemClick(Landroid/widget/AdapterView;Landroid/view/View;IJ)V");

        lambdaDesc2AgentDesc.put("Landroid/view/View$OnClickListener;",
                "com/growingio/android/sdk/autoburry/VdsAgent.lambdaOnClick(Landroid/view/View;)V");

        lambdaDesc2AgentDesc.put("Landroid/widget/CompoundButton$OnCheckedChangeListener;",
                "com/growingio/android/sdk/autoburry/VdsAgent.lambdaOnCheckedChangedCompoundButton(Landroid/widget/CompoundButton;Z)V");

        lambdaDesc2AgentDesc.put("Landroid/widget/RatingBar$OnRatingBarChangeListener;",
                "com/growingio/android/sdk/autoburry/VdsAgent.lambdaOnRatingChanged(Landroid/widget/RatingBar;FZ)V");

        lambdaDesc2AgentDesc.put("Landroid/widget/ExpandableListView$OnChildClickListener;",
                "com/growingio/android/sdk/autoburry/VdsAgent.lambdaOnChildClick(Landroid/widget/ExpandableListView;Landroid/view/View;IIJ)V");

        lambdaDesc2AgentDesc.put("Landroid/widget/ExpandableListView$OnGroupClickListener;",
                "com/growingio/android/sdk/autoburry/VdsAgent.lambdaOnGroupClick(Landroid/widget/ExpandableListView;Landroid/view/View;IJ)V");

        lambdaDesc2AgentDesc.put("Landroid/view/MenuItem$OnMenuItemClickListener;",
                "com/growingio/android/sdk/autoburry/VdsAgent.lambdaOnMenuItemClick(Landroid/view/MenuItem;)V");

        lambdaDesc2AgentDesc.put("Landroid/widget/ActionMenuView$OnMenuItemClickListener;",
                "com/growingio/android/sdk/autoburry/VdsAgent.lambdaOnMenuItemClick(Landroid/view/MenuItem;)V");

        lambdaDesc2AgentDesc.put("Landroid/widget/Toolbar$OnMenuItemClickListener;",
                "com/growingio/android/sdk/autoburry/VdsAgent.lambdaOnMenuItemClick(Landroid/view/MenuItem;)V");

        lambdaDesc2AgentDesc.put("Landroid/widget/PopupMenu$OnMenuItemClickListener;",
                "com/growingio/android/sdk/autoburry/VdsAgent.lambdaOnMenuItemClick(Landroid/view/MenuItem;)V");
    }

    /**
     * First-pass constructor; the maps start empty and invokedynamic sites are rewritten.
     */
    public LambdaModifyMethodClassVisitor(ClassVisitor cv, InstrumentationContext context) {
        super(context.getASMVersion(), cv);
        log = context.getLog();
        this.context = context;
    }

    /**
     * Numbers the bridges lambda$GIO$1, lambda$GIO$2 and so on; the count is per visitor instance.
     */
    private int generateIndex = 0;
    /**
     * Keyed by lambda type plus target owner, name and descriptor, so call sites with the same
     * listener type and target share one bridge; every value is emitted in visitEnd.
     */
    private Map<String, GenerateMethodInfo> generateCodesInfo = new HashMap<>();
    /**
     * Key is name plus descriptor of a method in this class; the value holds agent descriptors
     * still to be inserted at that method's entry.
     */
    private Map<String,Set<String>> needInjectCodeInfo = new HashMap<>(); //记录要注入的代码
    /**
     * Same key as needInjectCodeInfo; holds agent descriptors already inserted, so a later call
     * site cannot queue the same call twice.
     */
    private Map<String,Set<String>> hasInjectedCodeInfo = new HashMap<>(); //记录已经注入的代码
    /**
     * When true, invokedynamic sites are passed through and only queued entry calls are inserted.
     */
    private boolean isSecondTime = false;

    /**
     * 第二次执行此visitor, 用于注入第一次遍历时尚未注入的lambda方法
     * @param cv
     * @param lastVisitor
     */
    public LambdaModifyMethodClassVisitor(ClassVisitor cv, LambdaModifyMethodClassVisitor lastVisitor) {
        // Delegating to the first constructor gives fresh bridge state; only the two injection
        // maps below are carried over.
        this(cv, lastVisitor.context);
        isSecondTime = true;
        // 沿用上一次的这几个map，保证第二次遍历时可以注入
        needInjectCodeInfo = lastVisitor.needInjectCodeInfo;
        hasInjectedCodeInfo = lastVisitor.hasInjectedCodeInfo;
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        MethodVisitor methodVisitor = super.visitMethod(access, name, desc, signature, exceptions);
        // Every method of the class is wrapped; the bridges created in generateMethod call
        // super.visitMethod directly and so are never wrapped.
        return new LambdaModifyMethodVisitor(methodVisitor, access, name, desc);
    }

    @Override
    public void visitEnd() {
        super.visitEnd();
        // Each recorded bridge is written once, since call sites with equal keys reuse one
        // GenerateMethodInfo.
        if (!generateCodesInfo.isEmpty()) {
            for (GenerateMethodInfo info: generateCodesInfo.values()) {
                generateMethod(info);
            }
        }
        // A pending entry here means its target method was visited before the lambda that refers
        // to it, so its entry call still needs a second pass.
        if(!isSecondTime && !needInjectCodeInfo.isEmpty()) {
            //记录是否需要第二次处理动态调用
            context.setLambdaNeedAgain(true);
        }
    }

    /**
     * 生成静态方法, 方法参数为: 源方法所在类 + 源方法的参数
     * 最后使用visitDynamicInvoke时使用生成的方法中替换原来的方法
     */
    private void generateMethod(GenerateMethodInfo info) {
        log.debug("GIO: generateMethod: " + info);
        int access = Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC | Opcodes.ACC_SYNTHETIC; //私有静态合成
        // Calling super.visitMethod rather than this.visitMethod keeps the bridge itself out of
        // LambdaModifyMethodVisitor.
        MethodVisitor mv = super.visitMethod(access, info.generateMethodName, info.generateMethodDesc, null, null);
        GeneratorAdapter mg = new GeneratorAdapter(mv, access, info.generateMethodName, info.generateMethodDesc);
        mg.visitCode();
        //这里需要注意，generateMethodDesc中第一个参数是源方法所在类, 所以这里需要去掉
        Type[] parameterTypes = Type.getArgumentTypes(info.generateMethodDesc);
        // Unless the source is static, index 0 is the owner instance, so only the rest reach the
        // agent call. For (Landroid/widget/TextView;Landroid/view/View;)V, only the View is loaded.
        int firstArg = info.origin.getTag() == Opcodes.H_INVOKESTATIC ? 0 : 1;
        // A static target with no parameters has nothing to pass, so no loads are emitted; for
        // example an empty descriptor gives length 0 and firstArg 0.
        if (parameterTypes.length > firstArg) {
            mg.loadArgs(firstArg, parameterTypes.length - firstArg);
        }

        // The agent method consumes the loaded values and returns void, so the stack is empty
        // again before the original call is set up.
        injectAgentMethod(mg,info.lambdaAgentMethodDesc);

        // 加载参数，调用源函数。
        mg.loadArgs();

        // The call below pushes every bridge argument, so for a non-static target the owner
        // instance becomes the receiver and the rest its arguments.
        Type originInvokeDynamicOwner = Type.getObjectType(info.origin.getOwner());
        // 获取源函数配置信息
        Method originMethod = new Method(info.origin.getName(), info.origin.getDesc());

        // 调用源函数
        switch (info.origin.getTag()) {
            case Opcodes.H_INVOKESTATIC:
                mg.invokeStatic(originInvokeDynamicOwner, originMethod);
                break;
            case Opcodes.H_INVOKEVIRTUAL:
                mg.invokeVirtual(originInvokeDynamicOwner, originMethod);
                break;
            case Opcodes.H_INVOKEINTERFACE:
                mg.invokeInterface(originInvokeDynamicOwner, originMethod);
                break;
            case Opcodes.H_INVOKESPECIAL:
                throw new RuntimeException("should not has invoke special: " + info);
            default:
                break;
        }

        // The bridge descriptor keeps the target's return type, so the target's result is returned
        // as is.
        mg.returnValue();
        mg.visitMaxs(parameterTypes.length, parameterTypes.length);
        mg.visitEnd();
    }

    /**
     * 向Mg注入代码
     * @param mg
     * @param lambdaAgentMethodDesc
     */
    private void injectAgentMethod(GeneratorAdapter mg,String lambdaAgentMethodDesc){
        // 拆分agent函数相关信息。
        String[] parts = lambdaAgentMethodDesc.split("\\.");
        // For "owner/Agent.lambdaOnClick(Landroid/view/View;)V" the split gives the internal owner
        // name and "lambdaOnClick(Landroid/view/View;)V", which is cut at "(" into the name and
        // the descriptor; internal names use "/", so the only "." is the separator.
        int descIndex = parts[1].indexOf("(");
        String agentMethodName = parts[1].substring(0, descIndex);
        String agentMethodArguments = parts[1].substring(descIndex);

        // 调用agent中的函数。
        mg.invokeStatic(Type.getObjectType(parts[0]), new Method(agentMethodName, agentMethodArguments));
    }

    /**
     * Wraps each method of the visited class: onMethodEnter inserts queued agent calls, and
     * visitInvokeDynamicInsn rewrites listener lambda creation.
     */
    private class LambdaModifyMethodVisitor extends AdviceAdapter {
        /**
         * Name and descriptor together form the key shared with needInjectCodeInfo and
         * hasInjectedCodeInfo.
         */
        private String name;
        private String desc;

        public LambdaModifyMethodVisitor(MethodVisitor mv, int access, String name, String desc) {
            super(context.getASMVersion(),mv, access, name, desc);
            this.name = name;
            this.desc = desc;
        }

        @Override
        protected void onMethodEnter() {
            //获取需要在方法开头注入的代码
            Set<String> pendingCodes = needInjectCodeInfo.get(name + desc);
            // Methods with nothing queued are left untouched.
            if (pendingCodes == null || pendingCodes.size() == 0) return;
            //记录已经注入过的代码
            Set<String> injectedCodes = hasInjectedCodeInfo.get(name + desc);
            if(injectedCodes == null){
                injectedCodes = new HashSet<>();
                hasInjectedCodeInfo.put(name + desc,injectedCodes);
            }

            // for 循环调用相关插桩函数
            for (String lambdaAgentMethodDesc : pendingCodes) {
                // Only the last arguments, the listener's, are pushed as the agent method's
                // arguments: the values a lambda captures come before them.
                int count = Type.getArgumentTypes(lambdaAgentMethodDesc.substring(lambdaAgentMethodDesc.indexOf('('))).length;
                // For a target (Ljava/lang/String;Landroid/view/View;)V and agent
                // (Landroid/view/View;)V, count is 1 and the load starts at argument index 2 - 1 =
                // 1, so only the View is pushed.
                loadArgs(Type.getArgumentTypes(desc).length - count, count);
                // 注入函数。
                injectAgentMethod(this,lambdaAgentMethodDesc);
                // Recording the descriptor stops a later call site in the same pass from queueing
                // it again.
                injectedCodes.add(lambdaAgentMethodDesc);
            }
            //注入之后，就移除需要注入的配置
            pendingCodes.clear();
            // Removing the key lets visitEnd see whether anything is still pending after this
            // pass.
            needInjectCodeInfo.remove(name + desc);
        }


        @Override
        public void visitInvokeDynamicInsn(String mName, String desc,
                                           Handle bsm, Object... bsmArgs) {
            //第二次遍历,不需要处理
            if(isSecondTime) {
                super.visitInvokeDynamicInsn(mName,desc,bsm,bsmArgs);
                return;
            }
            // For "(Lcom/a/Foo;)Landroid/view/View$OnClickListener;" the last ")L" is found, and
            // the substring after ")" is the listener type "Landroid/view/View$OnClickListener;".
            int index = desc.lastIndexOf(")L");
            if (index == -1) {
                //描述里面没有")L"，返回类型不是对象
                log.error("GIO found desc not contain ), error: " + desc);
                super.visitInvokeDynamicInsn(mName,desc,bsm,bsmArgs);
                return;
            }

            String lambdaType = desc.substring(index + 1);//获取lambda类型
            // Listener types not in the table keep their call site unchanged.
            String lambdaAgentMethodDesc = lambdaDesc2AgentDesc.get(lambdaType);
            if (lambdaAgentMethodDesc == null) {
                super.visitInvokeDynamicInsn(mName, desc, bsm, bsmArgs);
                return;
            }
            // The class is marked modified even if the call site is then left unchanged by the
            // check below.
            context.markModified();

            //获取真正执行的代码
            Handle handle = (Handle) bsmArgs[1];
            // If the target has the interface method's own name and its owner implements that
            // interface, the call is left unchanged. A class that cannot be loaded, or no class
            // loader, also leaves the call unchanged.
            if (mName.equals(handle.getName())) {
                boolean skipped;
                try {
                    // "Landroid/view/View$OnClickListener;" becomes
                    // "android.view.View$OnClickListener"; passing false to Class.forName keeps
                    // static initializers from running.
                    String interfaceClazzName = lambdaType.substring(1, lambdaType.length() - 1).replace('/', '.');
                    Class ownerClazz = Class.forName(handle.getOwner().replace("/", "."), false, context.getClassLoader());
                    Class interfaceClazz = Class.forName(interfaceClazzName, false, context.getClassLoader());
                    skipped = interfaceClazz.isAssignableFrom(ownerClazz);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                    // A class that cannot be found counts as skipped, so the call site stays as it
                    // was.
                    skipped = true;
                }
                if (skipped) {
                    log.debug(String.format("GIO.LambdaModifyMethodClassVisitor(%s): skipped on method %s", context.getClassName(), name));
                    super.visitInvokeDynamicInsn(mName, desc, bsm, bsmArgs);
                    return;
                }
            }


            //是当前类中的lambda方法
            if (handle.getOwner().equals(context.getClassName())) {
                // The call site itself is kept; the agent call goes into the target method's entry
                // instead.
                super.visitInvokeDynamicInsn(mName, desc, bsm, bsmArgs);
                // Built in the same name-plus-descriptor form that onMethodEnter looks up.
                String key = handle.getName() + handle.getDesc();
                Set<String> pendingCodes = needInjectCodeInfo.get(key);
                if (pendingCodes == null) {
                    pendingCodes = new HashSet<>();
                    needInjectCodeInfo.put(key, pendingCodes);
                }
                if (!pendingCodes.contains(lambdaAgentMethodDesc)) {
                    Set<String> injectedCodes = hasInjectedCodeInfo.get(key);
                    // Queued only if neither pending nor already inserted, so several call sites
                    // sharing one target produce one call per agent method.
                    if (injectedCodes == null || !injectedCodes.contains(lambdaAgentMethodDesc)) pendingCodes.add(lambdaAgentMethodDesc);
                }
            }
            //其它类中的lambda方法(构造函数，子类方法，其它类的静态方法)
            else {
                // Including the lambda type means one target used by two listener types gets two
                // bridges, each calling its own agent method.
                String key = lambdaType + handle.getOwner() + handle.getName() + handle.getDesc();
                GenerateMethodInfo result = generateCodesInfo.get(key);
                if (result == null) {
                    generateIndex++;
                    result = new GenerateMethodInfo();
                    result.lambdaType = lambdaType;
                    result.generateMethodName = "lambda$GIO$" + generateIndex;
                    // xxx.xxx.vdsAgent.lambdaOnDialogClick(Landroid/content/DialogInterface;I)V
                    result.lambdaAgentMethodDesc = lambdaAgentMethodDesc;
                    //这里生成方法的参数: 1: 源方法所在类, 2-N: 源方法的参数描述, 返回类型与源方法一致
                    // 例如源方法所在类为android/widget/TextView, originDesc是(Ljava/lang/String;)Ljava/lang/String;
                    // 则generateMethodDesc为(Landroid/widget/TextView;Ljava/lang/String;)Ljava/lang/String;
                    // A static source has no owner instance, so its own descriptor is kept.
                    result.generateMethodDesc = handle.getTag() == Opcodes.H_INVOKESTATIC ? handle.getDesc()
                            : "(L" + handle.getOwner() + ";" + handle.getDesc().replace("(", "");
                    //源方法的信息
                    result.origin = handle;
                    // Later call sites with the same key reuse this bridge instead of incrementing
                    // generateIndex.
                    generateCodesInfo.put(key, result);
                }
                //由于lambda方法是invoke dynamic指令调用的, 所以这里需要替换lambda的方法
                bsmArgs[1] = new Handle(Opcodes.H_INVOKESTATIC,
                        context.getClassName(),
                        result.generateMethodName,
                        result.generateMethodDesc);

                //源方法为静态方法时直接使用原描述, 否则把描述中第一个参数的类型换为源方法所在类
                if (handle.getTag() == Opcodes.H_INVOKESTATIC) {
                    super.visitInvokeDynamicInsn(mName, desc, bsm, bsmArgs);
                } else {
                    // For a non-static target the captured receiver comes first, and its type is
                    // set to the target's owner to match the bridge's first parameter.
                    desc = newDesc(desc, handle.getOwner());
                    super.visitInvokeDynamicInsn(mName, desc, bsm, bsmArgs);
                }
            }
        }
    }

    /**
     * 把第一个参数类型换为真正执行的代码该属的类
     */
    @SuppressWarnings("SameParameterValue")
    static String newDesc(String oldDesc, String realOwner) {
        // The first ";" closes the first parameter type, so
        // "(Lcom/a/Foo;I)Landroid/view/View$OnClickListener;" with owner com/a/Bar gives
        // "(Lcom/a/Bar;I)Landroid/view/View$OnClickListener;"; the first parameter must be a
        // reference type.
        int firstSemiColonIndex = oldDesc.indexOf(';');
        return "(L" + realOwner + oldDesc.substring(firstSemiColonIndex);
    }

    /**
     * 用于记录生成方法的信息
     */
    private static final class GenerateMethodInfo {
        String lambdaType;          //lambda表达式的类型
        String generateMethodName;  //生成的方法的名字
        String generateMethodDesc;  //生成的方法的描述
        String lambdaAgentMethodDesc; //根据lambda表达式类型, 要插入的代码
        Handle origin;              //源方法的信息

        @Override
        public String toString() {
            return "GenerateMethodInfo{" +
                    "lambdaType='" + lambdaType + '\'' +
                    ", generateMethodName='" + generateMethodName + '\'' +
                    ", generateMethodDesc='" + generateMethodDesc + '\'' +
                    ", lambdaAgentMethodDesc='" + lambdaAgentMethodDesc + '\'' +
                    ", origin=" + origin +
                    '}';
        }
    }
}
