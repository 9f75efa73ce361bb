// Stand-in for the public repository's repo.svn plug-in: a Subversion source repository.
package dorriria.stubs.repo.svn;

import dorriria.api.common.IElementKey;
import dorriria.api.log.ILogger;
import dorriria.api.repo.AbstractSourceRepository;
import dorriria.api.repo.RepositoryPluginException;

import java.io.File;
import java.io.FileFilter;

/**
 * A Subversion repository at its root URL. An element lives at "<branch>/<name>", or at
 * "tags/<tag>/<name>" for a tag version; revision "head" is svn's HEAD.
 */
class SvnSourceRepository extends AbstractSourceRepository {

	private final String url;

	private final ILogger logger;

	SvnSourceRepository(String url, ILogger logger) {
		this.url = url;
		this.logger = logger;
	}

	@Override
	public String getUri() {
		return url;
	}

	@Override
	protected String doGetHeadRevision() throws RepositoryPluginException {
		return SvnCommand.run(logger, "info", "--show-item", "revision", url).trim();
	}

	@Override
	public void fetchMeta(File dir, IElementKey key) throws RepositoryPluginException {
		export(path(key) + "/meta", key, dir);
	}

	@Override
	public void fetchProject(File destination, IElementKey key) throws RepositoryPluginException {
		export(path(key), key, destination);
	}

	@Override
	public FileFilter getFileFilter() {
		return f -> !".svn".equals(f.getName());
	}

	private static String path(IElementKey key) {
		if (key.getTag() != null)
			return "tags/" + key.getTag() + "/" + key.getName();
		return key.getBranch() + "/" + key.getName();
	}

	private void export(String path, IElementKey key, File dir) throws RepositoryPluginException {
		String revision = key.getRevision();
		if (revision == null || "head".equals(revision))
			revision = "HEAD";
		SvnCommand.run(logger, "export", "--force", "-q", "-r", revision, url + "/" + path, dir.getAbsolutePath());
	}

	/** The log names a repository by its url. */
	@Override
	public String toString() {
		return getUri();
	}

}
