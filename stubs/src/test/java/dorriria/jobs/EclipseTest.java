package dorriria.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import dorriria.api.common.ElementType;
import dorriria.core.DorriRia;
import dorriria.core.Element;
import dorriria.core.impl.ConfKey;
import dorriria.core.impl.KeyE;
import dorriria.core.impl.Task;
import dorriria.core.impl.Version;
import dorriria.core.run.DorriRiaRunner;
import dorriria.options.OptionsBuilder;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Job: set up and tear down the Eclipse project of a workspace module, through a runner of the
 * caller's own that the launcher starts.
 */
public class EclipseTest {

	/** A caller's runner: arguments task, module name and optionally confs. */
	public static class Runner extends DorriRiaRunner {
		private final DorriRia.Options options = new DorriRia.Options();
		private String[] args;

		@Override
		protected DorriRia.Options getOptions() {
			return options;
		}

		@Override
		protected void readOptions(OptionsBuilder optionsBuilder, String[] args) {
			this.args = args;
		}

		@Override
		protected void formatOptionValues(OptionsBuilder optionsBuilder) {
		}

		@Override
		public String getKey() {
			return "eclipse";
		}

		@Override
		public void go() throws Exception {
			KeyE key = new KeyE(ElementType.module, "project", "acme", args[1], Version.newRevision("[any]", "working"));
			Element module = getDorriRia().resolveWorkspaceElement(key);
			go(module.getCPart(new ConfKey(args.length > 2 ? args[2] : null)), Task.valueOf(args[0]));
		}
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	String run(File dir, String... args) throws Exception {
		File core = new File(Workspace.ROOT, "core/target");
		StringBuilder corePath = new StringBuilder(new File(Workspace.ROOT, "stubs/target/test-classes").getPath());
		for (File f : new File(core, "lib").listFiles()) {
			corePath.append(':').append(f);
		}
		List<String> cmd = new ArrayList<>(Arrays.asList("java", "-cp",
				new File(Workspace.ROOT, "api/target/classes") + ":" + new File(Workspace.ROOT, "launch/target/classes"),
				"-Ddorriria.core.path=" + new File(core, "classes") + ":" + corePath, "dorriria.launch.Main", Runner.class.getName()));
		cmd.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(out, 0, p.waitFor());
		return out;
	}

	@Test
	public void setsUpAndTearsDownTheProjectFiles() throws Exception {
		Workspace ws = new Workspace(tmp.newFolder("ws"));
		ws.module("core", ReleaseModuleTest.ARTIFACT, "Core", "");
		ws.module("app", "<configurations><configuration name=\"full\"/></configurations><dependencies>"
				+ "<dependency source=\"local\" name=\"core\"/><dependency source=\"dorriria\" name=\"assembler.zip\" tag=\"1.0\"/>"
				+ "</dependencies>" + ReleaseModuleTest.ARTIFACT, "App", "Core c;");
		File app = ws.file("app");
		run(app, "eclipse_setup", "app");
		String project = new String(Files.readAllBytes(new File(app, ".project").toPath()));
		String classpath = new String(Files.readAllBytes(new File(app, ".classpath").toPath()));
		assertTrue(project, project.contains("org.eclipse.jdt.core.javanature"));
		assertTrue(classpath, classpath.contains("\"src/main/java\"") && classpath.contains("\"/core\"")
				&& classpath.contains("dorriria/assembler.zip/1.0/release/default/main/java_classes.jar"));
		assertFalse(new File(app, ".configuration").exists());

		String out = run(app, "eclipse_setup", "app", "full");
		assertTrue(out, out.contains("queued dirty   eclipse setup    module:acme.app-[any]@working full"));
		assertTrue(new File(app, ".configuration").isFile());

		run(app, "eclipse_unsetup", "app");
		assertFalse(new File(app, ".project").exists() || new File(app, ".classpath").exists());
	}

	@Test
	public void projectsCheckedOutAtTheRepositoryRootAreOnTheTrunk() throws Exception {
		Workspace ws = new Workspace(tmp.newFolder("ws"));
		ws.module("core", ReleaseModuleTest.ARTIFACT, "Core", "");
		ws.module("app", "<dependencies><dependency source=\"local\" name=\"core\"/></dependencies>" + ReleaseModuleTest.ARTIFACT, "App", "Core c;");
		for (String p : new String[] { "core", "app" }) {
			Workspace.exec(null, "svn", "import", "-q", "-m", p, ws.file(p).getPath(), ws.svnUrl + "/" + p);
			Workspace.exec(null, "rm", "-rf", ws.file(p).getPath());
			Workspace.exec(null, "svn", "checkout", "-q", ws.svnUrl + "/" + p, ws.file(p).getPath());
		}
		run(ws.file("app"), "eclipse_setup", "app");
		String classpath = new String(Files.readAllBytes(ws.file("app/.classpath").toPath()));
		assertTrue(classpath, classpath.contains("\"/core\""));
	}

	@Test
	public void anUpstreamModuleLeavingTheWorkspaceStillFollowsItsHead() throws Exception {
		Workspace ws = new Workspace(tmp.newFolder("ws"));
		Workspace other = new Workspace(tmp.newFolder("other"));
		other.module("lib", ReleaseModuleTest.ARTIFACT, "Lib", "");
		other.commitProject("lib");
		Workspace.exec(null, "mv", other.file("lib").getPath(), ws.file("lib").getPath());
		ws.module("app", "<repositories><repository name=\"other\" type=\"svn\" url=\"" + other.svnUrl + "\"/></repositories>"
				+ "<dependencies><dependency source=\"other\" name=\"lib\"/></dependencies>" + ReleaseModuleTest.ARTIFACT, "App", "Lib l;");
		File app = ws.file("app");
		File revisions = new File(app, "meta/module.revisions");
		run(app, "eclipse_setup", "app");
		assertTrue(new String(Files.readAllBytes(revisions.toPath())).contains(":\"workspace\""));
		Workspace.exec(null, "rm", "-rf", ws.file("lib").getPath());
		run(app, "eclipse_setup", "app");
		String classpath = new String(Files.readAllBytes(new File(app, ".classpath").toPath()));
		assertTrue(classpath, classpath.contains("acme/lib/trunk@1/release/default/main/java_classes.jar"));
		assertTrue(new String(Files.readAllBytes(revisions.toPath())).contains(":\"workspace\""));
	}
}
