package dorriria.core.conf;

import dorriria.base.DorriRiaException;

/**
 * A condition on a configuration: names, "!x", "a&amp;b", "a|b" and parentheses, where "&amp;"
 * binds tighter than "|". A name holds when the configuration contains it.
 */
public abstract class ConfExpr {

	/** Holds for every configuration. */
	public static final ConfExpr TRUE = new ConfExpr() {
		@Override
		public boolean evaluate(ConfMap confs) {
			return true;
		}
	};

	public abstract boolean evaluate(ConfMap confs);

	/**
	 * Null or blank text gives TRUE. A syntax error is a configuration problem.
	 */
	public static ConfExpr parse(String s) throws DorriRiaException {
		if (s == null || s.trim().isEmpty())
			return TRUE;
		Parser p = new Parser(s);
		ConfExpr r = p.or();
		if (p.peek() != 0)
			throw p.error();
		return r;
	}

	/** The condition that the configuration contains name. */
	static ConfExpr name(final String name) {
		return new ConfExpr() {
			@Override
			public boolean evaluate(ConfMap confs) {
				return confs.asCollection().contains(name);
			}
		};
	}

	private static ConfExpr negate(final ConfExpr e) {
		return new ConfExpr() {
			@Override
			public boolean evaluate(ConfMap confs) {
				return !e.evaluate(confs);
			}
		};
	}

	private static ConfExpr both(final ConfExpr a, final ConfExpr b) {
		return new ConfExpr() {
			@Override
			public boolean evaluate(ConfMap confs) {
				return a.evaluate(confs) && b.evaluate(confs);
			}
		};
	}

	private static ConfExpr either(final ConfExpr a, final ConfExpr b) {
		return new ConfExpr() {
			@Override
			public boolean evaluate(ConfMap confs) {
				return a.evaluate(confs) || b.evaluate(confs);
			}
		};
	}

	/**
	 * Recursive descent: or := and ("|" and)*, and := unary ("&amp;" unary)*,
	 * unary := "!" unary | "(" or ")" | name.
	 */
	private static class Parser {

		private static final String OPERATORS = "!&|(),";

		private final String s;
		private int pos;

		Parser(String s) {
			this.s = s;
		}

		/** The next non-blank character, or 0 at the end. */
		char peek() {
			while (pos < s.length() && Character.isWhitespace(s.charAt(pos)))
				pos++;
			return pos < s.length() ? s.charAt(pos) : 0;
		}

		DorriRiaException error() {
			return DorriRiaException.newConfProblem("Syntax error in configuration expression '" + s
					+ "' at position " + pos);
		}

		ConfExpr or() throws DorriRiaException {
			ConfExpr r = and();
			while (peek() == '|') {
				pos++;
				r = either(r, and());
			}
			return r;
		}

		ConfExpr and() throws DorriRiaException {
			ConfExpr r = unary();
			while (peek() == '&') {
				pos++;
				r = both(r, unary());
			}
			return r;
		}

		ConfExpr unary() throws DorriRiaException {
			char c = peek();
			if (c == '!') {
				pos++;
				return negate(unary());
			}
			if (c == '(') {
				pos++;
				ConfExpr r = or();
				if (peek() != ')')
					throw error();
				pos++;
				return r;
			}
			int start = pos;
			while (pos < s.length() && !Character.isWhitespace(s.charAt(pos))
					&& OPERATORS.indexOf(s.charAt(pos)) < 0)
				pos++;
			if (pos == start)
				throw error();
			return name(s.substring(start, pos));
		}
	}
}
