// Stand-in for the public repository's repo.ivy plug-in (the REPO system plug-in for Ivy
// repositories such as ivy-roundup).
package dorriria.stubs.repo.layout;

import dorriria.api.repo.AbstractRepositoryProvider;
import dorriria.api.repo.AbstractWorkingCopy;
import dorriria.api.repo.IRepository;

import java.io.File;

/**
 * Makes release repositories over the Ivy layout &lt;org&gt;/&lt;name&gt;/&lt;tag&gt;/jars/&lt;name&gt;.jar.
 */
public class IvyRepositoryProvider extends AbstractRepositoryProvider {

	@Override
	public IRepository getRepository(String url) {
		return new LayoutRepository(url.endsWith("/") ? url : url + "/", "ivy",
				key -> key.getOrg() + "/" + key.getName() + "/" + key.getTag() + "/jars/" + key.getName() + ".jar");
	}

	/**
	 * Ivy repositories have no working copies.
	 */
	@Override
	public AbstractWorkingCopy getWorkingCopy(File dir) {
		return null;
	}
}
