package dorriria.launch;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.concurrent.Callable;

/**
 * Starts DorriRia: args[0] names the runner class, the other arguments go to its run(String[]). A
 * non-null result means the error report was printed, and the exit status is 1.
 */
public class Main {

    public static void main(String[] args) throws Exception {
        // LaunchUtil needs a URLClassLoader, which the application loader is not since Java 9, so
        // Main re-enters itself through one over the class path (parent: the platform loader).
        if (!(Main.class.getClassLoader() instanceof URLClassLoader)) {
            String[] entries = System.getProperty("java.class.path").split(File.pathSeparator);
            URL[] urls = new URL[entries.length];
            for (int i = 0; i < entries.length; i++) {
                urls[i] = new File(entries[i]).toURI().toURL();
            }
            ClassLoader loader = new URLClassLoader(urls, ClassLoader.getPlatformClassLoader());
            Thread.currentThread().setContextClassLoader(loader);
            try {
                loader.loadClass(Main.class.getName()).getMethod("main", String[].class).invoke(null, (Object) args);
            } catch (InvocationTargetException e) {
                if (e.getCause() instanceof Error) {
                    throw (Error) e.getCause();
                }
                throw (Exception) e.getCause();
            }
            return;
        }
        Callable<String> error = LaunchUtil.instantiateRunner(args[0]).run(Arrays.copyOfRange(args, 1, args.length));
        if (error != null) {
            System.exit(1);
        }
    }

}
