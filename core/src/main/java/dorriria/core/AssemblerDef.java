package dorriria.core;

import dorriria.base.DorriRiaException;
import dorriria.core.conf.ConfMap;
import dorriria.core.conf.ConfMapping;
import dorriria.core.impl.ConfKey;
import dorriria.xml.CmnXml;

import java.util.List;

/**
 * An assembler declared in a product's assembly meta file.
 */
public class AssemblerDef extends BuildPluginDef
{
	public AssemblerDef(Module module, ConfMapping mapping, List<CmnXml.Property> properties) {
		super(module, mapping, properties);
	}

	@Override
	public AssemblerDef clone(ConfMapping mapping, List<CmnXml.Property> properties) {
		return new AssemblerDef(module, mapping, overrideProperties(properties));
	}

	/**
	 * The assembler of the plugin module's configuration that the product configuration conf maps
	 * to.
	 */
	public AssemblerInstance instantiate(ConfMap conf) throws DorriRiaException {
		ModuleC moduleC = module.getCPart(new ConfKey(mapping.evaluate(conf)));
		return new AssemblerInstance(moduleC.key, moduleC.asAssembler(), getPropertyMap());
	}
}
