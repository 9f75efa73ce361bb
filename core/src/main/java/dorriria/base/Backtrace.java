package dorriria.base;

import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

/**
 * The stack of what the current thread is resolving, building or installing: each entry a
 * description (what) and the key of the element, context or plan it concerns. Callers bracket
 * their work with start/end (or startTop/endTop for the outermost entries of a task) in a
 * try/finally. Each DorriRiaException records the stack at its creation, so error reports say
 * where the problem arose, and checkCycle uses it to find a plan that reaches itself.
 */
public class Backtrace {

	private static final class Entry {
		final String what;
		final Object key;

		Entry(String what, Object key) {
			this.what = what;
			this.key = key;
		}

		@Override
		public String toString() {
			return what + " " + key;
		}
	}

	private static final ThreadLocal<Deque<Entry>> stack = ThreadLocal.withInitial(LinkedList::new);

	public static void start(String what, Object key) {
		stack.get().push(new Entry(what, key));
	}

	/**
	 * Removes the innermost entry, which must be the one started for key.
	 */
	public static void end(Object key) {
		Entry top = stack.get().pop();
		if (!Objects.equals(top.key, key)) {
			throw new Error("Backtrace out of order: ending '" + key + "' while '" + top + "' is innermost");
		}
	}

	/**
	 * Starts the outermost entry of a task (a plan, an installation, a plugin load). It shares the
	 * one stack with start, so cycles are found across tasks.
	 */
	public static void startTop(String what, Object key) {
		start(what, key);
	}

	public static void endTop(Object key) {
		end(key);
	}

	/**
	 * Fails when (what, key) is already on the stack: the work about to start would repeat work
	 * that is still under way.
	 */
	public static void checkCycle(String what, Object key) throws DorriRiaException {
		for (Entry e : stack.get()) {
			if (e.what.equals(what) && Objects.equals(e.key, key)) {
				throw DorriRiaException.newConfProblem("Cycle: " + what + " " + key);
			}
		}
	}

	/**
	 * The entries now on the stack as "what key" texts, innermost first.
	 */
	static List<String> current() {
		List<String> r = new ArrayList<String>();
		for (Entry e : stack.get()) {
			r.add(e.toString());
		}
		return r;
	}

}
