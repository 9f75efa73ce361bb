/*
 * The failure a builder or assembler throws; toString puts a build-plugin tag before its message.
 */
package dorriria.api.plugin;

public class BuildPluginException extends Exception {

	public BuildPluginException(final String msg) {
		super(msg);
	}

	public BuildPluginException(final String msg, final Throwable e) {
		super(msg, e);
	}

	@Override
	public String toString() {
		return "[Build Plugin Problem] " + getMessage();
	}

}
