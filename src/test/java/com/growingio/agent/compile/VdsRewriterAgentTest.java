/*
 * Runs VdsRewriterAgent over compiled sample and stub classes and checks the rewritten bytecode by
 * three means: the order of calls inside a method, the ldc constants and invokedynamic handles,
 * and the static values seen after the class is defined. Most tests share one agent built from
 * extension() and AppClasses.LOADER. Other tests build their own agent, with a changed extension
 * or a null class loader, to show which decisions are settled at build time and which are left to
 * a run-time check. rewritten also verifies its output, so a malformed class fails the test at
 * that point.
 */
package com.growingio.agent.compile;

import static com.growingio.agent.compile.AppClasses.agent;
import static com.growingio.agent.compile.AppClasses.bytes;
import static com.growingio.agent.compile.AppClasses.calls;
import static com.growingio.agent.compile.AppClasses.define;
import static com.growingio.agent.compile.AppClasses.extension;
import static com.growingio.agent.compile.AppClasses.method;
import static com.growingio.agent.compile.AppClasses.rewrite;
import static com.growingio.agent.compile.AppClasses.verify;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.growingio.android.plugin.GrowingIOExtension;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.objectweb.asm.Handle;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

public class VdsRewriterAgentTest {
    /**
     * The trailing dot lets AGENT + "clickOn" match the "owner.name" entries that calls returns,
     * in the same form as "android/webkit/WebView.loadUrl".
     */
    private static final String AGENT = "com/growingio/android/sdk/autoburry/VdsAgent.";
    private static final String GCONFIG = "com/growingio/android/sdk/collection/GConfig";

    /**
     * JUnit 4 creates a new test instance for each test method, so every test starts with a fresh
     * agent and no rewrite state carries over between tests.
     */
    private final VdsRewriterAgent agent = agent(extension(), AppClasses.LOADER);

    /**
     * Verifying here makes a class that the rewrite broke fail the test at once, before any
     * assertion reads its bytecode.
     */
    private byte[] rewritten(String className) throws Exception {
        byte[] bytes = rewrite(agent, bytes(className));
        verify(bytes);
        return bytes;
    }

    @Test
    public void gConfigGettersReturnTheBuildsValues() throws Exception {
        GrowingIOExtension extension = extension();
        extension.setMultiProcessEnabled(true);
        // Every getter now answers with the build's values rather than the stub's fixed ones:
        // isInstrumented changes from false to true, and the project id and URL scheme come from
        // extension() instead of the stub's "run-time" strings.
        Class<?> gConfig = define(rewrite(agent(extension, AppClasses.LOADER), bytes(GCONFIG)));
        assertEquals(true, gConfig.getMethod("isInstrumented").invoke(null));
        assertEquals(true, gConfig.getMethod("isMultiProcessEnabled").invoke(null));
        assertEquals("example-project", gConfig.getMethod("getProjectId").invoke(null));
        assertEquals("growing.example", gConfig.getMethod("getUrlScheme").invoke(null));

        // Unset settings leave the getters' own answers.
        Class<?> unset = define(rewrite(agent(new GrowingIOExtension(), null), bytes(GCONFIG)));
        // isInstrumented still answers true, where the stub returns false, so this getter is
        // rewritten even when nothing is configured; only the unset settings keep the stub's
        // answers.
        assertEquals(true, unset.getMethod("isInstrumented").invoke(null));
        assertEquals(false, unset.getMethod("isMultiProcessEnabled").invoke(null));
        assertEquals("run-time project id", unset.getMethod("getProjectId").invoke(null));
    }

    @Test
    public void anotherAgentVersionStopsTheBuild() throws Exception {
        try {
            // The supplied GConfig carries the version autotrack-0.0.1, so the rewrite must throw;
            // fail() is reached only if it returns normally.
            rewrite(agent, AppClasses.otherVersionGConfig());
            fail();
        } catch (HaltBuildException e) {
            // The message must name both versions, each in brackets: the agent's own and the one
            // found in the class.
            assertTrue(e.getMessage().contains("[" + VdsRewriterAgent.getVersion() + "]"));
            assertTrue(e.getMessage().contains("[autotrack-0.0.1]"));
        }
    }

