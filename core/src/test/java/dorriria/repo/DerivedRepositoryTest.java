/*
 * Checks that DerivedRepository runs its check hook on a key before passing the call to the
 * repository it wraps. The wrapped repository records the org of each key that reaches it, and the
 * subclass refuses every org but ok.
 */
package dorriria.repo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import dorriria.api.common.ElementType;
import dorriria.api.common.IConfiguration;
import dorriria.api.common.IElementKey;
import dorriria.api.repo.AbstractReleaseRepository;
import dorriria.api.repo.RepositoryPluginException;
import dorriria.core.impl.KeyE;

public class DerivedRepositoryTest {
	@Test
	public void checkRefusesKeysBeforeTheyReachTheWrappedRepository() throws Exception {
		final List<String> seen = new ArrayList<String>();
		// Records each key that reaches it; a refused key must never appear here.
		AbstractReleaseRepository wrapped = new AbstractReleaseRepository() {
			public String getUri() { return "u"; }
			public String getUniverse() { return "release"; }
			public void fetchMeta(File dir, IElementKey key) { seen.add(key.getOrg()); }
			public void fetchModuleRelease(File f, IElementKey key, IConfiguration c, String s) { seen.add(key.getOrg()); }
			public void fetchComponentRelease(File f, IElementKey key, String s) { seen.add(key.getOrg()); }
		};
		DerivedRepository derived = new DerivedRepository(wrapped) {
			protected IElementKey check(IElementKey key) throws RepositoryPluginException {
				if (!"ok".equals(key.getOrg()))
					throw new RepositoryPluginException("refused");
				return key;
			}
		};
		// The key passes check, so ok reaches the wrapped fetchMeta.
		derived.fetchMeta(null, KeyE.newTagged(ElementType.module, "release", "ok", "a", "1"));
		try {
			// The org bad throws from check. seen still holds only ok, which shows the wrapped
			// fetchComponentRelease was never called.
			derived.fetchComponentRelease(null, KeyE.newTagged(ElementType.product, "release", "bad", "a", "1"), "x");
			fail();
		} catch (RepositoryPluginException e) {
			assertEquals("[ok]", seen.toString());
		}
	}
}
