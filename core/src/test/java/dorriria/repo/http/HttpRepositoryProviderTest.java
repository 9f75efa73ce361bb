/*
 * Checks the repository that HttpRepositoryProvider builds over a base URL, read both from file
 * URLs and from an HTTP server. Meta files sit under org/name/tag/meta/ and releases under
 * org/name/tag/release/<configuration>/main/. When a release file is missing, its .group directory
 * is fetched file by file instead. A fetch that finds nothing throws RepositoryPluginException
 * naming the URL.
 */
package dorriria.repo.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import dorriria.api.common.ElementType;
import dorriria.api.repo.AbstractReleaseRepository;
import dorriria.api.repo.RepositoryPluginException;
import dorriria.core.impl.KeyE;

public class HttpRepositoryProviderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void fetchesMetaAndReleasesFromFileUrl() throws Exception {
		File root = tmp.newFolder("repo");
		write(new File(root, "acme/core/1.0/meta/module.xml"), "<module/>");
		write(new File(root, "acme/core/1.0/release/default/main/core.jar"), "jar");
		// The trailing slash is stripped, so the repository must add the separator itself, as the
		// expected error text shows.
		String url = root.toURI().toString().replaceAll("/$", "");
		AbstractReleaseRepository repo = (AbstractReleaseRepository) new HttpRepositoryProvider().getRepository(url);
		KeyE key = KeyE.newTagged(ElementType.module, "release", "acme", "core", "1.0");

		File meta = new File(tmp.getRoot(), "out/meta");
		repo.fetchMeta(meta, key);
		assertTrue(new File(meta, "module.xml").exists());
		// Only files present at the source are copied; module-build.xml does not exist there.
		assertFalse(new File(meta, "module-build.xml").exists());

		File main = new File(tmp.getRoot(), "out/release/main");
		// The lambda is the IConfiguration, whose name default becomes a path segment of the
		// release URL.
		repo.fetchModuleRelease(main, key, () -> "default", "core.jar");
		assertEquals("jar", Files.readString(new File(main, "core.jar").toPath()));

		try {
			repo.fetchMeta(meta, KeyE.newTagged(ElementType.module, "release", "acme", "none", "1.0"));
			fail();
		} catch (RepositoryPluginException e) {
			// The message names the meta directory URL that was tried.
			assertTrue(e.getMessage(), e.getMessage().contains(url + "/acme/none/1.0/meta/"));
		}
	}

	@Test
	public void fetchesGroupByItsIndexWhenTheFileIsMissing() throws Exception {
		File root = tmp.newFolder("repo");
		// Only the group directory exists; there is no core.jar file.
		write(new File(root, "acme/core/1.0/release/default/main/core.jar.group/a.jar"), "a");
		write(new File(root, "acme/core/1.0/release/default/main/core.jar.group/b.jar"), "b");
		KeyE key = KeyE.newTagged(ElementType.module, "release", "acme", "core", "1.0");
		// an http server's index page links each file
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// The request path maps onto the repository folder. A directory answers with a fixed
			// page linking a.jar and b.jar, a file with its bytes, and anything else with 404 and
			// no body.
			File f = new File(root, exchange.getRequestURI().getPath());
			byte[] body = f.isDirectory() ? "<ul><li><a href=\"a.jar\">a.jar</a></li><li><a href=\"b.jar\">b.jar</a></li></ul>".getBytes()
					: f.isFile() ? Files.readAllBytes(f.toPath()) : null;
			// A length of -1 tells the server that no body follows.
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null)
				exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			// Both base URLs end in a slash, unlike in the first test; the expected error text
			// shows the slash is not doubled.
			for (String url : new String[] { root.toURI().toString(), "http://127.0.0.1:" + server.getAddress().getPort() + "/" }) {
				File main = tmp.newFolder();
				AbstractReleaseRepository repo = (AbstractReleaseRepository) new HttpRepositoryProvider().getRepository(url);
				repo.fetchModuleRelease(main, key, () -> "default", "core.jar");
				assertEquals("b", Files.readString(new File(main, "core.jar.group/b.jar").toPath()));
				// Exactly the two linked files arrive.
				assertEquals(2, new File(main, "core.jar.group").list().length);
				try {
					repo.fetchModuleRelease(main, key, () -> "default", "none.jar");
					fail();
				} catch (RepositoryPluginException e) {
					// The message is "Not found: " followed by the full URL of the missing file.
					assertEquals("Not found: " + url + "acme/core/1.0/release/default/main/none.jar", e.getMessage());
				}
			}
		} finally {
			server.stop(0);
		}
	}

	/**
	 * Creates the parent directories first, because Files.writeString does not.
	 */
	private static void write(File f, String text) throws Exception {
		f.getParentFile().mkdirs();
		Files.writeString(f.toPath(), text);
	}
}
