/*
 * Base for source repositories that fetch projects into a destination folder and cache the head
 * revision.
 */
package dorriria.api.repo;

import dorriria.api.common.IElementKey;

import java.io.File;
import java.io.FileFilter;

public abstract class AbstractSourceRepository implements IRepository {

	private String headRevision;

	/**
	 * Final so callers always go through the cache; a null result is not cached, so the lookup
	 * repeats on the next call.
	 */
	public final String getHeadRevision() throws RepositoryPluginException {
		if (headRevision == null) {
			headRevision = doGetHeadRevision();
		}
		return headRevision;
	}

	protected abstract String doGetHeadRevision() throws RepositoryPluginException;

	public abstract void fetchProject(File destination, IElementKey key) throws RepositoryPluginException;

	public FileFilter getFileFilter() {
		return null;
	}

	public String getUniverse() {
		return "project";
	}

}
