/*
 * Runs GrowingIOTransform end to end on temporary folders, with the Android and Gradle interfaces
 * it calls replaced by dynamic proxies that answer by method name. Each test copies compiled
 * example classes into an input folder or packs them into jars, runs the transform and reads the
 * outputs back: rewritten methods must start with the expected VdsAgent call, while untouched
 * classes and other files must come out byte for byte. Further tests cover incremental runs,
 * outputs that cannot be written, manifests read after manifest tasks, and a build halted by a
 * GConfig of another version.
 */
package com.growingio.agent.compile;

import static com.growingio.agent.compile.AppClasses.calls;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.android.build.api.transform.DirectoryInput;
import com.android.build.api.transform.JarInput;
import com.android.build.api.transform.Status;
import com.android.build.api.transform.TransformException;
import com.android.build.api.transform.TransformInput;
import com.android.build.api.transform.TransformOutputProvider;
import com.growingio.android.plugin.GrowingIOExtension;

import groovy.lang.Closure;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.execution.TaskExecutionGraph;
import org.gradle.api.invocation.Gradle;
import org.gradle.testfixtures.ProjectBuilder;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The transform on the folders and jars that the Android plugin hands it.
 */
public class GrowingIOTransformTest {
    /**
     * Internal names of example classes: the receiver and Listeners get rewritten, and Taps has
     * nothing to rewrite and must come back unchanged.
     */
    private static final String RECEIVER = "com/example/app/ExampleReceiver";
    private static final String TAPS = "com/example/lambdas/Taps";
    private static final String LISTENERS = "com/example/lambdas/Listeners";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private Project project;
    private GrowingIOTransform transform;
    private File classes;
    private File outputs;
    /**
     * Places every output at outputs/<name>, ignoring every argument but the first.
     */
    private TransformOutputProvider outputProvider;

