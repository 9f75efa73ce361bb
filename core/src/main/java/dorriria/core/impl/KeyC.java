package dorriria.core.impl;

import java.util.Objects;

import dorriria.core.conf.ConfMap;

/**
 * The key of a configured element: the element key and its configuration key.
 */
public final class KeyC {

	public final KeyE ekey;
	public final ConfKey subkey;

	public KeyC(KeyE ekey, ConfKey subkey) {
		this.ekey = ekey;
		this.subkey = subkey;
	}

	/** The element in the given configuration, with no excludes. */
	public KeyC(KeyE ekey, ConfMap conf) {
		this(ekey, new ConfKey(conf));
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof KeyC))
			return false;
		KeyC k = (KeyC) o;
		return ekey.equals(k.ekey) && subkey.equals(k.subkey);
	}

	@Override
	public int hashCode() {
		return Objects.hash(ekey, subkey);
	}

	@Override
	public String toString() {
		return ekey + " " + subkey;
	}
}
