/*
 * Matches methods by building an ASM descriptor from each reflected method and comparing it with
 * the one asked for, so rules written in descriptor form can be looked up in loaded classes.
 */
package com.growingio.android.sdk.utils;

import java.lang.reflect.Method;

import org.objectweb.asm.Type;

/**
 * Finds methods by name and ASM descriptor in classes that the app's class loader sees.
 */
public class ReflectUtil {

    /**
     * The method declared by the class or by its nearest super class, or null when none declares
     * it.
     */
    public static Method getDeclaredRecur(Class clazz, String name, String desc) {
        // Walks from the class up through its super classes only; getDeclaredMethods also sees
        // private and protected methods, but interfaces are never searched, so a method declared
        // only on an interface gives null.
        for (Class current = clazz; current != null; current = current.getSuperclass()) {
            for (Method method : current.getDeclaredMethods()) {
                // Example: name "onClick" with desc "(Landroid/view/View;)V" matches a void
                // onClick(View).
                if (method.getName().equals(name) && Type.getMethodDescriptor(method).equals(desc)) {
                    return method;
                }
            }
        }
        return null;
    }

    /**
     * Loads the class, internal or dotted name, first. Null when it cannot be loaded or has no such
     * method.
     */
    public static Method getMethod(ClassLoader classLoader, String className, String name, String desc) {
        try {
            // loadClass loads the class without initializing it.
            return getDeclaredRecur(classLoader.loadClass(className.replace('/', '.')), name, desc);
        } catch (ClassNotFoundException | LinkageError e) {
            return null;
        }
    }
}
