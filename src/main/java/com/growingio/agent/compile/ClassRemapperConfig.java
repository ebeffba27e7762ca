/*
 * Builds lookup tables of method-rewriting rules from two bundled properties resources and answers
 * which target methods apply to a given method. loadConfig must run first: it splits each property
 * key into a rule prefix and a method signature, and visitOneRule files the parsed target under
 * that prefix and a method key. The getters rebuild the same key for their prefix, so static kinds
 * match on class, name and descriptor, while the other kinds match on name and descriptor alone.
 */
package com.growingio.agent.compile;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * 用于得到的re-mapp的class信息
 */
public class ClassRemapperConfig {

    /** wrapper的方式替代的统一的方法名称 */
    static public final String REPLACE_CALL_SITE_IDENTIFIER        = "GROWINGIO_REPLACE:";
    /** wrapper的方式替代的统一的方法名称 */
    static public final String REPLACE_STATIC_CALL_SITE_IDENTIFIER = "GROWINGIO_STATIC_REPLACE:";

    /**
     * 方法外面包裹一层的 方法的替换.
     */
    static public final String WRAP_METHOD_IDENTIFIER              = "WRAP_METHOD:";

    /**
     * 在原方法内部调用shadow方法.
     */
    static public final String SHADOW_METHOD                       = "SHADOW_METHOD:";

    /**
     * static方法中存在这个方法, 在原方法内部调用shadow方法.
     */
    static public final String STATIC_SHADOW_METHOD                = "STATIC_SHADOW_METHOD:";

    /**
     * 这个方法在方法调用之前加调用一个shadow方法.
     */
    static public final String SHADOW_METHOD_BEFORE                = "SHADOW_METHOD_BEFORE:";

    /**
     * static 方法中存在这个方法 在方法调用的前面加上对 shadow方法的调用.
     */
    static public final String STATIC_SHADOW_METHOD_BEFORE         = "STATIC_SHADOW_METHOD_BEFORE:";

    /**
     * key: prefix<br>
     * value: methodKey -> Set(target ClassMethod)
     */
    Map<String, Map<String, Set<ClassMethod>>>      methods                       = new HashMap<String, Map<String, Set<ClassMethod>>>();

    private Log log;

    public ClassRemapperConfig(Log log) {
        this.log = log;
    }

    public void loadConfig() {
        String[] resources = { "/growingio_config.properties", "/growingio_notification.properties" };

        // Both resources feed the same tables, so a rule key present in both files puts both
        // targets into one set.
        for (String resource : resources) {
            Properties properties = loadProperties(resource);
            for (Map.Entry<Object, Object> entry : properties.entrySet()) {
                String key = (String) entry.getKey();
                String value = (String) entry.getValue();

                // 这里就是对key进行切割, 取出前缀.
                String prefix = key.substring(0, key.indexOf(":") + 1);

                // The prefix keeps its colon, so a key starting with WRAP_METHOD: yields exactly
                // that constant. A key with no colon gives indexOf -1, an empty prefix and this
                // exception, which stops the whole load.
                if (prefix.length() == 0) {
                    throw new RuntimeException("Illegal properties read");
                }

                // Per-prefix maps are created lazily, so only prefixes that occur in the resources
                // get an entry.
                Map<String, Set<ClassMethod>> prefixMethod = methods.get(prefix);
                if (prefixMethod == null)
                    methods.put(prefix, prefixMethod = new HashMap<String, Set<ClassMethod>>());

                visitOneRule(prefixMethod, prefix, key, value);
            }
        }
    }

    /**
     * A null className selects the name:descriptor key used for non-static rules, and a non-null
     * one selects the class-qualified key used for static rules. An unknown prefix or key gives an
     * immutable empty set, while a hit returns the stored set itself, which callers then share
     * with the config.
     */
    private Set<ClassMethod> getMethod(String prefix, String className, String methodName, String methodDesc) {
        Map<String, Set<ClassMethod>> prefixMethods = methods.get(prefix);

        if (prefixMethods == null) {
            return Collections.emptySet();
        }
        String methodKey = className == null ? getMethodKey(methodName, methodDesc) : getStaticMethodKey(className, methodName, methodDesc);

        Set<ClassMethod> result = prefixMethods.get(methodKey);
        if (result == null) {
            return Collections.emptySet();
        }
        return result;
    }

    /**
     * method wrapper的声明方式
     */
    public Set<ClassMethod> getMethodWrapper(String methodName, String methodDesc) {
        return getMethod(WRAP_METHOD_IDENTIFIER, null, methodName, methodDesc);
    }

