// Stand-in for the public repository's repo.maven and repo.ivy plug-ins: a release repository of
// plain jars laid out by element key (a Maven or Ivy repository directory or URL).
package dorriria.stubs.repo.layout;

import dorriria.api.common.IConfiguration;
import dorriria.api.common.IElementKey;
import dorriria.api.repo.AbstractReleaseRepository;
import dorriria.api.repo.RepositoryPluginException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.Function;

/**
 * A release repository read through java.net.URL in which each element is one jar at a path made
 * from its key; the element is a module whose one artifact is that jar as java_classes.jar.
 */
class LayoutRepository extends AbstractReleaseRepository {

	private static final String MODULE_XML = "<module dorriria-version=\"0.8\"><artifacts>"
			+ "<artifact name=\"java_classes.jar\"/></artifacts></module>";

	private final String url;

	private final String universe;

	private final Function<IElementKey, String> jarPath;

	LayoutRepository(String url, String universe, Function<IElementKey, String> jarPath) {
		this.url = url;
		this.universe = universe;
		this.jarPath = jarPath;
	}

	@Override
	public String getUri() {
		return url;
	}

	@Override
	public String getUniverse() {
		return universe;
	}

	/**
	 * Writes module.xml when the key's jar exists.
	 */
	@Override
	public void fetchMeta(File dir, IElementKey key) throws RepositoryPluginException {
		String jarUrl = url + jarPath.apply(key);
		try (InputStream in = new URL(jarUrl).openStream()) {
			dir.mkdirs();
			Files.write(new File(dir, "module.xml").toPath(), MODULE_XML.getBytes(StandardCharsets.UTF_8));
		} catch (FileNotFoundException e) {
			throw new RepositoryPluginException("No jar at " + jarUrl, e);
		} catch (IOException e) {
			throw new RepositoryPluginException("Could not read " + jarUrl, e);
		}
	}

	@Override
	public void fetchModuleRelease(File targetModuleFolder, IElementKey key, IConfiguration configuration,
			String content) throws RepositoryPluginException {
		String jarUrl = url + jarPath.apply(key);
		try (InputStream in = new URL(jarUrl).openStream()) {
			targetModuleFolder.mkdirs();
			Files.copy(in, new File(targetModuleFolder, content).toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw new RepositoryPluginException("Could not read " + jarUrl, e);
		}
	}

	@Override
	public void fetchComponentRelease(File targetFolder, IElementKey key, String verifiedId)
			throws RepositoryPluginException {
		throw new RepositoryPluginException("The " + universe + " repository " + url + " holds no products: "
				+ key.fullnameAndVersion());
	}
}
