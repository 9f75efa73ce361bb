package dorriria.compat;

import dorriria.base.BuildPluginType;
import dorriria.base.DorriRiaException;
import dorriria.core.DorriRia;

import java.util.Collection;

/**
 * The declaration of a module that is a plugin (build-plugin.xml): its kind, its class and, for a
 * builder, the artifact types it reads and writes.
 */
public interface IBuildPlugin {

	BuildPluginType getType();

	BuilderSignature getBuilderDef();

	String getPluginClass();

	/**
	 * Loads the plugin class from the class path, over the API class loader, and creates an
	 * instance.
	 */
	Object instantiate(DorriRia dorriria, ClassLoader apiClassLoader, Collection<String> classpath)
			throws DorriRiaException;
}
