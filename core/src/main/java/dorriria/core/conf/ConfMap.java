package dorriria.core.conf;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import dorriria.api.common.IConfiguration;
import dorriria.util.JSONUtil;
import dorriria.util.StringUtil;

/**
 * An immutable, insertion-ordered set of configuration names. Equality is set equality, so a
 * ConfMap can serve as a map key whatever order its names were added in.
 */
public final class ConfMap implements IConfiguration, Iterable<String> {

	public static final ConfMap EMPTY = new ConfMap(Collections.<String>emptySet());

	private final Set<String> names;

	private ConfMap(Set<String> names) {
		this.names = names;
	}

	/**
	 * Collects names in the order they are first added.
	 */
	public static class Builder {

		private final Set<String> names = new LinkedHashSet<String>();

		public void add(String name) {
			names.add(name);
		}

		public void addAll(ConfMap confs) {
			names.addAll(confs.names);
		}

		public void removeAll(ConfMap confs) {
			names.removeAll(confs.names);
		}

		public ConfMap build() {
			if (names.isEmpty())
				return EMPTY;
			return new ConfMap(Collections.unmodifiableSet(new LinkedHashSet<String>(names)));
		}
	}

	public Collection<String> asCollection() {
		return names;
	}

	@Override
	public Iterator<String> iterator() {
		return names.iterator();
	}

	public boolean isEmpty() {
		return names.isEmpty();
	}

	/**
	 * "default" when empty, else the names sorted and joined with "+".
	 */
	@Override
	public String asDirectoryName() {
		if (names.isEmpty())
			return "default";
		return StringUtil.join("+", new TreeSet<String>(names));
	}

	/**
	 * "" when empty, else "-" and the sorted names joined with "+".
	 */
	public String asFileTrailingPart() {
		if (names.isEmpty())
			return "";
		return "-" + asDirectoryName();
	}

	/**
	 * The form {"confs":["a","b"]}, read back by fromJson.
	 */
	public String asJson() throws IOException {
		StringWriter w = new StringWriter();
		JSONUtil.writeObject(w, Collections.singletonMap("confs", new ArrayList<String>(names)));
		return w.toString();
	}

	public static ConfMap fromJson(String json) throws IOException {
		Map<?, ?> m = JSONUtil.readMap(json);
		Builder b = new Builder();
		for (Object c : (List<?>) m.get("confs"))
			b.add((String) c);
		return b.build();
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ConfMap && names.equals(((ConfMap) o).names);
	}

	@Override
	public int hashCode() {
		return names.hashCode();
	}

	/**
	 * The names in insertion order, comma-separated: the text form that a conf list is parsed from.
	 */
	@Override
	public String toString() {
		return StringUtil.join(",", names);
	}
}
