package dorriria.core.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import dorriria.base.DorriRiaException;

/**
 * A file name pattern: literal text with "{prefix|var}" parts, each giving prefix and the
 * model's value of var when that value is non-empty, and nothing otherwise.
 * "app{-|confs}{-|version}.zip" gives "app-linux-1.0.zip" or, with no confs, "app-1.0.zip".
 */
public class NameTemplate {

	/** A literal when var is null. */
	private static final class Part {
		final String text;
		final String var;

		Part(String text, String var) {
			this.text = text;
			this.var = var;
		}
	}

	private final List<Part> parts;

	private NameTemplate(List<Part> parts) {
		this.parts = parts;
	}

	/**
	 * An unclosed "{" or a part without "|" is a configuration problem.
	 */
	public static NameTemplate parse(String s) throws DorriRiaException {
		List<Part> parts = new ArrayList<Part>();
		int pos = 0;
		while (pos < s.length()) {
			int open = s.indexOf('{', pos);
			if (open < 0) {
				parts.add(new Part(s.substring(pos), null));
				break;
			}
			if (open > pos)
				parts.add(new Part(s.substring(pos, open), null));
			int close = s.indexOf('}', open);
			int bar = s.indexOf('|', open);
			if (close < 0 || bar < 0 || bar > close)
				throw DorriRiaException.newConfProblem("Bad name template: " + s);
			parts.add(new Part(s.substring(open + 1, bar), s.substring(bar + 1, close)));
			pos = close + 1;
		}
		return new NameTemplate(parts);
	}

	public String apply(Map<String, String> model) {
		StringBuilder r = new StringBuilder();
		for (Part p : parts) {
			if (p.var == null) {
				r.append(p.text);
			} else {
				String v = model.get(p.var);
				if (v != null && !v.isEmpty())
					r.append(p.text).append(v);
			}
		}
		return r.toString();
	}
}
