/*
 * Holds a configured element's dependencies, keeping builder modules once per configured-module
 * key.
 */
package dorriria.core;

import dorriria.core.impl.KeyC;

import java.util.HashMap;
import java.util.Map;

public abstract class ElementDeps {

	public final Map<KeyC, ModuleC> builders = new HashMap<>();

	public void addBuilder(ModuleC moduleC) {
		builders.put(moduleC.key, moduleC);
	}

	public abstract long lastModified();

}
