package dorriria.util;

import dorriria.api.log.ILogger;
import dorriria.api.log.ISwitch;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * A tree of loggers writing lines to one PrintStream. A sub-logger logs only while its own switch
 * and all of its ancestors' switches are on. A sub-logger with a label prints the label as a
 * heading before its first output and indents its lines under it. A provisional heading is printed
 * only if something is logged after it. Pending headings of the ancestors are printed before a
 * sub-logger's first output.
 */
public class Logger implements ILogger {

	public static final PrintStream system_err = System.err;

	/** What a labelled sub-logger adds to its parent's indent. */
	private static final String INDENT_STEP = "  ";

	public final PrintStream out;

	private final Logger parentLogger;

	/** The label, null for none. */
	private final String name;

	/** Null means always on. */
	private final ISwitch onSwitch;

	/** Put in front of each line this logger prints. */
	private final String indent;

	/** Put in front of this logger's label heading. */
	private final String prefix;

	/** What this logger reports on; sub-loggers take it over. */
	protected final Object context;

	private boolean labelPending;

	private String provisionalHeading = null;

	/** True after logPartial, until a line is ended. */
	private boolean midLine = false;

	public static Logger newRootLogger() {
		return new Logger(system_err);
	}

	public Logger(PrintStream out) {
		this.out = out;
		this.parentLogger = null;
		this.name = null;
		this.onSwitch = null;
		this.indent = "";
		this.prefix = "";
		this.context = null;
		this.labelPending = false;
	}

	protected Logger(Logger parent, String name, ISwitch onSwitch, String indent, String prefix, Object context) {
		this.out = parent.out;
		this.parentLogger = parent;
		this.name = name;
		this.onSwitch = onSwitch;
		this.indent = indent;
		this.prefix = prefix;
		this.context = context;
		this.labelPending = (name != null);
	}

	/**
	 * Creates the sub-logger; subclasses override it to create their own kind.
	 */
	protected Logger newSubLoggerInstance(String name, ISwitch onSwitch, String indent, String prefix, Object context) {
		return new Logger(this, name, onSwitch, indent, prefix, context);
	}

	@Override
	public ILogger newSubLogger(String label) {
		return newSubLogger(label, null);
	}

	@Override
	public ILogger newSubLogger(ISwitch condition) {
		return newSubLogger(null, condition);
	}

	@Override
	public ILogger newSubLogger(String label, ISwitch condition) {
		// The label heading goes at this logger's indent, the sub-logger's lines one step further.
		String subIndent = (label == null) ? indent : indent + INDENT_STEP;
		return newSubLoggerInstance(label, condition, subIndent, indent, context);
	}

	@Override
	public boolean isOn() {
		if (onSwitch != null && !onSwitch.isOn()) return false;
		return parentLogger == null || parentLogger.isOn();
	}

	@Override
	public void prime() {
		if (labelPending && isOn()) {
			printLabel();
		}
	}

	@Override
	public void setProvisionalHeading(String heading) {
		this.provisionalHeading = heading;
	}

	@Override
	public void log(String msg) {
		if (!isOn()) return;
		printHeadings();
		printLines(msg, indent);
	}

	@Deprecated
	@Override
	public void log(Throwable ex) {
		if (!isOn()) return;
		StringWriter w = new StringWriter();
		ex.printStackTrace(new PrintWriter(w, true));
		log(w.toString());
	}

	@Override
	public void logPartial(String msg) {
		if (!isOn()) return;
		printHeadings();
		out.print(midLine ? msg : indent + msg);
		midLine = true;
	}

	@Override
	public void warn(String msg) {
		doLogWarning(new Warning(msg, null));
	}

	@Override
	public void warn(String msg, Exception ex) {
		doLogWarning(new Warning(msg, ex));
	}

	protected void doLogWarning(Warning w) {
		log("[WARNING]" + w.message);
		if (w.throwable != null) {
			log(w.throwable);
		}
	}

	/**
	 * Prints the ancestors' pending headings, then this logger's label, if still pending.
	 */
	private void printLabel() {
		if (parentLogger != null) {
			parentLogger.printHeadings();
		}
		if (labelPending) {
			labelPending = false;
			printLines(name, prefix);
		}
	}

	/**
	 * Prints every pending heading of this logger and its ancestors, outermost first.
	 */
	private void printHeadings() {
		printLabel();
		if (provisionalHeading != null) {
			String heading = provisionalHeading;
			provisionalHeading = null;
			printLines(heading, indent);
		}
	}

	/**
	 * Prints text as lines, each but an empty one behind lineIndent. A final newline ends the last
	 * line rather than adding an empty one, so a heading of "\n" gives one blank line. Text after
	 * logPartial continues its line.
	 */
	private void printLines(String text, String lineIndent) {
		if (text.endsWith("\n")) {
			text = text.substring(0, text.length() - 1);
		}
		String[] lines = text.split("\n", -1);
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i];
			if (i == 0 && midLine) {
				out.println(line);
			} else {
				out.println(line.isEmpty() ? "" : lineIndent + line);
			}
		}
		midLine = false;
	}

	/**
	 * A warning: its message and, where there is one, the exception behind it.
	 */
	public static class Warning {
		public final String message;
		public final Throwable throwable;

		public Warning(String message, Throwable throwable) {
			this.message = message;
			this.throwable = throwable;
		}
	}

}
