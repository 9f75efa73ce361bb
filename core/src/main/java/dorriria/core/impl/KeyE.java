/*
 * Immutable key of an element, compared by value over all five fields. The with and as methods
 * return new keys and leave this one unchanged. Because type takes part in equals and hashCode, an
 * untyped key from newUnversioned never equals a typed key with the same names. The text forms and
 * the subdirectory path are built from org, name and version, and a null version prints as "null".
 */
package dorriria.core.impl;

import java.io.File;
import java.util.Objects;

import dorriria.api.common.ElementType;
import dorriria.api.common.IElementKey;

/**
 * The key of an element: type (null when not yet known), universe, org, name and version (null
 * for unversioned keys).
 */
public final class KeyE implements IElementKey {

	public final ElementType type;
	public final String universe;
	public final String org;
	public final String name;
	public final Version version;

	public KeyE(ElementType type, String universe, String org, String name, Version version) {
		this.type = type;
		this.universe = universe;
		this.org = org;
		this.name = name;
		this.version = version;
	}

	/**
	 * With no version, getBranch, getRevision and getTag all return null, so any Exclude rule that
	 * sets one of those patterns fails to match this key.
	 */
	public static KeyE newUnversioned(String universe, String org, String name) {
		return new KeyE(null, universe, org, name, null);
	}

	public static KeyE newTagged(ElementType type, String universe, String org, String name, String tag) {
		return new KeyE(type, universe, org, name, Version.newTag(tag));
	}

	public KeyE withOrg(String org) {
		return new KeyE(type, universe, org, name, version);
	}

	public KeyE withType(ElementType type) {
		return new KeyE(type, universe, org, name, version);
	}

	public KeyE withVersion(Version version) {
		return new KeyE(type, universe, org, name, version);
	}

	/** This key with the given type and the working revision of the given branch. */
	public KeyE asWorking(ElementType type, String branch) {
		// A moving version: branch "dev" gives the version text "dev@working".
		return new KeyE(type, universe, org, name, Version.newRevision(branch, Version.WORKING));
	}

	public Version getVersion() {
		return version;
	}

	public String fullname() {
		return org + "." + name;
	}

	@Override
	public String fullnameAndVersion() {
		// For org "a" and name "b", tag "1.0" gives "a.b-1.0", and trunk at head gives
		// "a.b-trunk@head".
		return fullname() + "-" + version;
	}

	public String fullnameAndVersionAndUniverse() {
		return universe + ":" + fullnameAndVersion();
	}

	/** The name of this element's project directory in a workspace. */
	public String getDefaultWorkspaceName() {
		return name;
	}

	/** {@code <base>/<org>/<name>/<version>}; with a null base, the relative path. */
	public File getSubDirectory(File base) {
		// Tag "1.0" gives base/a/b/1.0, while a revision version adds an "@" segment such as
		// trunk@head.
		return new File(base, org + "/" + name + "/" + version);
	}

	@Override
	public String getOrg() {
		return org;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getBranch() {
		return version == null ? null : version.getBranch();
	}

	@Override
	public String getRevision() {
		return version == null ? null : version.getRevision();
	}

	@Override
	public String getTag() {
		return version == null ? null : version.getTag();
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof KeyE))
			return false;
		KeyE k = (KeyE) o;
		return type == k.type && Objects.equals(universe, k.universe) && Objects.equals(org, k.org)
				&& Objects.equals(name, k.name) && Objects.equals(version, k.version);
	}

	@Override
	public int hashCode() {
		return Objects.hash(type, universe, org, name, version);
	}

	@Override
	public String toString() {
		// The type and a colon come first only when the type is known.
		return (type == null ? "" : type + ":") + fullnameAndVersion();
	}
}
