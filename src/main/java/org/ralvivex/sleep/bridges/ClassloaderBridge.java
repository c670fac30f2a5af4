/*
 * Registers Sleep script functions that change where classes and native libraries are found at run
 * time, and that load classes and bridges from those places. When a script loads, it gets its own
 * ExtendableClassLoader, stored in a static table keyed by the script instance. The class-path,
 * load-class and use-class functions look that loader up, so they need scriptLoaded to have run
 * for the same script. Other functions reach past that loader: one adds a URL to the system class
 * loader by reflection, and the library-path functions read or replace the private native search
 * path array in java.lang.ClassLoader. Most functions report failures through flagError and return
 * 0 or the empty scalar rather than throwing.
 */
package org.ralvivex.sleep.bridges;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Hashtable;
import java.util.Stack;

import sleep.bridges.BridgeUtilities;
import sleep.interfaces.Function;
import sleep.interfaces.Loadable;
import sleep.runtime.Scalar;
import sleep.runtime.ScriptInstance;
import sleep.runtime.SleepUtils;

public class ClassloaderBridge implements Loadable
{
    /**
     * Shared by every script in the JVM, with one entry per loaded script that scriptUnloaded
     * removes.
     */
    private static Hashtable loaders = new Hashtable();
    /**
     * Parameter signature used by addFile to find URLClassLoader.addURL(URL) by reflection.
     */
    private static final Class[] parameters = new Class[]{URL.class};
    
    public void scriptLoaded(ScriptInstance script)
    {
	// The loader is stored before the functions are installed, so any function that calls
	// loaders.get(script) finds an entry.
	loaders.put(script,new ExtendableClassLoader());
	Hashtable environment = script.getScriptEnvironment().getEnvironment();

	environment.put( "&addClassPath",      new AddClassPath() );
	environment.put( "&getClassPath",      new GetClassPath() );
        environment.put( "&loadClass",         new LoadClass() );
        environment.put( "&useClass",          new UseClass() );
        environment.put( "&useLoadable",       new UseLoadable() );
        // A single instance is bound to both names, so &addLibraryPath and &addBinaryPath behave
        // identically.
        AddLibPath libPath = new AddLibPath();
        environment.put( "&addLibraryPath",    libPath );
        environment.put( "&addBinaryPath",     libPath );
        environment.put( "&isLibraryPath",     new IsLibPath() );
        environment.put( "&loadLibrary",       new LoadLibrary() );
        environment.put( "&addSysClassPath",   new AddSysClassPath() );
    }
    
    public void scriptUnloaded(ScriptInstance script)
    {
	// Closes the archives held by this script's loader and drops the table entry, so that loader
	// and the classes it defined can be collected; System.gc only requests a collection.
	ExtendableClassLoader loader=(ExtendableClassLoader)loaders.get(script);
	loader.removeAllPaths();
	loaders.remove(script);
	loader               = null;
        System.gc();
    }
    
/*
 * Use java.net.URLClassLoader
 */
    private static void addFile(String path)throws IOException
    {
        File f                     =new File(path);
        URL url                    =f.toURL();
        // The cast needs the system class loader to be a URLClassLoader; otherwise a
        // ClassCastException is thrown here, before the try.
        URLClassLoader sysloader   =(URLClassLoader)ClassLoader.getSystemClassLoader();
        Class sysclass             =URLClassLoader.class;
        try
        {
            // addURL is protected, so it is found with getDeclaredMethod and made accessible; any
            // reflective failure is printed and rethrown as IOException.
            Method method   = sysclass.getDeclaredMethod("addURL",parameters);
            method.setAccessible(true);
            method.invoke(sysloader,new Object[]{url});
        }
        catch(Throwable t)
        {
            t.printStackTrace();
            throw new IOException("Error, could not add URL to system classloader");
        }
    }


