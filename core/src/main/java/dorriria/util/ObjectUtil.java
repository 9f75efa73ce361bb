package dorriria.util;

/**
 * Null-safe object helpers.
 */
public class ObjectUtil {

	/** True when both are null or a.equals(b). */
	public static boolean areEqual(Object a, Object b) {
		if (a == null) return b == null;
		return a.equals(b);
	}

	/** The hash code, 0 for null. */
	public static int hashOf(Object o) {
		return (o == null) ? 0 : o.hashCode();
	}

	/** a unless it is null, else b. */
	public static <T> T coalesce(T a, T b) {
		return (a != null) ? a : b;
	}

}
