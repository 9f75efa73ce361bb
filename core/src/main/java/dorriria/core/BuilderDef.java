package dorriria.core;

import dorriria.base.DorriRiaException;
import dorriria.compat.BuilderSignature;
import dorriria.core.conf.ConfMap;
import dorriria.core.conf.ConfMapping;
import dorriria.core.impl.ConfKey;
import dorriria.xml.CmnXml;

import java.util.List;
import java.util.Set;

/**
 * A builder declared in a module's build meta file, with the inputs and outputs its plugin
 * declares.
 */
public class BuilderDef extends BuildPluginDef
{
	public final BuilderSignature signature;

	public BuilderDef(Module module, ConfMapping mapping, BuilderSignature signature, List<CmnXml.Property> properties) {
		super(module, mapping, properties);
		this.signature = signature;
	}

	@Override
	public BuilderDef clone(ConfMapping mapping, List<CmnXml.Property> properties) {
		return new BuilderDef(module, mapping, signature, overrideProperties(properties));
	}

	/**
	 * A builder for the element configuration conf, with the inputs its plugin declares.
	 */
	public BuilderInstance instantiate(ConfMap conf) throws DorriRiaException {
		return instantiate(conf, signature.inputs);
	}

	/**
	 * A builder for the element configuration conf that takes the given inputs. It runs the plugin
	 * of the builder module's configuration that conf maps to, the one the build plan configured.
	 */
	public BuilderInstance instantiate(ConfMap conf, Set<String> inputs) throws DorriRiaException {
		ModuleC moduleC = module.getCPart(new ConfKey(mapping.evaluate(conf)));
		return new BuilderInstance(moduleC.key, moduleC.asBuilder(), signature.withInputs(inputs), getPropertyMap());
	}
}
