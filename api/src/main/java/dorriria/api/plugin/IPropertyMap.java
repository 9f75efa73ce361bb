/*
 * Plugin properties by key; BuildPluginDef fills one so that a repeated name keeps its last value.
 */
package dorriria.api.plugin;

import java.util.Collection;

public interface IPropertyMap {

	Collection<String> listKeys();

	String get(String key);

}
