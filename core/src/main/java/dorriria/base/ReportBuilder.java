package dorriria.base;

import java.io.PrintStream;

/**
 * The target of an error or warning report: a sequence of lines, the banner lines written with
 * header. Stream writes them to a PrintStream as they come; Memory collects them into a text.
 */
public abstract class ReportBuilder {

	public abstract void line(String s);

	/** A line of a report's banner. */
	public void header(String s) {
		line(s);
	}

	public static class Stream extends ReportBuilder {
		private final PrintStream out;

		public Stream(PrintStream out) {
			this.out = out;
		}

		@Override
		public void line(String s) {
			out.println(s);
		}
	}

	public static class Memory extends ReportBuilder {
		private final StringBuilder text = new StringBuilder();

		@Override
		public void line(String s) {
			text.append(s).append('\n');
		}

		/** The report's text, one line after another. */
		@Override
		public String toString() {
			return text.toString();
		}
	}

}
