/*
 * Base for repositories that fetch released modules and components into a target folder;
 * subclasses implement both fetches and report failure as RepositoryPluginException.
 */
package dorriria.api.repo;

import dorriria.api.common.IConfiguration;
import dorriria.api.common.IElementKey;

import java.io.File;

public abstract class AbstractReleaseRepository implements IRepository {

	public abstract void fetchModuleRelease(File targetModuleFolder, IElementKey coord, IConfiguration configuration,
			String content) throws RepositoryPluginException;

	public abstract void fetchComponentRelease(File targetFolder, IElementKey key,
			String verifiedId) throws RepositoryPluginException;

}
