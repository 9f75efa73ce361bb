/*
 * Checks Logger headings: a sub logger's name and any provisional heading print only once a
 * message below them is logged, and sub logger lines are indented by two spaces. All the loggers
 * write into one byte buffer, which text() reads back.
 */
package dorriria.util;

import static org.junit.Assert.assertEquals;

import dorriria.api.log.ILogger;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class LoggerTest {

	private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	private final Logger root = new Logger(new PrintStream(bytes, true));

	private String text() {
		return bytes.toString();
	}

	@Test
	public void headingsArePrintedOnlyBeforeOutput() {
		ILogger sub = root.newSubLogger("Sub");
		assertEquals("", text());
		// The provisional heading prints ahead of the sub logger's name.
		root.setProvisionalHeading("\n");
		sub.log("a");
		sub.log("b\nc");
		assertEquals("\nSub\n  a\n  b\n  c\n", text());

		root.setProvisionalHeading("H");
		// Setting null withdraws the pending H, so it never prints.
		root.setProvisionalHeading(null);
		ILogger other = root.newSubLogger("Other");
		// prime prints Other's name at once, but the Properties heading waits for output from
		// Other itself, so root's log does not print it.
		other.prime();
		other.setProvisionalHeading("Properties");
		root.log("x");
		assertEquals("\nSub\n  a\n  b\n  c\nOther\nx\n", text());
	}

	@Test
	public void switchedOffLoggerPrintsNothing() {
		boolean[] on = { false };
		// The supplier decides whether the logger prints; while it gives false, neither log nor
		// prime writes anything.
		ILogger sub = root.newSubLogger(() -> on[0]).newSubLogger("Sub");
		sub.log("a");
		sub.prime();
		assertEquals("", text());
		on[0] = true;
		sub.log("b");
		assertEquals("Sub\n  b\n", text());
	}

}
