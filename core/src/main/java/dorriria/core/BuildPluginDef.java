package dorriria.core;

import dorriria.api.plugin.IPropertyMap;
import dorriria.core.conf.ConfMapping;
import dorriria.xml.CmnXml;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A build plugin as a build meta file declares it: the plugin module, the mapping from the
 * element's configuration to the plugin module's, and the properties handed to the plugin.
 */
public abstract class BuildPluginDef
{
	public final Module module;
	public final ConfMapping mapping;
	public final List<CmnXml.Property> properties;

	protected BuildPluginDef(Module module, ConfMapping mapping, List<CmnXml.Property> properties) {
		this.module = module;
		this.mapping = mapping;
		this.properties = properties;
	}

	/**
	 * A definition that refers to this one by id: same module, the given mapping, and this
	 * definition's properties overridden and extended by the given ones.
	 */
	public abstract BuildPluginDef clone(ConfMapping mapping, List<CmnXml.Property> properties);

	/**
	 * This definition's properties with the given ones laid over them: a property of the same name
	 * replaces the value in place, new names follow in their order.
	 */
	protected List<CmnXml.Property> overrideProperties(List<CmnXml.Property> overrides) {
		Map<String, CmnXml.Property> r = new LinkedHashMap<String, CmnXml.Property>();
		for (CmnXml.Property p : properties) {
			r.put(p.name, p);
		}
		for (CmnXml.Property p : overrides) {
			r.put(p.name, p);
		}
		return new ArrayList<CmnXml.Property>(r.values());
	}

	/**
	 * The properties by name, for the plugin. A name given twice keeps its last value.
	 */
	protected IPropertyMap getPropertyMap() {
		final Map<String, String> map = new LinkedHashMap<String, String>();
		for (CmnXml.Property p : properties) {
			map.put(p.name, p.value);
		}
		return new IPropertyMap() {
			@Override
			public Collection<String> listKeys() {
				return map.keySet();
			}

			@Override
			public String get(String key) {
				return map.get(key);
			}
		};
	}
}
