/*
 * Rewrites an Android app's compiled classes through VdsRewriterAgent and copies every other file
 * to the transform outputs, helped by a task-graph listener that reads manifests. The constructor
 * registers an afterTask hook. After each matching manifest task, the hook passes the version
 * code, version name and package from this project's source manifest to EncryptionUtil, and
 * records the launch application name and any multi-process activity in static fields. transform()
 * builds the agent, with a class loader over all inputs plus the Android jars when the extension
 * asks for one, and hands each directory file and each jar to a thread pool. The pool is drained
 * before the per-run fields are cleared and the first worker failure is rethrown.
 */
package com.growingio.agent.compile;

import com.android.build.api.transform.Context;
import com.android.build.api.transform.DirectoryInput;
import com.android.build.api.transform.Format;
import com.android.build.api.transform.JarInput;
import com.android.build.api.transform.QualifiedContent;
import com.android.build.api.transform.Status;
import com.android.build.api.transform.Transform;
import com.android.build.api.transform.TransformException;
import com.android.build.api.transform.TransformInput;
import com.android.build.api.transform.TransformOutputProvider;
import com.android.build.gradle.internal.pipeline.TransformManager;
import com.growingio.android.plugin.GrowingIOExtension;

import groovy.lang.Closure;
import groovy.util.Node;
import groovy.util.XmlParser;
import groovy.xml.QName;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.tasks.TaskOutputs;
import org.xml.sax.SAXException;

public class GrowingIOTransform extends Transform {
    private Project project;
    private TransformOutputProvider outputProvider;
    /**
     * Set per directory on the calling thread before actionOnFile reads it; the pool tasks capture
     * paths computed from it, never the field itself.
     */
    private DirectoryInput directoryInput;
    /**
     * Rebuilt from the extension config at the start of every transform() run and cleared at its
     * end, after the pool has terminated.
     */
    private VdsRewriterAgent agent;
    private ExecutorService executor;
    /**
     * Appended to the class loader's URLs after all inputs; it must be set before transform()
     * whenever the extension enables the class loader, because addAll throws on a null list.
     */
    private List<URL> androidJars;
    public static String packageName = null;
    /**
     * Fully qualified class named by android:name on the application element of the last merged
     * manifest read; a name starting with a dot is prefixed with the manifest package.
     */
    public static String launchApplicationName = null;
    /**
     * Static, so it is shared by every transform in the JVM; the manifest hook sets it and
     * transform() uses it only when the extension leaves its own value null.
     */
    private static boolean multiProcessEnabled = false;


