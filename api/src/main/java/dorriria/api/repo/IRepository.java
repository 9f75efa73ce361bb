package dorriria.api.repo;

import dorriria.api.common.IElementKey;

import java.io.File;

public interface IRepository {

	String getUri();

	String getUniverse();

	/**
	 * Writes the meta files of key into dir.
	 */
	void fetchMeta(File dir, IElementKey key) throws RepositoryPluginException;

}
