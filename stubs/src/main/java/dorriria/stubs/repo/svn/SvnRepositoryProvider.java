// Stand-in for the public repository's repo.svn plug-in (the REPO system plug-in for Subversion).
package dorriria.stubs.repo.svn;

import dorriria.api.repo.AbstractRepositoryProvider;
import dorriria.api.repo.AbstractWorkingCopy;
import dorriria.api.repo.IRepository;
import dorriria.api.repo.RepositoryPluginException;

import java.io.File;

/**
 * Makes Subversion repositories and working copies over the svn command line.
 */
public class SvnRepositoryProvider extends AbstractRepositoryProvider {

	@Override
	public IRepository getRepository(String url) throws RepositoryPluginException {
		return new SvnSourceRepository(url, logger);
	}

	/**
	 * The working copy's repository is its repository root; its branch is the path of dir's URL
	 * below the root without the last segment ("^/branches/x/app" gives "branches/x").
	 */
	@Override
	public AbstractWorkingCopy getWorkingCopy(File dir) throws RepositoryPluginException {
		if (!new File(dir, ".svn").isDirectory())
			return null;
		String path = dir.getAbsolutePath();
		String root = SvnCommand.run(logger, "info", "--show-item", "repos-root-url", path).trim();
		String relative = SvnCommand.run(logger, "info", "--show-item", "relative-url", path).trim();
		if (relative.startsWith("^/"))
			relative = relative.substring(2);
		int last = relative.lastIndexOf('/');
		String branch = last < 0 ? null : relative.substring(0, last);
		return new SvnWorkingCopy(dir, branch, new SvnSourceRepository(root, logger), logger);
	}

}
