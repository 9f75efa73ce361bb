/*
 * Checked exception signalling repository plugin failures.
 */
package dorriria.api.repo;

public class RepositoryPluginException extends Exception {

	public RepositoryPluginException(final String msg) {
		this(msg, null);
	}

	public RepositoryPluginException(final Throwable e) {
		this(null, e);
	}

	public RepositoryPluginException(final String msg, final Throwable e) {
		super(msg, e);
	}

	@Override
	public String toString() {
		// When built from a cause alone, the message is null, so this prints "null" after the
		// prefix.
		return "[Repo Provider Problem] " + getMessage();
	}

}
