/*
 * Checks how Backtrace finds a cycle and reports it with its stack of frames, and how
 * DorriRiaException builds its text from a category, a message and a cause's message.
 */
package dorriria.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import dorriria.api.repo.RepositoryPluginException;

import org.junit.Test;

public class BacktraceTest {

	@Test
	public void cycleIsFoundAndReportedWithTheStack() {
		Backtrace.start("resolve", "a");
		Backtrace.start("plan", "b");
		try {
			// No throw here: the stack holds "resolve a" and "plan b" but not "plan a", so both
			// the kind and the object must match a frame.
			Backtrace.checkCycle("plan", "a");
			Backtrace.checkCycle("resolve", "a");
			fail();
		} catch (DorriRiaException e) {
			// The report lists the repeated frame first, then each open frame, innermost first.
			assertEquals("[Configuration Problem] Cycle: resolve a\n  while plan b\n  while resolve a", e.toString());
		} finally {
			// Frames end innermost first, whether or not the check throws.
			Backtrace.end("b");
			Backtrace.end("a");
		}
		// getMessage has no category prefix; only toString adds one.
		assertEquals("x", DorriRiaException.newBadRequest("x").getMessage());
	}

	@Test
	public void wrappingCarriesTheCauseMessage() {
		DorriRiaException e = DorriRiaException.newRepoIssue("m", new RepositoryPluginException("c"));
		assertEquals("[Repository Problem] m: c", e.toString());
		assertTrue(e.handledCause);
		// A null cause adds no ": " part, and handledCause stays false.
		e = DorriRiaException.wrapPluginException("m", null);
		assertEquals("[Plugin Problem] m", e.toString());
		assertFalse(e.handledCause);
		e = DorriRiaException.wrapException("m", DorriRiaException.newConfProblem("c"));
		// Wrapping a DorriRiaException keeps the cause's category.
		assertEquals("[Configuration Problem] m: c", e.toString());
	}

}
