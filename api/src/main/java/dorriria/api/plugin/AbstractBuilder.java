package dorriria.api.plugin;

import dorriria.api.IGenConfArgument;

/**
 * Base of a builder plug-in. A builder with an Eclipse nature is left to the IDE and writes its
 * project settings instead of running for it.
 */
public abstract class AbstractBuilder {

	public abstract void build(IBuilderArgument arg) throws BuildPluginException;

	public boolean hasEclipseNature() {
		return false;
	}

	public void generateEclipseProjectSettings(IGenConfArgument arg) throws BuildPluginException {
	}

}
