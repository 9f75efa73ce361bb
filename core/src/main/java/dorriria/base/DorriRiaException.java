package dorriria.base;

import dorriria.api.repo.RepositoryPluginException;

import java.util.List;

/**
 * A failure reported to the user. The kind (configuration problem, bad request, internal error,
 * plugin problem, repository problem) heads its text, and the message ends with the Backtrace
 * entries of its creation, innermost first, as lines "  while <what> <key>".
 */
public class DorriRiaException extends Exception {

	private static final String CONF_PROBLEM = "Configuration Problem";
	private static final String BAD_REQUEST = "Bad Request";
	private static final String INTERNAL_ERROR = "Internal Error";
	private static final String PLUGIN_PROBLEM = "Plugin Problem";
	private static final String REPO_PROBLEM = "Repository Problem";

	/**
	 * True when this exception's message already carries the cause's message, so a report may stop
	 * the cause chain here.
	 */
	public final boolean handledCause;

	private final String kind;

	private final List<String> backtrace;

	private DorriRiaException(String kind, String message, Throwable cause, boolean handledCause, List<String> backtrace) {
		super(message, cause);
		this.kind = kind;
		this.handledCause = handledCause;
		this.backtrace = backtrace;
	}

	private DorriRiaException(String kind, String message, Throwable cause) {
		this(kind, message, cause, false, Backtrace.current());
	}

	public static DorriRiaException newConfProblem(String msg) {
		return new DorriRiaException(CONF_PROBLEM, msg, null);
	}

	public static DorriRiaException newBadRequest(String msg) {
		return new DorriRiaException(BAD_REQUEST, msg, null);
	}

	public static DorriRiaException newInternalError(String msg) {
		return new DorriRiaException(INTERNAL_ERROR, msg, null);
	}

	public static DorriRiaException newInternalError(String msg, Throwable cause) {
		return new DorriRiaException(INTERNAL_ERROR, msg, cause);
	}

	public static DorriRiaException newPluginProblem(String msg) {
		return new DorriRiaException(PLUGIN_PROBLEM, msg, null);
	}

	public static DorriRiaException newPluginProblem(String msg, Throwable cause) {
		return new DorriRiaException(PLUGIN_PROBLEM, msg, cause);
	}

	public static DorriRiaException newRepoIssue(String msg, RepositoryPluginException cause) {
		return wrap(REPO_PROBLEM, msg, cause);
	}

	/**
	 * A DorriRiaException keeps its kind; any other exception becomes an internal error.
	 */
	public static DorriRiaException wrapException(String msg, Exception cause) {
		String kind = (cause instanceof DorriRiaException) ? ((DorriRiaException) cause).kind : INTERNAL_ERROR;
		return wrap(kind, msg, cause);
	}

	/**
	 * The cause may be null (a plugin that failed without throwing).
	 */
	public static DorriRiaException wrapPluginException(String msg, RepositoryPluginException cause) {
		return wrap(PLUGIN_PROBLEM, msg, cause);
	}

	/**
	 * The message becomes msg + ": " + the cause's message, so the cause is handled. A cause
	 * without a message is not handled, and the report shows it. A wrapped DorriRiaException lends
	 * its own message and backtrace, which reach deeper than the present one.
	 */
	private static DorriRiaException wrap(String kind, String msg, Throwable cause) {
		if (cause instanceof DorriRiaException) {
			DorriRiaException e = (DorriRiaException) cause;
			return new DorriRiaException(kind, msg + ": " + e.getBaseMessage(), cause, true, e.backtrace);
		}
		String causeMessage = (cause == null) ? null : cause.getMessage();
		if (causeMessage == null) {
			return new DorriRiaException(kind, msg, cause);
		}
		return new DorriRiaException(kind, msg + ": " + causeMessage, cause, true, Backtrace.current());
	}

	private String getBaseMessage() {
		return super.getMessage();
	}

	@Override
	public String getMessage() {
		StringBuilder r = new StringBuilder(String.valueOf(super.getMessage()));
		for (String s : backtrace) {
			r.append("\n  while ").append(s);
		}
		return r.toString();
	}

	@Override
	public String toString() {
		return "[" + kind + "] " + getMessage();
	}

}
