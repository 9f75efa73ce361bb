package dorriria.repo.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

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
		String url = root.toURI().toString().replaceAll("/$", "");
		AbstractReleaseRepository repo = (AbstractReleaseRepository) new HttpRepositoryProvider().getRepository(url);
		KeyE key = KeyE.newTagged(ElementType.module, "release", "acme", "core", "1.0");

		File meta = new File(tmp.getRoot(), "out/meta");
		repo.fetchMeta(meta, key);
		assertTrue(new File(meta, "module.xml").exists());
		assertFalse(new File(meta, "module-build.xml").exists());

		File main = new File(tmp.getRoot(), "out/release/main");
		repo.fetchModuleRelease(main, key, () -> "default", "core.jar");
		assertEquals("jar", Files.readString(new File(main, "core.jar").toPath()));

		try {
			repo.fetchMeta(meta, KeyE.newTagged(ElementType.module, "release", "acme", "none", "1.0"));
			fail();
		} catch (RepositoryPluginException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(url + "/acme/none/1.0/meta/"));
		}
	}

	private static void write(File f, String text) throws Exception {
		f.getParentFile().mkdirs();
		Files.writeString(f.toPath(), text);
	}
}
