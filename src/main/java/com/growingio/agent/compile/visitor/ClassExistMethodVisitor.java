/*
 * Buffers a whole method as a tree, then, before passing it on, rewrites each
 * Class.forName(String) call whose argument is a string constant loaded just before it. When the
 * named class loads, the constant becomes a class literal and the call is dropped, so the stack
 * holds a Class exactly as the call would have left it. Calls fed any other way and names that
 * don't load stay as they are, and with no class loader nothing changes.
 */
package com.growingio.agent.compile.visitor;

import com.growingio.agent.compile.InstrumentationContext;

import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * Settles at build time the Class.forName("constant") calls of ClassExistHelper's static
 * initializer: a class that the app's class loader finds becomes a class literal, so that
 * shrinking and renaming keep the answer right. Everything else is left to run time.
 */
public class ClassExistMethodVisitor extends MethodNode {
    private final MethodVisitor next;
    private final InstrumentationContext context;

    public ClassExistMethodVisitor(MethodVisitor mv, InstrumentationContext context, int access, String name, String desc) {
        super(context.getASMVersion(), access, name, desc, null, null);
        this.next = mv;
        this.context = context;
    }

    @Override
    public void visitEnd() {
        ClassLoader classLoader = context.getClassLoader();
        // toArray takes a snapshot, so removing a node inside the loop does not disturb the
        // iteration.
        for (AbstractInsnNode insn : instructions.toArray()) {
            // Only the node right before the call is examined, so a name built at run time or
            // loaded from a variable is skipped.
            if (classLoader != null && isForName(insn) && insn.getPrevious() instanceof LdcInsnNode
                    && ((LdcInsnNode) insn.getPrevious()).cst instanceof String) {
                LdcInsnNode constant = (LdcInsnNode) insn.getPrevious();
                String className = (String) constant.cst;
                try {
                    // initialize is false, so the class is loaded without running its static
                    // initializer at build time.
                    Class.forName(className, false, classLoader);
                } catch (ClassNotFoundException | LinkageError e) {
                    // LinkageError also covers a class that is found but whose own dependencies
                    // are missing from the loader.
                    continue;
                }
                // Example: "com.x.Y" becomes the type com/x/Y, so the LDC pushes the Class object
                // itself, and removing the forName call leaves the stack as it stood after the
                // call.
                constant.cst = Type.getObjectType(className.replace('.', '/'));
                instructions.remove(insn);
                context.getLog().info("[" + context.getClassName() + "] class exists: " + className);
            }
        }
        // Replays the method to the next visitor whether or not anything changed.
        accept(next);
    }

    private static boolean isForName(AbstractInsnNode insn) {
        // The opcode is checked first because only an INVOKESTATIC node here is a MethodInsnNode.
        if (insn.getOpcode() != Opcodes.INVOKESTATIC) {
            return false;
        }
        MethodInsnNode call = (MethodInsnNode) insn;
        // The three-argument forName has another descriptor and is never matched.
        return call.owner.equals("java/lang/Class") && call.name.equals("forName")
                && call.desc.equals("(Ljava/lang/String;)Ljava/lang/Class;");
    }
}
