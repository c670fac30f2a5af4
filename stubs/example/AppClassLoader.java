package example;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Stand-in for Java 8's application class loader, which was a URLClassLoader, for Java 9 and
 * later. Started with -Djava.system.class.loader=example.AppClassLoader, it defines the classes
 * of java.class.path itself, so that &addSysClassPath can add to it.
 */
public class AppClassLoader extends URLClassLoader
{
    public AppClassLoader(ClassLoader parent) throws MalformedURLException
    {
        super(classPath(), parent.getParent());
    }

    private static URL[] classPath() throws MalformedURLException
    {
        String[] entries = System.getProperty("java.class.path").split(File.pathSeparator);
        URL[] urls = new URL[entries.length];
        for (int i = 0; i < entries.length; i++)
            urls[i] = new File(entries[i]).toURI().toURL();
        return urls;
    }
}
