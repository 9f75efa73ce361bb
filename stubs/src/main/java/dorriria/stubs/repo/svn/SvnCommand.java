// Stand-in for the public repository's repo.svn plug-in: runs the Subversion command line.
package dorriria.stubs.repo.svn;

import dorriria.api.log.ILogger;
import dorriria.api.repo.RepositoryPluginException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs one non-interactive svn command and returns its standard output; a failure becomes a
 * RepositoryPluginException carrying svn's error output.
 */
final class SvnCommand {

	private SvnCommand() {
	}

	static String run(ILogger logger, String... args) throws RepositoryPluginException {
		List<String> command = new ArrayList<String>();
		command.add("svn");
		command.add("--non-interactive");
		command.addAll(Arrays.asList(args));
		String line = String.join(" ", command);
		if (logger != null)
			logger.log(line);
		File err = null;
		try {
			// The error output goes to a file, so that neither stream can block the other.
			err = File.createTempFile("svn", ".err");
			Process process = new ProcessBuilder(command).redirectError(err).start();
			process.getOutputStream().close();
			String out = new String(process.getInputStream().readAllBytes());
			if (process.waitFor() != 0)
				throw new RepositoryPluginException(line + " failed:\n" + Files.readString(err.toPath()).trim());
			return out;
		} catch (IOException e) {
			throw new RepositoryPluginException("Could not run " + line + ": " + e.getMessage(), e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new RepositoryPluginException("Interrupted: " + line, e);
		} finally {
			if (err != null)
				err.delete();
		}
	}

}
