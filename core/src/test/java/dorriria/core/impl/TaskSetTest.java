/*
 * Checks TaskSet: which Scope a set of tasks yields, how tasks are mapped for builders, and the
 * set operations replace, combine and includes. The list helper reads a set through its iterator,
 * so the lists in assertions follow iteration order.
 */
package dorriria.core.impl;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import dorriria.api.common.Scope;

public class TaskSetTest {

	private static List<Task> list(TaskSet s) {
		List<Task> r = new ArrayList<Task>();
		for (Task t : s)
			r.add(t);
		return r;
	}

	@Test
	public void scopeAndBuilderTasks() {
		// Mixing eclipse_unsetup with a build task gives POKE instead of MAIN.
		assertEquals(Scope.MAIN, new TaskSet(Task.build_release, Task.fetch_source).getScope());
		assertEquals(Scope.POKE, new TaskSet(Task.build_release, Task.eclipse_unsetup).getScope());
		// For builders, eclipse_setup is dropped when fetch_source is present; alone, it becomes
		// build_release.
		assertEquals(Arrays.asList(Task.fetch_source),
				list(new TaskSet(Task.eclipse_setup, Task.fetch_source).tasksForBuilders()));
		assertEquals(Arrays.asList(Task.build_release), list(new TaskSet(Task.eclipse_setup).tasksForBuilders()));
		assertEquals(Arrays.asList(Task.build_release),
				list(new TaskSet(Task.build_release, Task.eclipse_setup).withoutIDE()));
	}

	@Test
	public void replaceIncludesCombine() {
		TaskSet s = new TaskSet(Task.eclipse_setup, Task.fetch_source);
		// Iteration puts build_release after fetch_source here.
		assertEquals(Arrays.asList(Task.fetch_source, Task.build_release),
				list(s.replace(Task.eclipse_setup, Task.build_release)));
		// Replacing a task that is absent leaves the set as it was.
		assertEquals(list(s), list(s.replace(Task.eclipse_unsetup, Task.build_clean)));
		TaskSet c = s.combine(new TaskSet(Task.build_clean));
		assertTrue(c.includes(s) && !s.includes(c));
		assertTrue(s.includes(TaskSet.NONE) && !TaskSet.NONE.includes(s));
		// Two distinct tasks combined with a third give three.
		assertEquals(3, list(c).size());
	}
}