    @Test
    public void classExistHelperSettlesTheClassesTheAppHolds() throws Exception {
        String helper = "com/growingio/android/sdk/utils/ClassExistHelper";
        byte[] bytes = rewritten(helper);
        List<Object> constants = new ArrayList<>();
        // Collects every constant loaded in the static initializer, in order, so the next
        // assertion can see which probes became class constants.
        for (AbstractInsnNode insn : method(bytes, "<clinit>").instructions) {
            if (insn instanceof LdcInsnNode) {
                constants.add(((LdcInsnNode) insn).cst);
            }
        }
        // With the loader available, the TabLayout probe becomes a class constant. The X5 name
        // stays a string, and the one remaining Class.forName call is the X5 probe.
        assertEquals(Arrays.asList(Type.getObjectType("android/support/design/widget/TabLayout"),
                "com.tencent.smtt.sdk.WebView"), constants);
        assertEquals(1, Collections.frequency(calls(bytes, "<clinit>"), "java/lang/Class.forName"));
        // Defining the class runs the rewritten static initializer. TabLayout comes out true from
        // its class constant, and the X5 probe still fails at run time, giving false.
        Class<?> settled = define(bytes);
        assertEquals(true, settled.getField("sHasSupportTabLayout").get(null));
        assertEquals(false, settled.getField("sHasX5WebView").get(null));

        // Without a class loader every call is left to run time.
        byte[] unsettled = rewrite(agent(extension(), null), bytes(helper));
        // Without a loader neither probe can be decided at build time, so both Class.forName calls
        // remain.
        assertEquals(2, Collections.frequency(calls(unsettled, "<clinit>"), "java/lang/Class.forName"));
    }

    @Test
    public void subclassHooksCallTheCollectorFirst() throws Exception {
        // get(0) requires the collector call to be the very first call in each hooked method,
        // before the method's own code runs.
        assertEquals(AGENT + "clickOn",
                calls(rewritten("android/support/design/widget/TabLayout$TabView"), "performClick").get(0));
        assertEquals(AGENT + "onBroadcastReceiver", calls(rewritten("com/example/app/ExampleReceiver"), "onReceive").get(0));
        assertEquals(AGENT + "onServiceStartCommand",
                calls(rewritten("com/example/app/ExampleService"), "onStartCommand").get(0));
    }

    @Test
    public void lambdaListenersCallTheCollectorFirst() throws Exception {
        byte[] bytes = rewritten("com/example/lambdas/Listeners");
        String lambdaOnClick = AGENT + "lambdaOnClick";
        assertEquals(lambdaOnClick, calls(bytes, "lambda$bind$0").get(0));
        // The lambda's captured View comes first; the collector gets the clicked one.
        assertEquals(1, ((VarInsnNode) method(bytes, "lambda$bind$0").instructions.getFirst()).var);
        // onClick comes before the method reference to it: the second pass.
        assertEquals(lambdaOnClick, calls(bytes, "onClick").get(0));
        // The method reference to the static Taps.log is routed through a generated helper, which
        // calls the collector first and then calls the original target.
        assertEquals(Arrays.asList(lambdaOnClick, "com/example/lambdas/Taps.log"), calls(bytes, "lambda$GIO$1"));

        List<Handle> targets = new ArrayList<>();
        for (AbstractInsnNode insn : method(bytes, "bind").instructions) {
            if (insn instanceof InvokeDynamicInsnNode) {
                Object[] bsmArgs = ((InvokeDynamicInsnNode) insn).bsmArgs;
                // For a LambdaMetafactory bootstrap, bsmArgs[1] is the implementation method
                // handle, so this records the target that each lambda or method reference will
                // run.
                targets.add((Handle) bsmArgs[1]);
            }
        }
        // The third invokedynamic in bind is the method reference, and its handle now points at
        // the generated helper instead of at Taps.log.
        Handle helper = targets.get(2);
        assertEquals("lambda$GIO$1", helper.getName());
        // The helper of a static target takes just the listener's arguments.
        assertEquals("(Landroid/view/View;)V", helper.getDesc());

        // Without a class loader, a target named like the listener method is left as it is.
        verify(rewrite(agent(extension(), null), bytes("com/example/lambdas/Listeners")));
    }

