package dorriria.core;

import dorriria.base.DorriRiaException;
import dorriria.base.PathJanitor;
import dorriria.core.impl.KeyE;

/**
 * Finds elements either through a repository reference or in the workspace by key.
 */
public interface ElementResolver extends PathJanitor {

	/**
	 * Given a (relative or absolute) RepositoryRef, it will resolve a path to a
	 * Element (module or product).
	 */
	Element resolveLibraryPart(RepositoryRef repositoryRef, KeyE key)
			throws DorriRiaException;

	Element resolveWorkspaceElement(KeyE key)
			throws DorriRiaException;

}
