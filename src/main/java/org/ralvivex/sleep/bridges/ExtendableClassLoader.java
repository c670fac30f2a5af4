/*
 * Class loader that gathers a growing set of ExtendingClassLoader children, one per canonical
 * directory or archive path. A class lookup tries Class.forName first and then each child in turn,
 * returning the first hit; resource and bytecode lookups walk the same children. The child table
 * and its array snapshot must stay in step, so extendClasspath and removeAllPaths rebuild the
 * array after each change. Lookups don't throw; they store errors in last_error, which
 * getLastError returns and clears.
 */
package org.ralvivex.sleep.bridges;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class ExtendableClassLoader extends ClassLoader
{
	/**
	 * Maps each canonical path string to its child loader; alreadyAdded tests these keys.
	 */
	private Hashtable extending_loaders=new Hashtable();
	/**
	 * Snapshot of the values in extending_loaders, keyed by canonical path. It is rebuilt after
	 * every add and after removeAllPaths, so lookups iterate a plain array.
	 */
	private ExtendingClassLoader [] loaders=new ExtendingClassLoader[0]; 
	
	public ExtendableClassLoader()
	{
		super();
	}

	public ExtendableClassLoader(ClassLoader parent)
	{
		super(parent);
	}
	
	protected boolean alreadyAdded(String classpath)
	{
		return extending_loaders.containsKey(classpath);
	}
	
	/**
	 * Different spellings of one location, such as "lib/../x.jar" and "x.jar", canonicalize the
	 * same and give a single child. Each child is created with this loader as its parent.
	 */
	public boolean extendClasspath(String classpath) throws InvalidClasspathException
	{
		boolean result=false;
		
		ExtendingClassLoader ecl=null;
		
		if (!alreadyAdded(getCanonicalPath(classpath)))
			ecl=new ExtendingClassLoader(this,classpath);
		else
			result=true;

		if (ecl!=null)
		{
			extending_loaders.put(ecl.getClasspath(),ecl);
			// Rebuilds the snapshot so that findClass and the resource lookups see the new child.
			loaders=getLoaders();
			result=true;
		}
		
		return result;
	}

   public void removeAllPaths()
   {
       // Archives are closed before the table is cleared; afterwards only Class.forName is left
       // for lookups.
       for(int i=0;i<loaders.length;i++)
       {
           loaders[i].closeFile();
       }
       extending_loaders.clear();
       loaders=getLoaders();
   }
   
   private String getCanonicalPath(String filename)throws InvalidClasspathException
   {
       String result=null;

       try
       {
           result=new File(filename).getCanonicalPath();
       }
       catch (IOException ioe)
       {
           throw new InvalidClasspathException(ioe.toString());
       }
       
       return result;
   }
	
	private ExtendingClassLoader [] getLoaders()
	{
		ExtendingClassLoader[] result=new ExtendingClassLoader[extending_loaders.size()];
		result=(ExtendingClassLoader[])extending_loaders.values().toArray(result);
		return result;
	}
	
	public Class findClass(String classname)
	{
		Class c=null;

		// call the default implementation first
		try
		{
			// Class.forName(String) uses the loader that defined this class, not this instance, so
			// a class on the application class path wins over the same name on an added path.
			c=Class.forName(classname);
		}
		catch (ClassNotFoundException cnf)
		{
			// Each failure is recorded instead of thrown, so the children still get their turn.
			last_error=cnf.toString();
		}
		catch (NoClassDefFoundError nc)
		{
			last_error=nc.toString();
		}
		catch (LinkageError le)
		{
			last_error=le.toString();
		}
		catch (Exception e)
		{
			last_error=e.toString();
		}
        if (c!=null)
            return c;
        
        // if not found, defer to under-lying loaders
        
		for (int i=0;i<loaders.length;i++)
		{
			// The first child that returns a class wins, so snapshot order decides between
			// duplicates; last_error is overwritten by each child, and after a miss it holds the
			// last child's error, which that read also clears.
			c=loaders[i].findClass(classname);
			last_error=loaders[i].getLastError();
			if (c!=null)
				break;
		}

		return c;
	}
	
	/**
	 * The most recent lookup failure; an empty string means none.
	 */
	String last_error="";
	public String getLastError()
	{
		String err=last_error;
		last_error="";
		return err;
	}

	/**
	 * Returns the first non-empty child error, and each child it reads has its error cleared.
	 */
	public String getLastLoaderError()
	{
		String err="";
		for (int i=0;i<loaders.length;i++)
		{
			err=loaders[i].getLastError();
			if (err.length()>0)
				break;
		}

		return err;
	}
	
	/**
	 * Returns the raw class-file bytes from the first child that has them, without defining the
	 * class.
	 */
	public byte [] getBytecode(String classname)
	{
	    byte [] bytes=null;
	    for (int i=0;i<loaders.length;i++)
	    {
	        bytes=loaders[i].loadClassData(classname);
	        if (bytes!=null)
	        	break;
	    }
		return bytes;
	}
	
	// convert to bytes and if not null return true otherwise false
	public boolean lookup(String classname)
	{
		byte [] b=getBytecode(classname);
		if (b!=null)
			return true;
		return false;
	}
	
	public byte [] loadResource(String resource)
	{
		byte [] res = null;
		
		// The holder keeps the name in the form that child resolved, so the read goes back to that
		// same child.
		ResourceHolder holder = locateResource(resource);
		if(holder != null)
		{
			res=holder.ld.loadResource(holder.rsrc);
		}
		
		return res;
	}
	
	/**
	 * Pairs a child loader with the resource name as that child stores it, either an entry name or
	 * a file name.
	 */
	class ResourceHolder
	{
		ExtendingClassLoader ld;
		String rsrc;
		
		ResourceHolder(ExtendingClassLoader l, String r)
		{
			ld=l;rsrc=r;
		}
	}
	
	public URL findResource(String resource)
	{
		URL u=null;
		
		for (int i=0;i<loaders.length;i++)
		{
			u=loaders[i].findResource(resource);
			if(u != null)
				return u;
		}

		return u;
	}
	
	public ResourceHolder locateResource(String resource)
	{
		String r = null;
		ExtendingClassLoader l=null;
		
		for (int i=0;i<loaders.length;i++)
		{
			l=loaders[i];
			r=l.locateResource(resource);
			if(r != null)
				return new ResourceHolder(l,r);
		}
		
		return null;
	}
	
	String [] getClasspathAsArray(String classpaths)
	{
		String psep=File.pathSeparator;
		// StringTokenizer skips empty parts, so "a.jar::b" gives ["a.jar", "b"].
		StringTokenizer tokenizer=new StringTokenizer(classpaths,psep);
		Vector tokens=new Vector();
		while (tokenizer.hasMoreTokens())
			tokens.addElement(tokenizer.nextToken());
		
		String [] result=new String[tokens.size()];
		
		tokens.copyInto(result);
		
		return result;
	}
	
	public String [] getClasspaths()
	{
    	String [] result=new String[0];
    	
    	if (!extending_loaders.isEmpty())
		{
			return (String [])extending_loaders.keySet().toArray(result);
		}
    	
		return result;
	}
	
	public String getClasspath()
	{
	    String classpath="";
	    
	    String  [] patharray=getClasspaths();
	    
	    for (int i=0;i<patharray.length;i++)
	    {
	        classpath+=patharray[i];
	        // The separator goes only between entries, so there is no trailing separator.
	        if (i!=patharray.length-1)
	            classpath+=File.pathSeparator;
	    }
	        	        
	    return classpath;
	}
	
	protected void finalize() throws Throwable
	{
		// Closes child archives when this loader is finalized, in case removeAllPaths never ran.
		for (int i=0;i<loaders.length;i++)
		    loaders[i].closeFile();

		extending_loaders.clear();
	}
}
