/*
 * Names a repository for a context and resolves it lazily through the subclass's locateRepository.
 * The result is wrapped once in a RepositoryContext, or in its Source variant for source
 * repositories. It also carries a default org and version for elements that refer to it, and maps
 * the repository's universe to the directory kind used for its elements.
 */
package dorriria.core;

import dorriria.api.repo.AbstractSourceRepository;
import dorriria.api.repo.IRepository;
import dorriria.base.DorriRiaException;
import dorriria.core.impl.Version;

public abstract class RepositoryRef
{
	public final dorriria.core.DorriRiaContext context;

	public boolean isLocal() {
		// Recognised only by the exact name "local".
		return "local".equals(name);
	}

	public final String name;
	private RepositoryContext repositoryContext;
	private String defaultOrg;
	private Version defaultVersion;

	RepositoryRef ( dorriria.core.DorriRiaContext context, String name, String defaultOrg ) {
		this(context, name);
		this.defaultOrg = defaultOrg;
	}

	public RepositoryRef ( dorriria.core.DorriRiaContext context, String name ) {
		this.context = context;
		this.name = name;
	}

	/**
	 * Called only from getContext, and only while no context has been cached; may return null.
	 */
	protected abstract IRepository locateRepository () throws DorriRiaException;

	private IRepository getRepository() throws DorriRiaException {
		return getContext().repo;
	}

	/**
	 * Throws a configuration error naming this repository when no org was given through the
	 * constructor or the setter.
	 */
	public String expectDefaultOrg() throws DorriRiaException {
		if ( defaultOrg == null )
			throw DorriRiaException.newConfProblem("\"org\" must be specified for repository: " + name);
		return defaultOrg;
	}

	public String getDefaultOrg() {
		return defaultOrg;
	}

	public void setDefaultOrg ( String defaultOrg ) {
		this.defaultOrg = defaultOrg;
	}

	public Version getDefaultVersion() {
		return defaultVersion;
	}

	public void setDefaultVersion ( Version defaultVersion ) {
		this.defaultVersion = defaultVersion;
	}

	public String getUniverse () throws DorriRiaException {
		IRepository repo = getRepository();
		if ( repo == null )
			return "project";
		String universe = repo.getUniverse();
		// The "dorriria" universe is split by repository kind, matching the nature rules in
		// RepositoryContext.
		if ( "dorriria".equals(universe) )
			// the "dorriria" universe is split by repository kind
			if ( repo instanceof AbstractSourceRepository )
				return "project";
			else
				return "release";
		return universe;
	}

	public dorriria.core.RepositoryContext getContext () throws DorriRiaException {
		// A null repository fails the instanceof test and gets a plain context holding null; since
		// the result is cached, locateRepository runs once unless it throws.
		if ( repositoryContext == null ) {
			IRepository repo = locateRepository();
			if ( repo instanceof AbstractSourceRepository )
				repositoryContext = new dorriria.core.RepositoryContext.Source(context, name, (AbstractSourceRepository) repo);
			else
				repositoryContext = new dorriria.core.RepositoryContext(repo);
		}
		return repositoryContext;
	}

	public String toString() {
		return context + "--" + name;
	}
}