    private static class AddSysClassPath implements Function{
        public Scalar evaluate(String name,ScriptInstance script,Stack args){
            Scalar result  = SleepUtils.getScalar(0);
            try{
                String path  = BridgeUtilities.getString(args,"");
                // Returns 1 once the path is on the system loader, and 0 with the error flagged if
                // adding failed.
                addFile(path);
                result       = SleepUtils.getScalar(1);
            }catch(Exception ex){
                script.getScriptEnvironment().flagError(ex.toString());
            }
	    return result;
        }
    }
    
    private static class LoadLibrary implements Function
    {
	public Scalar evaluate(String name,ScriptInstance script,Stack args)
	{
	    String library = BridgeUtilities.getString(args,"");
	    // An empty or missing name returns 0 without flagging an error.
	    if(library.length() == 0)
	    {
		return SleepUtils.getScalar(0);
	    }
	    try
	    {
		// Throwable is caught because a missing library raises UnsatisfiedLinkError, which is not
		// an Exception; directories added by AddLibPath are part of the search.
		System.loadLibrary(library);
		return SleepUtils.getScalar(1);
	    }
	    catch(Throwable e)
	    {
		script.getScriptEnvironment().flagError(e.toString());
		return SleepUtils.getScalar(0);
	    }
	}
    }

    private static class IsLibPath implements Function
    {
        public Scalar evaluate(String name,ScriptInstance script,Stack args)
        {
            Scalar result  = SleepUtils.getScalar(0);
            String path    = BridgeUtilities.getString(args,"");
            if(path.length() == 0)
            {
                return result;
            }
            try
            {
                // Canonicalized so it compares equal to the canonical strings that AddLibPath
                // stores; for example "./lib" run from /app becomes "/app/lib".
                File libdir = new File(path).getCanonicalFile();
                path        = libdir.toString();
                // Unlike AddLibPath, there is no fallback to the parent, so a path to a file
                // returns 0 even though AddLibPath would have added its directory.
                if(!libdir.isDirectory())
                {
                    return result;
                }
                // the native library search path kept privately by java.lang.ClassLoader
                Field usr_paths = ClassLoader.class.getDeclaredField("usr_paths");
                usr_paths.setAccessible(true);
                String[] currentpaths = (String[]) usr_paths.get(null);
                for(int i = 0; i < currentpaths.length; ++i)
                {
                    // Only an exact string match against an entry counts.
                    if(currentpaths[i].equals(path))
                    {
                        result = SleepUtils.getScalar(1);
                        return result;
                    }
                 }
            }
            catch(Exception e)
            {
                script.getScriptEnvironment().flagError(e.toString());
            }
            return result;
        }
    }

    private static class AddLibPath implements Function
    {
	public Scalar evaluate(String name,ScriptInstance script,Stack args)
	{
            Scalar result = SleepUtils.getScalar(0);

            String path = BridgeUtilities.getString(args,"");
            if(path.length() == 0)
            {
                return result;
            }
            try
            {
                File libdir = new File(path).getCanonicalFile();
                // A file path is replaced by its directory, so /opt/x/libfoo.so adds /opt/x.
                if(!libdir.isDirectory())
                    libdir = libdir.getParentFile();
                // If neither the path nor its parent is a directory, 0 is returned with no error
                // flagged.
                if(!libdir.isDirectory())
                {
                    return SleepUtils.getScalar(0);
                }

                // append the directory to the native library search path
                Field usr_paths = ClassLoader.class.getDeclaredField("usr_paths");
                usr_paths.setAccessible(true);
                String[] currentpaths  = (String[]) usr_paths.get(null);
                // The array is replaced rather than grown: the entries are copied into a new
                // array one longer, with the new directory last, and that array is set back.
                String[] newpaths      = new String[currentpaths.length + 1];
                System.arraycopy(currentpaths,0,newpaths,0,currentpaths.length);
                newpaths[currentpaths.length]  = libdir.toString();
                // set(null, ...) writes a static field, so the change applies to the whole
                // process, not to one script. There is no duplicate check, so adding the same
                // directory twice appends it twice.
                usr_paths.set(null,newpaths);
                result = SleepUtils.getScalar(1);
            }
            catch(Exception e)
            {
                script.getScriptEnvironment().flagError(e.toString());
            }
            return result;
	}
    }

