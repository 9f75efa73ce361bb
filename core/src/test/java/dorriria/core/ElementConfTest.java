/*
 * Writes a module.xml with declared configurations into a temporary workspace, resolves that
 * module as a workspace element, and checks the configuration set that each selected name expands
 * to.
 */
package dorriria.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import dorriria.base.DorriRiaException;
import dorriria.core.impl.ConfKey;
import dorriria.core.impl.KeyE;
import dorriria.core.impl.Version;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The expansion of a selected configuration through a workspace module's declared configurations.
 */
public class ElementConfTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void expandsIncludesAliasesExcludesAndDefault() throws Exception {
		File ws = tmp.getRoot();
		File meta = new File(ws, "app/meta");
		meta.mkdirs();
		Files.write(new File(meta, "module.xml").toPath(), ("<module dorriria-version=\"0.8\"><configurations>"
				+ "<configuration name=\"[default]\" includes=\"base\"/>"
				+ "<configuration name=\"full\" includes=\"linux,debug\" excludes=\"trace\"/>"
				+ "<configuration name=\"debug\" includes=\"trace\"/>"
				+ "<configuration name=\"all\" includes=\"full\" alias=\"true\"/>"
				+ "<configuration name=\"a\" includes=\"b\"/><configuration name=\"b\" includes=\"a\"/>"
				+ "</configurations></module>").getBytes());
		// This directory serves as the tool's home inside the same temporary folder.
		new File(ws, "_dorriria").mkdirs();
		DorriRia.Options options = new DorriRia.Options();
		options.home = new File(ws, "_dorriria");
		options.workspaces = Arrays.asList(ws);
		DorriRia dorriria = new DorriRia(getClass().getClassLoader(), options);
		Element app = dorriria.resolveWorkspaceElement(new KeyE(null, "project", "acme", "app", Version.newRevision("[any]", "working")));

		// "[default]" includes base, so the default configuration expands to [base].
		assertEquals("[base]", "" + app.getDefault().getConfiguration().asCollection());
		// "all" is an alias of full, so "all" itself is left out. full adds linux and debug, and
		// debug would add trace, but full excludes trace. base comes from the default.
		assertEquals("[base, linux, debug, full]", "" + app.getCPart(new ConfKey("all")).getConfiguration().asCollection());
		// A name with no declaration stays as itself, next to base from the default.
		assertEquals("[base, other]", "" + app.getCPart(new ConfKey("other")).getConfiguration().asCollection());
		try {
			app.getCPart(new ConfKey("a"));
			fail();
		} catch (DorriRiaException e) {
			// a includes b and b includes a, so expansion stops with a loop that names both.
			assertTrue(e.getMessage(), e.getMessage().contains("Loop: a,b"));
		}
	}
}
