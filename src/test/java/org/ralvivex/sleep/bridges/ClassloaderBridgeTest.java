/*
 * Tests the class-loader bridge by calling its installed script functions through the script
 * environment, much as a script would. The classes and resources these calls load are compiled and
 * packed at run time into temporary folders and a jar. The class setup writes all of them once;
 * each test then gets a new bridge and script, with the bridge loaded before the test runs. Errors
 * the bridge flags are read back and cleared through flagged, so each check sees only errors
 * raised since the last one. Two tests drive the loader directly, and one reads the bridge's
 * private loader table by reflection.
 */
package org.ralvivex.sleep.bridges;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.ServiceLoader;
import java.util.Stack;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import javax.tools.JavaCompiler;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import sleep.interfaces.Function;
import sleep.interfaces.Loadable;
import sleep.runtime.Scalar;
import sleep.runtime.ScriptInstance;
import sleep.runtime.SleepUtils;

/**
 * Calls the bridge's functions the way a script does, on classes and resources written at run
 * time, which are not on the application class path.
 */
public class ClassloaderBridgeTest
{
    /**
     * The rule makes this folder once for the class and deletes it after the last test, so the
     * static files below stay readable across all tests.
     */
    @ClassRule
    public static TemporaryFolder temp = new TemporaryFolder();
    /** p.Hello, a Loadable that installs &hello; r/note.txt; x/Bad.class, which is no class */
    static File dir;
    /** q.World, not a Loadable; r/data.txt */
    static File jar;
    /** s.Sys, for the system class loader */
    static File sysDir;

    /**
     * JUnit builds a new test object per test method, so each test gets its own bridge and script,
     * and the bridge's per-script loader starts empty.
     */
    ClassloaderBridge bridge = new ClassloaderBridge();
    ScriptInstance script = new ScriptInstance();
    /**
     * This is the same table the bridge fills in scriptLoaded; call looks functions up here by
     * their &name.
     */
    Hashtable environment = script.getScriptEnvironment().getEnvironment();

    @BeforeClass
    public static void writeClasses() throws Exception
    {
        // Hello's scriptLoaded puts itself under &hello, which is how the useClass test sees that
        // the class was loaded into the script.
        dir = compile("Hello", "package p; public class Hello implements sleep.interfaces.Loadable {"
                      + " public void scriptLoaded(sleep.runtime.ScriptInstance script) {"
                      + " script.getScriptEnvironment().getEnvironment().put(\"&hello\", this); }"
                      + " public void scriptUnloaded(sleep.runtime.ScriptInstance script) {} }");
        write(new File(dir, "r/note.txt"), "in a directory");
        // These bytes are not a valid class file, so defining x.Bad fails with a ClassFormatError
        // in the findClass test.
        write(new File(dir, "x/Bad.class"), "not a class");
        File classes = compile("World", "package q; public class World {}");
        write(new File(classes, "r/data.txt"), "in a jar");
        // The jar holds only these two entries, named with '/' separators as zip entries require,
        // and each is read from the folder javac wrote to.
        jar = temp.newFile("w.jar");
        JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
        for (String name : new String[]{"q/World.class", "r/data.txt"})
        {
            out.putNextEntry(new ZipEntry(name));
            out.write(Files.readAllBytes(new File(classes, name).toPath()));
        }
        // Closing writes the zip's central directory; without it the jar could not be opened as an
        // archive.
        out.close();
        // Sys gets a folder of its own, added to no script class path, so only &addSysClassPath
        // can make it reachable.
        sysDir = compile("Sys", "package s; public class Sys {}");
    }

    static File compile(String className, String source) throws IOException
    {
        File folder = temp.newFolder();
        File file = new File(folder, className + ".java");
        write(file, source);
        // ToolProvider looks in the system class loader, which under the stand-in does not reach
        // the compiler's module
        JavaCompiler javac = ServiceLoader.load(ModuleLayer.boot(), JavaCompiler.class).findFirst().get();
        // A result of 0 means the compile succeeded; -d puts each class under its package folder,
        // for example folder/p/Hello.class.
        assertEquals(0, javac.run(null, null, null, "-d", folder.getPath(), file.getPath()));
        return folder;
    }

    static void write(File file, String text) throws IOException
    {
        // Creates folders such as r and x before the file is written.
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
    }

