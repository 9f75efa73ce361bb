package dorriria.util;

import java.util.Collection;

/**
 * String helpers.
 */
public class StringUtil {

	/** True for null and for "". */
	public static boolean isEmptyString(String s) {
		return s == null || s.isEmpty();
	}

	/** The items' texts with sep between them. */
	public static String join(String sep, Collection<?> items) {
		StringBuilder r = new StringBuilder();
		boolean first = true;
		for (Object o : items) {
			if (!first) r.append(sep);
			r.append(o);
			first = false;
		}
		return r.toString();
	}

	/** s padded with spaces on the right to width characters; a longer s is left whole. */
	public static String rpad(int width, String s) {
		StringBuilder r = new StringBuilder(s);
		while (r.length() < width) r.append(' ');
		return r.toString();
	}

}
