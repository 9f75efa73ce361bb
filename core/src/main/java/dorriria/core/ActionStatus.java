package dorriria.core;

/**
 * State of an action found before it runs: done (nothing to do), dirty (an earlier run left
 * partial work, which is cleaned first) or todo (not done yet).
 */
public enum ActionStatus
{
	done, dirty, todo;

	public String displayString() {
		return name();
	}
}
