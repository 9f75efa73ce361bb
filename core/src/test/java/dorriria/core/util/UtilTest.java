/*
 * Checks three helpers. NameTemplate prints a {prefix|key} part, prefix included, only when the
 * model holds a non-empty value. WorkMarker tracks a file being produced through a .working marker
 * file. PObject looks keys up in its own entries before its prototypes.
 */
package dorriria.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import dorriria.base.DorriRiaException;

public class UtilTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void nameTemplate() throws Exception {
		// Each {-|key} part prints - followed by the key's value.
		NameTemplate t = NameTemplate.parse("app{-|confs}{-|version}.zip");
		Map<String, String> model = new HashMap<String, String>();
		model.put("confs", "linux");
		model.put("version", "1.0");
		assertEquals("app-linux-1.0.zip", t.apply(model));
		// An empty value and a missing key both drop the whole part, prefix included.
		model.put("confs", "");
		model.remove("version");
		assertEquals("app.zip", t.apply(model));
		try {
			// A brace group without | is refused.
			NameTemplate.parse("app{-confs}");
			throw new AssertionError();
		} catch (DorriRiaException e) {
			// expected
		}
	}

	@Test
	public void workMarkerStates() throws Exception {
		File dir = tmp.getRoot();
		File a = new File(dir, "sub/a.jar");
		WorkMarker m = new WorkMarker(a, new File(dir, "sub/a.jar.group"));
		assertFalse(m.isInProgress());
		assertFalse(m.isComplete());
		// create writes the marker a.jar.working next to the target and makes the missing sub
		// directory, which the later createNewFile relies on.
		m.create();
		assertTrue(new File(dir, "sub/a.jar.working").exists());
		assertTrue(m.isInProgress());
		assertTrue(a.createNewFile());
		// The file exists, but so does the marker, so the work is not complete yet.
		assertFalse(m.isComplete());
		m.remove();
		assertFalse(m.isInProgress());
		// With the marker gone and the file present, isComplete turns true.
		assertTrue(m.isComplete());
	}

	@Test
	public void prototypeLookupOrder() {
		// o's prototypes are p1, which itself has deep, and then p2.
		PObject p1 = new PObject(), p2 = new PObject(), deep = new PObject(), o = new PObject();
		deep.put("k", "deep");
		p1.addPrototypes(deep);
		p2.put("k", "p2");
		p2.put("only2", "p2");
		o.addPrototypes(p1);
		o.addPrototypes(p2);
		// p1's whole chain is searched before p2, so deep wins over p2 for k.
		assertEquals("deep", o.get("k"));
		assertEquals("p2", o.get("only2"));
		// An own entry shadows every prototype.
		o.put("k", "own");
		assertEquals("own", o.get("k"));
		assertNull(o.get("none"));
	}
}
