package dorriria.api;

import dorriria.api.common.IConfiguration;
import dorriria.api.common.IElementKey;
import dorriria.api.common.Scope;

import java.io.File;
import java.util.Collection;

/**
 * Dependency queries are keyed by Scope; build dependencies are also keyed by an artifact type,
 * dependency artifacts by a load group name.
 */
public interface IModuleProject {

	IElementKey getKey();

	IConfiguration getConfiguration();

	String getName();

	String getJavaVersion();

	Collection<IModuleProject> getProjectDependencies(Scope scope);

	Collection<File> getBuildDependencies(Scope scope, String artifactType);

	File getCorespondingBuildDependency(Scope scope, String artifactType, File candidate);

	Collection<String> getLoadGroups(Scope scope);

	Collection<File> getDependencyArtifacts(String loadGroup, String classifier);

}
