// Stand-in for the public repository's repo.svn plug-in: a Subversion working copy.
package dorriria.stubs.repo.svn;

import dorriria.api.log.ILogger;
import dorriria.api.repo.AbstractWorkingCopy;
import dorriria.api.repo.IRepository;
import dorriria.api.repo.RepositoryPluginException;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A project directory checked out of a Subversion repository.
 */
class SvnWorkingCopy extends AbstractWorkingCopy {

	private final File dir;

	private final String branch;

	private final SvnSourceRepository repository;

	private final ILogger logger;

	SvnWorkingCopy(File dir, String branch, SvnSourceRepository repository, ILogger logger) {
		this.dir = dir;
		this.branch = branch;
		this.repository = repository;
		this.logger = logger;
	}

	@Override
	public String getBranch() {
		return branch;
	}

	@Override
	public IRepository getRepository() {
		return repository;
	}

	/**
	 * Merges the patterns into the directory's svn:ignore property. The method declares no
	 * exception, so an svn failure is thrown unchecked, wrapping the RepositoryPluginException.
	 */
	@Override
	public void addIgnores(List<String> patterns) {
		String path = dir.getAbsolutePath();
		try {
			String current;
			try {
				current = SvnCommand.run(logger, "propget", "svn:ignore", path);
			} catch (RepositoryPluginException e) {
				// W200017: the property is not set yet
				if (e.getMessage() == null || !e.getMessage().contains("W200017"))
					throw e;
				current = "";
			}
			Set<String> lines = new LinkedHashSet<String>();
			for (String line : current.split("\\r?\\n")) {
				if (!line.trim().isEmpty())
					lines.add(line.trim());
			}
			if (lines.addAll(patterns))
				SvnCommand.run(logger, "propset", "svn:ignore", String.join("\n", lines) + "\n", path);
		} catch (RepositoryPluginException e) {
			throw new RuntimeException(e);
		}
	}

}
