package dorriria.jobs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Job: release a module of a Subversion working copy with its dependencies to an output library.
 */
public class ReleaseModuleTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static final String JAR = "java_classes.jar";
	static final String ARTIFACT = "<artifacts><artifact name=\"" + JAR + "\"/></artifacts>";

	@Test
	public void releasesModuleWithLocalAndPublicDependencies() throws Exception {
		Workspace ws = new Workspace(tmp.newFolder("ws"));
		// A module released earlier into the library that serves as the public repository
		File pub = new File(ws.dir, "pub");
		Workspace.exec(null, "cp", "-r", Workspace.PUBLIC.getPath(), pub.getPath());
		ws.write("_dorriria/settings/properties.json", "{\"repo.url-public\": \"" + pub.toURI() + "\"}");
		ws.module("base", ARTIFACT, "Base", "public static int n() { return 1; }");
		ws.commitProject("base");
		String out = ws.run("base", 0, "org=acme", "name=base", "output-library=" + pub);
		assertTrue(out, out.contains("Installing dorriria.repo.svn") && ws.file("_dorriria/system/plugins/repo.svn").isFile());

		ws.module("core", ARTIFACT, "Core", "public static int n() { return 2; }");
		ws.module("app", "<dependencies><dependency source=\"local\" name=\"core\"/>"
				+ "<dependency source=\"public\" name=\"base\" revision=\"1\"/></dependencies>"
				+ "<artifacts><artifact name=\"" + JAR + "\"/><artifact name=\"txt\"/></artifacts>",
				"App", "int n = Core.n() + Base.n();");
		ws.write("app/src/main/txt/notes.txt", "notes");
		ws.commitProject("core");
		ws.commitProject("app");

		out = ws.run("app", 0, "org=acme", "name=app", "output-library=../lib");
		assertTrue(out, out.contains("head -> 3") && out.contains("queued todo    build release    module:acme.core-trunk@3")
				&& out.contains("releasing source") && !out.contains("Installing"));
		File lib = ws.file("lib/acme");
		try (ZipFile jar = new ZipFile(new File(lib, "app/trunk@3/release/default/main/" + JAR))) {
			assertTrue(jar.getEntry("acme/App.class") != null);
		}
		assertTrue(new File(lib, "app/trunk@3/release/default/main/txt/notes.txt").isFile());
		assertTrue(new File(lib, "core/trunk@3/meta/module.xml").isFile());
		assertTrue(new File(lib, "base/trunk@1/release/default/main/" + JAR).isFile());

		out = ws.run("app", 0, "org=acme", "name=app", "verbosity=one");
		assertTrue(out, out.contains("- skipping  build release    module:acme.app-trunk@3") && out.contains("resolving"));
		out = ws.run("app", 0, "org=acme", "name=app", "no-skipping=true", "debug=true");
		assertTrue(out, out.contains("- executing build release    module:acme.app-trunk@3") && out.contains("core classloader path"));
		// the debug list of build plans names each plan once
		assertTrue(out, out.split("(?m)^  module:acme.app-trunk@3 $", -1).length == 2);
		// an options file, while the home is not a working copy
		ws.write("release.xml", "<options><select org=\"acme\" name=\"app\"/></options>");
		ws.run("app", 0, "options-file=../release.xml");

		// a touched input makes the release dirty; a left work marker makes the fetch dirty
		File project = ws.file("_dorriria/library/project/acme/core/trunk@3/project");
		new File(project, "src/main/java/acme/Core.java").setLastModified(System.currentTimeMillis() + 60000);
		new File(project.getPath() + ".working").createNewFile();
		out = ws.run("app", 0, "org=acme", "name=app");
		assertTrue(out, out.contains("queued dirty   fetch source     module:acme.core-trunk@3")
				&& out.contains("queued dirty   build release    module:acme.app-trunk@3"));
	}

	@Test
	public void startListsTheOptionsAndNeedsTheHome() throws Exception {
		Workspace ws = new Workspace(tmp.newFolder("ws"));
		ws.file("app").mkdirs();
		String out = ws.run("app", 0, "?");
		assertTrue(out, out.indexOf("  org=") < out.indexOf("  confs=") && out.indexOf("  confs=") < out.indexOf("  output-library=")
				&& out.indexOf("  output-directory=") < out.indexOf("  options-file="));
		Workspace.exec(null, "rm", "-rf", ws.home.getPath());
		out = ws.run("app", 1, "org=acme", "name=app");
		assertTrue(out, out.contains("_dorriria directory does not exist"));
	}

	@Test
	public void brokenModulesEndInTheErrorReport() throws Exception {
		Workspace ws = new Workspace(tmp.newFolder("ws"));
		ws.module("app", "<dependencies><dependency source=\"local\" name=\"core\"/></dependencies>" + ARTIFACT);
		ws.write("core/meta/module.xml", "<module dorriria-version=\"0.8\"><bogus/></module>");
		ws.commitProject("app");
		ws.commitProject("core");
		String settings = "_dorriria/settings/properties.json";
		String publicUrl = new String(java.nio.file.Files.readAllBytes(ws.file(settings).toPath()));
		ws.write(settings, "{\"repo.url-public\": \"file:/gone/\"}");
		String out = ws.run("app", 1, "org=acme", "name=app");
		assertTrue(out, out.contains("Failed to install repository provider: repo.svn") && out.contains("file:/gone/dorriria/repo.svn/0.7-2/meta"));
		ws.write(settings, publicUrl);
		out = ws.run("app", 1, "org=acme", "name=app");
		assertTrue(out, out.contains("ERROR") && out.contains("Could not parse module.xml") && out.contains("acme.core-trunk@2"));

		ws.write("core/meta/module.xml", "<module dorriria-version=\"0.8\">" + ARTIFACT + "</module>");
		ws.write("core/meta/module-build.xml", "<module-build dorriria-version=\"0.8\"><builders>"
				+ "<builder source=\"public\" org=\"dorriria\" name=\"builder.none\" tag=\"1.0\"/></builders></module-build>");
		ws.commit("core");
		out = ws.run("app", 1, "org=acme", "name=app");
		assertTrue(out, out.contains("dorriria.builder.none-1.0") && out.contains("acme.core-trunk@3"));
		assertFalse(ws.file("_dorriria/library/project/acme/app/trunk@3/release").exists());

		ws.module("app", "<usings><using source=\"system\" name=\"java.jre\"/></usings>" + ARTIFACT);
		ws.commit("app");
		out = ws.run("app", 1, "org=acme", "name=app");
		assertTrue(out, out.contains("[Configuration Problem] Source 'system' has no repository to resolve"));
	}

	@Test
	public void releasesModuleWhoseMetaFilesSay07() throws Exception {
		Workspace ws = new Workspace(tmp.newFolder("ws"));
		ws.module("base", ARTIFACT, "Base", "public static int n() { return 1; }");
		ws.module("old", "<dependencies><dependency source=\"local\" name=\"base\"/></dependencies>" + ARTIFACT,
				"Old", "int n = Base.n();");
		for (String meta : new String[] { "old/meta/module.xml", "old/meta/module-build.xml" }) {
			ws.write(meta, new String(java.nio.file.Files.readAllBytes(ws.file(meta).toPath())).replace("\"0.8\"", "\"0.7\""));
		}
		ws.commitProject("base");
		ws.commitProject("old");
		String out = ws.run("old", 0, "org=acme", "name=old", "output-library=../lib");
		assertTrue(out, out.contains("Installing dorriria.compat.0_7") && ws.file("lib/acme/old/trunk@2/release/default/main/" + JAR).isFile());
		out = ws.run("old", 0, "org=acme", "name=old", "no-skipping=true");
		assertTrue(out, out.contains("*using 'compat.0_7'") && !out.contains("Installing"));
	}
}