    /**
     * 对应的方法执行的时候在原方法内部调用shadow方法.
     */
    public Set<ClassMethod> getShadowMethod(String methodName, String methodDesc) {
        return getMethod(SHADOW_METHOD, null, methodName, methodDesc);
    }

    /**
     * 此static的的执行的位置是在此方法执行的内部.
     */
    public Set<ClassMethod> getShadowMethodStatic(String className, String methodName, String methodDesc) {
        return getMethod(STATIC_SHADOW_METHOD, className, methodName, methodDesc);
    }

    /**
     * 此方法shadow方法的执行在此方法调用之前.
     */
    public Set<ClassMethod> getShadowMethodBefore(String methodName, String methodDesc) {
        return getMethod(SHADOW_METHOD_BEFORE, null, methodName, methodDesc);
    }

    /**
     * 此方法在本方法调用之前执行.
     */
    public Set<ClassMethod> getShadowMethodStaticBefore(String className, String methodName, String methodDesc) {
        return getMethod(STATIC_SHADOW_METHOD_BEFORE, className, methodName, methodDesc);
    }

    /**
     * 直接的方法的替换.
     */
    public Set<ClassMethod> getCallSiteReplacements(String methodName, String methodDesc) {
        return getMethod(REPLACE_CALL_SITE_IDENTIFIER, null, methodName, methodDesc);
    }

    /**
     * key的名称返回要求.
     */
    private String getMethodKey(String methodName, String methodDesc) {
        // For onClick and (Landroid/view/View;)V this gives onClick:(Landroid/view/View;)V. The
        // class is not part of the key, so methods with that name and descriptor in any class
        // share one rule set.
        return MessageFormat.format("{0}:{1}", methodName, methodDesc);
    }

    private String getStaticMethodKey(String className, String methodName, String methodDesc) {
        return MessageFormat.format("{0}.{1}:{2}", className, methodName, methodDesc);
    }

    /**
     * 解析一条替换规则并放入map.
     * 
     * @param key
     *            提取出的是 方法名称+方法的说明.
     * @param value
     *            替换后的方法的名称+方法的说明.
     */

    void visitOneRule(Map<String, Set<ClassMethod>> map, String prefix, String key, String value) {
        // Everything after the prefix is the original method signature and the value is the
        // target; both are parsed by ClassMethod.getClassMethod.
        String originalSig = key.substring(prefix.length());
        ClassMethod targetClassMethod = ClassMethod.getClassMethod(value);
        ClassMethod origClassMethod = ClassMethod.getClassMethod(originalSig);

        String className = origClassMethod.getClassName();
        if (className == null || className.length() == 0)
            throw new RuntimeException("策略改变， 不允许出现className为空的情况");

        // The target keeps the original method's class, because the non-static key drops the class
        // name.
        targetClassMethod.setMappedClassName(className);

        String methodKey;
        // Any prefix containing STATIC, including the static call-site and both static shadow
        // kinds, marks the target static and uses the class-qualified key, matching what getMethod
        // builds when given a className.
        if (prefix.contains("STATIC")) {
            targetClassMethod.setStatic(true);

            methodKey = getStaticMethodKey(className, origClassMethod.getMethodName(), origClassMethod.getMethodDesc());
        } else {
            methodKey = getMethodKey(origClassMethod.getMethodName(), origClassMethod.getMethodDesc());
        }

        // 就是对hashmap的懒加载. 存在map的给key值.
        Set<ClassMethod> targetMethods = map.get(methodKey);
        if (targetMethods == null) {
            targetMethods = new HashSet<ClassMethod>();
            map.put(methodKey, targetMethods);
        }

        targetMethods.add(targetClassMethod);
    }

    /**
     * 加载配置信息.
     */
    Properties loadProperties(String resourceFilePath) {
        Properties props = new Properties();
        InputStream in = null;
        URL resource = ClassRemapperConfig.class.getResource(resourceFilePath);
        // A missing resource logs an error and ends the process with status 1.
        if (resource == null) {
            log.error("Unable to find the type map");
            System.exit(1);
        }
        // Any failure while reading is ignored, so the caller gets whatever properties were
        // loaded, possibly none.
        try {
            // 通过流得到文件的内容.
            in = resource.openStream();
            // 流得到对应的配置信息.
            props.load(in);

        } catch (Throwable e) {
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException exc) {
                    // ignore error
                }
            }
        }
        return props;
    }
}
