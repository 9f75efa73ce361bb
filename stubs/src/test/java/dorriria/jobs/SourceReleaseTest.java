package dorriria.jobs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Job: release the sources of a module and of a product as a zip of a seeded home.
 */
public class SourceReleaseTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void zipsMetaAndProjectsOfEachResolvedElement() throws Exception {
		Workspace ws = new Workspace(tmp.newFolder("ws"));
		ws.write("_dorriria/seed/version", "0.8");
		ws.write("_dorriria/seed/build.xml", "<project/>");
		ws.module("core", ReleaseModuleTest.ARTIFACT, "Core", "");
		ws.module("app", "<dependencies><dependency source=\"local\" name=\"core\"/></dependencies>"
				+ ReleaseModuleTest.ARTIFACT, "App", "Core c;");
		ws.write("kit/meta/product.xml", ReleaseProductTest.product("<artifact name=\"kit\" suffix=\".zip\"/>"));
		ws.write("kit/meta/product-assembly.xml", "<product-assembly dorriria-version=\"0.8\"><target name=\"kit\">"
				+ ReleaseProductTest.ZIP + "<input><moduleselection artifact=\"java_classes.jar\"><include source=\"local\" name=\"app\"/>"
				+ "</moduleselection></input></assembler></target></product-assembly>");
		for (String p : new String[] { "core", "app", "kit" }) {
			ws.commitProject(p);
		}

		ws.run("app", 0, "org=acme", "name=app", "source=true", "output-directory=../out");
		Set<String> zip = ReleaseProductTest.entries(ws.file("out/acme.app-trunk@3-source.zip"));
		String lib = "acme.app-trunk@3/_dorriria/library/dorriria/";
		assertTrue(zip.toString(), zip.contains(lib + "acme/app/trunk@3/meta/module.xml")
				&& zip.contains(lib + "acme/app/trunk@3/project/src/main/java/acme/App.java")
				&& zip.contains(lib + "acme/core/trunk@3/project/src/main/java/acme/Core.java")
				&& zip.contains(lib + "dorriria/builder.java/1.0/meta/build-plugin.xml")
				&& zip.contains("acme.app-trunk@3/_dorriria/seed/version")
				&& zip.contains("acme.app-trunk@3/_dorriria/seed/build.xml"));
		assertFalse(ws.file("_dorriria/library/project/acme/app/trunk@3/release").exists());

		ws.run("kit", 0, "org=acme", "name=kit", "source=true", "output-directory=../out");
		zip = ReleaseProductTest.entries(ws.file("out/acme.kit-trunk@3-source.zip"));
		assertTrue(zip.toString(), zip.contains("acme.kit-trunk@3/_dorriria/library/dorriria/acme/kit/trunk@3/project/meta/product-assembly.xml")
				&& zip.contains("acme.kit-trunk@3/_dorriria/library/dorriria/acme/core/trunk@3/meta/module.xml"));

		ws.commitProject("_dorriria"); // an options file's repositories follow the home's
		ws.write("two.xml", "<options><select org=\"acme\"><select name=\"app\"/><select name=\"core\"/></select></options>");
		String out = ws.run("app", 1, "source=true", "output-directory=../out", "options-file=../two.xml");
		assertTrue(out, out.contains("Multiple released elements for source release not supported"));
	}
}