    static String read(URL url) throws IOException
    {
        // Decodes with the platform's default charset, which suffices for the ASCII texts written
        // above.
        return new String(url.openStream().readAllBytes());
    }

    @Before
    public void loadBridge()
    {
        bridge.scriptLoaded(script);
    }

    Scalar call(String function, Object argument)
    {
        // The single argument ends up on top of the stack, where the bridge pops the first
        // argument from.
        Stack args = new Stack();
        args.push(SleepUtils.getScalar(argument));
        // A name the bridge did not install gives null here, and evaluate then throws
        // NullPointerException.
        return ((Function)environment.get(function)).evaluate(function, script, args);
    }

    String flagged()
    {
        return script.getScriptEnvironment().takeError();
    }

    @Test
    public void scriptLoadedInstallsTheFunctionsAndScriptUnloadedClosesArchivesAndDropsTheLoader() throws Exception
    {
        // Exactly ten entries, so scriptLoaded installs these functions and nothing else.
        assertEquals(10, environment.size());
        assertTrue(environment.keySet().containsAll(Arrays.asList("&addClassPath", "&getClassPath", "&loadClass",
            "&useClass", "&useLoadable", "&addLibraryPath", "&addBinaryPath", "&isLibraryPath", "&loadLibrary",
            "&addSysClassPath")));
        call("&addClassPath", dir.getPath());
        call("&addClassPath", jar.getPath());
        // The loaders table is a private static Hashtable keyed by script, read here by reflection
        // to reach this script's loader.
        Field loaders = ClassloaderBridge.class.getDeclaredField("loaders");
        loaders.setAccessible(true);
        ExtendableClassLoader loader = (ExtendableClassLoader)((Hashtable)loaders.get(null)).get(script);
        assertTrue(loader.lookup("q.World"));

        // After unloading, the loader no longer finds bytecode from the folder or the jar, and
        // &getClassPath returns an empty scalar while flagging a NullPointerException.
        bridge.scriptUnloaded(script);
        assertFalse(loader.lookup("q.World"));
        assertFalse(loader.lookup("p.Hello"));
        assertNull(loader.findResource("r/data.txt"));
        assertNull(call("&getClassPath", "").objectValue());
        assertTrue(flagged().contains("NullPointerException"));
    }

    @Test
    public void addClassPathAddsEachPathOnceAndGetClassPathListsThem() throws Exception
    {
        assertEquals("1", call("&addClassPath", dir.getPath()).toString());
        assertEquals("1", call("&addClassPath", jar.getPath()).toString());
        // This path canonicalizes to dir; the call still returns 1, yet the listing below holds
        // dir only once.
        assertEquals("1", call("&addClassPath", dir.getPath() + "/../" + dir.getName()).toString());
        String[] paths = call("&getClassPath", "").toString().split(File.pathSeparator);
        String[] expected = {dir.getCanonicalPath(), jar.getCanonicalPath()};
        // The order of the listing is not checked, so both arrays are sorted before comparing.
        Arrays.sort(paths);
        Arrays.sort(expected);
        assertArrayEquals(expected, paths);
        assertNull(flagged());

        // A missing path returns 0 and flags a "file not found" error.
        assertEquals("0", call("&addClassPath", new File(dir, "missing").getPath()).toString());
        assertTrue(flagged().contains("file not found"));
    }

    @Test
    public void loadClassFindsAddedAndApplicationClassesOnEveryCall()
    {
        call("&addClassPath", dir.getPath());
        call("&addClassPath", jar.getPath());
        Object hello = call("&loadClass", "p.Hello").objectValue();
        assertEquals("p.Hello", ((Class)hello).getName());
        // A second call returns the same Class object, so the script's loader is reused across
        // calls rather than rebuilt.
        assertSame(hello, call("&loadClass", "p.Hello").objectValue());
        assertEquals("q.World", ((Class)call("&loadClass", "q.World").objectValue()).getName());
        // Classes on the application class path resolve to the very class already loaded.
        assertSame(ClassloaderBridge.class, call("&loadClass", ClassloaderBridge.class.getName()).objectValue());
        // An unknown name yields an empty scalar without flagging any error.
        assertNull(call("&loadClass", "no.Such").objectValue());
        assertNull(flagged());
    }

