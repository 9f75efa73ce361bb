package dorriria.api;

import dorriria.api.common.Scope;

import java.io.File;
import java.util.Collection;

/**
 * A module project that builders run on: its sources, checked-in files and the prefix of the files
 * it names.
 */
public interface IModuleBuildProject extends IModuleProject {

	String filePrefix();

	File getSrcDirectory(Scope scope, String artifactType);

	Collection<File> getCheckedInArtifacts(Scope scope, String type);

}
