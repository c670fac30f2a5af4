/*
 * Loads class bytes and resources from one class path location, either a directory or a .jar/.zip
 * archive, fixed when the object is built. checkPath canonicalizes the path, picks one of the two
 * modes and opens the archive, and later calls branch on the archive flag. findClass turns a
 * dotted name into a file or entry name, reads the bytes and defines the class in this loader,
 * recording failures in last_error. An open archive stays open until closeFile or finalization.
 */
package org.ralvivex.sleep.bridges;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ExtendingClassLoader extends ClassLoader
{
	/**
	 * Canonical form of the given path, which the parent uses as its table key.
	 */
	private String classpath="";
	private boolean archive=false;
	private File parentdir=null;
	private ZipFile zipfile=null;
	/**
	 * Last bytes read from an archive, returned by getBytecode(); loadFromDirectory uses a local
	 * of the same name and leaves this field unchanged.
	 */
	private byte [] bytes=null;
    
	
	public  ExtendingClassLoader(String path) throws InvalidClasspathException
	{
		super();
		checkPath(path);
	}

	public  ExtendingClassLoader(ClassLoader parent,String path) throws InvalidClasspathException
	{
		super(parent);
		checkPath(path);
	}
	
	private void checkPath(String path)throws InvalidClasspathException
	{
		classpath=getCanonicalPath(new File(path));
		File file=new File(classpath);
		
		if (file.exists())
		{
			// The extension is checked case-insensitively on the path as given. An existing file
			// with another extension is refused.
			String lcPath=path.toLowerCase();
		
			// The directory test comes before the extension test, so a directory named x.jar is
			// treated as a directory.
			if (file.isDirectory())
			{
				parentdir=file;
				archive=false;
			}
			else if(lcPath.endsWith(".jar") || lcPath.endsWith(".zip"))
			{
				try
				{
					 zipfile=new ZipFile(file);
				}
				catch (IOException ioe)
				{
						throw new InvalidClasspathException(ioe.toString());
				}
				archive=true;
			}
			else
				throw new InvalidClasspathException("not a directory, .jar or .zip: " + classpath);
		}
		else
			throw new InvalidClasspathException("file not found: " + classpath);
	}
	
	private String getCanonicalPath(File file)throws InvalidClasspathException
	{
		String result=null;

		try
		{	
			result=file.getCanonicalPath();
		}
		catch (IOException ioe)
		{
				throw new InvalidClasspathException(ioe.toString());
		}
		
		return result;
	}
	
	/**
	 * The first call defines the class in this loader from the raw bytes; later calls return the
	 * class already defined. Any definition error is recorded in last_error and null is returned.
	 */
	public Class findClass(String name)
	{
		// defineClass may run only once per name in a loader, so a class already defined here is
		// returned first.
		Class loaded=findLoadedClass(name);
		if (loaded!=null)
			return loaded;
		byte [] b=loadClassData(name);
		// A missing or empty class file gives null without recording an error.
		if (b!=null && b.length>0)
		{
			try
			{
				return defineClass(name,b,0,b.length);
			}
			catch (NoClassDefFoundError nc)
			{
				last_error = nc.toString();
			}
			catch (LinkageError le)
			{
				last_error = le.toString();
			}
			catch (Exception e)
			{
				last_error = e.toString();
			}
		}
		
		return null;
	} 
 
	String last_error="";
	public String getLastError()
	{
		String err=last_error;
		last_error="";
		return err;
	}

	public byte [] loadClassData(String classname)
	{
		// For example, "a.b.C" becomes "a/b/C.class" inside an archive, and in a directory the
		// platform separator is used.
		if (archive)
			return loadFromArchive(classAsFilename(classname,true));
		else
			return loadFromDirectory(classAsFilename(classname,false)); 
	}
	
	public byte [] getBytecode()
	{
		return bytes;
	}

	public URL findResource(String resource)
	{
		URL u=null;
		
		try
		{
			if (archive)
			{
				String js=locateResource(resource);
				if (js!=null)
					u=new URL("jar:" + new File(classpath).toURL() +  "!/" + js);
			}
			else
			{
				String f=resourceAsFilename(resource);
				File r=new File(f);
				// An absolute path that starts with the class path directory is used as is;
				// otherwise the name is resolved against the directory.
				if (r.isAbsolute() && r.getPath().startsWith(classpath) && r.exists())
					u=r.toURL();
				else
				{
					File rs=new File(parentdir,f);
					if (rs.exists())
						u=rs.toURL();
				}
			}
		}
		catch (MalformedURLException me)
		{}
		
		return u;
	}
	
	public String locateResource(String resource)
	{
		// Returns the name in the form this location stores it, or null when the resource is
		// absent.
		if (archive)
		{
			ZipEntry entry=zipfile.getEntry(resourceAsEntryname(resource));
			if (entry!=null)
				return resourceAsEntryname(resource);
		}
		else
		{
			if (new File(parentdir,resourceAsFilename(resource)).exists())
				return resourceAsFilename(resource);
		}
		
		return null;
	}
	
	
	public byte [] loadResource(String resource)
	{
		// The name is used unchanged, so callers pass the form that locateResource returned.
		if (archive)
			return loadFromArchive(resource);
		else
			return loadFromDirectory(resource);
	}
	
	private byte [] loadFromArchive(String entryname)
	{	
	    bytes=null;
		if (zipfile!=null)
		{
			try
			{
				ZipEntry entry=zipfile.getEntry(entryname);
				if(entry==null)
					return null;
				DataInputStream datastream= new DataInputStream(zipfile.getInputStream(entry));
				// The buffer is sized from the entry's recorded uncompressed size, and readFully
				// must fill it completely.
				bytes=new byte[(int)entry.getSize()];
				datastream.readFully(bytes);
				datastream.close();
			}
			catch(Exception e)
			{
                // Read errors are printed and turned into null, the same result as a missing
                // entry.
                e.printStackTrace();
                return null;
			}
		}else
        {
            return null;
        }
		
		return bytes;
	}
	
	private byte [] loadFromDirectory(String filename)
	{	
		byte [] bytes=null;

		try
		{	
			File classfile=new File(parentdir,filename);
                      
			// if we are asked for a file that doesn't exist
			// it probably is a resource lookup
			// so return null
			if (!classfile.exists())
               return null;
            
			FileInputStream inputstream=new FileInputStream(classfile);
			DataInputStream datastream= new DataInputStream(inputstream); 
			
			// The buffer is sized to the file's length at this moment.
			bytes=new byte[(int)classfile.length()];
			datastream.readFully(bytes);
			
			datastream.close();
		}
		catch(Exception e)
		{
            e.printStackTrace();
            return null;
		}
		
		return bytes;
	}
	
	private String classAsFilename(String classname,boolean zipped)
	{
		char sep=File.separatorChar;
		if (zipped)
			sep='/';
		String result=classname.replace('.', sep)+".class";
		return result;
	}
	
	private String fileAsClassname(String classfilename)
	{
		// Reverses classAsFilename for '/'-separated names, so "a/b/C.class" gives "a.b.C".
		String result=classfilename.replace('/','.');
		if (result.endsWith(".class"))
		{
			// cut off the ".class"
			result=result.substring(0,result.length()-6);
		}
		
		return result;
	}
	
	private String resourceAsEntryname(String resource)
	{
		String result=resource;
		if(resource.indexOf("\\")!=-1)
			result=resource.replace('\\','/');
		return result;
	}
	
	private String resourceAsFilename(String resource)
	{
		char sep=File.separatorChar;
		String ssep=File.separator;
		String result=resource;
		
		// Only the separator that is foreign to this platform is converted; "img\x.png" becomes
		// "img/x.png" on Unix.
		if(ssep.equals("/") && resource.indexOf("\\")!=-1)
			result=resource.replace('\\',sep);
		if(ssep.equals("\\") && resource.indexOf("/")!=-1)
			result=resource.replace('/',sep);
		
		return result;
	}
	
	String getClasspath()
	{
		return classpath;
	}

	void closeFile()
    {
	    // Repeat calls do nothing, because zipfile is set to null in finally even when close
	    // fails.
	    if (zipfile!=null)
	    {
		    try 
		    {
		    	zipfile.close();
    		}
		    catch (Exception e)
		    {
		    }
		    finally
		    {
			    zipfile=null;
		    }
    	}
    }
	
    protected void finalize() throws Throwable
    {
	    if (zipfile!=null)
	    {
		    closeFile();
	    }
    }
}
