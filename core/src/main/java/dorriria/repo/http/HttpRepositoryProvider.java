package dorriria.repo.http;

import dorriria.api.common.IConfiguration;
import dorriria.api.common.IElementKey;
import dorriria.api.repo.AbstractReleaseRepository;
import dorriria.api.repo.AbstractRepositoryProvider;
import dorriria.api.repo.AbstractWorkingCopy;
import dorriria.api.repo.IRepository;
import dorriria.api.repo.RepositoryPluginException;
import dorriria.base.MetaType;
import dorriria.core.impl.KeyE;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The built-in "http" provider: release repositories read through java.net.URL (so file: URLs
 * serve as well) from the layout &lt;url&gt;/&lt;key sub-directory&gt;/{meta,release}/...
 */
public class HttpRepositoryProvider extends AbstractRepositoryProvider {

	@Override
	public IRepository getRepository(String url) throws RepositoryPluginException {
		return new HttpRepository(url.endsWith("/") ? url : url + "/");
	}

	/**
	 * Http has no working copies.
	 */
	@Override
	public AbstractWorkingCopy getWorkingCopy(File dir) throws RepositoryPluginException {
		return null;
	}

	private static class HttpRepository extends AbstractReleaseRepository {
		private final String url;

		HttpRepository(String url) {
			this.url = url;
		}

		@Override
		public String getUri() {
			return url;
		}

		@Override
		public String getUniverse() {
			return "release";
		}

		/**
		 * Reads each meta file the repository has; a missing one is skipped, but at least one
		 * must exist.
		 */
		@Override
		public void fetchMeta(File dir, IElementKey key) throws RepositoryPluginException {
			String metaUrl = keyUrl(key) + "meta/";
			boolean found = false;
			for (MetaType type : MetaType.values()) {
				found |= fetch(metaUrl + type.name, new File(dir, type.name), true);
			}
			if (!found) {
				throw new RepositoryPluginException("No meta files at " + metaUrl);
			}
		}

		/**
		 * Fetches the file content or, when it is not found, the group content.group/: each file
		 * that the directory's index names.
		 */
		@Override
		public void fetchModuleRelease(File targetModuleFolder, IElementKey key, IConfiguration configuration,
				String content) throws RepositoryPluginException {
			String fileUrl = keyUrl(key) + "release/" + configuration.asDirectoryName() + "/main/" + content;
			if (!fetch(fileUrl, new File(targetModuleFolder, content), true)) {
				File group = new File(targetModuleFolder, content + ".group");
				for (String name : listGroup(fileUrl)) {
					fetch(fileUrl + ".group/" + name, new File(group, name), false);
				}
			}
		}

		/**
		 * The file names in the index of the group directory: a file: url lists them one per line,
		 * an http server's index page links each with href. Neither found: "Not found" names the
		 * file's url.
		 */
		private static List<String> listGroup(String fileUrl) throws RepositoryPluginException {
			String index;
			try (InputStream in = new URL(fileUrl + ".group/").openStream()) {
				index = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			} catch (FileNotFoundException e) {
				throw new RepositoryPluginException("Not found: " + fileUrl, e);
			} catch (IOException e) {
				throw new RepositoryPluginException("Could not read " + fileUrl + ".group/", e);
			}
			List<String> names = new ArrayList<String>();
			Matcher m = Pattern.compile(index.contains("href=\"") ? "href=\"([^\"/?]+)\"" : "(?m)^(.+)$").matcher(index);
			while (m.find()) {
				names.add(m.group(1));
			}
			return names;
		}

		@Override
		public void fetchComponentRelease(File targetFolder, IElementKey key, String verifiedId)
				throws RepositoryPluginException {
			fetch(keyUrl(key) + "release/" + verifiedId, new File(targetFolder, verifiedId), false);
		}

		private String keyUrl(IElementKey key) {
			return url + ((KeyE) key).getSubDirectory(null).getPath().replace(File.separatorChar, '/') + "/";
		}

		/**
		 * Copies the file at fileUrl to target. Returns false when it does not exist and
		 * missingOk; any other failure names the URL.
		 */
		private static boolean fetch(String fileUrl, File target, boolean missingOk)
				throws RepositoryPluginException {
			try (InputStream in = new URL(fileUrl).openStream()) {
				target.getParentFile().mkdirs();
				Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
				return true;
			} catch (FileNotFoundException e) {
				if (missingOk) {
					return false;
				}
				throw new RepositoryPluginException("Not found: " + fileUrl, e);
			} catch (IOException e) {
				throw new RepositoryPluginException("Could not read " + fileUrl, e);
			}
		}
	}
}
