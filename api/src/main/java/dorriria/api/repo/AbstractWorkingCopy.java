package dorriria.api.repo;

import java.util.List;

/**
 * A project directory checked out of a repository.
 */
public abstract class AbstractWorkingCopy {

	/**
	 * Null stands for the trunk.
	 */
	public abstract String getBranch();

	public abstract IRepository getRepository();

	public abstract void addIgnores(List<String> patterns);

}
