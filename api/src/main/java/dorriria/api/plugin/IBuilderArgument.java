package dorriria.api.plugin;

import dorriria.api.IModuleBuildProject;
import dorriria.api.common.Scope;
import dorriria.api.log.ILogger;

import java.io.File;
import java.util.List;

/**
 * What a builder is given for one run: its module, scope, input directories and output places.
 */
public interface IBuilderArgument {

	ILogger getLogger();

	IPropertyMap getPropertyMap();

	Scope getScope();

	List<File> getInputDirs(String artifactType);

	/**
	 * With alwaysNamed, a file named after the module; otherwise the directory of the artifact.
	 */
	File getOutputArtifact(String artifactType, boolean alwaysNamed);

	IModuleBuildProject getModuleBuildProject();

	boolean isBuild();

}
