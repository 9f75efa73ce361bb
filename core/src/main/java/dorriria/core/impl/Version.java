package dorriria.core.impl;

import java.util.Objects;

/**
 * The version of an element: a tag, or a branch and revision. Its text form is the tag, or
 * {@code <branch>@<revision>}; {@link #fromString(String, Version)} reads it back.
 */
public final class Version {

	static final String HEAD = "head";
	static final String WORKING = "working";

	public static final Version TRUNK_HEAD = newRevision("trunk", HEAD);

	private final String branch;
	private final String revision;
	private final String tag;

	private Version(String branch, String revision, String tag) {
		this.branch = branch;
		this.revision = revision;
		this.tag = tag;
	}

	/** The revision on trunk. */
	public static Version newRevision(String revision) {
		return newRevision("trunk", revision);
	}

	public static Version newRevision(String branch, String revision) {
		return new Version(branch, revision, null);
	}

	public static Version newTag(String tag) {
		return new Version(null, null, tag);
	}

	/**
	 * Reads the text form: null or empty gives the default, text with "@" a revision version
	 * (split at the last "@"), anything else a tag.
	 */
	public static Version fromString(String s, Version defaultVersion) {
		if (s == null || s.isEmpty())
			return defaultVersion;
		int at = s.lastIndexOf('@');
		if (at >= 0)
			return newRevision(s.substring(0, at), s.substring(at + 1));
		return newTag(s);
	}

	/** Null for a tag version. */
	public String getBranch() {
		return branch;
	}

	/** Null for a tag version. */
	public String getRevision() {
		return revision;
	}

	/** Null for a revision version. */
	public String getTag() {
		return tag;
	}

	public boolean isTag() {
		return tag != null;
	}

	public boolean isHead() {
		return HEAD.equals(revision);
	}

	public boolean isWorking() {
		return WORKING.equals(revision);
	}

	/** Head and working versions move; tags and fixed revisions do not. */
	public boolean isMoving() {
		return isHead() || isWorking();
	}

	/** A tag's sub is the part after its first "/" ("1.0/p" has the sub "p"). */
	public boolean hasTagSub() {
		return tag != null && tag.indexOf('/') >= 0;
	}

	public Version withoutTagSub() {
		return newTag(tag.substring(0, tag.indexOf('/')));
	}

	/** The same branch at another revision. */
	public Version withRevision(String revision) {
		return newRevision(branch, revision);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Version))
			return false;
		Version v = (Version) o;
		return Objects.equals(branch, v.branch) && Objects.equals(revision, v.revision)
				&& Objects.equals(tag, v.tag);
	}

	@Override
	public int hashCode() {
		return Objects.hash(branch, revision, tag);
	}

	@Override
	public String toString() {
		if (tag != null)
			return tag;
		return branch + "@" + revision;
	}
}