    @Test
    public void useClassInstallsLoadablesByNameAndByClass()
    {
        call("&addClassPath", dir.getPath());
        call("&addClassPath", jar.getPath());
        Object hello = call("&loadClass", "p.Hello").objectValue();
        assertEquals("1", call("&useClass", "p.Hello").toString());
        assertTrue(environment.containsKey("&hello"));
        environment.remove("&hello");
        // Here the argument is the Class object itself rather than a class name.
        call("&useClass", hello);
        assertTrue(environment.containsKey("&hello"));
        environment.remove("&hello");

        // World is not a Loadable, so the result is empty and, with &hello removed, the table is
        // back at ten entries.
        assertNull(call("&useClass", "q.World").objectValue());
        assertEquals(10, environment.size());
        assertNull(flagged());
    }

    @Test
    public void useLoadableLoadsAnObjectIntoThisScript()
    {
        // A one-element array lets the anonymous class record the script it is given.
        final ScriptInstance[] loadedInto = new ScriptInstance[1];
        call("&useLoadable", new Loadable()
        {
            public void scriptLoaded(ScriptInstance into)
            {
                loadedInto[0] = into;
            }

            public void scriptUnloaded(ScriptInstance from)
            {
            }
        });
        assertSame(script, loadedInto[0]);
    }

    @Test
    public void loadLibraryLoadsByNameAndFlagsUnknownNames()
    {
        // zip, which the example host loads, is here already loaded by the JDK itself, from a
        // reading of the test class path's jars, and so refused to any other class loader
        assertEquals("1", call("&loadLibrary", "prefs").toString());
        // An empty name returns 0 without flagging any error.
        assertEquals("0", call("&loadLibrary", "").toString());
        assertNull(flagged());
        assertEquals("0", call("&loadLibrary", "no_such_library").toString());
        assertTrue(flagged().contains("UnsatisfiedLinkError"));
    }

    @Test
    public void addSysClassPathMakesItsClassesLoadable()
    {
        // s.Sys lies in no folder added with &addClassPath, so &loadClass can only reach it
        // through the system class loader.
        assertEquals("1", call("&addSysClassPath", sysDir.getPath()).toString());
        assertEquals("s.Sys", ((Class)call("&loadClass", "s.Sys").objectValue()).getName());
    }

    @Test
    public void libraryPathFunctionsRefuseEmptyAndMissingPaths()
    {
        for (String function : new String[]{"&addLibraryPath", "&addBinaryPath", "&isLibraryPath"})
        {
            assertEquals("0", call(function, "").toString());
            // A missing path returns 0 and, unlike &addClassPath, flags no error.
            assertEquals("0", call(function, new File(dir, "missing/lib").getPath()).toString());
            assertNull(flagged());
        }
    }

    @Test
    public void findClassReturnsTheClassItDefinedAndReportsDefinitionErrorsOnce() throws Exception
    {
        ExtendableClassLoader loader = new ExtendableClassLoader();
        loader.extendClasspath(dir.getPath());
        Class hello = loader.findClass("p.Hello");
        // Class.forName through the same loader returns the class findClass defined, not a second
        // copy.
        assertSame(hello, Class.forName("p.Hello", true, loader));

        assertNull(loader.findClass("x.Bad"));
        assertTrue(loader.getLastError().contains("ClassFormatError"));
        // getLastError reports an error once and then resets it to the empty string.
        assertEquals("", loader.getLastError());
    }

    @Test
    public void resourcesAndBytecodeComeFromAddedDirectoriesAndJars() throws Exception
    {
        ExtendableClassLoader loader = new ExtendableClassLoader();
        loader.extendClasspath(dir.getPath());
        loader.extendClasspath(jar.getPath());
        assertEquals("in a directory", read(loader.findResource("r/note.txt")));
        assertEquals("in a jar", read(loader.findResource("r/data.txt")));
        assertNull(loader.findResource("r/none.txt"));
        assertEquals("in a directory", new String(loader.loadResource("r/note.txt")));
        // A backslash-separated name still finds the jar entry, so loadResource accepts either
        // separator.
        assertEquals("in a jar", new String(loader.loadResource("r\\data.txt")));

        assertTrue(loader.lookup("p.Hello"));
        assertTrue(loader.lookup("q.World"));
        // lookup only searches the added paths, so a platform class such as String is not found
        // there.
        assertFalse(loader.lookup("java.lang.String"));
        assertNull(loader.getBytecode("no.Such"));
    }
}
