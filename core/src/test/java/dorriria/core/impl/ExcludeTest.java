/*
 * Checks how Exclude matches element keys: wildcard rules on fields of the key and its version,
 * the ALL and NONE constants, and combine, which matches a key when either part does.
 */
package dorriria.core.impl;

import static org.junit.Assert.*;

import org.junit.Test;

public class ExcludeTest {

	/**
	 * The key's type is null and its universe is public, so only org, name and version vary
	 * between cases.
	 */
	private static KeyE key(String org, String name, Version v) {
		return new KeyE(null, "public", org, name, v);
	}

	@Test
	public void wildcardRules() {
		// api.* matches api.common but not apix, so the dot is literal and the * covers the rest.
		Exclude api = Exclude.newExclude(new Exclude.Rule("dorriria", "api.*", null, null, null));
		assertTrue(api.match(key("dorriria", "api.common", Version.TRUNK_HEAD)));
		assertFalse(api.match(key("dorriria", "apix", Version.TRUNK_HEAD)));
		assertFalse(api.match(key("other", "api.common", Version.TRUNK_HEAD)));
		Exclude br = Exclude.newExclude(new Exclude.Rule(null, null, "branches/*", null, null));
		assertTrue(br.match(key("o", "n", Version.newRevision("branches/x", "3"))));
		assertFalse(br.match(key("o", "n", Version.TRUNK_HEAD)));
		assertFalse(br.match(key("o", "n", Version.newTag("1.0"))));
	}

	@Test
	public void allNoneCombine() {
		KeyE k = key("o", "n", Version.newTag("1.0"));
		assertTrue(Exclude.ALL.match(k));
		assertFalse(Exclude.NONE.match(k));
		Exclude a = Exclude.newExclude(new Exclude.Rule("o", null, null, null, null));
		// The fifth field is checked against the tag: 2.1 fits 2.* and 1.0 does not.
		Exclude b = Exclude.newExclude(new Exclude.Rule(null, null, null, null, "2.*"));
		Exclude ab = Exclude.combine(a, b);
		assertTrue(ab.match(k));
		assertTrue(ab.match(key("p", "n", Version.newTag("2.1"))));
		// Org p is not o, and tag 1.0 does not fit 2.*, so neither part matches.
		assertFalse(ab.match(key("p", "n", k.version)));
		// Combining with NONE gives back a rule set equal to the other part.
		assertEquals(a, Exclude.combine(Exclude.NONE, a));
	}
}
