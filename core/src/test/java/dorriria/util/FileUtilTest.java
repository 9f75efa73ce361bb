/*
 * Checks FileUtil's name helpers and deepLastModified, which returns the newest modification time
 * of any file in a tree.
 */
package dorriria.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUtilTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void suffixes() {
		// The suffix is the text after the dot; a name without a dot gives null.
		assertEquals("jar", FileUtil.fileSuffix("java_classes.jar"));
		assertNull(FileUtil.fileSuffix("java"));
		// Only the last dot is cut, so core-1.0 keeps its inner dot.
		assertEquals("core-1.0", FileUtil.removeSuffix("core-1.0.jar"));
		assertEquals("core", FileUtil.removeSuffix("core"));
	}

	@Test
	public void deepLastModifiedTakesTheNewestInTheTree() throws Exception {
		File dir = tmp.newFolder("d");
		// A missing file gives Long.MIN_VALUE.
		assertEquals(Long.MIN_VALUE, FileUtil.deepLastModified(new File(dir, "missing")));
		File f = new File(dir, "sub/f");
		f.getParentFile().mkdirs();
		IOUtil.stringToFile("x", f);
		// This time is set far ahead of the directories' own times, so only the nested file can
		// account for the result.
		f.setLastModified(4000000000000L);
		assertEquals(4000000000000L, FileUtil.deepLastModified(dir));
	}

}
