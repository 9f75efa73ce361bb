/*
 * Checks the configuration classes: boolean expressions over configuration names parsed by
 * ConfExpr, mapping rules parsed by ConfMapping, and the equality and text forms of ConfMap. Every
 * map in a comparison is built through the confs helper.
 */
package dorriria.core.conf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import dorriria.base.DorriRiaException;

public class ConfTest {

	/**
	 * Adds the names to a ConfMap builder in the order given.
	 */
	private static ConfMap confs(String... names) {
		ConfMap.Builder b = new ConfMap.Builder();
		for (String n : names)
			b.add(n);
		return b.build();
	}

	@Test
	public void expressions() throws Exception {
		ConfMap ab = confs("a", "b");
		// A blank expression evaluates to true even against the empty map.
		assertTrue(ConfExpr.parse(" ").evaluate(ConfMap.EMPTY));
		// "&" binds tighter than "|"
		assertTrue(ConfExpr.parse("a|x&c").evaluate(ab));
		// With & binding tighter, this reads (x&a)|b, which is true because b is set though x is
		// not.
		assertTrue(ConfExpr.parse("x&a|b").evaluate(ab));
		// The parentheses override precedence: x|a is true but c is absent, so the whole is false.
		assertFalse(ConfExpr.parse("(x|a)&c").evaluate(ab));
		assertTrue(ConfExpr.parse("!(x|c) & !!a").evaluate(ab));
		// Each string is malformed: a dangling operator, an unclosed or unmatched parenthesis, or
		// two names with no operator between them; parse must throw DorriRiaException for every
		// one.
		for (String bad : new String[] { "a&", "(a|b", "a b", "a)" }) {
			try {
				ConfExpr.parse(bad);
				fail(bad);
			} catch (DorriRiaException e) {
				// expected
			}
		}
	}

	@Test
	public void mappingRules() throws Exception {
		ConfMapping m = ConfMapping.parse("a, q, x|b->y, c->z, ->w");
		// On the input {a,b}, a is kept and q is dropped as absent. x|b holds, so y is added; c
		// fails, so z is not; the empty condition adds w.
		assertEquals(confs("a", "y", "w"), m.evaluate(confs("a", "b")));
		// The * keeps each input name, here p and q, and then w is added.
		assertEquals(confs("p", "q", "w"), ConfMapping.parse("*,->w").evaluate(confs("p", "q")));
		assertEquals(ConfMap.EMPTY, ConfMapping.EMPTY.evaluate(confs("a")));
	}

	@Test
	public void confMapForms() throws Exception {
		ConfMap ba = confs("b", "a");
		assertEquals(confs("a", "b"), ba);
		assertEquals(confs("a", "b").hashCode(), ba.hashCode());
		assertEquals("a+b", ba.asDirectoryName());
		assertEquals("-a+b", ba.asFileTrailingPart());
		assertEquals("default", ConfMap.EMPTY.asDirectoryName());
		assertEquals("", ConfMap.EMPTY.asFileTrailingPart());
		// The JSON keeps the insertion order b,a while the directory and file forms are sorted,
		// yet fromJson still gives back an equal map.
		assertEquals("{\"confs\":[\"b\",\"a\"]}", ba.asJson());
		assertEquals(ba, ConfMap.fromJson(ba.asJson()));
	}
}
