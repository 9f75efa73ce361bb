/*
 * Represents one element under one expanded configuration, identified by a KeyC built from the
 * element key and the configuration subkey; equality and hashing use that key alone. Subclasses
 * supply releases, dependencies and project factories. This base caches the release map, the input
 * modification time and the build project. Workspace project creation is delegated to the owning
 * element, so all configurations share one project.
 */
package dorriria.core;

import dorriria.api.common.Scope;
import dorriria.base.DorriRiaException;
import dorriria.core.conf.ConfMap;
import dorriria.core.impl.ConfKey;
import dorriria.core.impl.KeyC;
import dorriria.util.FileUtil;
import dorriria.version.DorriRiaVersion;

import java.io.File;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Conf Element
 */
public abstract class ElementC<P extends Element> {

	public final KeyC key;

	public final P element;

	public final ConfMap configurationSelected;

	/**
	 * configurationSelected keeps the names as the caller chose them, while the subkey holds the
	 * expanded configuration.
	 */
	public ElementC(P element, ConfKey subKey,
			ConfMap configurationSelected) {
		this.key = new KeyC(element.key, subKey);
		this.element = element;
		this.configurationSelected = configurationSelected;
	}

	/**
	 * Compares the declaration's parsed format version with DorriRiaVersion._0_7, so the element
	 * must already be initialised.
	 */
	protected boolean is0_7() {
		if (element.getDeclaration().getDorriRiaVersion() == DorriRiaVersion._0_7)
			return true;
		return false;
	}

	// ----------------------------------------

	public abstract WorkspaceProject newEclipseProject();

	public abstract BuildProject newBuildProject();

	public abstract List<? extends ElementRelease> listReleases();

	public abstract ElementDeps getDependencies(Scope scope);

	// ----------------------------------------

	public ConfKey getSubKey() {
		return key.subkey;
	}

	public P getPart() {
		return element;
	}

	public ConfMap getConfiguration() {
		return key.subkey.conf;
	}

	public ConfMap getConfigurationSelected() {
		return configurationSelected;
	}

	// ----------------------------------------

	public ElementRelease<P> expectRelease(String artifact)
			throws DorriRiaException {
		// With no artifact named, the first release in listing order is the default; if there are
		// no releases at all, this fails instead.
		if (artifact == null) {
			if (getReleases().size() == 0)
				throw DorriRiaException.newConfProblem(
						"No default artifact, because there are no released artifacts: " + this);
			else
				artifact = getReleases().keySet().iterator().next();
		}
		ElementRelease<P> r = getRelease(artifact);
		if (r == null)
			throw DorriRiaException.newConfProblem(
					"No such released artifact '" + artifact + "': " + this);
		return r;
	}

	public ElementRelease<P> getRelease(String artifact) {
		return getReleases().get(artifact);
	}

	private Map<String, ElementRelease<P>> releases;

	/**
	 * Built lazily from listReleases in listing order and keyed by artifact. A repeated artifact
	 * name keeps its first position, but the later release replaces the earlier one.
	 */
	public Map<String, ElementRelease<P>> getReleases() {
		if (releases == null) {
			List<? extends ElementRelease> rs = listReleases();
			releases = new LinkedHashMap<>(rs.size());
			for (ElementRelease r : rs)
				releases.put(r.artifact, r);
		}
		return releases;
	}

	public Collection<ElementRelease> iterateReleases() {
		return (Collection) getReleases().values();
	}

	// ----------------------------------------

	private Long lastModificationOfInput = null;

	/**
	 * Computed once, with the scope of the first call, and returned for every later call whatever
	 * the scope. The value is the newest of the dependencies and, for source elements, the
	 * element's sources and meta files.
	 */
	public long lastModificationOfInput(Scope scope) {
		if (lastModificationOfInput == null) {
			long r = getDependencies(scope).lastModified();
			if (element.isSource())
				r = Math.max(r, element.lastModificationOfSource());
			lastModificationOfInput = r;
		}
		return lastModificationOfInput;
	}

	public long lastModification(Scope scope) {
		long r = lastModificationOfInput(scope);
		// The release directory is included, so existing outputs raise the result.
		r = Math.max(r, FileUtil.deepLastModified(getReleaseDirectory()));
		return r;
	}

	// ----------------------------------------

	@Override
	public int hashCode() {
		return key.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ElementC))
			return false;
		ElementC b = (ElementC) obj;
		return key.equals(b.key);
	}

	@Override
	public String toString() {
		return key.toString();
	}

	// ----------------------------------------

	public File getReleaseDirectory() {
		// Each configuration gets its own subdirectory of the element's release directory, named
		// from the expanded configuration.
		return new File(getPart().getReleaseDirectory(),
				getConfiguration().asDirectoryName());
	}

	// ----------------------------------------

	public BuildProject<P> build;

	public WorkspaceProject<P> eclipse;

	public BuildProject<P> createBuildProject() {
		// Always creates a new build project and replaces the stored one, whereas
		// getOrCreateBuildProject reuses it.
		return build = newBuildProject();
	}

	public WorkspaceProject<P> createEclipseProject() {
		// Fails with an Error when another configuration already owns the element's workspace
		// project.
		return eclipse = element.createEclipseProject(this);
	}

	public WorkspaceProject getWorkspaceProject() {
		return eclipse;
	}

	public BuildProject<P> getOrCreateBuildProject() {
		if (build == null)
			return build = newBuildProject();
		else
			return build;
	}

}
