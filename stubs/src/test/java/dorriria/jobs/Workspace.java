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
