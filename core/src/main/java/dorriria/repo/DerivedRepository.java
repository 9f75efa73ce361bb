package dorriria.repo;

import dorriria.api.common.IConfiguration;
import dorriria.api.common.IElementKey;
import dorriria.api.repo.AbstractReleaseRepository;
import dorriria.api.repo.RepositoryPluginException;

import java.io.File;

/**
 * A release repository that hands every request on to another one after passing its key through
 * check(), which subclasses override to refuse or rewrite keys.
 */
public class DerivedRepository extends AbstractReleaseRepository {
	private final AbstractReleaseRepository repository;

	public DerivedRepository(AbstractReleaseRepository repository) {
		this.repository = repository;
	}

	/**
	 * The key to hand on; the key itself unless a subclass says otherwise.
	 */
	protected IElementKey check(IElementKey key) throws RepositoryPluginException {
		return key;
	}

	@Override
	public String getUri() {
		return repository.getUri();
	}

	@Override
	public String getUniverse() {
		return repository.getUniverse();
	}

	@Override
	public void fetchMeta(File dir, IElementKey key) throws RepositoryPluginException {
		repository.fetchMeta(dir, check(key));
	}

	@Override
	public void fetchModuleRelease(File targetModuleFolder, IElementKey key, IConfiguration configuration,
			String content) throws RepositoryPluginException {
		repository.fetchModuleRelease(targetModuleFolder, check(key), configuration, content);
	}

	@Override
	public void fetchComponentRelease(File targetFolder, IElementKey key, String verifiedId)
			throws RepositoryPluginException {
		repository.fetchComponentRelease(targetFolder, check(key), verifiedId);
	}
}
