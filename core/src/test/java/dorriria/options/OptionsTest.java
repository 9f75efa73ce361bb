/*
 * Checks OptionsBuilder and OptionsUtil: how name=value arguments are split and converted into the
 * public fields of an options object, how bad values are reported, and how formatOptions lists the
 * options. Field names map to dashed option names, such as outputLibrary to output-library.
 */
package dorriria.options;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class OptionsTest {
	public enum Level { low, high }

	public static class Base {
		public List<File> workspaces;
	}

	/**
	 * The empty string yields a blank line in the formatOptions output.
	 */
	@DisplayOrder({ "level", "", "output-library" })
	public static class Opts extends Base {
		public String name;
		public File outputLibrary;
		public boolean noSkipping;
		public Level level = Level.low;
	}

	@Test
	public void mergeConvertsEachKindAndReportsErrors() throws Exception {
		OptionsBuilder<Opts> b = new OptionsBuilder<Opts>(new Opts());
		// Only the first = splits, so name gets a=b; the list value is split at commas with the
		// spaces trimmed.
		b.merge(OptionsUtil.read(new String[] { "name=a=b", "output-library=lib", "no-skipping=true",
				"level=high", "workspaces=x, y" }));
		Opts o = b.getOptionsObj();
		assertEquals("a=b", o.name);
		assertEquals(new File("lib"), o.outputLibrary);
		assertTrue(o.noSkipping);
		assertEquals(Level.high, o.level);
		assertEquals(Arrays.asList(new File("x"), new File("y")), o.workspaces);
		// getSetOptions lists field names in merge order, including the inherited workspaces.
		assertEquals("[name, outputLibrary, noSkipping, level, workspaces]", b.getSetOptions().toString());
		// verify returns null while no error has been recorded.
		assertNull(b.verify());

		// Each value is wrong here: the camel-case name is not an option name, yes is not a
		// boolean, and mid is not a Level.
		b.merge(OptionsUtil.read(new String[] { "outputLibrary=x", "no-skipping=yes", "level=mid" }));
		String text = b.verify().call();
		assertTrue(text, text.contains("'outputLibrary'") && text.contains("'yes'") && text.contains("'mid'"));
		// The rejected boolean leaves the earlier true in place.
		assertTrue(o.noSkipping);
	}

	@Test
	public void formatOptionsFollowsDisplayOrderThenTheRest() {
		// The DisplayOrder entries come first, then the remaining fields, with this class's fields
		// before the inherited ones.
		assertEquals("  level=<low|high>\n\n  output-library=<file>\n\n  name=<string>\n"
				+ "  no-skipping=<true|false>\n  workspaces=<file>,...\n", OptionsUtil.formatOptions(Opts.class));
	}
}
