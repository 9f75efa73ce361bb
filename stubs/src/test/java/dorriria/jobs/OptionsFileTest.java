package dorriria.jobs;

import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Job: select elements and repositories from an options file.
 */
public class OptionsFileTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void selectsNestedElementsFromFileRepositories() throws Exception {
		Workspace ws = new Workspace(tmp.newFolder("ws"));
		ws.commitProject("_dorriria");
		ws.module("core", ReleaseModuleTest.ARTIFACT, "Core", "");
		ws.module("app", "<dependencies><dependency source=\"local\" name=\"core\"/></dependencies>"
				+ ReleaseModuleTest.ARTIFACT, "App", "Core c;");
		ws.module("tool", ReleaseModuleTest.ARTIFACT, "Tool", "");
		for (String p : new String[] { "core", "app", "tool" }) {
			ws.commitProject(p);
		}
		ws.run("app", 0, "org=acme", "name=app", "output-library=../served");
		Workspace.exec(null, "rm", "-rf", ws.file("_dorriria/library/project/acme").getPath());
		String repositories = "<repositories><repository name=\"served\" type=\"http\" url=\"" + ws.file("served").toURI()
				+ "\" org=\"acme\"/><repository name=\"mirror\" ref=\"served\"/></repositories>";
		ws.write("release.xml", "<options><option name=\"output-library\">../out</option>" + repositories
				+ "<select revision=\"4\"><select source=\"served\" name=\"app\"/><select source=\"mirror\" name=\"core\"/></select>"
				+ "<select org=\"acme\" name=\"tool\"/></options>");
		String out = ws.run("tool", 0, "options-file=../release.xml");
		assertTrue(out, out.contains("- executing fetch artifacts  module:acme.app-trunk@4"));
		for (String released : new String[] { "app/trunk@4", "core/trunk@4", "tool/trunk@4" }) {
			assertTrue(released, ws.file("out/acme/" + released + "/release/default/main/java_classes.jar").isFile());
		}

		ws.write("bad.xml", "<options><select source=\"nowhere\" org=\"acme\" name=\"app\"/></options>");
		assertTrue(ws.run("tool", 1, "options-file=../bad.xml").contains("Bad source, no repository defined"));
		ws.write("bad.xml", "<options><repositories><repository name=\"x\" type=\"http\"/></repositories></options>");
		assertTrue(ws.run("tool", 1, "options-file=../bad.xml").contains("Invalid repository definition"));
		ws.write("bad.xml", "<options>" + repositories + "</options>");
		assertTrue(ws.run("tool", 1, "options-file=../bad.xml").contains("No element selected"));
	}
}
