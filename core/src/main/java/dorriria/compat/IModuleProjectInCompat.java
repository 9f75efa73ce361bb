package dorriria.compat;

import dorriria.api.IModuleBuildProject;
import dorriria.api.common.Scope;
import dorriria.core.ModuleRelease;

import java.io.File;
import java.util.Collection;

/**
 * A module project as the compatibility layers see it: the API's project plus its release.
 */
public interface IModuleProjectInCompat extends IModuleBuildProject {

	/**
	 * Projects without a module release throw UnsupportedOperationException.
	 */
	default ModuleRelease getModuleRelease() {
		throw new UnsupportedOperationException();
	}

	/**
	 * The directory of the project's release; null when it has none.
	 */
	File getReleaseSubDir();

	/**
	 * The build projects of the dependencies that are used as releases in the scope.
	 */
	Collection getReleasedDependencies(Scope scope);
}
