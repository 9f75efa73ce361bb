// Stand-in for the public repository's repo.maven plug-in (the REPO system plug-in for Maven
// repositories such as maven-public).
package dorriria.stubs.repo.layout;

import dorriria.api.repo.AbstractRepositoryProvider;
import dorriria.api.repo.AbstractWorkingCopy;
import dorriria.api.repo.IRepository;

import java.io.File;

/**
 * Makes release repositories over the Maven layout
 * &lt;org with '.' as '/'&gt;/&lt;name&gt;/&lt;tag&gt;/&lt;name&gt;-&lt;tag&gt;.jar.
 */
public class MavenRepositoryProvider extends AbstractRepositoryProvider {

	@Override
	public IRepository getRepository(String url) {
		return new LayoutRepository(url.endsWith("/") ? url : url + "/", "maven",
				key -> key.getOrg().replace('.', '/') + "/" + key.getName() + "/" + key.getTag() + "/"
						+ key.getName() + "-" + key.getTag() + ".jar");
	}

	/**
	 * Maven repositories have no working copies.
	 */
	@Override
	public AbstractWorkingCopy getWorkingCopy(File dir) {
		return null;
	}
}
