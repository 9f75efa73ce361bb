package dorriria.jobs;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Job: choose where released elements come from: builtin repositories, settings, overrides.
 */
public class RepositoriesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void resolvesFromBuiltinSettingAndOverrideRepositories() throws Exception {
		Workspace ws = new Workspace(tmp.newFolder("ws"));
		File pub = new File(ws.dir, "pub");
		Workspace.exec(null, "cp", "-r", Workspace.PUBLIC.getPath(), pub.getPath());
		// junit's jar in a Maven layout and in an Ivy layout, for the builtin maven-public and ivy-roundup
		File junit = new File(org.junit.Test.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		File maven = new File(ws.dir, "maven/junit/junit/4.13.2/junit-4.13.2.jar");
		File ivy = new File(ws.dir, "ivy/junit/junit/4.13.2/jars/junit.jar");
		maven.getParentFile().mkdirs();
		ivy.getParentFile().mkdirs();
		java.nio.file.Files.copy(junit.toPath(), maven.toPath());
		java.nio.file.Files.copy(junit.toPath(), ivy.toPath());
		ws.write("_dorriria/settings/properties.json", "{\"repo.url-public\": \"" + pub.toURI() + "\", \"repo.url-maven-public\": \""
				+ ws.file("maven").toURI() + "\", \"repo.url-ivy-roundup\": \"" + ws.file("ivy").toURI() + "\"}");
		ws.module("base", ReleaseModuleTest.ARTIFACT, "Base", "");
		ws.module("extra", ReleaseModuleTest.ARTIFACT, "Extra", "");
		ws.commitProject("base");
		ws.commitProject("extra");
		ws.run("base", 0, "org=acme", "name=base", "output-library=" + pub);
		ws.run("extra", 0, "org=acme", "name=extra", "output-library=../second");
		String second = "override-repositories=second|http|" + ws.file("second").toURI();

		String deps = "<dependency source=\"public\" name=\"base\" revision=\"2\"/><dependency source=\"second\" name=\"extra\" revision=\"2\"/>"
				+ "<dependency source=\"dorriria\" name=\"assembler.zip\" tag=\"1.0\"/>"
				+ "<dependency source=\"ibiblio\" org=\"junit\" name=\"junit\" tag=\"4.13.2\"/><dependency source=\"ivy-roundup\" org=\"junit\" name=\"junit\" tag=\"4.13.2\"/>";
		ws.module("user", "<dependencies>" + deps + "</dependencies>" + ReleaseModuleTest.ARTIFACT, "User", "Base b; Extra e; org.junit.Assert a;");
		ws.commitProject("user");
		ws.run("user", 0, "org=acme", "name=user", second);
		for (String released : new String[] { "acme/base/trunk@2", "acme/extra/trunk@2", "dorriria/assembler.zip/1.0" }) {
			assertTrue(released, ws.file("_dorriria/library/release/" + released + "/release/default/main/java_classes.jar").isFile());
		}
		assertTrue(ws.file("_dorriria/library/maven/junit/junit/4.13.2/release/default/main/java_classes.jar").isFile()
				&& ws.file("_dorriria/library/ivy/junit/junit/4.13.2/release/default/main/java_classes.jar").isFile());
		assertTrue(new String(java.nio.file.Files.readAllBytes(ws.file("_dorriria/library/workspace.revisions").toPath())).contains(":\"3\""));

		// with the servers and the Subversion repository gone, the library and the kept revision serve
		Workspace.exec(null, "mv", ws.svnRoot.getPath(), ws.svnRoot.getPath() + ".off");
		Workspace.exec(null, "mv", pub.getPath(), pub.getPath() + ".off");
		String out = ws.run("user", 0, "org=acme", "name=user", second.replace("second|http|", "second|http|file:/gone/"));
		assertTrue(out, out.contains("head -> 3") && out.contains("- skipping  build release    module:acme.user-trunk@3"));
		Workspace.exec(null, "mv", ws.svnRoot.getPath() + ".off", ws.svnRoot.getPath());
		Workspace.exec(null, "mv", pub.getPath() + ".off", pub.getPath());

		String[][] failures = {
				{ "dorriria\" org=\"acme", second, "org must be 'dorriria', got 'acme'" },
				{ "second", "override-repositories=second|http|file:/gone/", "file:/gone/acme/ghost" },
				{ "second", "override-repositories=second|nosuch|file:/gone/", "Unknown repository type: nosuch" } };
		for (String[] f : failures) {
			ws.module("user", "<dependencies>" + deps + "<dependency source=\"" + f[0] + "\" name=\"ghost\" revision=\"1\"/>"
					+ "</dependencies>" + ReleaseModuleTest.ARTIFACT);
			ws.commit("user");
			out = ws.run("user", 1, "org=acme", "name=user", f[1]);
			assertTrue(out, out.contains(f[2]));
		}
		// a head version from a source repository of the command line has no revision fixed for it
		ws.module("user", "<dependencies><dependency source=\"corp\" name=\"extra\"/></dependencies>" + ReleaseModuleTest.ARTIFACT);
		ws.commit("user");
		out = ws.run("user", 1, "org=acme", "name=user", "override-repositories=corp|svn|" + ws.svnUrl);
		assertTrue(out, out.contains("[Configuration Problem] Upstream dependency not fixed to a revision"));
	}

	@Test
	public void projectNotLinkedToARepositoryFallsBackToTheHomesRepository() throws Exception {
		Workspace ws = new Workspace(tmp.newFolder("ws"));
		ws.module("app", ReleaseModuleTest.ARTIFACT, "App", "");
		ws.commitProject("app");
		Workspace.exec(null, "rm", "-rf", ws.file("app").getPath());
		Workspace.exec(null, "svn", "export", "-q", ws.svnUrl + "/trunk/app", ws.file("app").getPath());
		ws.commitProject("_dorriria");
		String out = ws.run("app", 0, "org=acme", "name=app", "output-library=../lib");
		assertTrue(out, out.contains("[workspace]/app exists, but not linked to a repository")
				&& ws.file("lib/acme/app/trunk@2/release/default/main/java_classes.jar").isFile());
	}
}
