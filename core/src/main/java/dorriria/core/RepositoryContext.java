/*
 * Wraps the repository located for an element, may be null, and turns its absence or wrong kind
 * into errors that name the element. It also fetches element meta-data into a version directory
 * under a work marker, and decides whether an element is source or binary. The nested Source
 * variant pins a source repository to a revision. That revision is kept in the context's upstream
 * revisions map, keyed by repository URI, where the WORKSPACE value marks a dependency that
 * follows the workspace head.
 */
package dorriria.core;

import dorriria.api.repo.AbstractSourceRepository;
import dorriria.api.repo.IRepository;
import dorriria.api.repo.RepositoryPluginException;
import dorriria.base.DorriRiaException;
import dorriria.core.impl.DorriRiaUtil;
import dorriria.core.impl.KeyE;
import dorriria.core.util.WorkMarker;

import java.io.File;
import java.util.Map;

/**
 * Holds the repository for an element, which may be null; the expect methods turn a missing or
 * wrong-kind repository into an DorriRiaException naming the element.
 */
public class RepositoryContext
{
	/**
	 * May be null when no repository was located; expectRepo and determineNature each handle that
	 * case.
	 */
	public final IRepository repo;

	public RepositoryContext ( IRepository repo ) {
		this.repo = repo;
	}

	public IRepository expectRepo ( KeyE key ) throws DorriRiaException {
		if ( repo == null )
			throw DorriRiaException.newConfProblem("Repository cannot be located for element: " + key);
		return repo;
	}

	/**
	 * Goes through expectRepo first, so a null repository yields the configuration error rather
	 * than the bad-request one.
	 */
	public AbstractSourceRepository expectSourceRepo ( KeyE key ) throws DorriRiaException {
		IRepository r = expectRepo(key);
		if ( ! (r instanceof AbstractSourceRepository) )
			throw DorriRiaException.newBadRequest("Not a source repository for element '" + key + "': " + r.getUri());
		return ((AbstractSourceRepository) r);
	}

	public void fetchMeta ( KeyE key, File dir4version ) throws DorriRiaException {
		File dir4meta = new File(dir4version, "meta");
		WorkMarker marker = new WorkMarker(dir4meta);
		// When the marker reports complete, the meta directory is left as it is and nothing is
		// fetched.
		if ( ! marker.isComplete() ) {
			// need to fetch meta
			IRepository repo = expectRepo(key);
			// The marker is created before the fetch and removed only after the fetch returns, so
			// a failed fetch leaves it in place for the next call to see.
			marker.create();
			try {
				repo.fetchMeta(dir4meta, key);
			} catch ( RepositoryPluginException e ) {
				throw DorriRiaException.newRepoIssue("Could not fetch meta for '" + key + "'", e);
			}
			marker.remove();
		}
	}

	public ElementNature determineNature ( KeyE key, File dir4version ) throws DorriRiaException {
		// A located repository decides by its kind alone; the local directories are consulted only
		// when it is null.
		if ( repo != null )
			if ( repo instanceof AbstractSourceRepository )
				return ElementNature.source;
			else
				return ElementNature.binary;
		// without a repository, the nature is derived from the local directories
		if ( new File(dir4version, "project").exists() )
			return ElementNature.source;
		// Checked after the project directory, so a version directory holding both is treated as
		// source.
		if ( new File(dir4version, "release").exists() )
			return ElementNature.binary;
		throw DorriRiaException.newConfProblem(
			"Cannot determine element nature (repository unknown, no project dir, no release dir): "
				+ dir4version);
	}

	public String toString() {
		return "" + repo;
	}

	public static class Source extends RepositoryContext
	{
		/**
		 * Context of the element owning this repository; its upstream revisions map and workspace
		 * flag drive revision fixing.
		 */
		final DorriRiaContext context;
		private final String name;
		/**
		 * Cached revision, filled lazily from the upstream map; null until found, and may hold
		 * WORKSPACE.
		 */
		private String fixedRevision;