    @Test
    public void webChromeClientsProgressIsWrapped() throws Exception {
        List<String> own = calls(rewritten("com/example/app/ProgressChromeClient"), "onProgressChanged");
        // Both the first and the last call must be collector calls, so the method's own body runs
        // between onProgressChangedStart and onProgressChangedEnd.
        assertEquals(AGENT + "onProgressChangedStart", own.get(0));
        assertEquals(AGENT + "onProgressChangedEnd", own.get(own.size() - 1));
        // A client that has no override of its own gets one: it calls the WebChromeClient method,
        // placed between the two collector calls.
        assertEquals(Arrays.asList(AGENT + "onProgressChangedStart", "android/webkit/WebChromeClient.onProgressChanged",
                AGENT + "onProgressChangedEnd"), calls(rewritten("com/example/app/PlainChromeClient"), "onProgressChanged"));
    }

    @Test
    public void callSitesGetShadowsAndReplacements() throws Exception {
        List<String> calls = calls(rewritten("com/example/app/MainActivity"), "onCreate");
        String[] expected = {AGENT + "loadUrl", "android/webkit/WebView.loadUrl",
                "android/app/PendingIntent.getActivity", AGENT + "onPendingIntentGetActivity",
                AGENT + "onNotify", "android/app/NotificationManager.notify"};
        // Each pair (i, i+1) asserts that the second call immediately follows the first. loadUrl
        // and notify are preceded by their shadows, while onPendingIntentGetActivity comes after
        // getActivity.
        for (int i = 0; i < expected.length; i += 2) {
            assertEquals(calls.indexOf(expected[i]) + 1, calls.indexOf(expected[i + 1]));
        }
        assertTrue(calls.contains(AGENT + "showDialog"));
        // The call to AlertDialog.show is replaced outright by the collector's showDialog, not
        // shadowed.
        assertFalse(calls.contains("android/app/AlertDialog.show"));
        assertEquals(Arrays.asList("android/app/Fragment.onResume", AGENT + "onFragmentResume"),
                calls(rewritten("com/example/app/ExampleFragment"), "onResume"));
    }

    @Test
    public void withoutClassLoaderShadowsAreCheckedAtRunTime() throws Exception {
        VdsRewriterAgent noLoader = agent(extension(), null);
        byte[] fragment = rewrite(noLoader, bytes("com/example/app/ExampleFragment"));
        verify(fragment);
        // Without a loader the subclass relation cannot be decided at build time, so an
        // isRightClass check is placed between the super call and the collector call.
        assertEquals(Arrays.asList("android/app/Fragment.onResume", AGENT + "isRightClass", AGENT + "onFragmentResume"),
                calls(fragment, "onResume"));
        try {
            // MainActivity contains a replace rule (AlertDialog.show), which needs the loader, so
            // the rewrite halts the build instead of emitting a run-time check.
            rewrite(noLoader, bytes("com/example/app/MainActivity"));
            fail();
        } catch (HaltBuildException e) {
            assertTrue(e.getMessage().startsWith("replace 语法必须在使用classLoader的情况下使用"));
        }

        // A child-class setting answers without the class loader, in either form of name.
        GrowingIOExtension extension = extension();
        // Mapping Fragment to itself lets the agent decide the relation without a loader, so no
        // isRightClass call is inserted.
        extension.setChildClassMap(Collections.singletonMap("android/app/Fragment", "android/app/Fragment"));
        assertEquals(Arrays.asList("android/app/Fragment.onResume", AGENT + "onFragmentResume"),
                calls(rewrite(agent(extension, null), bytes("com/example/app/ExampleFragment")), "onResume"));
    }

    @Test
    public void untouchedClassesKeepTheirBytes() throws Exception {
        byte[] original = bytes("com/example/lambdas/Taps");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A class that has nothing to rewrite makes transformClass return false, and its input
        // bytes are copied to out unchanged.
        assertFalse(agent.transformClass(new ByteArrayInputStream(original), out));
        assertArrayEquals(original, out.toByteArray());
    }
}
