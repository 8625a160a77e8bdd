/*
 * Compiles the Java fixtures against android.jar, runs FolderTransformInitializer over chosen
 * packages and inspects the result. The checks cover bytecode verification, the events the PSTrace
 * test double records when the output runs, and which methods are traced for each filter source
 * and analysis option. They also cover the location map and change log written under the project
 * root. Each transform gets fresh temporary folders for its output and, unless one is given, for
 * its root.
 */
package com.telsavex.transformer

import com.telsavex.STUB_TOKEN
import com.telsavex.Stub
import com.telsavex.tempDir
import com.telsavex.transformer.util.config.Configuration
import com.telsavex.transformer.util.transforms.FolderTransformInitializer
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.nio.file.Files
import javax.tools.ToolProvider
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertContentEquals
import kotlin.test.assertTrue
import org.objectweb.asm.ClassReader
import org.objectweb.asm.tree.ClassNode
import org.objectweb.asm.tree.LdcInsnNode
import org.objectweb.asm.tree.MethodInsnNode
import org.objectweb.asm.util.CheckClassAdapter

class TransformTest {
    companion object {
        const val PSTRACE = "com/telsavex/transformer/module/PSTrace"
        /**
         * android.jar is found on the test classpath by its artifact file name.
         */
        private val androidJar = System.getProperty("java.class.path").split(File.pathSeparator).first { it.endsWith("android-4.1.1.4.jar") }

        /** An SDK folder as the host knows it: platforms/android-16/android.jar. */
        private val sdk = tempDir().also {
            it.resolve("platforms/android-16").mkdirs()
            // Linked into platforms/android-16, so passing sdk and android-16 to the initializer
            // leads it to this jar as in a host SDK.
            Files.createSymbolicLink(it.resolve("platforms/android-16/android.jar").toPath(), File(androidJar).absoluteFile.toPath())
        }

        /** The Java fixtures compiled against android.jar, the Kotlin ones and the PSTrace test double. */
        private val compiled = tempDir().also { dir ->
            val sources = File("src/test/resources/fixtures").walk().filter { it.extension == "java" }.map { it.path }
            // Compilation must succeed with exit code 0 before any test runs. The Kotlin fixtures
            // and the PSTrace double are copied from target/test-classes already compiled.
            check(ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.path, "-cp", androidJar, *sources.toList().toTypedArray()) == 0)
            listOf("fixture", "com/telsavex/transformer/module").forEach { File("target/test-classes", it).copyRecursively(dir.resolve(it)) }
        }

