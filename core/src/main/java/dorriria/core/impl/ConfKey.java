package dorriria.core.impl;

import dorriria.core.conf.ConfMap;

/**
 * The configuration part of a configured element's key: the configuration and the excludes it
 * was selected with.
 */
public final class ConfKey {

	public static final ConfKey DEFAULT = new ConfKey(ConfMap.EMPTY);

	public final ConfMap conf;
	public final Exclude exclude;

	public ConfKey(ConfMap conf) {
		this(conf, Exclude.NONE);
	}

	public ConfKey(ConfMap conf, Exclude exclude) {
		this.conf = conf;
		this.exclude = exclude;
	}

	/** A comma-separated list of configuration names; blanks are ignored, null is empty. */
	public ConfKey(String confs) {
		this(parse(confs));
	}

	private static ConfMap parse(String confs) {
		if (confs == null)
			return ConfMap.EMPTY;
		ConfMap.Builder b = new ConfMap.Builder();
		for (String c : confs.split(",")) {
			c = c.trim();
			if (!c.isEmpty())
				b.add(c);
		}
		return b.build();
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ConfKey))
			return false;
		ConfKey k = (ConfKey) o;
		return conf.equals(k.conf) && exclude.equals(k.exclude);
	}

	@Override
	public int hashCode() {
		return 31 * conf.hashCode() + exclude.hashCode();
	}

	@Override
	public String toString() {
		return String.valueOf(conf);
	}
}
