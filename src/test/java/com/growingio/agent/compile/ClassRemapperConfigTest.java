/*
 * Loads the bundled rule files and checks three lookups: instance rules found by method name and
 * descriptor alone, static rules that also need the owner, and the loadUrl rule found only among
 * the rules that run before a call.
 */
package com.growingio.agent.compile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/**
 * The bundled rule files, as the call-site rewriting looks them up.
 */
public class ClassRemapperConfigTest {
    @Test
    public void instanceRulesAreKeyedByMethodAndStaticRulesByOwnerToo() {
        ClassRemapperConfig config = new ClassRemapperConfig(new SystemErrLog(false));
        config.loadConfig();

        // Two rules with one target and two original classes stay two.
        Set<String> mapped = new HashSet<>();
        // Every target prints the same VdsAgent method, so they differ only by mapped class, which
        // toString leaves out.
        for (ClassMethod target : config.getShadowMethodBefore("loadUrl", "(Ljava/lang/String;)V")) {
            assertEquals("com/growingio/android/sdk/autoburry/VdsAgent.loadUrl(Landroid/view/View;Ljava/lang/String;)V",
                    target.toString());
            mapped.add(target.getMappedClassName());
        }
        assertEquals(new HashSet<>(Arrays.asList("android/webkit/WebView", "com/tencent/smtt/sdk/WebView")), mapped);

        String desc = "(Landroid/content/Context;ILandroid/content/Intent;I)Landroid/app/PendingIntent;";
        // The same name and descriptor on another owner finds no static rule.
        assertEquals(1, config.getShadowMethodStatic("android/app/PendingIntent", "getActivity", desc).size());
        assertTrue(config.getShadowMethodStatic("com/example/app/Intents", "getActivity", desc).isEmpty());
        // The plain lookup finds nothing for loadUrl, since that rule is only among the rules that
        // run before the call.
        assertTrue(config.getShadowMethod("loadUrl", "(Ljava/lang/String;)V").isEmpty());
    }
}
