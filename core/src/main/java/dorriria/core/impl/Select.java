package dorriria.core.impl;

/**
 * One element selected for a release run: the repository source (may be null), the configured
 * key and the artifact asked for.
 */
public final class Select {

	public final String source;
	public final KeyC key;
	public final String artifact;

	public Select(String source, KeyC key, String artifact) {
		this.source = source;
		this.key = key;
		this.artifact = artifact;
	}
}
