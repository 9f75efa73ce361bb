/*
 * Wraps the plugin builder of one builder module configuration with the key of that configuration,
 * a signature and a property map. Running and Eclipse setup both pass straight to the plugin. Any
 * BuildPluginException is rethrown as a DorriRiaException plugin problem that names the builder,
 * with the original as cause.
 */
package dorriria.core;

import dorriria.api.IGenConfArgument;
import dorriria.api.plugin.AbstractBuilder;
import dorriria.api.plugin.BuildPluginException;
import dorriria.api.plugin.IPropertyMap;
import dorriria.base.DorriRiaException;
import dorriria.compat.BuilderSignature;
import dorriria.compat.IBuilderArgumentInCompat;
import dorriria.core.impl.KeyC;

/**
 * A builder ready to run for one module configuration: the plugin of the builder module's
 * configuration with its signature and properties.
 */
public class BuilderInstance
{
	final KeyC key;
	final AbstractBuilder builder;
	public final BuilderSignature signature;
	public final IPropertyMap props;

	public BuilderInstance(KeyC key, AbstractBuilder builder, BuilderSignature signature, IPropertyMap props) {
		this.key = key;
		this.builder = builder;
		this.signature = signature;
		this.props = props;
	}

	/**
	 * Only org and name of the builder element, without version or configuration: org "a" and name
	 * "b" give "a.b".
	 */
	public String name() {
		return key.ekey.fullname();
	}

	public void build(IBuilderArgumentInCompat arg) throws DorriRiaException {
		try {
			builder.build(arg);
		} catch (BuildPluginException e) {
			throw DorriRiaException.newPluginProblem("Builder " + name() + " failed", e);
		}
	}

	/**
	 * BuilderChain.getBuildersForEclipse sorts builders on this answer.
	 */
	public boolean hasEclipseNature() {
		return builder.hasEclipseNature();
	}

	public void generateEclipseProjectSettings(IGenConfArgument arg) throws DorriRiaException {
		try {
			builder.generateEclipseProjectSettings(arg);
		} catch (BuildPluginException e) {
			throw DorriRiaException.newPluginProblem("Builder " + name() + " failed to generate Eclipse settings", e);
		}
	}
}
