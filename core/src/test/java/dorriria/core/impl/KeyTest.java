/*
 * Checks Version parsing and its text forms, and the derived forms of KeyE. A version string holds
 * either a tag or a branch and revision joined by the last @. KeyE renders as an optional type
 * prefix, then org.name and version, and builds sub directories as org/name/version.
 */
package dorriria.core.impl;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

import dorriria.api.common.ElementType;

public class KeyTest {

	@Test
	public void versionTextRoundTrip() {
		Version d = Version.newTag("d");
		// A null or empty string yields the given default instance itself, not an equal copy.
		assertSame(d, Version.fromString(null, d));
		assertSame(d, Version.fromString("", d));
		for (String s : new String[] { "0.7-2", "trunk@head", "branches/x@12" })
			assertEquals(s, Version.fromString(s, null).toString());
		assertEquals(Version.TRUNK_HEAD, Version.fromString("trunk@head", null));
		// The string is split at the last @, so a@b is the branch and 7 the revision.
		Version v = Version.fromString("a@b@7", null);
		assertEquals("a@b", v.getBranch());
		assertEquals("7", v.getRevision());
		assertNull(v.getTag());
		// A string without @ is a tag, so it has no branch.
		Version t = Version.fromString("1.0", null);
		assertTrue(t.isTag());
		assertNull(t.getBranch());
	}

	@Test
	public void versionPredicates() {
		assertTrue(Version.TRUNK_HEAD.isHead() && Version.TRUNK_HEAD.isMoving());
		// The revision "working" marks a working copy. Like head it counts as moving, though only
		// head answers isHead.
		Version w = Version.newRevision("b", "working");
		assertTrue(w.isWorking() && w.isMoving() && !w.isHead());
		// A one-argument revision gets the branch trunk, hence trunk@411; a fixed revision is not
		// moving.
		Version r = Version.newRevision("411");
		assertFalse(r.isMoving() || r.isTag());
		assertEquals("trunk@411", r.toString());
		assertEquals("b@9", w.withRevision("9").toString());
		// The part after the slash is the tag sub, and withoutTagSub strips it back to 1.0.
		Version sub = Version.newTag("1.0/p");
		assertTrue(sub.hasTagSub());
		assertEquals(Version.newTag("1.0"), sub.withoutTagSub());
		assertFalse(Version.newTag("1.0").hasTagSub());
		assertFalse(r.hasTagSub());
	}

	@Test
	public void keyForms() {
		KeyE k = new KeyE(ElementType.module, "public", "acme", "app", Version.newRevision("12"));
		assertEquals(new File("acme/app/trunk@12"), k.getSubDirectory(null));
		assertEquals(new File("/lib", "acme/app/trunk@12"), k.getSubDirectory(new File("/lib")));
		assertEquals("module:acme.app-trunk@12", k.toString());
		// Without a type, the prefix and its colon drop out of toString.
		assertEquals("acme.app-trunk@12", k.withType(null).toString());
		// The universe takes the place where the type prefix stood.
		assertEquals("public:acme.app-trunk@12", k.fullnameAndVersionAndUniverse());
		// asWorking sets the new type and branch, with the revision working.
		KeyE w = k.asWorking(ElementType.product, "br");
		assertEquals("product:acme.app-br@working", w.toString());
		assertEquals("working", w.getRevision());
		// The type takes part in equality.
		assertNotEquals(k, k.withType(null));
		assertEquals(k, k.withType(null).withType(ElementType.module));
	}
}
