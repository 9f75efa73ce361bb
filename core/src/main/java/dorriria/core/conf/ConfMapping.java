package dorriria.core.conf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import dorriria.base.DorriRiaException;

/**
 * Maps the configuration of an element to the configuration of one it uses. The text form is a
 * comma-separated list of rules, each one of "*" (every input name), "name" (name when the input
 * has it), "expr-&gt;name" (name when expr holds) and "-&gt;name" (always name); the result is the
 * union of what the rules give.
 */
public final class ConfMapping {

	/** Maps every configuration to ConfMap.EMPTY. */
	public static final ConfMapping EMPTY = new ConfMapping(Collections.<Rule>emptyList());

	/** A target of null stands for every input name ("*"). */
	private static final class Rule {
		final ConfExpr cond;
		final String target;

		Rule(ConfExpr cond, String target) {
			this.cond = cond;
			this.target = target;
		}
	}

	private final List<Rule> rules;

	private ConfMapping(List<Rule> rules) {
		this.rules = rules;
	}

	/** The mapping that gives confs whatever the input. */
	public static ConfMapping newConstant(ConfMap confs) {
		List<Rule> rules = new ArrayList<Rule>();
		for (String c : confs)
			rules.add(new Rule(ConfExpr.TRUE, c));
		return new ConfMapping(rules);
	}

	/**
	 * Blank rules are skipped, so null or blank text gives EMPTY. A syntax error is a configuration
	 * problem.
	 */
	public static ConfMapping parse(String s) throws DorriRiaException {
		List<Rule> rules = new ArrayList<Rule>();
		if (s != null) {
			for (String rule : s.split(",")) {
				rule = rule.trim();
				if (rule.isEmpty())
					continue;
				if (rule.equals("*")) {
					rules.add(new Rule(ConfExpr.TRUE, null));
					continue;
				}
				int arrow = rule.indexOf("->");
				if (arrow < 0) {
					rules.add(new Rule(ConfExpr.name(rule), rule));
					continue;
				}
				String target = rule.substring(arrow + 2).trim();
				if (target.isEmpty())
					throw DorriRiaException.newConfProblem("No name after '->' in configuration mapping '"
							+ s + "'");
				rules.add(new Rule(ConfExpr.parse(rule.substring(0, arrow)), target));
			}
		}
		return new ConfMapping(rules);
	}

	public ConfMap evaluate(ConfMap confs) {
		ConfMap.Builder b = new ConfMap.Builder();
		for (Rule r : rules) {
			if (r.target == null)
				b.addAll(confs);
			else if (r.cond.evaluate(confs))
				b.add(r.target);
		}
		return b.build();
	}
}