        /**
         * Each test gets a fresh copy of only the packages it needs, so outputs don't mix.
         */
        fun input(vararg packages: String) = tempDir().also { dir -> packages.forEach { compiled.resolve(it).copyRecursively(dir.resolve(it)) } }
    }

    private fun transform(yaml: String, input: File, root: File = tempDir(), cached: Map<String, String>? = null): File {
        // With a map given, a filter file named in the YAML can come from the map, as
        // cached.filter does below.
        val config = cached?.let { Configuration.fromYamlAndCachedFiles(yaml.trimIndent(), it) } ?: Configuration.fromYaml(yaml.trimIndent())
        val output = tempDir()
        // The input and android.jar form the runtime classpath, and android-16 names the platform
        // folder under sdk.
        FolderTransformInitializer(config, root, listOf(input, File(androidJar)), sdk, "android-16").transform(input, output)
        return output
    }

    private fun classNode(file: File) = ClassNode().also { ClassReader(file.readBytes()).accept(it, 0) }

    /**
     * Gives owner.name for each method call in the first method with that name, in order.
     */
    private fun calls(output: File, className: String, method: String) = classNode(output.resolve("$className.class")).methods
        .first { it.name == method }.instructions.filterIsInstance<MethodInsnNode>().map { "${it.owner}.${it.name}" }

    /** `Class.method` of every method that starts a PSTrace. */
    private fun traced(output: File): Set<String> = output.walk().filter { it.extension == "class" }.flatMap { file ->
        val node = classNode(file)
        // A method counts as traced when it constructs a PSTrace anywhere in its body.
        node.methods.filter { method -> method.instructions.any { it is MethodInsnNode && it.owner == PSTRACE && it.name == "<init>" } }
            .map { "${node.name.substringAfterLast('/')}.${it.name}" }
    }.toSet()

    /** Loads the transformed classes before the test classpath's own. */
    private class OutputLoader(private val dir: File) : ClassLoader(TransformTest::class.java.classLoader) {
        // Checks classes already defined first, then the output folder, and only then the parent,
        // so transformed copies replace the test classpath's own. The lock keeps two threads from
        // defining the same class twice.
        override fun loadClass(name: String, resolve: Boolean): Class<*> = synchronized(getClassLoadingLock(name)) {
            val file = dir.resolve(name.replace('.', '/') + ".class")
            findLoadedClass(name) ?: if (file.exists()) defineClass(name, file.readBytes(), 0, file.length().toInt()) else super.loadClass(name, resolve)
        }
    }

    @Test
    fun `instrumentation traces the accepted methods and rewrites the runtime calls`() {
        val input = input("jfix", "fixture", "com")
        val output = transform(
            """
            filter:
              include:
                - pattern: "jfix.*"
                - pattern: "fixture.*"
                - pattern: "com.facebook.*"
            storage: {}
            args:
              methods:
                - location: "jfix/Work::greet(Ljfix/Work;I)Ljava/lang/String;"
                  expansion: [ "0:size()", "1" ]
                - location: "jfix/Work::count([II)I"
            special:
              - location: "jfix/Work::add(II)I"
                position: 1
                logMethod: "logValue(I)V"
            frameCounter: { version: "1", enabled: true, sampleRate: 7 }
            userSession: { version: "1", remoteLoggingEnabled: true }
            ignoreClassesList: [ "*jfix/Ignored*" ]
            """, input
        )
        val loader = OutputLoader(output)
        // Verification uses the same loader, so the checker resolves types from the transformed
        // classes.
        output.walk().filter { it.extension == "class" }.forEach {
            val errors = StringWriter()
            CheckClassAdapter.verify(ClassReader(it.readBytes()), loader, false, PrintWriter(errors))
            assertEquals("", errors.toString(), it.path)
        }
        // Because the ignore list matches Ignored, it is written byte for byte even though jfix.*
        // includes it.
        assertContentEquals(input.resolve("jfix/Ignored.class").readBytes(), output.resolve("jfix/Ignored.class").readBytes())

        @Suppress("UNCHECKED_CAST")
        val events = loader.loadClass("com.telsavex.transformer.module.PSTraceKt").getField("events").get(null) as MutableList<String>
        // Clears the shared event list, runs the block and returns a snapshot of what it recorded.
        fun record(block: () -> Unit): List<String> = events.apply { clear() }.also { block() }.toList()
        // Span ids and parents are read from the text after id= and parent= in the matching start
        // event.
        fun id(events: List<String>, start: String) = events.first { it.startsWith("start $start ") }.substringAfter(" id=")
        fun parent(events: List<String>, start: String) = events.first { it.startsWith("start $start ") }.substringAfter("parent=").substringBefore(" ")

        val work = loader.loadClass("jfix.Work")
        val instance = work.getConstructor().newInstance()
        // The first argument of greet is expanded by 0:size(), so size records its own span. Its
        // result 5 is then logged, followed by the plain second argument 2.
        assertEquals(
            listOf("start jfix/Work::greet", "start jfix/Work::size", "end", "arg 5", "arg 2", "end"),
            record { work.getMethod("greet", work, Int::class.java).invoke(instance, instance, 2) }.map { it.substringBefore(" parent=") }
        )
        // With a null first argument the expansion is not called, and null is logged.
        assertEquals(
            listOf("start jfix/Work::greet", "arg null", "arg 2", "end"),
            record { work.getMethod("greet", work, Int::class.java).invoke(instance, null, 2) }.map { it.substringBefore(" parent=") }
        )
        // Arrays are logged by class name, and the identity hash after @ is cut off.
        assertEquals(
            listOf("start jfix/Work::count", "arg [I", "arg 3", "end"),
            record { work.getMethod("count", IntArray::class.java, Int::class.java).invoke(instance, intArrayOf(1), 3) }.map { it.substringBefore(" parent=").substringBefore("@") }
        )
        // The special entry logs the value at position 1 before each add call, first 2 and then 4.
        assertEquals(
            listOf("start jfix/Work::twice", "value 2", "start jfix/Work::add", "end", "value 4", "start jfix/Work::add", "end", "end"),
            record { work.getMethod("twice").invoke(instance) }.map { it.substringBefore(" parent=") }
        )
        val spawn = record { work.getMethod("spawn").invoke(instance) }
        // The Job that spawn starts takes spawn's span as its parent, so the later work is linked
        // to its caller.
        assertEquals(id(spawn, "jfix/Work::spawn"), parent(spawn, "jfix/Job:RUN::run"))
        assertEquals(listOf("parent", "end"), spawn.takeLast(2))

        val kotlinWork = loader.loadClass("fixture.KotlinWork")
        val kotlinInstance = kotlinWork.getConstructor().newInstance()
        val lambda = record {
            @Suppress("UNCHECKED_CAST")
            assertEquals(6, (kotlinWork.getMethod("later").invoke(kotlinInstance) as () -> Int)())
        }
        // The same linking holds for a Kotlin lambda: invoke of the later$1 class has later as its
        // parent.
        assertEquals(id(lambda, "fixture/KotlinWork::later"), parent(lambda, "fixture/KotlinWork\$later\$1::invoke"))

        // The last two |-fields of settings are removed. What remains is UNK followed by 7 and
        // true, matching the frameCounter sampleRate and the enabled flags in the YAML.
        assertEquals("UNK|7|true", loader.loadClass("com.telsavex.transformer.module.PSTraceKt").getMethod("settings").invoke(null).toString().substringBeforeLast("|").substringBeforeLast("|"))
        // Calling the rewritten Systrace must return without throwing.
        loader.loadClass("com.facebook.systrace.Systrace").getMethod("beginSection", Long::class.java, String::class.java).invoke(null, 1L, "returns at once")
        // Handler calls in instrumented code are redirected to the module's Handler class.
        assertTrue("com/telsavex/transformer/module/android/os/Handler.sendEmptyMessage" in calls(output, "jfix/Work", "send"))
        // UserFlow.start ends up calling the platform android.os.Trace.
        assertTrue("android/os/Trace.traceBegin" in calls(output, "com/telsavex/userflow/UserFlow", "start"))
    }

    @Test
    fun `filters come from patterns, files, GitHub, PSTool and cached files`() {
        val root = tempDir()
        // The six fields that follow the name give each filter line the seven fields FilterParams
        // requires.
        val line = "|1|0|0|0|0|0\n"
        // A leading # line in a filter file does not stop the file from loading.
        root.resolve("app.filter").writeText("# name|...\nffix.E::n()V$line")
        root.resolve("patterns.yaml").writeText("patterns: [ \"ffix.E::m(*\" ]\n")
        root.resolve("telsavex.properties").writeText(
            "telsavex.token=$STUB_TOKEN\ntelsavex.config.tag=filters:release\ntelsavex.github.config=acme:cfg:telsavex.yaml:dev\n"
        )
        // The stub stores a.filter as f0, picked by psfileid filters:f0, and b.filter as f1,
        // picked by name through the filters:release tag.
        Stub.seed("filters", "release", "storage: {}\n", mapOf("a.filter" to "ffix.D::n()V$line", "b.filter" to "ffix/B::m()$line"))
        Stub.data.resolve("github/acme/filters/dev").mkdirs()
        Stub.data.resolve("github/acme/filters/dev/c.filter").writeText("ffix.C::n()V$line")
        val output = transform(
            """
            filter:
              include:
                - pattern: "ffix.*"
                  extends: [ "ffix.Base" ]
                  prevent: [ "ffix.Marker" ]
                - pattern: "ffix.C::m(*"
                - filename: app.filter
                - local: patterns.yaml
                - github: "acme:filters:c.filter"
                - psfileid: "filters:f0"
                - psfilename: b.filter
                - filename: cached.filter
              exclude:
                - pattern: "ffix.A::n(*"
              pinned:
                - pattern: "ffix.D::m(*"
            storage: {}
            """, input("ffix"), root, mapOf("cached.filter" to "ffix.Base::m()V$line")
        )
        // C.n is expected from GitHub, D.n from the PSTool id, B.m from the PSTool name and E.n
        // from app.filter. E.m is expected from patterns.yaml, Base.m from the cached file, C.m
        // from its pattern and D.m from the pin. A's methods come through the glob, with A.n
        // excluded.
        assertEquals(
            setOf("A.m", "A.<init>", "B.m", "C.m", "C.n", "D.m", "D.n", "E.m", "E.n", "Base.m"),
            traced(output)
        )

        val inverse = transform(
            """
            filter:
              include: [ { pattern: "ffix.D::m(*", inverse: true } ]
            storage: {}
            """, input("ffix")
        )
        // An inverted method glob traces every method of every class except D.m.
        assertEquals(setOf("A", "B", "Base", "C", "D", "E").flatMap { listOf("$it.m", "$it.n", "$it.<init>") }.toSet() - "D.m", traced(inverse))
    }

    @Test
    fun `analysis pins platform methods, usages and runnables`() {
        val output = transform(
            """
            filter:
              zeroShot: true
              include: [ { pattern: "nothing.*" } ]
            storage: {}
            usages:
              methods: [ "ufix/Lib::target()I" ]
              classes: [ "ufix/Helper" ]
              mixedMode: false
            """, input("ufix")
        )
        // The include matches no class, so each traced method is expected from analysis alone:
        // usages of the listed method and class, plus listener and lambda methods.
        assertEquals(
            setOf("Caller.viaTarget", "Deep.deeper", "UsesHelper.help", "Click.onClick", "Task.make", "Task.lambda\$make\$0"),
            traced(output)
        )
    }

    @Test
    fun `location map is written in each format and the change log with the injects`() {
        // Each locationMap setting changes the descriptor of the PSTrace constructor injected into
        // run. The default takes three ints; mixed mode takes two strings, a long and three ints;
        // legacy mode takes one int fewer.
        for ((settings, constructor) in listOf(
            "{ path: build/locations.csv }" to "(III)V",
            "{ path: build/locations.csv, mixedMode: true }" to "(Ljava/lang/String;Ljava/lang/String;JIII)V",
            "{ path: build/locations.csv, legacy: true }" to "(Ljava/lang/String;Ljava/lang/String;JII)V"
        )) {
            val root = tempDir()
            val output = transform(
                """
                filter:
                  include: [ { pattern: "jfix.Job" } ]
                storage: {}
                locationMap: $settings
                logger: { injects: true }
                """, input("jfix", "com/telsavex/transformer/module"), root
            )
            val init = classNode(output.resolve("jfix/Job.class")).methods.first { it.name == "run" }.instructions
                .filterIsInstance<MethodInsnNode>().first { it.owner == PSTRACE }
            assertEquals(constructor, init.desc)
            val lines = root.resolve("build/locations.csv").readLines()
            val buildId = OutputLoader(output).loadClass("com.telsavex.transformer.module.PSTraceKt").getMethod("settings").invoke(null).toString()
            // The first line of the location map must equal the build id that settings ends with.
            assertTrue(buildId.endsWith("|" + lines[0]), buildId)
            // Other lines hold a number, the class, the method, the descriptor and a possibly
            // negative number.
            assertTrue(lines.any { it.matches("\\d+,jfix/Job,run,\\(\\)V,-?\\d+".toRegex()) }, lines.toString())
            // With logger.injects on, the change log names the instrumented method and
            // JavaMethodVisitor.
            assertTrue(root.resolve("ps-changelog.csv").readText().contains("jfix/Job,run,JavaMethodVisitor"))
        }
    }
}