    private static class UseLoadable implements Function
    {
        public Scalar evaluate(String name,ScriptInstance script,Stack args) 
        {
            // The argument must already be a Loadable object; its scriptLoaded runs against the
            // calling script, and the empty scalar is returned either way.
            Loadable bridge = (Loadable)BridgeUtilities.getObject(args);
            try{
                bridge.scriptLoaded(script);
            }catch(Exception ex){
                script.getScriptEnvironment().flagError(ex.toString());
            }
            return SleepUtils.getEmptyScalar();
        }
    }

    private static class UseClass implements Function
    {
	public Scalar evaluate(String name,ScriptInstance script,Stack args) 
	{
	    try
	    {
                Object obj = BridgeUtilities.getObject(args);
                // Accepts either a Class implementing Loadable, instantiated through its
                // no-argument constructor, or a class name resolved through this script's loader.
                if((obj instanceof Class) && Loadable.class.isAssignableFrom((Class)obj))
                {
                    Class   bridge = (Class)obj;
                    Loadable loadable  = (Loadable)bridge.newInstance();
                    loadable.scriptLoaded(script);
                }
                else if(obj instanceof String)
                {
                    String bridge             = (String)obj;
                    ExtendableClassLoader loader = (ExtendableClassLoader)loaders.get(script);
                    Class c                   = loader.findClass(bridge);
                    if(c != null && Loadable.class.isAssignableFrom(c))
                    {
                        Loadable loadable  = (Loadable)c.newInstance();
                        loadable.scriptLoaded(script);
                        // Only the class-name path returns 1; a Class argument, a name that is not
                        // found and any failure all return the empty scalar.
                        return SleepUtils.getScalar(1);
                    }
                }
	    }
	    catch (Exception ex)
	    {
		script.getScriptEnvironment().flagError(ex.toString());
	    }
	    return SleepUtils.getEmptyScalar();
	}
    }

   
    private static class LoadClass implements Function
    {
	public Scalar evaluate(String name,ScriptInstance script,Stack args)
	{
	    Scalar result=SleepUtils.getEmptyScalar();
	    String classname = BridgeUtilities.getString(args,"");
	    
	    try
	    {
		ExtendableClassLoader loader=(ExtendableClassLoader)loaders.get(script);
		// findClass tries Class.forName first and then each added path; a class that is not found
		// gives the empty scalar with no error flagged.
		Class c=loader.findClass(classname);
		
		if (c!=null)
		    result=SleepUtils.getScalar(c);
	    }
	    catch (Exception ex)
	    {
		script.getScriptEnvironment().flagError(ex.toString());
	    }

	    return result;
	}
    } 
   
    private static class GetClassPath implements Function
    {
	public Scalar evaluate(String name,ScriptInstance script,Stack args)
	{
	    Scalar result=SleepUtils.getEmptyScalar();
	    try
	    {
		ExtendableClassLoader loader=(ExtendableClassLoader)loaders.get(script);
		// The canonical paths are joined with File.pathSeparator in the table's iteration order,
		// for example "/a/x.jar:/b/classes" on Unix, and an empty string when none are set.
		result=SleepUtils.getScalar(loader.getClasspath());
	    }
	    catch (Exception ex)
	    {
		script.getScriptEnvironment().flagError(ex.toString());
	    }	     
	    return result;
	}
    }

    private static class AddClassPath implements Function
    {
	public Scalar evaluate(String name,ScriptInstance script,Stack args)
	{
	    Scalar result=SleepUtils.getScalar(0);
	    
	    try
	    {
		String path = BridgeUtilities.getString(args,"");

		ExtendableClassLoader loader=(ExtendableClassLoader)loaders.get(script);
		// extendClasspath returns true both for a new path and for one already added; an invalid
		// path throws InvalidClasspathException, which is flagged, and 0 is returned.
		if (loader.extendClasspath(path))
		    result=SleepUtils.getScalar(1);
	    }
	    catch (Exception ex)
	    {
		script.getScriptEnvironment().flagError(ex.toString());
	    }	     

	    return result;
	}
    }
}