    /**
     * GrowingIOTransform
     *
     * @param project
     */
    public GrowingIOTransform(Project project) {
        // The agent's and the plugin's own projects, where the build holds them, give their
        // versions to EncryptionUtil.
        this.project = project;
        //获取开发者自定义的版本
        for (Project p : project.getRootProject().getAllprojects()) {
            String version = p.getVersion().toString();
            switch (p.getName()) {
                case "vds-android-agent":
                    EncryptionUtil.setVdsAgentVersion(version);
                    break;
                case "vds-gradle-plugin":
                    EncryptionUtil.setGioGradlePluginVersion(version);
                    break;
            }
        }

        // A daemon's earlier build must not leave the flag on.
        setMultiProcessEnabled(false);
        // afterTask fires once for every executed task in the whole build, so the closure filters
        // by task name and, in the first block, also by owning project.
        project.getGradle().getTaskGraph().afterTask(new Closure<Object>(this, this) {
            public Object doCall(Object it) {
                Task task = (Task) it;
                String name = task.getName();
                // 读取本 project 源码中的 AndroidManifest.xml 的版本信息和包名
                if ((task.getProject().getName().equals(project.getName())) && name.matches("process.*(Debug|Release)Manifest")) {
                    for (File selectedFile : task.getInputs().getFiles()) {
                        if (selectedFile.exists() && selectedFile.canRead() && selectedFile.getName().equals("AndroidManifest.xml")) {
                            String manifestPath = selectedFile.getAbsolutePath();
                            String projectDirName = project.getProjectDir().getAbsolutePath();
                            String buildDirName = project.getBuildDir().getAbsolutePath();

                            // Plain substring tests on absolute paths that keep the manifest under
                            // the project directory but outside its build directory, that is the
                            // hand-written source manifest rather than a generated one.
                            if (manifestPath.contains(projectDirName) && !manifestPath.contains(buildDirName)) {
                                try {
                                    Node node = new XmlParser().parse(selectedFile);
                                    String versionName = null;
                                    String versionCode = null;
                                    String appPackageName = null;
                                    // Version keys are matched with contains so that a key still
                                    // matches whatever namespace text its string form carries;
                                    // package has no namespace and is compared exactly.
                                    for (Object key : node.attributes().keySet()) {
                                        String keyName = key.toString();
                                        if (keyName.contains("versionName")) {
                                            // 获取版本名称
                                            versionName = node.attributes().get(key).toString();
                                        } else if (keyName.contains("versionCode")) {
                                            // 获取版本code
                                            versionCode = node.attributes().get(key).toString();
                                        } else if (keyName.equals("package")) {
                                            // 获取app的包名
                                            appPackageName = node.attributes().get(key).toString();
                                        }
                                    }
                                    // A missing or empty attribute leaves the value EncryptionUtil
                                    // already holds unchanged.
                                    if (versionCode != null && versionCode.length() > 0) {
                                        EncryptionUtil.setVersionCode(versionCode);
                                    }
                                    // The package is passed on only when a version name was also
                                    // found.
                                    if (versionName != null && versionName.length() > 0) {
                                        EncryptionUtil.setEncodeRules(versionName);
                                        if (appPackageName != null && appPackageName.length() > 0) {
                                            EncryptionUtil.setPackageName(appPackageName);
                                        }
                                    }
                                    System.out.println("Manifest: " + versionName + "   " + appPackageName + "   projectPath:" + project.getPath());
                                } catch (Exception e) {
                                    System.out.println("Manifest: " + e.getMessage());
                                }
                            }
                        }
                    }
                }

                // Plain processDebugManifest and flavored processFreeDebugManifest both match.
                // Unlike the block above, this one is not limited to this project.
                if (name.matches("process.*(Debug|Release)Manifest")) {
                    // Read the launch application name and multi-process usage from the merged manifest
                    TaskOutputs outputs = task.getOutputs();
                    // A task without declared outputs is skipped before its files are scanned.
                    if (outputs != null && outputs.getHasOutput()) {

                        for (File file : outputs.getFiles()) {

                            if (file.exists() && file.canRead() && file.getName().equals("AndroidManifest.xml")) {

                                try {
                                    Node node = new XmlParser().parse(file);
                                    // This local shadows the static field of the same name; only
                                    // the local is used to expand a relative application name
                                    // below.
                                    Object packageName = node.attribute("package");
                                    if (packageName != null && packageName instanceof String) {
                                        packageName = packageName.toString();
                                    }
                                    for (Object child : node.children()) {
                                        if (child instanceof Node && ((Node) child).name().equals("application")) {
                                            // Looked up by namespaced QName, so only android:name
                                            // counts and an unprefixed name attribute is ignored.
                                            Object appName = ((Node) child).attribute(new QName("http://schemas.android.com/apk/res/android", "name"));
                                            if (appName != null && appName instanceof String) {
                                                GrowingIOTransform.launchApplicationName = appName.toString();
                                                // For example, package com.example with android:name
                                                // .App gives com.example.App.
                                                if (GrowingIOTransform.launchApplicationName.startsWith(".")) {
                                                    GrowingIOTransform.launchApplicationName = packageName + GrowingIOTransform.launchApplicationName;
                                                }
                                            }

                                            // Only activity elements directly under application
                                            // are checked for android:process.
                                            for (Object applicationChild : ((Node) child).children()) {
                                                if (applicationChild instanceof Node && ((Node) applicationChild).name().equals("activity")) {
                                                    QName process = new QName("http://schemas.android.com/apk/res/android", "process");
                                                    // One activity declaring android:process turns the
                                                    // flag on. Only the constructor turns it back off.
                                                    if (((Node) applicationChild).attribute(process) != null) {
                                                        GrowingIOTransform.setMultiProcessEnabled(true);
                                                    }

                                                }
                                            }
                                            // Only the first application element of the manifest
                                            // is examined.
                                            break;
                                        }
                                    }
                                } catch (IOException e) {
                                    // Parse errors are printed and the remaining output files are
                                    // still scanned.
                                    e.printStackTrace();
                                } catch (SAXException e) {
                                    e.printStackTrace();
                                } catch (ParserConfigurationException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
                return null;
            }
        });
    }

    public void setAndroidJars(List<URL> androidJars) {
        this.androidJars = androidJars;
    }

    @Override
    public String getName() {
        return "growingio";
    }

    @Override
    public Set<QualifiedContent.ContentType> getInputTypes() {
        return TransformManager.CONTENT_CLASS;
    }

    @Override
    public Set<QualifiedContent.Scope> getScopes() {
        return TransformManager.SCOPE_FULL_PROJECT;
    }

    @Override
    public boolean isIncremental() {
        return true;
    }

    public static boolean isMultiProcessEnabled() {
        return multiProcessEnabled;
    }

    public static void setMultiProcessEnabled(boolean multiProcessEnabled) {
        GrowingIOTransform.multiProcessEnabled = multiProcessEnabled;
    }

    private Log log;


    private void log(String msg) {
        log.info(msg);
    }

    @Override
    public void transform(Context context, Collection<TransformInput> inputs,
                          Collection<TransformInput> referencedInputs,
                          TransformOutputProvider outputProvider, boolean isIncremental)
            throws IOException, TransformException, InterruptedException {

        // A fresh pool per run, because the previous run shuts its pool down and drops it at the
        // end.
        // The first exception of a worker fails the transform once the pool has finished.
        AtomicReference<Throwable> failure = new AtomicReference<>();
        // Core size 0, an unbounded maximum and a SynchronousQueue mean each submitted task runs
        // at once on an idle or new thread and never waits in a queue; idle threads exit after 60
        // seconds.
        executor = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>()) {
            @Override
            protected void afterExecute(Runnable r, Throwable t) {
                // t is non-null only when run() threw; compareAndSet keeps the first such error
                // and drops any later ones.
                failure.compareAndSet(null, t);
            }
        };
        ClassLoader cl = null;
        GrowingIOExtension config = project.getExtensions().getByType(GrowingIOExtension.class);
        // Null means the extension left the option unset, so the manifest-derived static flag
        // fills it in before the agent is built.
        if (config.getMultiProcessEnabled() == null) {
            config.setMultiProcessEnabled(isMultiProcessEnabled());
        }
        if (config.isUsingClassLoader()) {
            try {
                // A missing mapping property makes get return null and toString throw; that and
                // any failure of initMappings are swallowed, and the transform carries on.
                String mappingPath = project.getProperties().get(EncryptionUtil.MAPPING_PATH_KEY).toString();
                Path path = Paths.get(project.getRootDir().getAbsolutePath(), mappingPath);
                EncryptionUtil.initMappings(path.toAbsolutePath().toString());
            } catch (Exception ignored) {
            }

            // The class loader sees every directory and jar input of this run first, then the
            // Android jars.
            ArrayList<URL> urls = new ArrayList<>();
            for (TransformInput input : inputs) {
                for (DirectoryInput dirInput : input.getDirectoryInputs()) {
                    urls.add(dirInput.getFile().toURL());
                }

                for (JarInput jarInput : input.getJarInputs()) {
                    urls.add(jarInput.getFile().toURL());
                }
            }
            urls.addAll(androidJars);

            cl = new URLClassLoader(urls.toArray(new URL[0]));
        }

        // The log is recreated each run so that it follows the current debugInstrument setting.
        log = new SystemErrLog(config.getDebugInstrument());
        this.outputProvider = outputProvider;
        agent = new VdsRewriterAgent(config, log, cl);

        // A full build starts from an empty output, so outputs of jars or directories that no
        // longer exist do not linger.
        if (!isIncremental) {
            //如果不是增量编译，删除掉旧的输出
            outputProvider.deleteAll();
        }

        for (TransformInput transformInput : inputs) {
            for (DirectoryInput directoryInput : transformInput.getDirectoryInputs()) {
                // Directories are walked on this thread one by one, so the field always matches
                // the directory whose files are being queued.
                this.directoryInput = directoryInput;
                if (isIncremental) {
                    transformInputDirectoryIncrement();
                } else {
                    transformInputDirectoryNoIncrement();
                }
            }

            directoryInput = null;

            for (JarInput jarInput : transformInput.getJarInputs()) {
                // Each Runnable captures its own jarInput, because the loop variable is a fresh
                // effectively final binding per iteration.
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        transformJar(jarInput, isIncremental);
                    }
                });
            }
        }

        //等待所有任务结束
        log.info("has submit all gio task, and wait for all task complete");
        // With a SynchronousQueue nothing is ever queued, so shutdown then awaitTermination waits
        // only for the tasks still running.
        executor.shutdown();
        // Blocks until the workers finish, or for up to a day, before the fields below are nulled,
        // since workers still read agent, log and outputProvider.
        executor.awaitTermination(1, TimeUnit.DAYS);
        log.info("gio transform task completed");
        if (cl != null) {
            ((URLClassLoader) cl).close();
        }

        this.outputProvider = null;
        this.directoryInput = null;
        agent = null;
        executor = null;
        // Worker exceptions never reach this thread directly; the first one stored by
        // afterExecute, for example an UncheckedIOException from a jar copy, is rethrown as the
        // cause of a TransformException.
        if (failure.get() != null) {
            throw (TransformException) new TransformException(failure.get().getMessage()).initCause(failure.get());
        }
    }

    /**
     * Runs on a pool thread. In an incremental build NOTCHANGED keeps the earlier output; any
     * other status, and every full build, deletes dest first; REMOVED stops there, and every other
     * case rewrites the jar entry by entry.
     */
    private void transformJar(JarInput jarInput, boolean isIncremental) {
        File dest = outputProvider.getContentLocation(jarInput.getName(),
                jarInput.getContentTypes(), jarInput.getScopes(),
                Format.JAR);
        // The parent directory is created even for jars skipped below; the output file needs it
        // before a FileOutputStream can open it.
        dest.getParentFile().mkdirs();
        //如果是增量编译，并且jar包没有改变的话，不需要拷贝
        if (isIncremental && jarInput.getStatus() == Status.NOTCHANGED) {
            return;
        }

        if (dest.exists()) {
            dest.delete();
        }

        if (isIncremental && jarInput.getStatus() == Status.REMOVED) {
            return;
        }

        log("transforming " + jarInput.getFile() + " to jar: " + dest);

        try {
            //创建一个jar包
            try (ZipOutputStream outputZip = new ZipOutputStream(new FileOutputStream(dest))) {

                try (ZipInputStream is = new ZipInputStream(new FileInputStream(jarInput.getFile()))) {
                    ZipEntry entry;

                    //遍历jar包中的所有entry
                    while ((entry = is.getNextEntry()) != null) {
                        // The entry is rebuilt from name, comment and extra only, so the source
                        // entry's size, CRC and compressed size are not carried over and the
                        // output stream computes them for the bytes actually written.
                        outputZip.putNextEntry(copyEntry(entry));

                        // Directories and non-class entries are copied unchanged; IOUtils.copy
                        // reads only up to the end of the current entry.
                        if (entry.isDirectory() || !entry.getName().endsWith(".class")) {
                            IOUtils.copy(is, outputZip);
                        } else {
                            // No fallback copy follows, so a class entry's bytes in the output
                            // come from transformClass alone; its boolean result only decides
                            // whether to log.
                            if (agent.transformClass(is, outputZip)) {
                                //修改了class文件
                                log("transforming jar entry: " + entry.getName());
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            // Runnable.run cannot throw IOException, so it is wrapped unchecked and afterExecute
            // records it.
            throw new UncheckedIOException(e);
        }

    }

    /**
     * Only REMOVED deletes the output; every other reported status sends the file through the
     * rewrite or copy path again.
     */
    private void transformInputDirectoryIncrement() {
        Map<File, Status> files = directoryInput.getChangedFiles();

        for (File file : files.keySet()) {
            actionOnFile(file, files.get(file) != Status.REMOVED);
        }
    }


    /**
     * The output path is computed on the calling thread while directoryInput is current, then the
     * delete, rewrite or copy runs on the pool.
     */
    private void actionOnFile(File file, boolean shouldTransform) {
        File dest = outputProvider.getContentLocation(directoryInput.getName(),
                directoryInput.getContentTypes(), directoryInput.getScopes(),
                Format.DIRECTORY);

        // Only the output root is created here; FileUtils.copyFile creates any missing parent
        // directories of its target.
        dest.mkdirs();

        String outDirPath = dest.getAbsolutePath();
        String inputDirPath = directoryInput.getFile().getAbsolutePath();

        // Strips the input root prefix; for example, input /in and file /in/com/a/B.class give
        // /com/a/B.class, which new File(outDirPath, ...) places under the output root.
        String relativeClassPath = file.getAbsolutePath().substring(inputDirPath.length());

        executor.execute(new Runnable() {
            @Override
            public void run() {
                File outFile = new File(outDirPath, relativeClassPath);
                if (!shouldTransform) {
                    // deleteQuietly neither throws nor complains when the file is already gone.
                    FileUtils.deleteQuietly(outFile);
                } else {
                    // Non-class files skip the agent; classes for which transformClassFile returns
                    // false fall through to a plain copy.
                    if (relativeClassPath.endsWith(".class")) {
                        // On true no copy follows, so outFile then holds only what
                        // transformClassFile produced.
                        if (agent.transformClassFile(file, outFile)) {
                            log("transformed class file " + file + " to " + outFile);
                            return;
                        }
                    }
                    try {
                        FileUtils.copyFile(file, outFile);
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                }
            }
        });


    }

    private void transformInputDirectoryNoIncrement() {
        // Walks the whole input tree; in a full build every file found goes through the same path
        // as an added file.
        Iterable<File> files = com.android.utils.FileUtils.getAllFiles(directoryInput.getFile());

        for (File file : files) {
            actionOnFile(file, true);
        }
    }

    private ZipEntry copyEntry(ZipEntry entry) {
        ZipEntry newEntry = new ZipEntry(entry.getName());
        newEntry.setComment(entry.getComment());
        newEntry.setExtra(entry.getExtra());
        return newEntry;
    }
}
