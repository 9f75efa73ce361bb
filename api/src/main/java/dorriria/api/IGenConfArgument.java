/*
 * What AbstractBuilder.generateEclipseProjectSettings receives: the workspace project, logger,
 * build and property map.
 */
package dorriria.api;

import dorriria.api.log.ILogger;
import dorriria.api.plugin.IPropertyMap;

public interface IGenConfArgument {

	IModuleWorkspaceProject getModuleWorkspaceProject();

	ILogger getLogger();

	IEBuild getDorriRia();

	IPropertyMap getPropertyMap();

}
