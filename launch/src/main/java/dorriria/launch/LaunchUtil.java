package dorriria.launch;

import dorriria.api.core.IEBuildRunner;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LaunchUtil {

    public static final String PROP_CORE_PATH = "dorriria.core.path";

    public static ClassLoader getClassLoader() {
        Set<URL> parentUrls = new HashSet<URL>();
        // The cast throws ClassCastException unless LaunchUtil was loaded by a URLClassLoader.
        URLClassLoader parentCL = (URLClassLoader)LaunchUtil.class.getClassLoader();
        for (URL u : parentCL.getURLs()) {
            parentUrls.add(u);
        }

        String path = System.getProperty(PROP_CORE_PATH);
        if (path == null) {
            throw new Error("System property '" + PROP_CORE_PATH + "' not set!");
        }
        try {
            // Entries may be separated by newlines, semicolons or the platform's path separator
            // (a colon on Unix; not on Windows, where a colon follows a drive letter)
            String[] paths = path.split("[\n;" + File.pathSeparator + "]");
            List<URL> coreUrls = new ArrayList<URL>(paths.length);
            for (int i=0; i<paths.length; i++) {
                URL url = new File(paths[i]).toURI().toURL();
                // Skip entries the parent class loader already provides
                if (!parentUrls.contains(url)) {
                    coreUrls.add(url);
                }
            }
            // With parentCL as parent, classes on both paths resolve from the parent, so
            // IEBuildRunner is the same type on both sides of the cast below.
            return new URLClassLoader(coreUrls.toArray(new URL[coreUrls.size()]), parentCL);
        } catch (Exception e) {
            // Any path or URL failure becomes an unchecked Error.
            throw new Error(e);
        }
    }

    public static IEBuildRunner instantiateRunner(String runnerClass)
    throws Exception {
        ClassLoader cl = getClassLoader();
        Class runnerClazz = cl.loadClass(runnerClass);
        // The runner class needs an accessible no-argument constructor.
        return (IEBuildRunner)runnerClazz.newInstance();
    }
    
}