    @SuppressWarnings("unchecked")
    private static <T> T fake(Class<T> type, Object... answers) {
        Map<String, Object> byName = new HashMap<>();
        // Pairs alternate name and value, so an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < answers.length; i += 2) {
            byName.put((String) answers[i], answers[i + 1]);
        }
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, (proxy, method, args) -> {
            Object answer = byName.get(method.getName());
            return answer instanceof Function ? ((Function<Object[], Object>) answer).apply(args) : answer;
        });
    }

    @Before
    public void setUp() throws IOException {
        // A fresh project in its own folder for each test; the extension is created by hand
        // because the plugin is never applied here.
        project = ProjectBuilder.builder().withProjectDir(temp.newFolder("project")).build();
        project.getExtensions().create("growingio", GrowingIOExtension.class);
        transform = new GrowingIOTransform(project);
        // Given the platform jar directly, as GrowingIOPlugin would after evaluation.
        transform.setAndroidJars(Collections.singletonList(AppClasses.ANDROID_JAR));
        classes = temp.newFolder("classes");
        outputs = temp.newFolder("outputs");
        // The first argument is the input's name, so the folder named "classes" lands in
        // outputs/classes and a jar input named lambdas.jar in outputs/lambdas.jar.
        Function<Object[], Object> location = args -> new File(outputs, (String) args[0]);
        outputProvider = fake(TransformOutputProvider.class, "getContentLocation", location);
    }

    private File copyClass(String className) throws IOException {
        // Keeps the package folders, so the copy has the same relative path as in the example
        // app's class folder.
        File file = new File(classes, className + ".class");
        FileUtils.copyFile(AppClasses.file(className), file);
        return file;
    }

    private File jar(String name, String... classNames) throws IOException {
        File jar = new File(temp.getRoot(), name + ".jar");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(jar))) {
            for (String className : classNames) {
                out.putNextEntry(new ZipEntry(className + ".class"));
                out.write(AppClasses.bytes(className));
            }
            // Every jar also carries an entry that is not a class, which must reach the output
            // unchanged.
            out.putNextEntry(new ZipEntry("notes.txt"));
            out.write("notes".getBytes(StandardCharsets.UTF_8));
        }
        return jar;
    }

    private static byte[] entry(File jar, String name) throws IOException {
        try (ZipFile zip = new ZipFile(jar)) {
            // A missing entry makes getEntry return null, and the read then fails with
            // NullPointerException.
            return IOUtils.toByteArray(zip.getInputStream(zip.getEntry(name)));
        }
    }

    /**
     * Only the inputs, the output provider and the incremental flag are given; changedFiles is
     * null for full runs.
     */
    private void run(boolean incremental, Map<File, Status> changedFiles, JarInput... jars) throws Exception {
        DirectoryInput directory = fake(DirectoryInput.class, "getFile", classes, "getName", "classes",
                "getChangedFiles", changedFiles);
        TransformInput input = fake(TransformInput.class, "getDirectoryInputs", Collections.singleton(directory),
                "getJarInputs", Arrays.asList(jars));
        transform.transform(null, Collections.singleton(input), null, outputProvider, incremental);
    }

    private static JarInput jarInput(File jar, Status status) {
        return fake(JarInput.class, "getFile", jar, "getName", jar.getName(), "getStatus", status);
    }

    @Test
    public void rewritesFoldersAndJarsAndCopiesTheRest() throws Exception {
        // The mapping file sits under the project root and the extra property names it; the last
        // assertion shows the run loaded it.
        FileUtils.writeStringToFile(new File(project.getRootDir(), "mapping.txt"),
                "com.example.app.MainActivity ----> a.a\n", StandardCharsets.UTF_8);
        project.getExtensions().getExtraProperties().set(EncryptionUtil.MAPPING_PATH_KEY, "mapping.txt");
        EncryptionUtil.setEncodeRules("1.2");
        copyClass(RECEIVER);
        copyClass(TAPS);
        // A resource inside the class folder checks that files other than classes are copied too.
        FileUtils.writeStringToFile(new File(classes, "res/notes.txt"), "notes", StandardCharsets.UTF_8);
        run(false, null, jarInput(jar("lambdas", LISTENERS, TAPS), Status.NOTCHANGED));

        File out = new File(outputs, "classes");
        // The injected call comes before the receiver's own Log.i.
        assertEquals("com/growingio/android/sdk/autoburry/VdsAgent.onBroadcastReceiver",
                calls(Files.readAllBytes(new File(out, RECEIVER + ".class").toPath()), "onReceive").get(0));
        // Byte equality shows that Taps was copied, not passed through ASM and written anew.
        assertArrayEquals(AppClasses.bytes(TAPS), Files.readAllBytes(new File(out, TAPS + ".class").toPath()));
        assertEquals("notes", FileUtils.readFileToString(new File(out, "res/notes.txt"), StandardCharsets.UTF_8));

        File jar = new File(outputs, "lambdas.jar");
        // The lambda's body lives in the synthetic method lambda$bind$0 of Listeners.
        assertEquals("com/growingio/android/sdk/autoburry/VdsAgent.lambdaOnClick",
                calls(entry(jar, LISTENERS + ".class"), "lambda$bind$0").get(0));
        assertArrayEquals(AppClasses.bytes(TAPS), entry(jar, TAPS + ".class"));
        assertArrayEquals("notes".getBytes(StandardCharsets.UTF_8), entry(jar, "notes.txt"));
        assertTrue(EncryptionUtil.containProguardClassName("a.a"));
    }

    @Test
    public void incrementalRunTouchesOnlyWhatChanged() throws Exception {
        // A first full run fills the outputs that the incremental run then works on.
        File receiver = copyClass(RECEIVER);
        File taps = copyClass(TAPS);
        File removedJar = jar("removed", TAPS);
        run(false, null, jarInput(removedJar, Status.NOTCHANGED));
        File out = new File(outputs, "classes");
        File keptJar = new File(outputs, "kept.jar");
        // An earlier output at the unchanged jar's place, which the incremental run must leave
        // alone.
        FileUtils.writeStringToFile(keptJar, "earlier output", StandardCharsets.UTF_8);

        Map<File, Status> changed = new HashMap<>();
        changed.put(taps, Status.REMOVED);
        changed.put(copyClass(LISTENERS), Status.ADDED);
        // Marks the receiver's output: the receiver is not in the changed map, so the incremental
        // run must not write it again.
        FileUtils.writeStringToFile(new File(out, RECEIVER + ".class"), "unchanged", StandardCharsets.UTF_8);
        // The removed jar is given with its real file and REMOVED; kept.jar is only a name, with
        // NOTCHANGED.
        run(true, changed, jarInput(removedJar, Status.REMOVED), jarInput(new File("kept.jar"), Status.NOTCHANGED));

        // The output of a class that was REMOVED is deleted.
        assertFalse(new File(out, TAPS + ".class").exists());
        // The input folder itself is left as it was.
        assertTrue(receiver.exists());
        assertEquals("unchanged", FileUtils.readFileToString(new File(out, RECEIVER + ".class"), StandardCharsets.UTF_8));
        // An ADDED class is rewritten just as in a full run.
        assertEquals("com/growingio/android/sdk/autoburry/VdsAgent.lambdaOnClick",
                calls(Files.readAllBytes(new File(out, LISTENERS + ".class").toPath()), "lambda$bind$0").get(0));
        // The REMOVED jar's output is deleted as well.
        assertFalse(new File(outputs, "removed.jar").exists());
        // The NOTCHANGED jar's earlier output is not rewritten.
        assertEquals("earlier output", FileUtils.readFileToString(keptJar, StandardCharsets.UTF_8));
    }

    @Test
    public void anOutputThatCannotBeWrittenFailsTheTransform() throws Exception {
        // A folder stands where the output jar belongs.
        FileUtils.writeStringToFile(new File(outputs, "lambdas.jar/kept"), "", StandardCharsets.UTF_8);
        try {
            run(false, null, jarInput(jar("lambdas", TAPS), Status.NOTCHANGED));
            fail();
        } catch (TransformException e) {
            // The write failure comes back wrapped, with an UncheckedIOException as the cause.
            assertTrue(e.getCause() instanceof UncheckedIOException);
        }
        // A file stands where the folder of a copied class belongs.
        copyClass(TAPS);
        // The plain file sits where the com/example/lambdas folder must be created, so copying
        // Taps fails.
        FileUtils.writeStringToFile(new File(outputs, "classes/com/example/lambdas"), "", StandardCharsets.UTF_8);
        try {
            // No jars this time; only the class folder is processed.
            run(false, null);
            fail();
        } catch (TransformException e) {
            assertTrue(e.getCause() instanceof UncheckedIOException);
        }
    }

    @Test
    public void manifestTasksOfPlainAndFlavoredVariantsAreRead() throws Exception {
        // The transform's hook on the task graph, fired here by hand.
        Closure<?>[] afterTask = new Closure<?>[1];
        // The transform registers a closure through getTaskGraph().afterTask; the hook keeps it so
        // the test can call it with any task.
        Function<Object[], Object> hook = args -> afterTask[0] = (Closure<?>) args[0];
        Gradle gradle = fake(Gradle.class, "getTaskGraph", fake(TaskExecutionGraph.class, "afterTask", hook));
        Project real = project;
        // A project that answers getGradle with the fake and forwards every other call to the real
        // project; the transform is only constructed, so its constructor must register the hook.
        new GrowingIOTransform((Project) Proxy.newProxyInstance(Project.class.getClassLoader(), new Class[]{Project.class},
                (proxy, method, args) -> method.getName().equals("getGradle") ? gradle : method.invoke(real, args)));
        File manifest = new File(project.getProjectDir(), "src/main/AndroidManifest.xml");
        // versionName 2.0, an application named with a leading dot, and an activity in a process
        // of its own.
        FileUtils.writeStringToFile(manifest, "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"com.example.app\" android:versionName=\"2.0\"><application android:name=\".App\">"
                + "<activity android:name=\".Remote\" android:process=\":remote\"/></application></manifest>",
                StandardCharsets.UTF_8);
        String mapping = new File(project.getRootDir(), "mapping.txt").getPath();
        FileUtils.writeStringToFile(new File(mapping), "com.example.app.MainActivity ----> a.a\n", StandardCharsets.UTF_8);

        // A flavored variant's own manifest gives the versionName that keys the mapping codes.
        EncryptionUtil.setEncodeRules("");
        // A task name with a flavor between process and Manifest, and the manifest given as one of
        // its inputs.
        Task flavored = project.getTasks().create("processFreeDebugManifest");
        flavored.getInputs().file(manifest);
        afterTask[0].call(flavored);
        EncryptionUtil.initMappings(mapping);
        String code = EncryptionUtil.getOriginalClassName("a.a");
        EncryptionUtil.setEncodeRules("2.0");
        EncryptionUtil.initMappings(mapping);
        // The code made after the flavored task, with empty rules set beforehand, must equal the
        // one made with rules 2.0, so the hook must have set the versionName from the manifest.
        assertEquals(EncryptionUtil.getOriginalClassName("a.a"), code);

        // A plain variant's merged manifest gives the application and the multi-process flag.
        Task plain = project.getTasks().create("processDebugManifest");
        // Here the manifest is the task's output, as a merged manifest is.
        plain.getOutputs().file(manifest);
        afterTask[0].call(plain);
        // The leading-dot name is resolved against the package attribute.
        assertEquals("com.example.app.App", GrowingIOTransform.launchApplicationName);
        // The activity's android:process makes isMultiProcessEnabled true.
        assertTrue(GrowingIOTransform.isMultiProcessEnabled());
    }

    @Test
    public void aWorkersHaltStopsTheTransform() throws Exception {
        copyClass(TAPS);
        // A GConfig of another agent version, in a class folder of its own.
        File gConfig = new File(classes, "com/growingio/android/sdk/collection/GConfig.class");
        // Its AGENT_VERSION differs from the agent's own version, which the transform treats as
        // fatal.
        FileUtils.writeByteArrayToFile(gConfig, AppClasses.otherVersionGConfig());
        try {
            run(false, null);
            fail();
        } catch (TransformException e) {
            // The halt thrown in a worker thread reaches the caller as a TransformException whose
            // message holds the agent's version in brackets.
            assertTrue(e.getMessage().contains("[" + VdsRewriterAgent.getVersion() + "]"));
        }
    }
}
