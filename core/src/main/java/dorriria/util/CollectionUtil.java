package dorriria.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Shorthands for building collections.
 */
public class CollectionUtil {

	/** Immutable. */
	@SuppressWarnings("rawtypes")
	public static final List EMPTY_LIST = Collections.EMPTY_LIST;

	/** Immutable. */
	@SuppressWarnings("rawtypes")
	public static final Map EMPTY_MAP = Collections.EMPTY_MAP;

	/** Immutable. */
	@SuppressWarnings("rawtypes")
	public static final Set EMPTY_SET = Collections.EMPTY_SET;

	/** A filter over values of T. */
	public interface Filter<T> {
		boolean accept(T t);
	}

	/** A new modifiable list of the items, in order. */
	@SafeVarargs
	public static <T> List<T> newList(T... items) {
		List<T> r = new ArrayList<T>(items.length);
		Collections.addAll(r, items);
		return r;
	}

	/** A new modifiable set of the items, in the order given, without duplicates. */
	@SafeVarargs
	public static <T> Set<T> newSet(T... items) {
		Set<T> r = new LinkedHashSet<T>(items.length);
		Collections.addAll(r, items);
		return r;
	}

	/**
	 * A new modifiable map from keys and values given in turn: key1, value1, key2, value2, ...;
	 * it keeps their order.
	 */
	@SuppressWarnings("unchecked")
	public static <K, V> Map<K, V> newMap(Object... keysAndValues) {
		Map<K, V> r = new LinkedHashMap<K, V>(keysAndValues.length / 2);
		for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
			r.put((K) keysAndValues[i], (V) keysAndValues[i + 1]);
		}
		return r;
	}

	/** The elements of a, then those of b, taken now. */
	public static <T> Iterable<T> concat(Iterable<? extends T> a, Iterable<? extends T> b) {
		List<T> r = new ArrayList<T>();
		for (T t : a) r.add(t);
		for (T t : b) r.add(t);
		return r;
	}

	/** Immutable. */
	public static <T> List<T> singletonList(T item) {
		return Collections.singletonList(item);
	}

}
