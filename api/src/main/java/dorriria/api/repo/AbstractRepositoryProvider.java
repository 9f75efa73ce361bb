package dorriria.api.repo;

import dorriria.api.log.ILogger;

import java.io.File;

/**
 * Makes the repositories and working copies of one repository type.
 */
public abstract class AbstractRepositoryProvider {

	protected ILogger logger;

	protected File credentials;

	public abstract IRepository getRepository(String url) throws RepositoryPluginException;

	/**
	 * Returns null when dir is not a working copy of this type.
	 */
	public abstract AbstractWorkingCopy getWorkingCopy(File dir) throws RepositoryPluginException;

	public void initLogger(ILogger logger) {
		this.logger = logger;
	}

	public void initCredentials(File credentials) {
		this.credentials = credentials;
	}

}
