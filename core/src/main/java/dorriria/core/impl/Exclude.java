package dorriria.core.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import dorriria.xml.CmnXml;

/**
 * A set of rules that exclude elements by key; a key is excluded when any rule matches it.
 */
public final class Exclude {

	/** Excludes nothing. */
	public static final Exclude NONE = new Exclude(Collections.<Rule>emptyList());

	/** Excludes everything. */
	public static final Exclude ALL = newExclude(new Rule(null, null, null, null, null));

	private final List<Rule> rules;

	private Exclude(List<Rule> rules) {
		this.rules = rules;
	}

	public static Exclude newExclude(Rule... rules) {
		return new Exclude(Arrays.asList(rules));
	}

	/** The excludes of a meta file; null gives NONE. */
	public static Exclude newExclude(List<CmnXml.Exclude> excludes) {
		if (excludes == null)
			return NONE;
		List<Rule> rules = new ArrayList<Rule>(excludes.size());
		for (CmnXml.Exclude x : excludes)
			rules.add(new Rule(x.org, x.name, x.branch, x.revision, x.tag));
		return new Exclude(rules);
	}

	/** Excludes what either excludes. */
	public static Exclude combine(Exclude a, Exclude b) {
		List<Rule> rules = new ArrayList<Rule>(a.rules);
		rules.addAll(b.rules);
		return new Exclude(rules);
	}

	public boolean match(KeyE key) {
		for (Rule r : rules) {
			if (r.match(key))
				return true;
		}
		return false;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Exclude && rules.equals(((Exclude) o).rules);
	}

	@Override
	public int hashCode() {
		return rules.hashCode();
	}

	/**
	 * Patterns for org, name, branch, revision and tag; null matches any value, and "*" stands for
	 * any text within a pattern ("api.*").
	 */
	public static final class Rule {

		private final String[] patterns;

		public Rule(String org, String name, String branch, String revision, String tag) {
			this.patterns = new String[] { org, name, branch, revision, tag };
		}

		boolean match(KeyE key) {
			String[] values = { key.org, key.name, key.getBranch(), key.getRevision(), key.getTag() };
			for (int i = 0; i < patterns.length; i++) {
				if (patterns[i] != null && (values[i] == null || !matches(patterns[i], values[i])))
					return false;
			}
			return true;
		}

		private static boolean matches(String pattern, String value) {
			String[] parts = pattern.split("\\*", -1);
			for (int i = 0; i < parts.length; i++)
				parts[i] = Pattern.quote(parts[i]);
			return value.matches(String.join(".*", parts));
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof Rule && Arrays.equals(patterns, ((Rule) o).patterns);
		}

		@Override
		public int hashCode() {
			return Arrays.hashCode(patterns);
		}
	}
}
