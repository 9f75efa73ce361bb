package dorriria.core;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * The ordered list of actions a run executes. Plans append their actions; once planning is done,
 * removeDuplicates keeps the first occurrence of each equal action.
 */
public class ActionQueue implements Iterable<Action>
{
	private List<Action> actions = new ArrayList<Action>();

	public void add(Action action) {
		actions.add(action);
	}

	/**
	 * Equal actions (see Action.equals) after the first are dropped, so the order of first
	 * occurrences stays.
	 */
	public void removeDuplicates() {
		actions = new ArrayList<Action>(new LinkedHashSet<Action>(actions));
	}

	@Override
	public Iterator<Action> iterator() {
		return actions.iterator();
	}
}
