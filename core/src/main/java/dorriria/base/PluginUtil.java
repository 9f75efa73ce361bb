/*
 * Builds URLClassLoaders for plugins from lists of class-path strings and creates plugin instances
 * through them. createPluginClassLoader converts the paths with asURLArray by way of
 * newUrlClassLoader and gives COMPAT plugins a two-level loader chain. instantiate loads and
 * constructs the class while the thread context loader points at the plugin loader.
 */
package dorriria.base;

import dorriria.util.FileUtil;
import dorriria.util.StringUtil;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

public class PluginUtil {

	/**
	 * Lists each URL of a URLClassLoader on its own line, indented four spaces and formatted by
	 * the janitor; for any other loader only its toString is shown. Feeds the missing-class
	 * message in instantiate.
	 */
	public static String displayClassloader(PathJanitor janitor, ClassLoader cl) {
		if (cl instanceof URLClassLoader) {
			StringBuilder r = new StringBuilder();
			URLClassLoader ucl = (URLClassLoader) cl;
			URL[] urls = ucl.getURLs();
			for (int i=0; i<urls.length; i++) {
				File f=new File(urls[i].getFile());
				r.append("    "+janitor.formatAsDisplayPath(f)+"\n");
			}
			return r.toString();
		} else {
			return "   (cannot display) "+cl;
		}
	}

	public static URL[] asURLArray(Collection<String> classPath) throws DorriRiaException {
		Collection<URL> urls = new ArrayList<URL>(classPath.size());
		for (String s : classPath) {
			File f = new File(s);
			// Every entry must exist on disk, and the first missing one aborts the whole
			// conversion with nothing returned.
			if (!f.exists()) { throw DorriRiaException.newInternalError("Non existent file: "+FileUtil.canonicalFile(f)); }
			try {
				urls.add(f.toURI().toURL());
			} catch (MalformedURLException e) {
				// This failure is treated as unexpected and rethrown as an Error instead of a
				// checked exception.
				throw new Error(e);
			}
		}
		// Each entry adds exactly one URL, so the array sized from classPath is filled completely.
		return urls.toArray(new URL[classPath.size()]);
	}

	public static ClassLoader newUrlClassLoader(ClassLoader parent, Collection<String> classPath) throws DorriRiaException {
		return new URLClassLoader(asURLArray(classPath), parent);
	}

	
	
	/**
	 * COMPAT plugins get two loaders. Jars whose name contains "dorriria-api" sit under the api
	 * loader, and the other jars sit under those, so parent delegation lets the implementation see
	 * them. At least one api jar is required. The HashSets drop duplicate entries and do not keep
	 * their order.
	 */
	public static ClassLoader createPluginClassLoader(BuildPluginType pluginType, ClassLoader apiClassLoader, Collection<String> classPath) throws DorriRiaException
	{
		if (BuildPluginType.COMPAT==pluginType) {
			
			// split the class path into the api jars and the implementation jars
			Collection<String> compatApiCP=new HashSet<String>();
			Collection<String> compatImplCP=new HashSet<String>();
			for (String s : classPath) {
				String fname = new File(s).getName();
				if (fname.contains("dorriria-api")) {
					compatApiCP.add(s);
				} else {
					compatImplCP.add(s);
				}
			}
			
			if (compatApiCP.size()==0) {
				throw DorriRiaException.newInternalError("Expected api part:\n    "+StringUtil.join("\n    ", classPath));
			}
			
			ClassLoader compatApiCL = newUrlClassLoader(apiClassLoader, compatApiCP);
			return newUrlClassLoader(compatApiCL, compatImplCP);
		} else {
			// Other plugin types get a single loader over the whole class path, with the api
			// loader as its parent.
			return newUrlClassLoader(apiClassLoader, classPath);
		}
	}

	public static Object instantiate(PathJanitor janitor, ClassLoader cl, String class_) throws DorriRiaException {
		
		// The caller's context loader is saved so the finally block restores it whether loading
		// succeeds or fails.
		ClassLoader callingCL = Thread.currentThread().getContextClassLoader();
		try {
			Thread.currentThread().setContextClassLoader(cl);
			
			Class pluginClass = cl.loadClass(class_);
			// Needs a callable no-argument constructor; any failure other than a missing class
			// goes to the generic catch with the cause attached.
			return pluginClass.newInstance();
			
		} 
		catch (ClassNotFoundException e) {
			// The message lists the loader's class path to show where the class was looked for.
			String msg="Unable to instantiate plugin '"+class_+"': class does not exist\n"+"Classpath:\n"+displayClassloader(janitor, cl);
			throw DorriRiaException.newPluginProblem(msg);
		} 
		catch (Exception e) {
			throw DorriRiaException.newPluginProblem("Could not instantiate plugin", e);
		} 
		finally {
			Thread.currentThread().setContextClassLoader(callingCL);
		}
	}
	
}
