package dorriria.core.impl;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;

import dorriria.api.common.Scope;

/**
 * An immutable set of tasks, iterated in the order of {@link Task}.
 */
public final class TaskSet implements Iterable<Task> {

	public static final TaskSet NONE = new TaskSet();

	private final EnumSet<Task> tasks;

	public TaskSet(Task... tasks) {
		this.tasks = EnumSet.noneOf(Task.class);
		Collections.addAll(this.tasks, tasks);
	}

	private TaskSet(EnumSet<Task> tasks) {
		this.tasks = tasks;
	}

	/** True when every task of the other set is in this one. */
	public boolean includes(TaskSet other) {
		return tasks.containsAll(other.tasks);
	}

	public TaskSet combine(TaskSet other) {
		EnumSet<Task> r = EnumSet.copyOf(tasks);
		r.addAll(other.tasks);
		return new TaskSet(r);
	}

	/** IDE tasks need the dependencies of every scope (POKE); the others only MAIN. */
	public Scope getScope() {
		for (Task t : tasks) {
			if (t.isIDE())
				return Scope.POKE;
		}
		return Scope.MAIN;
	}

	/** Builders are only fetched when the sources are fetched, and released otherwise. */
	public TaskSet tasksForBuilders() {
		if (tasks.contains(Task.fetch_source))
			return new TaskSet(Task.fetch_source);
		return new TaskSet(Task.build_release);
	}

	public TaskSet withoutIDE() {
		EnumSet<Task> r = EnumSet.copyOf(tasks);
		r.remove(Task.eclipse_setup);
		r.remove(Task.eclipse_unsetup);
		return new TaskSet(r);
	}

	/** This set with b in place of a; unchanged when a is not in it. */
	public TaskSet replace(Task a, Task b) {
		if (!tasks.contains(a))
			return this;
		EnumSet<Task> r = EnumSet.copyOf(tasks);
		r.remove(a);
		r.add(b);
		return new TaskSet(r);
	}

	@Override
	public Iterator<Task> iterator() {
		return Collections.unmodifiableSet(tasks).iterator();
	}
}