		public Source ( DorriRiaContext context, String name, AbstractSourceRepository repository )
		{
			super(repository);
			this.context = context;
			this.name = name;
		}

		public AbstractSourceRepository getRepository() {
			return (AbstractSourceRepository) repo;
		}

		public String expectFixedRevision() throws DorriRiaException {
			// Only a null cache triggers the lookup, so a missing entry is looked up again on
			// every call.
			if ( fixedRevision == null ) {
				String repoUrl = getRepository().getUri();
				Map<String, String> upstreamRevisions = context.getUpstreamRevisions();
				fixedRevision = upstreamRevisions.get(repoUrl);
			}
			if ( fixedRevision == null )
				throw DorriRiaException.newConfProblem("Upstream dependency not fixed to a revision: "
					+ this + "-" + name);
			// WORKSPACE marks a dependency that follows the workspace rather than a concrete
			// revision, so callers needing one get a configuration error.
			if ( fixedRevision.equals(WORKSPACE) )
				throw DorriRiaException.newConfProblem("Upstream dependency fixed to workspace: "
					+ this + "-" + name);
			return fixedRevision;
		}

		/**
		 * For workspace elements, the first call records the workspace head revision, unless the
		 * stored entry is WORKSPACE. A WORKSPACE entry resolves to the current head on every call
		 * and is never replaced by a revision. Other elements need an already fixed revision.
		 */
		public String getUpdatedFixedRevision ( RepositoryRef ref, DorriRiaContext from, KeyE dkey )
			throws DorriRiaException
		{
			// Non-workspace elements fall through to expectFixedRevision, which never resolves a
			// head revision.
			if ( this.context.element.isWorkspace() ) {
				if ( fixedRevision == null
					&& WORKSPACE.equals(context.getUpstreamRevisions().get(getRepository().getUri())) )
					fixedRevision = WORKSPACE;
				if ( fixedRevision == null ) {
					DorriRia dorriria = from.element.dorriria;
					// The head revision is taken through the requesting context's DorriRia, then
					// stored by writeFixedRevision, which also fills the cache.
					String latest = dorriria.getWorkspaceHeadRevision(getRepository());
					writeFixedRevision(from, dkey, latest);
					dorriria.logger.log("  head revision of '" + ref.name + "' -> " + latest);
				} else
				if ( fixedRevision.equals(WORKSPACE) ) {
					return DorriRiaUtil.expectHeadRevision(getRepository());
				}
				return fixedRevision;
			}
			return expectFixedRevision();
		}

		/**
		 * Already WORKSPACE means nothing to write; otherwise writeFixedRevision throws for a
		 * non-workspace element whose stored entry differs.
		 */
		public void setFixedRevisionToWorkspace ( DorriRiaContext from, KeyE key )
			throws DorriRiaException
		{
			if ( WORKSPACE.equals(fixedRevision) )
				return;
			writeFixedRevision(from, key, WORKSPACE);
		}
		private void writeFixedRevision ( DorriRiaContext from, KeyE dkey, String latest )
			throws DorriRiaException
		{
			String repoUrl = getRepository().getUri();
			Map<String, String> upstreamRevisions = context.getUpstreamRevisions();
			String latestPreviously = upstreamRevisions.get(repoUrl);
			// An equal stored entry needs no write, which lets non-workspace elements pass when
			// the value already matches; latest must be non-null since equals is called on it.
			if ( ! latest.equals(latestPreviously) ) {
				if ( this.context.element.isWorkspace() ) {
					upstreamRevisions.put(repoUrl, latest);
					// The changed map is handed back to the context so later lookups of this
					// repository URI see the new value.
					this.context.updateUpstreamRevisions(upstreamRevisions);
				} else
					throw DorriRiaException.newInternalError("Cannot update revision for '" + dkey + "' "
						+ latestPreviously + "->" + latest);
			}
			fixedRevision = latest;
		}
	}

	/**
	 * Sentinel stored in the upstream revisions map and in fixedRevision, meaning the dependency
	 * tracks the workspace head.
	 */
	private static final String WORKSPACE = "workspace";
}
