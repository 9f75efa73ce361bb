package dorriria.jobs;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Test helper: a workspace with a Subversion repository, its working copies, the home
 * _dorriria whose public repository is the stub public repository, and runs of bin/dorriria.
 */
class Workspace {

	static final File ROOT = new File(System.getProperty("user.dir")).getParentFile();
	static final File PUBLIC = new File(ROOT, "stubs/target/public-repository");

	final File dir;
	final File svnRoot;
	final String svnUrl;
	final File home;

	Workspace(File dir) throws Exception {
		this.dir = dir;
		this.svnRoot = new File(dir.getParentFile(), dir.getName() + "-svn");
		this.svnUrl = svnRoot.toURI().toString().replaceFirst("^file:/+", "file:///");
		this.home = new File(dir, "_dorriria");
		exec(null, "svnadmin", "create", svnRoot.getPath());
		write("_dorriria/settings/properties.json", "{\"repo.url-public\": \"" + PUBLIC.toURI() + "\"}");
	}

	File file(String path) {
		return new File(dir, path);
	}

	void write(String path, String text) throws IOException {
		File f = file(path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Writes the module project `name` built by the stand-in Java builder: body is the inside of
	 * module.xml, and each pair of sources is a class name and its body.
	 */
	void module(String name, String body, String... sources) throws IOException {
		write(name + "/meta/module.xml", "<module dorriria-version=\"0.8\">" + body + "</module>");
		write(name + "/meta/module-build.xml", "<module-build dorriria-version=\"0.8\"><builders>"
				+ "<builder source=\"public\" org=\"dorriria\" name=\"builder.java\" tag=\"1.0\"/></builders></module-build>");
		for (int i = 0; i < sources.length; i += 2) {
			write(name + "/src/main/java/acme/" + sources[i] + ".java",
					"package acme; public class " + sources[i] + " {" + sources[i + 1] + "}");
		}
	}

	/** Imports the workspace directory `name` into trunk/name and checks it out in its place. */
	void commitProject(String name) throws Exception {
		File tmp = new File(dir, name + ".import");
		file(name).renameTo(tmp);
		exec(null, "svn", "import", "-q", "-m", "import " + name, tmp.getPath(), svnUrl + "/trunk/" + name);
		exec(null, "svn", "checkout", "-q", svnUrl + "/trunk/" + name, file(name).getPath());
		exec(null, "rm", "-rf", tmp.getPath());
	}

	/** Commits the changes of a working copy. */
	void commit(String name) throws Exception {
		exec(file(name), "svn", "add", "-q", "--force", ".");
		exec(file(name), "svn", "commit", "-q", "-m", "change");
	}

	/** Runs bin/dorriria in the project directory; returns its output, checking the exit status. */
	String run(String project, int expectedStatus, String... args) throws Exception {
		List<String> cmd = new ArrayList<>();
		cmd.add(new File(ROOT, "bin/dorriria").getPath());
		cmd.addAll(Arrays.asList(args));
		ProcessBuilder pb = new ProcessBuilder(cmd).directory(file(project)).redirectErrorStream(true);
		Process p = pb.start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(out, expectedStatus, p.waitFor());
		return out;
	}

	static void exec(File cwd, String... cmd) throws Exception {
		Process p = new ProcessBuilder(cmd).directory(cwd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (p.waitFor() != 0) {
			throw new IOException(String.join(" ", cmd) + "\n" + out);
		}
	}
}
