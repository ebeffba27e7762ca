/*
 * A value object parsed from one signature string: getClassMethod splits it into owner, name and
 * descriptor, and the mapped class is set afterwards. equals and hashCode cover those four strings
 * but not the static flag, so instances serve as keys in hash sets and maps, while toString prints
 * only the signature.
 */
package com.growingio.agent.compile;

import java.util.Objects;

/**
 * A method of a class, written owner/Name.method(desc) as in the rule files. The mapped class is
 * the class a rule or hook was configured for.
 */
public class ClassMethod {
    private final String className;
    private final String methodName;
    private final String methodDesc;
    /**
     * Null until setMappedClassName is called; equals and hashCode accept the null through
     * Objects.
     */
    private String mappedClassName;
    private boolean isStatic;

    public ClassMethod(String className, String methodName, String methodDesc) {
        this.className = className;
        this.methodName = methodName;
        this.methodDesc = methodDesc;
    }

    /**
     * "com/x/Y.method(I)V" gives class "com/x/Y", name "method" and desc "(I)V".
     */
    public static ClassMethod getClassMethod(String signature) {
        // Example: in "com/x/Y.method(I)V" the '(' is at index 14 and the last '.' before it at 7,
        // giving "com/x/Y", "method" and "(I)V". Searching backward from '(' means dots in the
        // descriptor never count.
        int descIndex = signature.indexOf('(');
        // A signature without '(' makes both indexes -1, and substring(0, -1) then throws
        // StringIndexOutOfBoundsException.
        int nameIndex = signature.lastIndexOf('.', descIndex);
        return new ClassMethod(signature.substring(0, nameIndex),
                signature.substring(nameIndex + 1, descIndex), signature.substring(descIndex));
    }

    public String getClassName() {
        return className;
    }

    public String getMethodName() {
        return methodName;
    }

    public String getMethodDesc() {
        return methodDesc;
    }

    public String getMappedClassName() {
        return mappedClassName;
    }

    public void setMappedClassName(String mappedClassName) {
        this.mappedClassName = mappedClassName;
    }

    public void setStatic(boolean isStatic) {
        this.isStatic = isStatic;
    }

    // The mapped class takes part, so one target configured for two classes stays twice in a set.
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ClassMethod)) {
            return false;
        }
        ClassMethod other = (ClassMethod) o;
        return className.equals(other.className) && methodName.equals(other.methodName)
                && methodDesc.equals(other.methodDesc) && Objects.equals(mappedClassName, other.mappedClassName);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields that equals compares, so objects that are equal always land in
        // the same bucket.
        return Objects.hash(className, methodName, methodDesc, mappedClassName);
    }

    @Override
    public String toString() {
        // Leaves out the mapped class, so two targets that differ only there print the same text;
        // ClassRemapperConfigTest compares targets by this string.
        return className + "." + methodName + methodDesc;
    }
}
